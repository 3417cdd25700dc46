package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.arap.ArApCasPluginHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.sdk.fi.cas.extpoint.recbill.IRecBillCalcEFee;
import kd.sdk.fi.cas.extpoint.recbill.IRecbillFilter;

/**
 * @description: 收款单单据编辑界面插件
 *
 */
public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {

    private static Log logger = LogFactory.getLog(ReceivingBillEdit.class);


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Keys are lowercased so that matching ignores case.
        String fieldKey = evt.getItemKey().toLowerCase();
        switch (fieldKey) {
            case "bar_cancelrec":
                cancelRec();
                break;
            case "viewarsettle":
                ArApCasPluginHelper.viewArSettleRec((Long) getModel().getDataEntity().getPkValue(), this.getView());
                break;
            default:
                break;
        }
    }

    private void viewDrafBill() {
        DynamicObjectCollection draftbills = (DynamicObjectCollection) this.getModel().getValue("draftbill");
        if (draftbills == null || draftbills.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无关联的票据记录。", "PaymentBillDraftEditPlugin_9", "fi-cas-formplugin"));
            return;
        }
        Set<Long> idSet = new HashSet<>();
        for (DynamicObject draft : draftbills) {
            // The set drops drafts that appear on several rows.
            idSet.add(draft.getDynamicObject("fbasedataid").getLong("id"));
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cdm_payandrecdraft_f7");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The list opens in lookup mode, filtered to the linked drafts only.
        showParameter.setLookUp(true);
        QFilter qFilter = new QFilter("id", "in", idSet);
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        this.getView().showForm(showParameter);

    }

    /**
     * @description 取消收款
     */
    public void cancelRec() {
        String billno = (String) this.getModel().getValue("billno");
        DynamicObject recObj = BusinessDataServiceHelper.loadSingle("cas_recbill", "id,billno,isvoucher,billstatus,receivingtype", new QFilter[]{new QFilter("billno", "=", billno)});
        String billstatus = recObj.getString("billstatus");
        // Status "D" is the received state. Any other status skips the voucher check and runs
        // cancelrec directly.
        if (!billstatus.equals("D")) {
            this.getView().invokeOperation("cancelrec");
            return;
        }
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        int CS114 = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs114");
        Boolean isv = recObj.getBoolean("isvoucher");
        // A confirm is needed only when parameter cs114 is 3 and a voucher exists. The cancel
        // itself then happens in the CONFIRM_CANCELREC_CALLBACK handler, not here.
        if (3 == CS114 && isv) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("CONFIRM_CANCELREC_CALLBACK", this);
            this.getView().showConfirm(
                    String.format(ResManager.loadKDString("“%s”单据已经生成凭证，是否继续取消收款？", "ReceivingBillEdit_10", "fi-cas-formplugin",
                            new Object[]{}), billno),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        } else {
            // cancelrec runs only when this check returns false.
            if (!ArApCasPluginHelper.cancelCheckSettleForRec(this, this.getView(), recObj)) {
                this.getView().invokeOperation("cancelrec");
            }
        }
        this.getView().updateView("entry");
        this.getView().updateView("flex_amountinfo");
    }

    /**
     * 界面的显示和隐藏
     */
    private void fillToolBar() {

        boolean isSuppleContract = (boolean) this.getModel().getValue("issupplecontract");  //是否源自主合同补充协议单(是为true)
        boolean isOrgsDivide = (boolean) this.getModel().getValue("isorgsdivide");  //是否源自组织间清分(是为true)
        String sourcebiltype = (String) this.getModel().getValue("sourcebilltype");  //源单类型

        // The contract number stays visible for supplementary-contract and org-divide bills and
        // for bills sourced from pmct_incomeapply.
        if (!isSuppleContract && !isOrgsDivide && !"pmct_incomeapply".equals(sourcebiltype)) {
            this.getView().setVisible(false, "contractnumber");   //是否源自主合同补充协议单为false,隐藏补充协议合同号
        }
        if (!isSuppleContract && !isOrgsDivide) {
            // Every button is hidden first, and the status branches below re-show only the ones
            // that fit. Reordering these steps would leave hidden buttons visible.
            this.getView().setVisible(false, "bar_new", "bar_save", "bar_submit", "bar_unsubmit",
                    "bar_submitandnew", "bar_del", "bar_audit", "bar_unaudit", "bar_rec",
                    "bar_cancelrec", "genvoucher", "deletevoucher",
                    "addrow", "copyentryrow", "deleterow", "moveentrydown", "moveentryup"
            );

            String billstatus = (String) this.getModel().getDataEntity().getString("billstatus");  //单据状态
            if (billstatus.equals(BillStatusEnum.SAVE.getValue())) {        //保存

                this.getView().setVisible(true, "changepayee", "changepayer");

                // A bill sourced from cas_recbill can still change the payee. One sourced from
                // cas_paybill can change neither party.
                if ("cas_recbill".equals(sourcebiltype)) {
                    this.getView().setVisible(false, "changepayer");
                } else if ("cas_paybill".equals(sourcebiltype)) {
                    this.getView().setVisible(false, "changepayee", "changepayer");
                }
                this.getView().setVisible(true,
                        "bar_save", "bar_submit", "bar_del",
                        "addrow", "copyentryrow", "deleterow", "moveentrydown", "moveentryup");
            } else if (billstatus.equals(BillStatusEnum.SUBMIT.getValue())) { //提交

                this.getView().setVisible(false, "changepayee", "changepayer");

                this.getView().setVisible(true, "bar_unsubmit", "bar_audit");
            } else if (billstatus.equals(BillStatusEnum.AUDIT.getValue())) { //审核

                this.getView().setVisible(false, "changepayee", "changepayer");
                this.getView().setVisible(true, "bar_unaudit", "bar_rec", "genvoucher", "deletevoucher");
            } else if (billstatus.equals("D")) { //已收款

                this.getView().setVisible(false, "changepayee", "changepayer");
                this.getView().setVisible(true, "bar_cancelrec", "genvoucher", "deletevoucher", "baritemap");

            }
        }

    }


    /**
     * 设置收款人信息
     */
    private void setPayeeInfo4Lb() {
        DynamicObject org = getDynamicObject("org");
        ((Label) this.getControl("orgv")).setText(CasHelper.getLocalValue(org, "name"));
        Image orgpic = (Image) this.getControl("orgpic");
        String defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_skf_80_80.png";
        orgpic.setUrl(defaultUrl);
        boolean isCash = BaseDataHelper.isSettleTypeCash((DynamicObject) this.getModel().getValue("settletype")); //结算方式是否为现金
        DynamicObject payerAcctBank = getDynamicObject("accountbank");
        DynamicObject accountCash = getDynamicObject("accountcash");
        String v_payeebanknum = "";
        // A cash settlement shows the cash account number and anything else shows the bank account
        // number. With no matching account the label is left empty.
        if (isCash && accountCash != null) {
            v_payeebanknum = accountCash.getString("number");
        }
        if (!isCash && payerAcctBank != null) {
            v_payeebanknum = StringUtils.splitString(payerAcctBank.getString("bankaccountnumber"), 4, " ");
        }
        ((Label) this.getControl("payeebanknumv")).setText(v_payeebanknum);

        DynamicObject payerBank = getDynamicObject("payeebank");
        String v_payerbankname = "";
        if (payerBank != null) {
            v_payerbankname = CasHelper.getLocalValue(payerBank, "name");
        }
        ((Label) this.getControl("payeebanknamev")).setText(v_payerbankname);


        // The bank name is only meaningful for non-cash settlement.
        this.getView().setVisible(!isCash, "payerbanknamelb", "payeebanknamev");
    }

    @Override
    protected String recPayAccount() {
        return "accountbank";
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        boolean multireceivingtype = (boolean) this.getModel().getValue("multireceivingtype");  //是否多收款类型
        DynamicObject receivingtype = (DynamicObject) this.getModel().getValue("receivingtype");
        if ("entry".equals(entryProp.getName())) {

            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                //新增行,带出界面的值
                if (row.getDataEntity().get("e_settleorg") == null) {   //结算组织
                    setSettleValue(row.getRowIndex());
                }
                // With a single receiving type, every new row copies the header type.
                if (!multireceivingtype) {  //如果为false
                    getModel().setValue("e_receivingtype", receivingtype, row.getRowIndex());
                }
            }
        }
        // This runs after rows are added to any entry, not just "entry".
        controlRecAmt();
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String opKey = evt.getOperationKey();
        if ("delete".equals(opKey)) {
            if ("cas_paybill".equals(this.getString("sourcebilltype"))) {
                // The delete is cancelled here and continues only through the confirm callback.
                // Both checks read sourcebilltype, so at most one dialog shows.
                evt.setCancel(true);
                String billno = this.getString("billno");
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("CONFIRM_DEL_CALLBACK", this);
                this.getView().showConfirm(
                        String.format(ResManager
                                .loadKDString("%s收款单由内部收付协同业务自动生成，是否确认删除？", "ReceivingBillEdit_19", "fi-cas-formplugin",
                                        new Object[]{}), billno),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
            }
            DynamicObject dataEntity = this.getModel().getDataEntity();
            boolean isvirtual = dataEntity.getBoolean("isvirtual");
            // A virtual bill from cas_recbill needs its own confirmation. A non-virtual bill from
            // the same source deletes without a prompt.
            if ("cas_recbill".equals(this.getString("sourcebilltype")) && isvirtual) {
                evt.setCancel(true);
                String billno = dataEntity.getString("billno");
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("CONFIRM_DELETE_CALLBACK", this);
                this.getView().showConfirm(
                        String.format(ResManager
                                        .loadKDString("%s虚拟收款单由组织间清分业务触发自动下推的单据，请确认是否删除？", "ReceivingBillEdit_33", "fi-cas-formplugin",
                                                new Object[]{}),
                                billno), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
            }
        }
    }

    private void setSettleValue(int index) {
        DynamicObject recOrg = (DynamicObject) getModel().getDataEntity().getDynamicObject("org");
        // The org is reloaded so that fisaccounting can be read. An accounting org settles for
        // itself. Otherwise the bank account's opening org is used, and without an account the row
        // stays empty.
        recOrg = (DynamicObject) BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(), recOrg.getDynamicObjectType().getName(), "fisaccounting");
        if (recOrg.getBoolean("fisaccounting")) {
            getModel().setValue("e_settleorg", getValue("org"), index);
            return;
        }
        DynamicObject recAccount = (DynamicObject) getModel().getDataEntity().getDynamicObject("accountbank");
        if (recAccount != null) {
            getModel().setValue("e_settleorg", recAccount.get("openorg"), index);
        }
    }


    private boolean isHwControl() {
        // Only the presence of the key matters, not its value.
        return getPageCache().getAll().containsKey("isHwControl");
    }

    /**
     * 根据表体收款类型的资金流量项目填充表体资金流量项目
     */
    private void fillFundflowItem(boolean isCover) {

        for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
            DynamicObject e_receivingtype = (DynamicObject) this.getModel().getValue("e_receivingtype", i);
            if (!EmptyUtil.isEmpty(e_receivingtype)) {
                DynamicObject fundflowitem = e_receivingtype.getDynamicObject("fundflowitem");
                if (!EmptyUtil.isEmpty(fundflowitem)) {
                    if (isCover) {
                        // isCover overwrites existing values. Otherwise only empty cells are
                        // filled. Rows with no receiving type or no fund-flow item are left
                        // unchanged.
                        this.setValue("e_fundflowitem", fundflowitem.getPkValue(), i);
                    } else {
                        this.setValueIfAbsent("e_fundflowitem", fundflowitem.getPkValue(), i);
                    }

                }
            }
        }
    }

    private boolean hasPayerInfo() {

        // An unset payer becomes id 0.
        Long payerId = Long.parseLong(this.getValue("payer") == null ? "0" : this.getValue("payer").toString());
        String payertype = this.getString("payertype");

        // For the OTHER payer type, a non-blank typed name counts as payer info instead of an id.
        if (AsstActTypeEnum.OTHER.getValue().equals(payertype)) {
            return !StringUtils.isBlank(this.getString("payername"));
        } else {
            return CasHelper.isNotEmpty(payerId);
        }
    }

    /**
     * 二开扩展点：设置过滤条件
     */
    private void setIFilters(ListFilterParameter lfp, DynamicObject recBill) {
        logger.info("开始进行二开扩展字段对外服务业务埋点 - kd.sdk.fi.cas.extpoint.recbill.IRecbillFilter");
        PluginProxy<IRecbillFilter> pluginProxy = PluginProxy.create(IRecbillFilter.class, "fi.cas.filter.recbill");
        pluginProxy.callReplace(proxy ->
        {
            // The extension may add conditions to lfp for this bill.
            proxy.setIFilters(lfp, recBill);
            return null;
        });
    }

    //如果修改的组织不为空,取组织对应的汇率表
    private void resetExrateTableWhenSwitchOrg(Object newValue) {
        if (EmptyUtil.isNoEmpty(newValue)) {
            DynamicObject org = (DynamicObject) newValue;
            long orgId = org.getLong("id");
            // An org id the helper treats as empty leaves the exchange-rate table unchanged.
            if (EmptyUtil.isNoEmpty(orgId)) {
                long exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
                this.getModel().setValue("exratetable", exchangeRateTableId);  //汇率表
            }
        }

    }


    /**
     * 设置信用证到单,信用证管理,结算方式控制编辑
     */
    private void setAbleLcArrivalSettletnumber() {
        DynamicObject settlementtypeObj = getDynamicObject("settletype");  //结算方式
        if (settlementtypeObj == null || !SettleMentTypeEnum.CREDIT.getValue().equals(settlementtypeObj.getString("settlementtype"))) {
            return;
        }
        // This applies only to letter-of-credit settlement. Once a number is filled, the
        // settlement type and number are locked. Nothing here re-enables them.
        if (EmptyUtil.isNoEmpty(getString("settletnumber"))) {
            this.getView().setEnable(false, "settletype", "settletnumber");
        }
    }

    /**
     * 计算手续费
     * @param actAmtAndDisc 核销本币+核销折扣本币
     * @param fee 本币手续费
     * @param amount 总本币金额
     * @param currency 币别
     * @return pair first=手续费 second=是否为计算
     * */
    private Pair<BigDecimal,Boolean> calcEfee(BigDecimal actAmtAndDisc,BigDecimal fee, BigDecimal amount,DynamicObject currency,BigDecimal countFee,int i){
        PluginProxy<IRecBillCalcEFee> pluginProxy = PluginProxy.create(IRecBillCalcEFee.class,
                     "kd.sdk.fi.cas.extpoint.recbill.IRecBillCalcEFee.calcEFee");
        // An extension that returns a non-empty list replaces the calculation, and only its first
        // element is used. The pair's second value is FALSE for extension results and TRUE for
        // computed ones.
        List<BigDecimal> eFees = pluginProxy.callReplace(proxy -> proxy.calcEFee(this.getModel().getDataEntity(true),i));
        if (EmptyUtil.isNoEmpty(eFees)) {
            logger.info("IRecBillCalcEFee.calcEFee: {}", eFees.get(0));
            return new Pair(eFees.get(0),Boolean.FALSE);
        } else {
            // Each row gets its share of the fee in proportion to actAmtAndDisc over amount, cut
            // down to the currency's amtprecision. For example, fee 10.00, amount 300, a row
            // amount of 100 and precision 2 give 3.333…, which rounds down to 3.33. A zero amount
            // makes divide throw ArithmeticException.
            BigDecimal efee = actAmtAndDisc.multiply(fee).divide(amount, currency.getInt("amtprecision"), RoundingMode.DOWN);
            // The last row takes fee minus countFee instead of its own share, so the round-down
            // loss lands there. In the example, after 3.33 and 3.33 the last row gets 3.34 when
            // countFee is 6.66.
            if (this.getLastRow(i)) {
                efee = fee.subtract(countFee);
            }
            return new Pair(efee,Boolean.TRUE);
        }
    }

}
