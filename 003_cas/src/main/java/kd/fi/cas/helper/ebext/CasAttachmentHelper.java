/*
 * Converts attachment-panel entries, given as maps, into new unsaved bd_attachment objects, one
 * per entry and in the same order. Each object gets a generated uid and number, a trimmed url,
 * fixed temp-file and status values, and the current user and time. Null or empty input returns
 * null rather than an empty list.
 */
package kd.fi.cas.helper.ebext;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class CasAttachmentHelper {
    public static List<DynamicObject> attachmentPanelToAttachmentField(List<Map<String, Object>> attachments){
        if (EmptyUtil.isEmpty(attachments)) {
            return null;
        }
        List<DynamicObject> attachmentList = new ArrayList<>(10);
        for (Map<String, Object> attachment : attachments) {
            DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            attObj.set("name",attachment.get("name"));
            attObj.set("size", attachment.get("size"));
            attObj.set("uid", getUid());
            String url = (String) attachment.getOrDefault("url","");
            // The url is first cut at the first "&" and then taken from six characters past
            // "path=". For example, "x?path=/a/b&t=1" becomes "x?path=/a/b" and then "a/b".
            // Because both tests use > 0, a marker at index 0 is left in place.
            url = url.indexOf("&") > 0 ? url.substring(0,url.indexOf("&")) : url;
            url = url.indexOf("path=") > 0 ? url.substring(url.indexOf("path=") + 6) : url;
            attObj.set("url",url);
            attObj.set("type", attachment.get("type"));
            attObj.set("description", attachment.get("description"));
            attObj.set("tempfile", 1);
            attObj.set("pageid", "");
            // A random UUID with its hyphens removed gives a 32-character number.
            attObj.set("number", UUID.randomUUID().toString().replaceAll("-",""));
            attObj.set("status", "B");
            // 创建时间、创建人、修改时间
            long currTime = new Date().getTime();
            attObj.set("createtime", currTime);
            attObj.set("modifytime", currTime);
            attObj.set("creator", UserServiceHelper.getCurrentUserId());
            attachmentList.add(attObj);
        }
        return attachmentList;
    }

    /**
     * Produces "rc-upload-<epoch millis>-<0..9999>".
     */
    public static String getUid() {
        StringBuilder uid = new StringBuilder("rc-upload-");
        uid.append(new Date().getTime());
        uid.append("-");
        SecureRandom random = new SecureRandom();
        // nextDouble is in [0,1), so index ranges over 0 to 9999.
        int index = (int)(random.nextDouble() * 10000);
        uid.append(index);
        return uid.toString();
    }
}
