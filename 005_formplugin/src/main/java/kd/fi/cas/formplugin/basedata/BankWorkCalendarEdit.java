/*
 * Drives the edit form of a bank work calendar: at registration it wires click listeners and three
 * F7 filters, then reacts to field changes, button clicks, row additions and operations, and
 * receives the results of its modal helper forms in closedCallBack, keyed by the action id each
 * opener passes to CloseCallBack. The work plan is the hub of the header: changing the country
 * clears it, changing it copies its validity dates into the usage date range and rebuilds the
 * public holiday entry from the plan, and the three new-entry operations are cancelled until it is
 * set. In the bill validation entry, every picker needs a bill entity on the current row, reads
 * that row and writes its result back to it by index, and changing the entity resets the whole
 * row. Each new work entry row is prefilled with one sub-row per weekday.
 */
package kd.fi.cas.formplugin.basedata;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.enums.BankWorkDateType;
import kd.fi.cas.enums.WeekDayEnum;
import kd.fi.cas.helper.BankWorkCalHelper;
import kd.fi.cas.helper.ExpressionFromHelper;
import kd.fi.cas.pojo.basedata.BankWorkTime;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.ExpressionType;

/**
 * 银行工作日历模板
 */
public class BankWorkCalendarEdit extends AbstractFormPlugin {

    /**
     * 子系统编号
     */
    private final static String SYS_NAME = "fi-cas-formplugin";


