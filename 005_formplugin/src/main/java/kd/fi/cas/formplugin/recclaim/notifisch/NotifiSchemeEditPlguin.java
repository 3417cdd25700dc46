/*
 * Dialog that chooses who receives a claim notice: user groups (A), business orgs and roles (B),
 * users (C), a customizeuser field (D), or a set defined by an INoticeClaimSchemeInterface
 * extension (E). beforeBindData restores an earlier choice from the JSON custom parameter
 * e_savenotifi into the fields and the btngroup option. registerListener puts a filter on the
 * usergroup F7 by group type and by the orgId custom parameter. On btnok, returnDataToParent reads
 * the chosen option's selections into an id/name map, hands it to the parent and closes.
 */
package kd.fi.cas.formplugin.recclaim.notifisch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.noticeclaim.INoticeClaimSchemeInterface;

public class NotifiSchemeEditPlguin extends BillEditPlugin {

    private static final Log logger = LogFactory.getLog(NotifiSchemeEditPlguin.class);
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // radiofield3 is hidden on every open.
        this.getView().setVisible(false, "radiofield3");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // e_savenotifi is a JSON map carrying the same keys that returnDataToParent writes, such
        // as usergroupids and usernames.
        String e_savenotifi = showParameter.getCustomParam("e_savenotifi").toString();
        if (e_savenotifi != null && !e_savenotifi.equals("")) {
            Map<String, Object> map = new HashMap<String, Object>();
            map = SerializationUtils.fromJsonString(e_savenotifi, Map.class);
            Object usergroupidObj = map.get("usergroupids");
            Object orgidObj = map.get("orgids");
            Object roleidObj = map.get("roleids");
            Object useridObj = map.get("userids");
            // Keys are checked in order: usergroupids wins, then orgids or roleids, then the
            // customusers marker, then userids; a map with both usergroupids and userids restores
            // option A.
            if (usergroupidObj != null) {
                List<Long> usergroupids = (List<Long>) usergroupidObj;
                Object[] usergroupidsArray = usergroupids.toArray();
                getModel().setValue("usergroup", usergroupidsArray);
                getModel().setValue("btngroup", "A");
            } else if (orgidObj != null || roleidObj != null) {
                if (orgidObj != null) {
                    List<Long> orgids = (List<Long>) orgidObj;
                    Object[] orgidsArray = orgids.toArray();
                    getModel().setValue("businessorg", orgidsArray);
                }
                if (roleidObj != null) {
                    List<Long> roleids = (List<Long>) roleidObj;
                    Object[] roleidsArray = roleids.toArray();
                    getModel().setValue("role", roleidsArray);
                }

                getModel().setValue("btngroup", "B");
            } else {
                // "customusers" is the marker case E writes, so its presence restores option E.
                if (map.get("usernames") != null && ((List<String>) map.get("usernames")).contains("customusers")) {
                    getModel().setValue("btngroup", "E");
                } else if (useridObj != null){
                    List<Long> userids = (List<Long>) useridObj;
                    Object[] useridsArray = userids.toArray();
                    getModel().setValue("user", useridsArray);
                    getModel().setValue("btngroup", "C");
                }
            }

        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        initF7();

    }

    private void initF7() {
        fillUserGourp();
    }

    private void fillUserGourp() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        // orgId is read once at registration and captured by the listener below.
        List<Object> orgId = (List<Object>) showParameter.getCustomParam("orgId");
        BasedataEdit usergroupF7 = (BasedataEdit)this.getControl("usergroup");
        usergroupF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The handle scheme is read each time the F7 opens.
            String handleScheme = (String) showParameter.getCustomParam("e_handlescheme");
            // 按处理方案过滤用户组类型
            String queryLike = "%1%";
            if ("pay".equals(handleScheme)) {
                queryLike = "%3%";
            }
            ListShowParameter showParameterF7 = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("grouptype", "like", queryLike);
            // With org ids, groups applied to any of them or with no apply org are listed; an
            // empty list allows only groups with no apply org.
            if (orgId.size() > 0) {
                qFilter.and(
                        new QFilter("entryentity1.applyorgid", "in", orgId)
                                .or(QFilter.isNull("entryentity1.applyorgid"))
                );
            } else {
                qFilter.and(QFilter.isNull("entryentity1.applyorgid"));
            }
            showParameterF7.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {
            returnDataToParent();
        }
    }

    private void returnDataToParent() {
        IDataModel model = this.getModel();
        Map<String, Object> data = new HashMap<String, Object>();
        // Any other value hits the default case, so the parent gets an empty map.
        String btngroup = model.getValue("btngroup").toString();
        switch(btngroup) {
            case "A":
                setIdsAndNames("usergroup", "usergroupids", "usergroupnames", data);
                break;
            case "B":
                setIdsAndNames("businessorg", "orgids", "orgnames", data);
                setIdsAndNames("role", "roleids", "rolenames", data);
                break;
            case "C":
                setIdsAndNames("user", "userids", "usernames", data);
                break;
            case "D": // 自定义
                // Options C and D write the same userids and usernames keys, only from different
                // fields.
                setIdsAndNames("customizeuser", "userids", "usernames", data);
                break;
            case "E": // 自定义
                // Option E starts from the marker alone; the extension may return a replacement
                // map.
                data.put("usernames", Collections.singletonList("customusers"));
                data = getNoticeObjectExt(data);
                break;
            default:
                break;
        }
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    private void setIdsAndNames(String token, String ids, String names, Map<String, Object> data) {
        // Each row of the multi-select collection holds the chosen record under fbasedataid.
        DynamicObjectCollection docs = (DynamicObjectCollection)this.getModel().getValue(token);
        int size = docs.size();
        List<Object> idList = new ArrayList<Object>(size);
        List<String> nameList = new ArrayList<String>(size);

        for (DynamicObject usergroup : docs) {
            DynamicObject ugroup = (DynamicObject)usergroup.get("fbasedataid");
            idList.add(ugroup.getPkValue());
            OrmLocaleValue ormName = (OrmLocaleValue)ugroup.get("name");
            // The name is taken in the current locale through getLocaleValue.
            nameList.add(ormName.getLocaleValue());
        }

        // An empty selection still puts both keys, each mapped to an empty list.
        data.put(ids, idList);
        data.put(names, nameList);
    }

    /**
     * 通知认领拓展
     */
    private static Map<String, Object> getNoticeObjectExt(Map<String, Object> data) {
        PluginProxy<INoticeClaimSchemeInterface> pluginProxy = PluginProxy.create(INoticeClaimSchemeInterface.class,
                "kd.sdk.fi.cas.extpoint.noticeclaim.INoticeClaimSchemeInterface.noticeObjectExt");
        // callReplace collects one result per extension, and only the first is used; when it is
        // empty or missing, the map with the marker is returned unchanged.
        List<Map<String, Object>> resultList = pluginProxy.callReplace(
                (scheme) ->
                        scheme.noticeObjectExt(data)
        );
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            logger.info("通知认领拓展返回结果:{}", resultList.get(0));
            return resultList.get(0);
        } else {
            logger.info("INoticeClaimSchemeInterface.noticeObjectExt 拓展返回为空。");
            return data;
        }
    }

}
