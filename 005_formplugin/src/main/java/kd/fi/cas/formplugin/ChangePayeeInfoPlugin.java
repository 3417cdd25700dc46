/*
 * Lets the user pick which upstream bill's creator to notify about a payee-info change, and sends
 * the choice back to the calling form. After binding, it asks the BOTP tracker for the upstream
 * bills of the bill named by the sourceId/sourceType parameters. It loads each one, drops those
 * with no creator field or created by the current user, and lists the rest in the "entryentity"
 * grid. On "comfirm" it checks the fields required by the chosen mode (btngroup). It then returns
 * the focused row's bill data, the form fields and several pass-through parameters to the parent,
 * and closes the view.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * description: 选择修改收款人信息插件
 */
public class ChangePayeeInfoPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ChangePayeeInfoPlugin.class);
    /**
     * 绑定数据后：加载上游单据到分录
     */
    @Override
    public void afterBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = getModel();

        // 获取打开该单据页面所传递的参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // sourceId is later cast to Long, so the caller must pass a Long; sourceType is the entity
        // number of that bill and tells the tracker where to start.
        Object sourceId = formShowParameter.getCustomParam("sourceId");
        String sourceType = (String) formShowParameter.getCustomParam("sourceType");
        logger.info("单据找出上游单据参数sourceId: {};sourceType: {}", sourceId,sourceType);
        // The map is keyed by upstream entity number, and each value holds the ids of that
        // entity's bills linked upstream of the given bill.
        Map<String, HashSet<Long>> upBillMap = BFTrackerServiceHelper.findSourceBills(sourceType, new Long[]{(Long) sourceId});
        logger.info("单据找出上游单据参数upBillMap:{}", upBillMap);
        Iterator<Map.Entry<String, HashSet<Long>>> billIterator = upBillMap.entrySet().iterator();
        while (billIterator.hasNext()) {
            Map.Entry<String, HashSet<Long>> billEntry = billIterator.next();
            HashSet<Long> sourceIds = billEntry.getValue();
            // An entity key with no ids adds nothing and is skipped.
            if (CollectionUtils.isEmpty(sourceIds)) {
                continue;
            }
            Iterator<Long> sourceIterator = sourceIds.iterator();
            while (sourceIterator.hasNext()) {
                Long id = sourceIterator.next();
                // Each upstream id is loaded as a full object of the entity named by the map key,
                // one load per bill.
                DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(id, billEntry.getKey());
                // 当单据不存在创建人字段的时候直接过滤
                if (!sourceBill.containsProperty("creator")) {
                    continue;
                }
                // creator is kept as the raw object so the same value can be written into the
                // grid's creator field.
                Object creator = sourceBill.get("creator");
                // 过滤掉创建人为当前操作人的单据
                RequestContext requestContext = RequestContext.get();
                String currentUserID = requestContext.getUserId();
                DynamicObject creatorObj = (DynamicObject) creator;
                if (EmptyUtil.isNoEmpty(creatorObj)) {
                    // User ids are compared as strings, so a creator with primary key 1001 is
                    // dropped when the current user id is "1001"; a bill whose creator is empty
                    // passes this filter and is still listed.
                    if (currentUserID.equals(creatorObj.getPkValue().toString())) {
                        continue;
                    }
                }
                Object billNo = sourceBill.get("billno");
                Object createTime = sourceBill.get("createtime");
                // billName is the localized display name of the upstream entity type, not a field
                // of the bill, so all rows from one entity show the same name.
                Object billName = EntityMetadataCache.getDataEntityType( billEntry.getKey()).getDisplayName().getLocaleValue();
                Object selectEntrySourceIdParam = formShowParameter.getCustomParam("selectEntrySourceId");
                // Only agent pay bills with a selectEntrySourceId parameter are narrowed to the
                // upstream bills whose primary key is in that JSON array; in every other case each
                // surviving bill is listed.
                if ("cas_agentpaybill".equals(sourceType) && selectEntrySourceIdParam != null) {
                    List<Object> selectEntryRows = JSONArray.parseArray(selectEntrySourceIdParam.toString(), Object.class);
                    // An empty array skips every bill here, so the grid stays empty for this
                    // source.
                    if (selectEntryRows == null || selectEntryRows.size() == 0) {
                        continue;
                    }
                    if (selectEntryRows.contains(sourceBill.getPkValue())) {
                        this.addEntryRow(model, billNo, billName, createTime, creator);
                    }
                } else {
                    this.addEntryRow(model, billNo, billName, createTime, creator);
                }
            }
        }
    }

    private void addEntryRow(IDataModel model, Object billNo, Object billName, Object createTime, Object creator) {
        // Appends one row, makes it current, fills its four display fields and refreshes the grid;
        // the refresh runs once per added row.
        int rowIdx = model.createNewEntryRow("entryentity");
        model.setEntryCurrentRowIndex("entryentity", rowIdx);
        model.setValue("billno", billNo, rowIdx);
        model.setValue("billname", billName, rowIdx);
        model.setValue("createtime", createTime, rowIdx);
        model.setValue("creator", creator, rowIdx);
        this.getView().updateView("entryentity");
    }

    /**
     * 注册监听者
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The key "comfirm" must match the button key on the form, or click never sees the confirm
        // button.
        this.addClickListeners("comfirm");
    }


    /**
     * 监听点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        IDataModel model = getModel();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            //确定按钮事件
            if ("comfirm".equals(key)) {
                //发起方式
                Object btnGroup = this.getModel().getValue("btngroup");
                //选择通知用户
                Object userField = this.getModel().getValue("userfield");
                //变更原因
                Object changeCause = this.getModel().getValue("changecause");
                Object billNo = null;
                Object billName = null;
                Object creator = null;

                AbstractGrid grid = this.getView().getControl("entryentity");
                // The focused row is the only row selection used; a value below zero means no row
                // has focus.
                int row = grid.getEntryState().getFocusRow();
                // Mode "B" notifies the creator of a listed bill, so it needs a focused row; for
                // example, with btngroup "B" and no focus the user gets an error and nothing is
                // returned.
                if ("B".equals(btnGroup)) {
                    if (row < 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请选择一人进行通知。", "ChangePayeeInfoPlugin_1", "fi-cas-formplugin"));
                        return;
                    }
                }

                DynamicObject entryRow = model.getEntryRowEntity("entryentity", row);
                // billNo, billName and creator stay null when no row entity is returned, so modes
                // other than "B" can still confirm without a selected row.
                if (null != entryRow) {
                    billNo = entryRow.get("billno");
                    billName = entryRow.get("billname");
                    creator = entryRow.get("creator");
                }

                // Mode "C" notifies a user chosen in userfield, so that field must be filled.
                if ("C".equals(btnGroup)) {
                    if (null == userField) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请选择一人进行通知。", "ChangePayeeInfoPlugin_0", "fi-cas-formplugin"));
                        return;
                    }
                }

                if ("B".equals(btnGroup) || "C".equals(btnGroup)) {
                    // Both notification modes need a change cause; any other btngroup value skips
                    // this check.
                    if (StringUtils.isEmpty((String) changeCause)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("变更原因不能为空。", "ChangePayeeInfoPlugin_2", "fi-cas-formplugin"));
                        return;
                    }
                }

                // sourceType, sourceAction, openView and selectEntryRows are echoed back unchanged
                // so the parent can continue the action that opened this form.
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Object selectEntryRows = formShowParameter.getCustomParam("selectEntryRows");
                String sourceType = (String) formShowParameter.getCustomParam("sourceType");
                String sourceAction = (String) formShowParameter.getCustomParam("sourceAction");
                String openView = (String) formShowParameter.getCustomParam("openView");

                Map<String, Object> resultMap = new HashMap<>(16);
                resultMap.put("btnGroup", btnGroup);
                resultMap.put("userField", userField);
                resultMap.put("changeCause", changeCause);
                resultMap.put("billNo", billNo);
                resultMap.put("billName", billName);
                resultMap.put("creator", creator);
                resultMap.put("selectEntryRows", selectEntryRows);
                resultMap.put("sourceType", sourceType);
                resultMap.put("sourceAction", sourceAction);
                resultMap.put("openView", openView);
                // The result map goes to the parent's close-callback handling, and the view is
                // closed only after the data has been handed over.
                this.getView().returnDataToParent(resultMap);
                this.getView().close();
            }
        }
    }
}
