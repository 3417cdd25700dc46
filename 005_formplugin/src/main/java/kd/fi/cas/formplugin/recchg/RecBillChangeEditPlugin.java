/*
 * Backs the edit form of a receipt change bill that is linked to a source receipt through the
 * sourcebillid and sourcebilltype fields. On load it reads the source receipt, locks fields and
 * hides entry buttons when any source entry has a non-zero settled amount or is tagged as matched,
 * and when the source is a claim bill. beforeBindData keeps a page-cache flag with the matched
 * state at load time, and beforeItemClick compares it with a fresh read to block saves and submits
 * once the source becomes matched. After save or submit it rewrites the link to the source bill
 * and may reopen the bill in another form.
 */
package kd.fi.cas.formplugin.recchg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.RecTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * Most state lives in the data model and the page cache: "matchBoolean" is written in
 * beforeBindData, and "accountcashId" and "accountcashText" are written in afterBindData and read
 * back by enableSettleNum.
 */
public class RecBillChangeEditPlugin extends BillEditPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens to the whole toolbar and to the generatevoucher item, so itemClick gets clicks
        // from both.
        addItemClickListeners("toolbarap");// 工具栏
        addItemClickListeners("generatevoucher");
        // The receiving-type F7 filter is set up here, while the settlement-type filter is set up
        // in initialize.
        fillRecType();//收款类型过滤
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the generatevoucher key is handled here; other toolbar items go through the base
        // class alone.
        if (key.equals("generatevoucher")) {
            Object pkValue = getModel().getDataEntity().getPkValue();
            // Runs the operation on the saved bill by primary key, so it works on stored data, not
            // on unsaved edits. Failures come back as a result instead of an exception, and their
            // message is shown as a tip.
            OperationResult connOperate = OperateServiceHelper.execOperateWithoutThrow("generatevoucher", "cas_recchgbill",
                    new Object[]{pkValue}, OperateOption.create());
            if (connOperate.isSuccess()) {
                getView().showSuccessNotification(ResManager.loadKDString("操作成功", "RecBillChangeEditPlugin_1", "fi-cas-formplugin"));
            } else {
                getView().showTipNotification(connOperate.getMessage());
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        fillSettleType();
    }

    /**
     * 收款类型过滤
     */
    private void fillRecType() {
        BasedataEdit receivabletypeF7 = getControl("receivingtype");
        // The filter is rebuilt on each F7 open and replaces any list filter already set, so only
        // rows with enable equal to "1" can be picked.
        receivabletypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("enable","=","1");
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Loads the whole source bill through its id and entity type, both taken from the change
        // bill, so both must be set before binding.
        Object sourcebillid = this.getModel().getValue("sourcebillid");
        String sourcebilltype = (String) this.getModel().getValue("sourcebilltype");
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(sourcebillid, sourcebilltype);
        // Saved as a "true" or "false" string; beforeItemClick parses it back with
        // Boolean.parseBoolean, where a missing key reads as false.
        this.getPageCache().put("matchBoolean", String.valueOf(isMatchBoolean(recBill)));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"changepayee"});
        Object sourcebillid = this.getModel().getValue("sourcebillid");
        Object sourcebilltype = this.getModel().getValue("sourcebilltype");
        // Loads only the listed properties of the source bill. The entry settled amounts and match
        // tags are among them, so isMatchBoolean can be applied to this partial object.
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(sourcebilltype.toString(),
                "id,billstatus,org,payer,payername,accountcash,sourcebilltype,entry,entry.e_settledamt,entry.e_matchselltag",
                new QFilter[]{new QFilter("id", "=", sourcebillid)});

        //日期变更方式参数为2时，按原收款单状态控制收款日期是否可编辑
        int changeType = SystemParameterHelper.getParameterInteger(recBill.getDynamicObject("org").getLong("id"), "cs113");
        // The org's cs113 parameter only matters when it equals 2: bizdate is then editable only
        // while the source bill's status is "C". Any other value leaves bizdate as the form
        // defines it.
        if (changeType == 2) {
            this.getView().setEnable(Boolean.valueOf("C".equals(recBill.getString("billstatus"))), new String[]{"bizdate"});
        }

        String billStatus = (String) this.getModel().getValue("billstatus");
        // A change bill whose own status is "B" or "C" loses its change and save buttons.
        if (CasHelper.isNotEmpty(billStatus) && ("B".equals(billStatus) || "C".equals(billStatus))) {
            this.getView().setVisible(false, new String[]{"btnchg", "btn_save"});
        }
        //来源于认领单或已结算/已匹配的收款单，不允许编辑收款类型
        String sourceBillType = recBill.getString("sourcebilltype");
        // This local only drives the edit locks below; the page's snapshot is left unchanged.
        boolean matchBoolean = isMatchBoolean(recBill);
        // Java binds && before ||, so the test reads (source type is the claim bill and not empty)
        // or matched. Either one locks the multi-type flag and every entry row's receiving type.
        if (EmptyUtil.isNoEmpty(sourceBillType) && "cas_claimcenterbill".equals(sourceBillType) || matchBoolean) {
            this.getView().setEnable(false, new String[]{"multireceivingtype"});

            DynamicObjectCollection entries = this.getModel().getEntryEntity("entry");
            for (int i = 0; i < entries.size(); i++) {
                this.getView().setEnable(false, i, new String[]{"e_receivingtype"});
            }
        }
        // When the source has a cash account, its id is copied into this bill and its localized
        // name is shown in the payeebanknumv label. Both are also cached so enableSettleNum can
        // restore them later.
        if (CasHelper.isNotEmpty(recBill.get("accountcash"))) {
            Object accountcashId = ((DynamicObject) recBill.get("accountcash")).getPkValue();
            String accountcashText = ((DynamicObject) recBill.get("accountcash")).getLocaleString("name").toString();
            this.getModel().setValue("accountcash", accountcashId);
            ((Label) this.getControl("payeebanknumv")).setText(accountcashText);
            this.getPageCache().put("accountcashId", accountcashId.toString());
            this.getPageCache().put("accountcashText", accountcashText);
        }
        // Clears the modified flag set by the setValue calls above, so opening the bill alone does
        // not count as an edit.
        this.getModel().setDataChanged(false);
        this.getView().setVisible(true, new String[]{"changepayer"});
        this.getView().setEnable(false,new String[]{"billno"});
        this.getView().setEnable(true, new String[]{"payertype"});
        // Order matters here: setVisibleBtn first shows all entry row buttons, and setEnable,
        // which runs last, may hide add, copy and delete again for a fully settled source.
        enableSettleNum();
        setVisibleBtn();
        changeRecType();
        setVisableFromPermission();
        setEnable();
    }

    /**
     * 根据审核、删除权限控制按钮可见
     */
    private void setVisableFromPermission() {
        // Permissions are checked against the org of the current request, not the bill's org
        // field. Each button is only hidden when the right is missing and is never shown again
        // here.
        long orgId = RequestContext.get().getOrgId();
        boolean hasAudit = PermissionHelper.checkCurrentUserPermission(orgId, "cas_recchgbill", "47162f66000000ac");
        boolean hasDelete = PermissionHelper.checkCurrentUserPermission(orgId, "cas_recchgbill", "4715e1f1000000ac");
        if(!hasAudit){
            this.getView().setVisible(false,new String[]{"bar_auditnew"});
        }
        if(!hasDelete){
            this.getView().setVisible(false,new String[]{"bar_delnew"});
        }
    }

    /**
     * 根据原收款单是否已结算/已匹配及其来源控制字段可编辑性
     */
    private void setEnable() {
        Long sourceBillId = (Long) this.getModel().getValue("sourcebillid");
        // The source is always read as a cas_recbill entity, whatever sourcebilltype holds, and
        // the whole entry collection is loaded.
        DynamicObject dbData = BusinessDataServiceHelper.loadSingle(sourceBillId, EntityMetadataCache.getDataEntityType("cas_recbill"));
        String sourceBillType = (String) dbData.get("sourcebilltype");
        DynamicObjectCollection recEntryCol = dbData.getDynamicObjectCollection("entry");
        boolean matchBoolean = false;
        // Same test as isMatchBoolean: the first entry with a non-zero settled amount or a match
        // tag sets the flag and ends the loop.
        for (DynamicObject recEntry : recEntryCol) {
            BigDecimal amt = recEntry.getBigDecimal("e_settledamt");
            if (!(amt.compareTo(new BigDecimal("0")) == 0) || recEntry.getBoolean("e_matchselltag")) {
                matchBoolean = true;
                break;
            }
        }
        //已结算/已匹配或来源于认领单时，不允许编辑收款日期、收款类型、付款方类型、手续费
        if (matchBoolean || "cas_claimcenterbill".equals(sourceBillType)) {
            // Header fields are locked and the change-payer control is hidden for a matched or
            // claim-sourced bill. This runs after afterBindData showed changepayer, so the later
            // call wins.
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"bizdate", "receivingtype", "payertype", "fee"});
            this.getView().setVisible(false, new String[]{"changepayer"});
        }
        // The match hint is only left visible when a source entry is settled or matched.
        if (!matchBoolean) {
            this.getView().setVisible(false, new String[]{"matchhitinfo"});
        }
        //来源于认领单的收款变更单，分录中以下字段不允许编辑
        if ("cas_claimcenterbill".equals(sourceBillType)) {
            int iRow = this.getModel().getEntryRowCount("entry");
            for (int i = 0; i < iRow; i++) {
                // Locks the listed columns row by row, for the entry rows the change bill has at
                // this point.
                this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"realreccompany", "e_fee", "e_settleorg", "e_material", "e_receivableamt", "e_discountamt", "e_actamt", "project"});
            }
        }

        // Starts true and turns false at the first entry that is neither settled nor matched. So
        // the buttons are hidden only when every source entry is settled or matched, and also when
        // the source has no entries.
        boolean entryBoolean = true;
        for (DynamicObject recEntry : recEntryCol) {
            BigDecimal amt = recEntry.getBigDecimal("e_settledamt");
            if ((amt.compareTo(new BigDecimal("0")) == 0) && !recEntry.getBoolean("e_matchselltag")) {
                entryBoolean = false;
                break;
            }
        }
        if (entryBoolean) {
            // 收款分录的添加行、复制行和删除行都不可见
            this.getView().setVisible(false, new String[]{"addrow", "copyentryrow", "deleterow"});
        }
    }

    /**
     * Rebuilds the payer-type combo from the business type, the multi-type flag, the selected
     * receiving type's ispartreceivable flag and the org's selectallpayertype parameter. It does
     * nothing while no receiving type is chosen.
     */
    private void changeRecType() {
        Object receivingType = this.getModel().getValue("receivingtype");
        if (receivingType != null) {
            ComboEdit payertypeCbo = (ComboEdit) this.getView().getControl("payertype");
            // biztype and multireceivingtype are read without null checks, so both must be set
            // once a receiving type exists.
            String rectype = this.getValue("biztype").toString();
            boolean multiReceivingType = (Boolean) this.getModel().getValue("multireceivingtype");
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject receivingtype = (DynamicObject) receivingType;
            boolean isSelectAllPayerType = false;
            if (EmptyUtil.isNoEmpty(org)) {
                // Without an org the parameter stays false, so only the multi-type flag can unlock
                // the extra entries.
                isSelectAllPayerType = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "selectallpayertype");
            }

            List<ComboItem> comboItem = new ArrayList<>();
            // For other receipts, the test below lets through any case except a partial type with
            // the parameter off. Example: single type, ispartreceivable true and parameter false
            // gives employee, customer and supplier only.
            if (rectype.equals(RecTypeEnum.OtherRec.toString())) {
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue()));
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue()));
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue()));
                //多类型 || 非部分核销 || 部分核销且允许选择全部付款方类型
                if (multiReceivingType || !receivingtype.getBoolean("ispartreceivable") || (receivingtype.getBoolean("ispartreceivable") && isSelectAllPayerType)) {
                    comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
                    comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
                }
                this.getView().setVisible(false, new String[]{"e_material"});
            } else {
                // For other business types, other and company are added only for multi-type bills
                // or for a partial type with the parameter on. Example: single type with
                // ispartreceivable false gives customer, supplier and employee only.
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue()));
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue()));
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue()));
                //多类型 || 部分核销且允许选择全部付款方类型
                if (multiReceivingType || (receivingtype.getBoolean("ispartreceivable") && isSelectAllPayerType)) {
                    comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
                    comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
                }
                this.getView().setVisible(true, new String[]{"e_material"});
            }
            // Replaces the whole item list; a payer type already chosen is not checked against the
            // new list here.
            payertypeCbo.setComboItems(comboItem);
        }
    }

    /**
     * Stops deletion of source-linked entry rows that are settled or matched. Rows of other entry
     * tables are not checked.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        EntryProp entryevent = e.getEntryProp();
        IDataModel model = getModel();
        if ("entry".equals(entryevent.getName())) {
            int[] idxs = e.getRowIndexs();
            for (int idx : idxs) {
                DynamicObject recEntry = model.getEntryRowEntity(entryevent.getName(), idx);
                BigDecimal amt = recEntry.getBigDecimal("e_settledamt");
                // compareTo ignores scale, so 0.00 counts as zero. Example: a row with settled
                // amount 0.00 and no match tag may be deleted, and one with 10.00 may not.
                if (!(amt.compareTo(new BigDecimal("0")) == 0) || recEntry.getBoolean("e_matchselltag")) {
                    getView().showErrorNotification(ResManager.loadKDString("无法删除结算金额不等于0或已匹配核心单据的数据。", "RecBillChangeEditPlugin_2", "fi-cas-formplugin"));
                    // Each blocked index shows its own error, and cancelling drops the whole
                    // delete, including rows that alone would pass.
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * Guards both save and submit. The two checks run one after the other, so one click can show
     * two tips, and cancel stays set once either check fails.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String opKey = evt.getOperationKey();
        if ("submit".equals(opKey) || "save".equals(opKey)) {
            BigDecimal actrecamt = (BigDecimal) getModel().getValue("actrecamt");//实收总金额
            BigDecimal actrecamtsour = (BigDecimal) getModel().getValue("actrecamtsour");//分录实收总金额
            // Compares by value, so 100.00 and 100 pass. Both totals must be non-null, or
            // compareTo throws.
            if (actrecamt.compareTo(actrecamtsour) != 0) {
                getView().showTipNotification(ResManager.loadKDString("收款明细总金额与收款金额不一致", "RecBillChangeEditPlugin_0", "fi-cas-formplugin"));
                evt.setCancel(true);
            }

            Object sourcebillid = this.getModel().getValue("sourcebillid");
            String sourcebilltype = (String) this.getModel().getValue("sourcebilltype");
            // Reads the source bill again at click time, so matching done since the page opened is
            // seen here.
            DynamicObject recBill = BusinessDataServiceHelper.loadSingle(sourcebillid, sourcebilltype);
            // The flag was captured per page in beforeBindData; a save or submit is blocked only
            // when the source receipt was not settled or matched at load time but is now, so
            // settlement or matching done in the meantime stops the change.
            if (!Boolean.parseBoolean(this.getPageCache().get("matchBoolean")) && isMatchBoolean(recBill)) {
                getView().showTipNotification(ResManager.loadKDString("变更失败。收款单已结算/已匹配业务单据，请先前往应收模块反结算或者前往合同管理/销售管理取消匹配再发起变更。", "RecBillChangeEditPlugin_01", "fi-cas-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Does its work only when the operation returned a result and succeeded. Each of submit,
     * unsubmit and save takes its own branch.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult == null) {
            return;
        }
        boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();

        if ("submit".equals(opKey) && success) {
            // Hides the default result message, since the page is replaced by a new tab right
            // after.
            afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Long pkValue = (Long) dataEntity.getPkValue();
            Long sourcebillid = (Long) this.getModel().getValue("sourcebillid");
            String sourcebilltype = (String) this.getModel().getValue("sourcebilltype");
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cas_recchgbill");
            //关闭后的回调处理
            showParameter.setCloseCallBack(new CloseCallBack(this, "recchgbill"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("content");
            this.getView().setVisible(false, new String[]{"contentpanelflex"});
            // The new tab gets the parent view of this page as its parent, so this page must have
            // been opened from another view.
            showParameter.setParentPageId(this.getView().getParentView().getFormShowParameter().getPageId());
            showParameter.setParentFormId(this.getView().getParentView().getFormShowParameter().getFormId());
            showParameter.setPkId(pkValue);
            this.getView().showForm(showParameter);
            // This view is closed right after the new form is opened. The workflow and relation
            // steps below still run in this call.
            this.getView().close();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds != null && successPkIds.size() > 0) {
                // Uses the first successful primary key as the business key. The submit process is
                // only started when that key has no approval records yet, so an existing flow is
                // not started again.
                String busKey = String.valueOf(successPkIds.get(0));
                // 查询单据是否已走审批流
                List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(busKey);
                if (allApprovalRecord == null || allApprovalRecord.size() == 0) {
                    WorkflowServiceHelper.tryTriggerProcess(busKey, "submit", "cas_recchgbill", null);
                }
            }
            // Deletes the existing link between the source bill and this bill, then writes a new
            // one, so each save or submit leaves one current relation.
            CasBotpHelper.deleteRation(sourcebillid, pkValue);
            CasBotpHelper.saveRelation(sourcebilltype, sourcebillid, "cas_recchgbill", pkValue);
        } else if ("unsubmit".equals(opKey) && success) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Long pkValue = (Long) dataEntity.getPkValue();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cas_recbill_change");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("content");
            //关闭后的回调处理
            showParameter.setCloseCallBack(new CloseCallBack(this, "recchgbill"));
            showParameter.setParentPageId(this.getView().getParentView().getFormShowParameter().getPageId());
            showParameter.setParentFormId(this.getView().getParentView().getFormShowParameter().getFormId());
            showParameter.setPkId(pkValue);
            // After unsubmit the bill is reopened in the editable change form; the new form is
            // shown before this view closes.
            this.getView().showForm(showParameter);
            this.getView().close();
        } else if ("save".equals(opKey) && success) {
            // A successful save shows the change-payer control again, which setEnable may have
            // hidden on load.
            this.getView().setVisible(Boolean.TRUE, new String[]{"changepayer"});
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Long pkValue = (Long) dataEntity.getPkValue();
            Long sourcebillid = (Long) this.getModel().getValue("sourcebillid");
            String sourcebilltype = (String) this.getModel().getValue("sourcebilltype");
            CasBotpHelper.deleteRation(sourcebillid, pkValue);
            CasBotpHelper.saveRelation(sourcebilltype, sourcebillid, "cas_recchgbill", pkValue);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The forms opened after submit and unsubmit both use the "recchgbill" action id. Closing
        // them runs this page's close operation.
        if ("recchgbill".equals(actionId)) {
            this.getView().invokeOperation("close");
        }
    }

    private void setVisibleBtn() {
        // Shows all five entry row buttons; setEnable, which runs after this in afterBindData, may
        // hide three of them again.
        this.getView().setVisible(true, new String[]{"addrow", "copyentryrow", "deleterow", "moveentryup", "moveentrydown"});
    }


    /**
     * 加载的时候控制结算号是否可以编辑
     */
    private void enableSettleNum() {
        // The bank account takes priority: the cash-account branch runs only when no bank account
        // is set.
        Object accountbank = this.getModel().getValue("accountbank");
        Object accountcash = this.getModel().getValue("accountcash");
        if (CasHelper.isNotEmpty(accountbank)) {
            Object settlementtype = null;
            DynamicObject settletype = (DynamicObject) this.getModel().getValue("settletype");
            if (!CasHelper.isEmpty(settletype)) {
                settlementtype = settletype.get("settlementtype");
            }
            // The settlement number is locked for settlement types "6", "5" and "1", compared as
            // strings, and is unlocked for any other type or when no settlement type is chosen.
            if ("6".equals(settlementtype) || "5".equals(settlementtype) || "1".equals(settlementtype)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"settletnumber"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"settletnumber"});
            }
        } else if (CasHelper.isNotEmpty(accountcash)) {
            // Restores the cash account id and label text cached in afterBindData. If nothing was
            // cached, both values are null.
            String accountcashId = this.getPageCache().get("accountcashId");
            String accountcashText = this.getPageCache().get("accountcashText");
            this.getModel().setValue("accountcash", accountcashId);
            ((Label) this.getControl("payeebanknumv")).setText(accountcashText);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Reads only the first changed row of the change set.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // This is a reference comparison, so it only returns early for the same object or two
        // nulls. Equal but distinct values still go on.
        if (newValue == oldValue) {
            return;
        }
        switch (propName) {
            case "settletype":
                enableSettleNum();
                break;
            case "receivingtype":
                changeRecType();
                break;
        }
    }

    /**
     * 结算方式过滤
     */
    private void fillSettleType() {
        BasedataEdit settleTypeF7 = getControl("settletype");
        settleTypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Object accountbank = this.getModel().getValue("accountbank");
            // With a bank account set, only settlement types other than "0" are offered; without
            // one, only type "0" is offered.
            QFilter qFilter = new QFilter("settlementtype", CasHelper.isNotEmpty(accountbank) ? "!=" : "=", "0");
            // The redvirtual value is unboxed without a null check, so the field must hold a value
            // when the F7 opens.
            Boolean redVirtual = (Boolean) this.getModel().getValue("redvirtual");
            if (redVirtual) {
                // This adds the virtual type as a second condition on the same field. It can only
                // match rows that also pass the "0" test above.
                qFilter.and("settlementtype", "=", SettleMentTypeEnum.VIRTUAL.getValue());
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Reports whether any entry of the given bill is settled or matched. A bill with no entries
     * gives false.
     */
    private boolean isMatchBoolean(DynamicObject recBill) {
        DynamicObjectCollection recEntryCol = recBill.getDynamicObjectCollection("entry");
        boolean matchBoolean = false;
        for (DynamicObject recEntry : recEntryCol) {
            BigDecimal amt = recEntry.getBigDecimal("e_settledamt");
            // The settled amount is read without a null check, and compareTo ignores scale.
            // Example: entries settled at 0.00 untagged, then 50.00, return true at the second
            // entry.
            if (!(amt.compareTo(new BigDecimal("0")) == 0) || recEntry.getBoolean("e_matchselltag")) {
                matchBoolean = true;
                break;
            }
        }
        return matchBoolean;
    }
}
