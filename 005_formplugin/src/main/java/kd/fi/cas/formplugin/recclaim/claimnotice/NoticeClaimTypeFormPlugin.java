/*
 * Lets the user choose who a claim notice goes to: user groups (option A), business orgs plus
 * roles (B), users (C) or an extension-supplied custom set (E). When listeners are registered, the
 * user-group picker gets a filter that uses the org id the caller passed in. On OK, click checks
 * that something was chosen, and returnDataToParent builds a map of parallel id and name lists for
 * the chosen option. It then hands the map back to the parent view and closes. For option E the
 * map first goes through the INoticeClaimSchemeInterface extension point, which may replace it.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.noticeclaim.INoticeClaimSchemeInterface;

/**
 * 带出认领类型窗口插件
 *
 */
public class NoticeClaimTypeFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(NoticeClaimTypeFormPlugin.class);

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
        initF7();
    }

    private void initF7() {
        fillUserGourp();
    }

    private void fillUserGourp() {

        final FormShowParameter showParameter = this.getView().getFormShowParameter();
        final Object orgId = showParameter.getCustomParam("orgId");
        final BasedataEdit usergroupF7 = this.getControl("usergroup");
        // The filter is rebuilt each time the picker opens, using the orgId and parent form id
        // read once at registration. The pattern is "%1%" by default and "%3%" when the caller is
        // bei_intelpay_list.
        usergroupF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            final ListShowParameter showParameterF7 = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String queryLike = "%1%";
            final String parentFormId = showParameter.getParentFormId();
            if ("bei_intelpay_list".equals(parentFormId)) {
                queryLike = "%3%";
            }
            final QFilter qFilter = new QFilter("grouptype", "like", queryLike);
            // A group qualifies when its grouptype matches the pattern and its applyorgid in
            // entryentity1 equals orgId or is null.
            qFilter.and(new QFilter("entryentity1.applyorgid", "=", orgId).or(QFilter.isNull("entryentity1.applyorgid")));
            showParameterF7.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();
        // btngroup is read before the button key is checked, so it must hold a value on every
        // click.
        final String btngroup = this.getModel().getValue("btngroup").toString();
        if (key.equals(BTN_OK)) {
            // Option E is exempt from the empty check because its recipients come from the
            // extension, not from the four pickers.
            if (EmptyUtil.isEmpty((DynamicObjectCollection) this.getModel().getValue("usergroup")) && EmptyUtil.isEmpty((DynamicObjectCollection) this.getModel().getValue("businessorg")) && EmptyUtil.isEmpty((DynamicObjectCollection) this.getModel().getValue("role")) &&
                    EmptyUtil.isEmpty((DynamicObjectCollection) this.getModel().getValue("user")) && !"E".equals(btngroup)) {
                this.getView().showMessage(ResManager.loadKDString("请至少选择一条数据。", "NoticeClaimTypeFormPlugin_0", "fi-cas-formplugin"));
            } else {
                returnDataToParent();
            }
        }
    }

    private void returnDataToParent() {
        final IDataModel model = this.getModel();
        Map<String, Object> data = new HashMap<>(16);
        final String btngroup = model.getValue("btngroup").toString();
        // Each option fills its own keys: A gives usergroupids/usergroupnames, B gives
        // orgids/orgnames and roleids/rolenames, C gives userids/usernames. Any other value
        // returns an empty map.
        if (btngroup.equals("A")) {
            setIdsAndNames("usergroup", "usergroupids", "usergroupnames", data);
        } else if (btngroup.equals("B")) {
            setIdsAndNames("businessorg", "orgids", "orgnames", data);
            setIdsAndNames("role", "roleids", "rolenames", data);
        } else if (btngroup.equals("C")) {
            setIdsAndNames("user", "userids", "usernames", data);
        } else if (btngroup.equals("E")) {
            // For E, usernames is preset to ["customusers"] before the extension runs, so the
            // extension receives that map.
            data.put("usernames", Collections.singletonList("customusers"));
            //扩展对象处理
            data = getNoticeObjectExt(data);
            // If the extension left no userids, the message is shown and the dialog stays open
            // without returning data.
            if (EmptyUtil.isEmpty(data.get("userids"))) {
                this.getView().showMessage(ResManager.loadKDString("自定义扩展通知对象为空，请检查扩展通知方案。", "NoticeClaimTypeFormPlugin_1", "fi-cas-formplugin"));
                return;
            }
        }
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    /**
     * Each row of the multi-select collection holds the chosen record under fbasedataid. The id
     * and name lists stay index-aligned, so two picked groups give ids [g1, g2] and their names in
     * the current locale, in the same order.
     */
    private void setIdsAndNames(String token, String ids, String names, Map<String, Object> data) {
        final DynamicObjectCollection docs = (DynamicObjectCollection) this.getModel().getValue(token);
        int size = docs.size();
        List<Object> idList = new ArrayList<>(size);
        List<String> nameList = new ArrayList<>(size);
        for (DynamicObject usergroup : docs) {
            DynamicObject ugroup = (DynamicObject) usergroup.get("fbasedataid");
            idList.add(ugroup.getPkValue());
            OrmLocaleValue ormName = (OrmLocaleValue) ugroup.get("name");
            nameList.add(ormName.getLocaleValue());
        }
        data.put(ids, idList);
        data.put(names, nameList);
    }


    /**
     * 调用通知认领拓展方案接口
     */
    private static Map<String, Object> getNoticeObjectExt(Map<String, Object> data) {

        PluginProxy<INoticeClaimSchemeInterface> pluginProxy = PluginProxy.create(INoticeClaimSchemeInterface.class, "kd.sdk.fi.cas.extpoint.noticeclaim.INoticeClaimSchemeInterface.noticeObjectExt");
        // callReplace runs the registered implementations. Only the first result map is used, and
        // only when it is non-empty; otherwise the input map comes back unchanged.
        List<Map<String, Object>> resultList = pluginProxy.callReplace(scheme -> scheme.noticeObjectExt(data));
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            logger.info("通知认领拓展返回结果:{}", resultList.get(0));
            return resultList.get(0);
        }
        logger.info("INoticeClaimSchemeInterface.noticeObjectExt 拓展返回为空");
        return data;
    }
}
