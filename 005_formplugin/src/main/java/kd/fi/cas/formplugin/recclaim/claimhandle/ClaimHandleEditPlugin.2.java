package kd.fi.cas.formplugin.recclaim.claimhandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.formplugin.recclaim.CommonOperationHandler;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.result.InvokeResult;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.PropertyEqualChecker;

/**
 * 认领处理单
 */
public class ClaimHandleEditPlugin extends BillEditPlugin implements HyperLinkClickListener, EntryGridBindDataListener {

    /**
     * Copies the claim status and the claimed and unclaimed amounts from the notice bill whose
     * billno equals this bill's claimno. Only the first matching row is used. If none matches,
     * nothing changes.
     */
    private void refreshNoticeBillInfo(){
        IDataModel iDataModel = this.getModel();
        String claimNo = (String)iDataModel.getValue("claimno");
        QFilter claimNoQ = new QFilter("billno","=",claimNo);
        DynamicObjectCollection colls = QueryServiceHelper.query("cas_claimcenterbill","claimstatus,claimedamount,unclaimamount,isaddfee",new QFilter[]{claimNoQ});
        if(!EmptyUtil.isEmpty(colls)){
            iDataModel.setValue("claimstatus",colls.get(0).get("claimstatus"));
            iDataModel.setValue("claimedamount",colls.get(0).get("claimedamount"));
            iDataModel.setValue("unclaimamount",colls.get(0).get("unclaimamount"));
            this.getView().updateView("claimstatus");
            // When the notice bill has fees added (isaddfee true), e_fee is locked on every
            // entryentity row. Otherwise it is unlocked.
            Boolean feeEnable = !colls.get(0).getBoolean("isaddfee");
            if(!EmptyUtil.isEmpty(this.getModel().getEntryEntity("entryentity"))){
                int entryRowCount = this.getModel().getEntryRowCount("entryentity");
                for(int i=0;i<entryRowCount;i++){
                    this.getView().setEnable(feeEnable,i,"e_fee");
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        DynamicObject claim = (DynamicObject) this.getModel().getDataEntity();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object showConer = customParams.get("showConer");
        List<IApprovalRecordGroup> workflowlist = WorkflowServiceHelper.getAllApprovalRecord(claim.getPkValue().toString());
        // The right panel, which shows approval records, is hidden and collapsed when the bill has
        // no workflow records or when the caller passed no "showConer" parameter.
        if (CollectionUtils.isEmpty(workflowlist) || CasHelper.isEmpty(showConer)) {
            SplitContainer control = (SplitContainer) this.getControl("splitcontainerap");
            control.hidePanel(SplitDirection.right, true);
            control.setCollapse("splitpanelap1", true);
        }
        // The "firstTip" page-cache flag makes the reject reason, caller tips and merge notice
        // show only once per page. Without it, every later bind, such as the "refresh" invoked in
        // beforeDoOperation, would show them again.
        if(EmptyUtil.isEmpty(this.getPageCache().get("firstTip"))) {
            Object rejectreason = this.getModel().getValue("rejectreason");
            if (rejectreason != null && !"".equals(String.valueOf(rejectreason))) {
                String msg = String.format(ResManager.loadKDString("认领单驳回原因：%s。", "ClaimHandleEditPlugin_1", "fi-cas-formplugin", new Object[0]), rejectreason);
                this.getView().showMessage(msg);
            }
            // "showTips" is the custom parameter that the adjust and change branches of
            // beforeDoOperation set when they open the most recent claim bill. The failure message
            // from those branches is shown here on the newly opened page.
            Object showTips = this.getView().getFormShowParameter().getCustomParam("showTips");
            if (showTips != null) {
                this.getView().showTipNotification((String) showTips);
            }
            Boolean isnoticemerge = (Boolean)this.getModel().getValue("isnoticemerge");
            String billStatus = (String)this.getModel().getValue("billstatus");
            // The merge notice appears only when the notice was merged and the bill status is not
            // "C".
            if(isnoticemerge && !StringUtils.equals("C", billStatus)){
                String claimNo = (String)this.getModel().getValue("claimno");
                QFilter claimNoQ = new QFilter("billno","=",claimNo);
                DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimcenterbill","id,creator",new QFilter[]{claimNoQ});
                String userName = "";
                // If the notice bill or its creator is missing, the message is shown with an empty
                // user name.
                if(EmptyUtil.isNoEmpty(colls) && EmptyUtil.isNoEmpty(colls[0].getDynamicObject("creator"))){
                    userName=  colls[0].getDynamicObject("creator").getString("name");
                }
                // This tip stays on screen for 8000 ms.
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("该认领单所属的通知单已被合并人%1$s合并成编号%2$s的认领通知单。",
                                "ClaimHandleEditPlugin_15", "fi-cas-formplugin", new Object[0]), userName, claimNo), 8000);
            }
            this.getPageCache().put("firstTip", "yes");
        }

        // In view-only mode, the unsubmit-audit and change buttons are hidden.
        if(this.getView().getFormShowParameter().getCustomParam("onlyView") != null){
            this.getView().setVisible(Boolean.FALSE,"unsubmitaudit","change");
        }
        setEntryAmountCaption();

        // Only the tradedetailno from the first bind is cached, so later binds never overwrite it.
        if (this.getView().getPageCache().get("tradedetailno") == null) {
            this.getView().getPageCache().put("tradedetailno", (String) this.getModel().getValue("tradedetailno"));
        }

        DynamicObjectCollection detailentryentity = getModel().getEntryEntity("detailentryentity");
        // Groups detail rows by counterparty. With two or more distinct values the header field is
        // hidden and the per-row column is shown. With zero or one value it is the other way
        // round.
        Map<String, List<DynamicObject>> oppBankNumberMap = detailentryentity.stream().collect(Collectors.groupingBy(c -> c.getString("e_oppunit")));
        if (oppBankNumberMap.size() > 1) {
            this.getView().setVisible(Boolean.FALSE, "oppunit");
            this.getView().setVisible(Boolean.TRUE, "e_oppunit");
        } else {
            this.getView().setVisible(Boolean.TRUE, "oppunit");
            this.getView().setVisible(Boolean.FALSE, "e_oppunit");
        }
        controlRecAmt();
        controlPayAmt();
        calculateRecAmt();
        String businessType = (String)getModel().getValue("businesstype");
        DynamicObject recType = (DynamicObject)getModel().getValue("recpaytype");
        DynamicObject payType = (DynamicObject)getModel().getValue("paytype");
        Boolean multiType;
        // The business type is matched against both the name and the value of PAY, so either form
        // selects the pay branch.
        if (Arrays.asList(BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()).contains(businessType)) {
            multiType = (Boolean)getModel().getValue("multipaymenttype");
            DynamicObjectCollection entries = getModel().getDataEntity().getDynamicObjectCollection("payentity");
            // In single-type mode, rows with no payment type get the header type, and the column
            // is then locked on every row.
            if (!multiType) {
                for (int i = 0; i < entries.size(); i++) {
                    if (getModel().getValue("e_paymenttype", i) == null) {
                        getModel().setValue("e_paymenttype", payType, i);
                    }
                }
                DynamicObjectCollection payEntries = getModel().getEntryEntity("payentity");
                for (int i = 0; i <payEntries.size(); i++) {
                    getView().setEnable(Boolean.valueOf(false), i, new String[] { "e_paymenttype" });
                }
            }
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = (DynamicObject)entries.get(i);
                DynamicObject ePaymentType = entry.getDynamicObject("e_paymenttype");
                Object payFundFlowItem = getModel().getValue("e_payfundflowitem", i);
                if (ePaymentType != null && CasHelper.isEmpty(payFundFlowItem)) {
                    DynamicObject defaultFundFlow = ePaymentType.getDynamicObject("fundflowitem");
                    // The default fund flow item is set inside beginInit/endInit so that filling
                    // it does not fire the model's change handling. Only rows that have a type and
                    // no fund flow item are filled, so a value the user picked is kept.
                    getModel().beginInit();
                    getModel().setValue("e_payfundflowitem", (defaultFundFlow == null) ? null : Long.valueOf(defaultFundFlow.getLong("id")), i);
                    getModel().endInit();
                }
            }
        } else {
            multiType = (Boolean)getModel().getValue("multireceivingtype");
            DynamicObjectCollection entries = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            // In single-type mode, rows with no receiving type get the header type, and the column
            // is then locked on every row.
            if (!multiType) {
                for (int i = 0; i < entries.size(); i++) {
                    if (getModel().getValue("e_receivingtype", i) == null)
                        getModel().setValue("e_receivingtype", recType, i);
                }
                DynamicObjectCollection recEntries = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
                for (int i = 0; i < recEntries.size(); i++)
                    getView().setEnable(Boolean.valueOf(false), i, new String[] { "e_receivingtype" });
            }
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = (DynamicObject)entries.get(i);
                DynamicObject eReceivingType = entry.getDynamicObject("e_receivingtype");
                Object fundFlowItem = getModel().getValue("e_fundflowitem", i);
                if (eReceivingType != null && CasHelper.isEmpty(fundFlowItem)) {
                    DynamicObject defaultFundFlow = eReceivingType.getDynamicObject("fundflowitem");
                    getModel().beginInit();
                    getModel().setValue("e_fundflowitem", (defaultFundFlow == null) ? null : Long.valueOf(defaultFundFlow.getLong("id")), i);
                    getModel().endInit();
                }
            }
        }
        multiTypeSelect(multiType);
        // For receipts, an empty receiving org defaults to the bill's org.
        if ( StringUtils.equals(businessType, BusinessTypeEnum.REC.getValue())){
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            if(EmptyUtil.isEmpty(claim.getDynamicObject("recorg"))){
                getModel().setValue("recorg",org);
            }
            // The receiving org stays editable only while the bill is in SAVE status and the org's
            // "claimpartconfirm" parameter is on. The notice bill must also not be merged
            // (ALMARGE), and the bank account's ctrlstrategy must be "2". In every other case
            // recorg is locked.
            if (StringUtils.equals(claim.getString("billstatus"), BillStatusEnum.SAVE.getValue())){
                if(!SystemParameterHelper.getParameterBoolean(org.getLong("id"),"claimpartconfirm")){
                    getView().setEnable(Boolean.valueOf(false), "recorg");
                } else {
                    String claimNo = claim.getString("claimno");
                    QFilter qFilter = new QFilter("billno", "=", claimNo);
                    DynamicObject claimNoticeBill = QueryServiceHelper.queryOne("cas_claimcenterbill", "id,mergestatus", new QFilter[]{qFilter});
                    // 合并认领状态是已合并
                    boolean isNoticeMerge =
                            EmptyUtil.isNoEmpty(claimNoticeBill) &&
                                    StringUtils.equals(MergeStatusEnum.ALMARGE.getValue(), claimNoticeBill.getString("mergestatus"));
                    if (isNoticeMerge) {
                        getView().setEnable(Boolean.valueOf(false), "recorg");
                    } else {
                        DynamicObject account = claim.getDynamicObject("accountbank");
                        getView().setEnable(Boolean.valueOf(EmptyUtil.isNoEmpty(account) && StringUtils.equals(account.getString("ctrlstrategy"),"2")), "recorg");
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObject dataEntity = getModel().getDataEntity();

        // Before these five operations the notice bill is read again by claimno. If it is gone,
        // the operation is cancelled. If its merge status is MARFED, the operation is cancelled
        // and the page refreshed, so that no change is saved against notice data that is out of
        // date.
        if (Arrays.asList("save", "submit", "unsubmit", "audit", "unsubmitaudit").contains(operateKey)) {
            //请求拦截，目标：校验认领单关联的认领通知单是否被进行了合并认领，如果合并则更新界面
            DynamicObject claimNoticeBil =
                    QueryServiceHelper.queryOne("cas_claimcenterbill", "id,mergestatus",
                            new QFilter[]{new QFilter("billno", "=", dataEntity.getString("claimno"))});
            if (EmptyUtil.isEmpty(claimNoticeBil)) {
                getView().showTipNotification(ResManager.loadKDString("当前认领处理单关联的认领通知单数据已不存在，请关闭页面后重新操作。", "ClaimNoticeEditPlugin_55", "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (StringUtils.equals(MergeStatusEnum.MARFED.getValue(), claimNoticeBil.getString("mergestatus"))) {
                getView().showTipNotification(ResManager.loadKDString("当前认领处理单关联的认领通知单进行了合并认领操作，当前操作后将会自动更新认领通知信息。", "ClaimNoticeEditPlugin_54", "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);
                getView().invokeOperation("refresh");
                return;
            }
        }

        switch (operateKey){
            // Compares handlestatus in the database with the value on the page. If another session
            // changed it after this page loaded, the unsubmit is cancelled and the user must
            // reopen the page.
            case "unsubmitaudit":{
                List<Function<DynamicObject, Object>> extractors = new ArrayList<>(10);
                extractors.add(dy -> dy.getString("handlestatus"));
                // 获取数据库中的DynamicObject数据
                DynamicObject dbClaimBill =
                        QueryServiceHelper.queryOne("cas_claimbill", "id,handlestatus",
                                new QFilter[]{new QFilter("id", "=", dataEntity.getPkValue())});
                List<DynamicObject> compareList = new ArrayList<>(10);
                compareList.add(dbClaimBill);
                compareList.add(getModel().getDataEntity(true));
                boolean equalResult = PropertyEqualChecker.areAllPropertiesEqual(compareList, extractors);
                if (!equalResult) {
                    getView().showTipNotification(ResManager.loadKDString("当前认领处理单页面数据已被更新，请关闭页面后重新操作。", "ClaimNoticeEditPlugin_57", "fi-cas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            break;
            default:break;
        }
        if ("entryimport".equals(operateKey)) {
            FormShowParameter showForm = new FormShowParameter();
            //付款方类型
            Object payeetype = this.getModel().getValue("paymenttype");
            showForm.setFormId("cas_entryimport");
            showForm.getOpenStyle().setShowType(ShowType.Modal);
            String billFormId = this.getModel().getDataEntityType().getName();
            Map<String, Object> params = new HashMap<>();
            params.put("payeetype", payeetype);
            params.put("BillFormId", billFormId);
            params.put("BillEntryId", "entryentity");
            showForm.setCustomParams(params);
            // The close callback carries the key "cas_entryimport", so the result can be told
            // apart when the modal closes.
            showForm.setCloseCallBack(new CloseCallBack(this, "cas_entryimport"));
            this.getView().showForm(showForm);
        }else if (StringUtils.equals(operateKey,"adjust")){
            Object id = this.getModel().getValue("id");
            // If the check fails and returns "recentDateId", that claim bill opens in a new tab
            // with the message attached. Otherwise only a tip is shown. The adjust is cancelled in
            // both cases.
            InvokeResult ret = CommonOperationHandler.beforeAdjust(id);
            if(!ret.isSuccess()){
                if(ret.get("recentDateId") != null){
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("cas_claimbill");
                    showParameter.setPkId(ret.get("recentDateId"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("showTips",ret.getMsg());
                    this.getView().showForm(showParameter);
                    args.setCancel(true);
                }else{
                    this.getView().showTipNotification(ret.getMsg());
                    args.setCancel(true);
                }
            }
        }else if (StringUtils.equals(operateKey,"change")){
            Object pkValue = getModel().getDataEntity().getPkValue();
            if(CasHelper.isEmpty(pkValue)){
                args.setCancel(true);
            }
            InvokeResult ret = CommonOperationHandler.beforeChangeClaimBill(getModel().getDataEntity().getPkValue());
            if(!ret.isSuccess()){
                if(ret.get("recentDateId") != null){
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("cas_claimbill");
                    showParameter.setPkId(ret.get("recentDateId"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("showTips",ret.getMsg());
                    this.getView().showForm(showParameter);
                }else{
                    this.getView().showTipNotification(ret.getMsg());
                }
                args.setCancel(true);
            } else {
                // A nonzero unsettled amount on the related bills opens the confirmation modal
                // with those bills, and the change is cancelled here.
                boolean flag = ret.isSettleAmtIsZero();
                if(!flag){//未发生单据未结金额不等于0
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("cas_unsettleconfirm");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCustomParam("unSetBillSet",ret.getUnSetBillSet());
                    showParameter.setCustomParam("operation","change");
                    this.getView().showForm(showParameter);
                    args.setCancel(true);
                }
            }
        }
    }
}