    /**
     * The five bve_ keys and we_bankworktime registered here are the keys click dispatches on; a
     * key added to one list but not the other either never fires or is ignored.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("bve_condition",
                "bve_opname",
                "bve_datefieldname",
                "bve_bankfieldname",
                "bve_cttypefieldname",
                "we_bankworktime");
        // Each F7 listener reads header values inside its lambda, so the filter uses the values at
        // the moment the list opens, not at registration.
        this.addWorkPlanF7SelectListener();
        this.addCrossTranTypeF7SelectListener();
        this.addPublicHolidayF7SelectListener();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propName = args.getProperty().getName();
        ChangeData[] valueSet = args.getChangeSet();
        // Only the first entry of the change set is read; for an entry field this is the change of
        // the first affected row.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        IDataModel model = this.getModel();
        // This compares references, so the switch is skipped when old and new are the same object,
        // such as both null; equal but distinct objects still pass.
        if(newValue==oldValue){
            return;
        }

        switch (propName) {
            case "workplan":
                this.processWorkPlanChange();
                break;
            case "country":
                // The work plan F7 is filtered by country id, so a plan chosen under the previous
                // country is cleared rather than kept.
                model.setValue("workplan", null);
                break;
            case "bve_mainentity":
                // Field keys, operation keys and the condition all refer to properties of the
                // previous bill entity, so the row's dependent fields are reset together.
                this.clearBillValidateEntry();
                break;
            case "bve_condition":
                // The tag field holds the expression JSON that openExpressionForm reopens, so
                // clearing only the caption would bring back the old expression on the next click.
                if (EmptyUtil.isEmpty(newValue)) {
                    model.setValue("bve_usecondition", null);
                    model.setValue("bve_usecondition_tag", null);
                    return;
                }
                break;
            case "startdate":
            case "enddate":
                // True means the new usage range leaves the work plan's validity period; a tip is
                // shown and handling of this change stops.
                if (this.validateUseDateRange(valueSet, propName)) {
                    this.getView().showTipNotification(ResManager.loadKDString("银行工作日历的适用日期超过已选择的工作日计划的有效期，请重新选择。", "CAS-W-224506", SYS_NAME));
                    return;
                }
                break;
            case "bankcg":
                // The cross transaction type F7 is filtered by bank category, so changing the
                // category clears the type on every work entry row; values set directly on row
                // objects reach the client only through the updateView call.
                DynamicObjectCollection workEntries = model.getEntryEntity("workentry");
                if (EmptyUtil.isNoEmpty(workEntries)) {
                    workEntries.forEach(e -> e.set("we_crosstrantype", null));
                }
                this.getView().updateView("workentry");
                break;
            // Each name field is just a caption; its paired key field holds the property or
            // operation keys, so emptying the caption also empties the key.
            case "bve_datefieldname":
                if (EmptyUtil.isEmpty(newValue)) {
                    model.setValue("bve_datefieldkey", null);
                }
                break;
            case "bve_bankfieldname":
                if (EmptyUtil.isEmpty(newValue)) {
                    model.setValue("bve_bankfieldkey", null);
                }
                break;
            case "bve_cttypefieldname":
                if (EmptyUtil.isEmpty(newValue)) {
                    model.setValue("bve_cttypefieldkey", null);
                }
                break;
            case "bve_opname":
                if (EmptyUtil.isEmpty(newValue)) {
                    model.setValue("bve_opkey", null);
                }
                break;
            default:
                break;
        }
    }




    @Override
    public void click(EventObject evt) {
        Control ctr = (Control) evt.getSource();
        String key = ctr.getKey();
        // All five buttons depend on the bill entity of the current bill validation row, so they
        // are gated together before dispatch.
        if (Arrays.asList("bve_condition",
                "bve_opname",
                "bve_datefieldname",
                "bve_bankfieldname",
                "bve_cttypefieldname").contains(key)) {
            if (!this.validateBillEntity()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择单据。", "CAS-W-503771", SYS_NAME));
                return;
            }
        }
        switch (key) {
            case "bve_condition":
                // The same key is both the field to read and the callback id; closedCallBack
                // passes that branch to ExpressionFromHelper with the bve_condition caption field.
                this.openExpressionForm("bve_usecondition_tag", "bve_usecondition_tag");
                break;
            case "bve_opname":
                this.openOperationForm();
                break;
            case "bve_datefieldname":
            case "bve_bankfieldname":
            case "bve_cttypefieldname":
                // The control key is also the callback action id, so closedCallBack can tell which
                // of the three key and caption pairs receives the chosen property.
                this.openSelectFieldForm(key);
                break;
            case "we_bankworktime":
                // The work time form is only opened when a work plan is selected; otherwise an
                // error is shown and nothing opens.
                if (EmptyUtil.isEmpty(this.getModel().getValue("workplan"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择工作日计划。", "CAS-W-712072", SYS_NAME));
                    return;
                }
                this.openWorkTimeForm();
            default:
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Each case string equals the action id given to CloseCallBack in the matching open
        // method.
        String actionId = evt.getActionId();
        IDataModel model = this.getModel();
        switch (actionId) {
            case "bve_usecondition_tag":
                ExpressionFromHelper.dealCallbackOfCloseForm(evt, "bve_condition", "bve_usecondition_tag", this);
                break;
            case "bve_opkey":
                // The operation picker returns keys under "key" and names under "name";
                // openOperationForm splits the keys on commas when the picker is reopened.
                @SuppressWarnings("unchecked") Map<String, String> returnData = (Map<String, String>) evt.getReturnData();
                if (EmptyUtil.isEmpty(returnData)) {
                    return;
                }
                String opKeyStr = returnData.get("key");
                String opNameStr = returnData.get("name");
                // If either string exceeds 2000 characters the whole selection is rejected and the
                // row keeps its previous operations; a null key or name from a non-empty map would
                // throw here.
                if (opKeyStr.length() > 2000 || opNameStr.length() > 2000) {
                    this.getView().showErrorNotification(ResManager.loadKDString("操作数量过多，文本长度应小于等于2000，请重新选择。", "BankWorkCalendarEdit_04", SYS_NAME));
                    return;
                }
                // The result goes to whichever bill validation row is current when the picker
                // closes.
                int rowIndex = model.getEntryCurrentRowIndex("billvalientry");
                model.setValue("bve_opkey", opKeyStr, rowIndex);
                model.setValue("bve_opname", opNameStr, rowIndex);
                break;
            case "bve_datefieldname":
                // The picker returns the selected property name as a string; an empty result is
                // ignored by receiveSelectFieldToSubEntry.
                String dateProp = (String) evt.getReturnData();
                this.receiveSelectFieldToSubEntry(dateProp, "bve_datefieldkey", "bve_datefieldname");
                break;
            case "bve_bankfieldname":
                String bankProp = (String) evt.getReturnData();
                this.receiveSelectFieldToSubEntry(bankProp, "bve_bankfieldkey", "bve_bankfieldname");
                break;
            case "bve_cttypefieldname":
                String crossTranTypeProp = (String) evt.getReturnData();
                this.receiveSelectFieldToSubEntry(crossTranTypeProp, "bve_cttypefieldkey", "bve_cttypefieldname");
                break;
            case "we_bankworktime":
                // The return data is BankWorkTime JSON that carries the index of the row it was
                // opened for.
                this.receiveWorkTimeToSubEntry(evt.getReturnData());
            default:
                break;
        }
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        switch (entryName) {
            case "workentry":
                // Only work entry rows get default content; other entries are left as added.
                this.batchCreateWorkTimeEntryRow();
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The work entry, public holiday entry and third entry new-row operations share the work
        // plan precondition checked in click for the work time button.
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        IDataModel model = this.getModel();
        switch (opKey) {
            case "wenewentry":
            case "penewentry":
            case "eenewentry":
                if (EmptyUtil.isEmpty(model.getValue("workplan"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择工作日计划。", "CAS-W-712072", SYS_NAME));
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * 添加一行银行营业时间时，默认向银行营业时间分录中写入每一周的周一到周日，并写入工作日属性
     */
    private void batchCreateWorkTimeEntryRow() {

        // The new row is taken to be the last one, so rows inserted anywhere but the end would
        // cause the last row to be filled instead.
        int newRowIndex = this.getModel().getEntryRowCount("workentry") - 1;
        DynamicObject currentRow = this.getModel().getEntryRowEntity("workentry", newRowIndex);
        DynamicObjectCollection workTimeSubEntries = currentRow.getDynamicObjectCollection("worktimesubentry");
        List<WeekDayEnum> weekDayList = WeekDayEnum.getList();
        // Sorting by seq gives the sub-rows a fixed weekday order whatever order getList returns;
        // each day is typed as a working or rest day from isWorkDay.
        weekDayList.stream().sorted(Comparator.comparing(WeekDayEnum::getSeq)).forEach(v -> {
            DynamicObject entry = workTimeSubEntries.addNew();
            entry.set("seq", v.getSeq());
            entry.set("wse_workday", v.getValue());
            entry.set("wse_datetype", v.isWorkDay() ? BankWorkDateType.WORKING_DAY.getValue() : BankWorkDateType.REST_DAY.getValue());
        });
        // The sub-rows are added on the data object directly, so the entry is refreshed to show
        // them.
        this.getView().updateView("workentry");
    }

