/*
 * Decides whether a bill came in through transfer by requiring a transbillid property with a
 * non-blank value.
 */
package kd.fi.cas.util.xnyos;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class XnyosCommonUtil {
    private static Log log = LogFactory.getLog(XnyosCommonUtil.class);

    public static boolean isXnyosTransBill(DynamicObject info) {
        //判断是否有transbillid从云互联过来的单据
        boolean hasField = info.containsProperty("transbillid");
        // Checking the property first avoids reading a field the entity type lacks; a missing
        // field and a blank value both give false.
        return hasField ? StringUtils.isNotBlank(info.getString("transbillid")) : false;
    }
}