    private void addWorkPlanF7SelectListener() {
        BasedataEdit workPlan = (BasedataEdit) this.getControl("workplan");
        if (EmptyUtil.isNoEmpty(workPlan)) {
            workPlan.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                // Without a country the list is not opened; with one, only work plans whose
                // countryid equals the country's primary key are listed.
                DynamicObject country = this.getModel().getDataEntity().getDynamicObject("country");
                if (EmptyUtil.isEmpty(country)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择国家和地区。", "CAS-W-741163", SYS_NAME));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // The filter is appended to the list's existing filters, so it narrows rather than
                // replaces them.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("countryid", "=", country.getPkValue()));
            });
        }
    }

    private void addCrossTranTypeF7SelectListener() {
        BasedataEdit crossTranType = (BasedataEdit) this.getControl("we_crosstrantype");
        if (EmptyUtil.isNoEmpty(crossTranType)) {
            crossTranType.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                // Cross transaction types are listed only for the header's bank category, matched
                // on bankcate; with no category the list is cancelled.
                DynamicObject bankCg = this.getModel().getDataEntity().getDynamicObject("bankcg");
                if (EmptyUtil.isEmpty(bankCg)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择银行类别。", "CAS-W-214866", SYS_NAME));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("bankcate", "=", bankCg.getPkValue()));
            });
        }
    }

    private void addPublicHolidayF7SelectListener() {
        BasedataEdit publicHoliday = (BasedataEdit) this.getControl("pe_publicholiday");
        if (EmptyUtil.isNoEmpty(publicHoliday)) {
            publicHoliday.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                // Public holidays follow the same country rule as work plans, filtered on
                // countryid.
                DynamicObject country = this.getModel().getDataEntity().getDynamicObject("country");
                if (EmptyUtil.isEmpty(country)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择国家和地区。", "CAS-W-741163", SYS_NAME));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("countryid", "=", country.getPkValue()));
            });
        }
    }

    /**
     * 打开表达式编辑界面
     * 操作返回值在closedCallBack方法中处理<br>
     *
     * @param fieldSign  获取条件表达式的字段标识
     * @param callbackId 回调的actionId，便于在closedCallBack中区分回调动作
     */
    public void openExpressionForm(String fieldSign, String callbackId) {
        // click has already checked that the current row has a bill entity, so bve_mainentity is
        // not null here.
        int index = this.getModel().getEntryCurrentRowIndex("billvalientry");
        DynamicObject currentRow = this.getModel().getEntryRowEntity("billvalientry", index);
        String billEntity = currentRow.getDynamicObject("bve_mainentity").getString("number");
        String conditionJson = currentRow.getString(fieldSign);
        // Builds the field tree of the bill entity for the condition editor, whose result returns
        // under callbackId.
        String fieldNode = ExpressionFromHelper.getSourceBillFieldNode(billEntity, fieldSign, ExpressionType.Condition, false, null, this);
        ExpressionFromHelper.openExpressionForm("botp_condition", billEntity, conditionJson, fieldNode, callbackId, this);
    }

    /**
     * 打开操作界面
     */
    public void openOperationForm() {
        //获取已选择的单据实体标识
        int index = this.getModel().getEntryCurrentRowIndex("billvalientry");
        DynamicObject currentRow = this.getModel().getEntryRowEntity("billvalientry", index);
        String billEntity = currentRow.getDynamicObject("bve_mainentity").getString("number");
        String opKeyStr = currentRow.getString("bve_opkey");
        FormShowParameter showParameter = new FormShowParameter();
        //操作选择表单标识
        showParameter.setFormId("cas_bill_operation");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "bve_opkey"));
        //获取当前实体下的操作类型，名称转换为当前语言
        List<Map<String, Object>> opList = EntityMetadataCache.getDataEntityOperate(billEntity);
        for (Map<String, Object> opMap : opList) {
            @SuppressWarnings("unchecked") Map<String, String> name = (Map<String, String>) opMap.get("name");
            opMap.put("name", name.get(Lang.get().toString()));
        }
        //将操作列表及已选操作传入操作选择界面
        showParameter.getCustomParams().put("operator", opList);
        if (EmptyUtil.isNotEmpty(opKeyStr)) {
            // Stored keys are comma-joined, so splitting them lets the picker preselect the
            // operations already chosen.
            String[] selectedKeyArr = opKeyStr.split(",");
            showParameter.getCustomParams().put("operator_selected", Arrays.asList(selectedKeyArr));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 验证单据分录中的单据实体是否已选择值
     *
     * @return true:已选择值；false:未选择值。
     */
    private boolean validateBillEntity() {
        int index = this.getModel().getEntryCurrentRowIndex("billvalientry");
        DynamicObject currentRow = this.getModel().getEntryRowEntity("billvalientry", index);
        // An empty bill entity and an entity without a number both yield false.
        String billEntity = Optional.ofNullable(currentRow.getDynamicObject("bve_mainentity")).map(o -> o.getString("number")).orElse(null);
        return EmptyUtil.isNoEmpty(billEntity);
    }

    /**
     * 打开选择字段界面
     */
    private void openSelectFieldForm(String ctrlKey) {
        int index = this.getModel().getEntryCurrentRowIndex("billvalientry");
        DynamicObject currentRow = this.getModel().getEntryRowEntity("billvalientry", index);
        String billEntity = Optional.ofNullable(currentRow.getDynamicObject("bve_mainentity")).map(o -> o.getString("number")).orElse(null);
        MainEntityType MainType = EntityMetadataCache.getDataEntityType(billEntity);
        // The date field picker lists only date properties; the bank and cross transaction type
        // pickers list only base data properties.
        PropTreeBuildOption option = StringUtils.equals(ctrlKey, "bve_datefieldname") ? new PropTreeBuildOption(null, DateProp.class) : new PropTreeBuildOption(null, BasedataProp.class);
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(MainType, option);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        // The property tree is passed to the picker as JSON under "treenodes".
        String nodesJson = SerializationUtils.toJsonString(treeNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, ctrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开银行营业时间设置界面
     */
    private void openWorkTimeForm() {
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex("workentry");
        DynamicObject currentRow = this.getModel().getEntryRowEntity("workentry", index);
        DynamicObjectCollection entries = currentRow.getDynamicObjectCollection("worktimesubentry");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_bank_work_time");
        // The row index is packed into the BankWorkTime, so receiveWorkTimeToSubEntry writes back
        // to the row that opened the form even if focus has moved.
        showParameter.getCustomParams().put("data", SerializationUtils.toJsonString(BankWorkCalHelper.entryToBankWorkTime(new BankWorkTime(index, entries), entries)));
        showParameter.setCloseCallBack(new CloseCallBack(this, "we_bankworktime"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 接收选择字段界面的返回字段名称（属性名称）到分录中
     *
     * @param returnProp    返回的字段名称（属性名称）
     * @param subField      存放字段标识的分录字段
     * @param subFieldName  存放字段标题的分录字段
     */
    private void receiveSelectFieldToSubEntry(String returnProp, String subField, String subFieldName) {
        if (EmptyUtil.isEmpty(returnProp)) {
            return;
        }
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex("billvalientry");
        DynamicObject currentRow = model.getEntryRowEntity("billvalientry", index);
        String billEntity = currentRow.getDynamicObject("bve_mainentity").getString("number");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);
        // The caption is built as the property's full caption in the bill entity, so the row shows
        // a readable name beside the stored key.
        String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, returnProp);
        // Key and caption are written to the same row index so they stay paired.
        model.setValue(subField, returnProp, index);
        model.setValue(subFieldName, fieldCaption, index);
    }

    /**
     * @Description 银行营业时间写入分录信息
     */
    private void receiveWorkTimeToSubEntry(Object returnData) {
        if (returnData != null) {
            IDataModel model = this.getModel();
            BankWorkTime workTime = SerializationUtils.fromJsonString(returnData.toString(), BankWorkTime.class);
            // The target row comes from the index carried in the returned JSON, not from the
            // current row.
            DynamicObject opRow = model.getEntryRowEntity("workentry", workTime.getIndex());
            DynamicObjectCollection entries = opRow.getDynamicObjectCollection("worktimesubentry");
            BankWorkCalHelper.bankWorkTimeToEntry(entries, workTime);
            // After the sub-rows are rewritten, the summary text from the work time object is
            // stored on the parent row for display.
            opRow.set("we_bankworktime", workTime.getBankWorkTimeContent());
            this.getView().updateView("workentry");
        }
    }

    /**
     * 清理单据校验条目下的所有字段数据
     */
    private void clearBillValidateEntry() {
        IDataModel model = this.getModel();
        //清理适用条件
        model.setValue("bve_condition", null);
        model.setValue("bve_usecondition", null);
        model.setValue("bve_usecondition_tag", null);
        //清理日期字段
        model.setValue("bve_datefieldkey", null);
        model.setValue("bve_datefieldname", null);
        //清理银行字段
        model.setValue("bve_bankfieldkey", null);
        model.setValue("bve_bankfieldname", null);
        //清理跨行交易类型字段
        model.setValue("bve_cttypefieldkey", null);
        model.setValue("bve_cttypefieldname", null);
        //清理操作
        model.setValue("bve_opkey", null);
        model.setValue("bve_opname", null);
    }

    /**
     * @Description 验证银行工作日历的适用日期是否超过已选择的工作计划有效期
     **/
    private boolean validateUseDateRange(ChangeData[] valueSet,String propName) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject workPlan = dataEntity.getDynamicObject("workplan");
        if (EmptyUtil.isNoEmpty(workPlan)) {
            // Both ends start as the new value, and the other end is then read from the header, so
            // the check uses the full range as it stands after this change.
            Date startValidDate = (Date) valueSet[0].getNewValue();
            Date endValidDate = (Date) valueSet[0].getNewValue();

            if(StringUtils.equals("startdate",propName)){
                endValidDate = dataEntity.getDate("enddate");
            }
            if(StringUtils.equals("enddate",propName)){
                startValidDate = dataEntity.getDate("startdate");
            }

            // If either end is still empty, no check is made and false is returned.
            if (EmptyUtil.isNoEmpty(startValidDate) && EmptyUtil.isNoEmpty(endValidDate)) {
                Date workPlanStartDate = workPlan.getDate("startdate");
                Date workPlanEndDate = workPlan.getDate("enddate");
                // Bounds are inclusive; for a plan valid from day 1 to day 30, a range of day 1 to
                // day 30 passes while day 0 to day 20 fails on the start.
                return startValidDate.compareTo(workPlanStartDate) < 0 || endValidDate.compareTo(workPlanEndDate) > 0;
            }
        }
        return false;
    }

    /**
     * 工作日计划发生改变时处理有效期和公共假期分录
     */
    private void processWorkPlanChange(){
        IDataModel model = this.getModel();
        DynamicObject workPlan = model.getDataEntity().getDynamicObject("workplan");
        //处理有效期
        this.processUseDateRange(workPlan);
        //处理公共假期分录
        this.processPublicEntry(workPlan);
    }

    /**
     * 工作日计划变更时更新有效期
     * @param workPlan 工作日计划
     */
    private void processUseDateRange(DynamicObject workPlan){
        boolean emptyDy = EmptyUtil.isEmpty(workPlan);
        DateRangeEdit dateEdit = (DateRangeEdit)this.getControl("usedaterange");
        // The range field keys come from the usedaterange control; they are set to the plan's
        // start and end dates, or cleared when no plan is selected.
        this.getModel().setValue(dateEdit.getStartDateFieldKey(),emptyDy?null:workPlan.getDate("startdate"));
        this.getModel().setValue(dateEdit.getEndDateFieldKey(),emptyDy?null:workPlan.getDate("enddate"));
    }

    /**
     * 工作日计划变更时更新公共假期分录
     * @param workPlan 工作日计划
     */
    private void processPublicEntry(DynamicObject workPlan){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection publicHolidayEntries = dataEntity.getDynamicObjectCollection("publicholidayentry");
        if(EmptyUtil.isEmpty(workPlan)){
            publicHolidayEntries.clear();
        }else {
            // The entry is cleared in both branches, so any holidays added by hand are dropped
            // whenever the plan changes.
            publicHolidayEntries.clear();
            DynamicObjectCollection entryEntity = workPlan.getDynamicObjectCollection("entryentity2");
            if(EmptyUtil.isNoEmpty(entryEntity)){
                entryEntity.forEach(e->{
                    // One public holiday row is added per row of the plan's entryentity2, copying
                    // its holiday1 value.
                    DynamicObject entry = publicHolidayEntries.addNew();
                    entry.set("pe_publicholiday",e.get("holiday1"));
                });
            }
        }
        // The rows were changed on the data object directly, so the entry is refreshed to show
        // them.
        this.getView().updateView("publicholidayentry");
    }
}
