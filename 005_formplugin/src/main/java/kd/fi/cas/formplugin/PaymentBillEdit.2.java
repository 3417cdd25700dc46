package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.PaymentTypeEnum;
import kd.fi.cas.enums.SourceTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPluginHelper;
import kd.fi.cas.helper.DcepConverHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter {

    /**
     * This is the payer org, taken from the model or from the first authorized org. It is null
     * when neither gives one.
     */
    private Long orgId;

    /**
     * 新增单据时，根据参数中所带的支付类型，设置入口、付款类型、是否单笔和单据类型.<br/>
     * 币别取付款人的本位币，查找默认结算方式和默认付款银行账号.<br/>
     */
    private void createNewModel() {
        getView().setVisible(false, "usage");
        //======获取付款人
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // An org already on the model wins. Otherwise the first org the user is authorized for is
        // used, looked up for the form's app or, when that is empty, for "cas". An empty list
        // leaves orgId null.
        if (getModel().getValue("org") != null) {
            orgId = (Long) getPk("org");
        } else {
            //有权限的付款组织
            String appId = getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
                    "cas_paybill", "47156aff000000ac");
            if (!CollectionUtils.isEmpty(authorizedBankOrgId)) {
                orgId = authorizedBankOrgId.get(0);
                this.setValue("org", orgId);
            } else
                orgId = null;
        }

        setValueIfAbsent("bizdate", DateUtils.getCurrentDate());
        // 支付类型，是否单笔，业务类型.
        if (customParams != null && customParams.containsKey("paymentType")) {
            String entrance = (String) customParams.get("paymentType");
            setValue("entrance", entrance);
            long billTypeID = 0;
            // ER, OTR and any unrecognized entrance all get the PAYBILL_OTR bill type. An
            // unrecognized entrance applies no payment type filter.
            if (PaymentTypeEnum.AP.name().equals(entrance)) {
                // 设置付款类型为默认应付，过滤条件为部分付款 并且业务类型为应付
                QFilter qFilter = new QFilter("ispartpayment", "=", "1").and("biztype", "=", "201");
                setPaymentType(qFilter);
                billTypeID = BillTypeConstants.PAYBILL_PUR;
            } else if (PaymentTypeEnum.SYN.name().equals(entrance)) {
                QFilter qFilter = new QFilter("biztype", "=", "214");
                setPaymentType(qFilter);
                billTypeID = BillTypeConstants.PAYBILL_SYN;
            } else if (PaymentTypeEnum.SPAN.name().equals(entrance)) {
                QFilter qFilter = new QFilter("biztype", "=", "217");
                setPaymentType(qFilter);
                billTypeID = BillTypeConstants.PAYBILL_SPAN;
            } else if (PaymentTypeEnum.CASH.name().equals(entrance)) {
                QFilter qFilter = new QFilter("biztype", "=", "215");
                setPaymentType(qFilter);
                billTypeID = BillTypeConstants.PAYBILL_CASH;
            } else if (PaymentTypeEnum.DCEP.name().equals(entrance)) {
                QFilter qFilter = new QFilter("biztype", "=", "219_S");
                setPaymentType(qFilter);
                billTypeID = BillTypeConstants.PAYBILL_DCEP;
            } else {
                if (PaymentTypeEnum.ER.name().equals(entrance)) {
                    QFilter qFilter = new QFilter("biztype", "=", "211");
                    setPaymentType(qFilter);
                } else if (PaymentTypeEnum.OTR.name().equals(entrance)) {
                    QFilter qFilter = new QFilter("biztype", "=", "999");
                    setPaymentType(qFilter);
                }
                billTypeID = BillTypeConstants.PAYBILL_OTR;
            }
            setValue("issingle", "1");
            // The bill type is set only when it is non-zero and exists in bos_billtype. Otherwise
            // the model keeps its current bill type.
            if (billTypeID != 0 && QueryServiceHelper.exists("bos_billtype", billTypeID))
                setValue("billtype", billTypeID);  // set default billtype
        }

        // This runs after entrance is set because the combo items depend on entrance. It also runs
        // when no org is found.
        fillPayeeType(true);    // set default payeetype

        // Without an org, save and submit stay disabled and every currency, account and payer
        // default below is skipped.
        if (CasHelper.isEmpty(orgId)) {
            getView().setEnable(false, "bar_save", "bar_submit", "bar_beforesubmit");
            getView().showErrorNotification(ResManager.loadKDString("请先选择付款人。", "PaymentBillEdit_30", "fi-cas-formplugin", new Object[0]));
        } else {
            // 判断是否启用业务系统
            if (!InitCheckPluginHelper.checkInitForPlugin(this.getView(), this.getDynamicObject("org"),
                    new String[]{"bar_save", "bar_submit", "bar_beforesubmit"})) {
                // When the init check fails, the method stops before save and submit are
                // re-enabled.
                return;
            }
            getView().setEnable(true, "bar_save", "bar_submit", "bar_beforesubmit");
            // 币别和汇率表
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
            setValue("basecurrency", baseCurrency);
            // Bill, dp and fee currencies start at the org base currency. A matching default bank
            // account replaces all three with its default currency.
            setPayBillCurrency(baseCurrency);
            setDefaultExratetable(orgId);
            // 默认结算方式
            DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
            setValue("settletype", defaultSettleType);
            // Cash settlement skips the bank account defaults entirely.
            if (!BaseDataHelper.isSettleTypeCash(defaultSettleType)) {
                // 默认付款银行账号需与结算方式匹配
                DynamicObject defaultPayAccount = AccountBankHelper.getDefaultPayAccount(orgId);
                // The default account is kept only when its virtual flag agrees with the settle
                // type. A virtual settle type needs a virtual account. Any other settle type needs
                // a non-virtual account that belongs to that settle type.
                if (defaultPayAccount != null && ((BaseDataHelper.isSettleTypeVirtual(defaultSettleType) && VisibleVirtualAcctHelper.checkVirtualAcct(defaultPayAccount)) ||
                        (!BaseDataHelper.isSettleTypeVirtual(defaultSettleType) && !VisibleVirtualAcctHelper.checkVirtualAcct(defaultPayAccount) && AccountBankHelper.inSettleType(defaultPayAccount, defaultSettleType)))) {
                    this.setValue("payeracctbank", defaultPayAccount);
                    baseCurrency = defaultPayAccount.getDynamicObject("defaultcurrency");
                    setPayBillCurrency(baseCurrency);
                    // The account handler runs before currencyF7Changed(false), so the currency
                    // step sees the account's default currency set just above it, not the org base
                    // currency.
                    payerAcctBankF7Changed(defaultPayAccount);
                    currencyF7Changed(false);
                } else {
                    // When no account fits, the exchange rate is locked and the balances are
                    // cleared, because no account is there to supply them.
                    getView().setEnable(false, "exchangerate");
                    clearBalanceValue();
                }
            }
            // 付款人编码和统一社会信用代码
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            this.getModel().setValue("payernumber", org.getString("number"));
            this.getModel().setValue("uniformsocialcreditcode", org.getString("uniformsocialcreditcode"));
            // This runs after the settle type and account are filled, because the labels read
            // payeracctbank, payeracctcash and settletype.
            setPayerInfo4Lb();
            setOpenOrg();
        }
    }

    private void setPayBillCurrency(DynamicObject baseCurrency) {
        this.setValue("currency", baseCurrency);
        this.setValue("dpcurrency", baseCurrency);
        this.setValue("feecurrency", baseCurrency);
    }

    /**
     * This fills the payer display labels. It also keeps the cash and bank payer accounts
     * exclusive: cash settlement clears the bank account, and any other settle type clears the
     * cash account.
     */
    private void setPayerInfo4Lb() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null)
            return;
        this.getModel().setValue("orgv", CasHelper.getLocalValue(org,"name"));

        // 默认图片
        String defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_fkf_80_80.png";
        Image orgPic = (Image) this.getControl("orgpic");
        orgPic.setUrl(defaultUrl);

        String v_payerbanknum = "";
        DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            DynamicObject payerAcctCash = (DynamicObject) this.getModel().getValue("payeracctcash");
            if (payerAcctCash != null) {
                v_payerbanknum = payerAcctCash.getString("number");
            }
            this.getModel().setValue("payeracctbank", null);
        } else {
            DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue("payeracctbank");
            if (payerAcctBank != null) {
                v_payerbanknum = StringUtils.splitString(payerAcctBank.getString("bankaccountnumber"), 4, " ");
            }
            this.getModel().setValue("payeracctcash", null);
        }
        Label lb_pnum = (Label) this.getControl("payerbanknumv");
        lb_pnum.setText(v_payerbanknum);

        DynamicObject payerBank = (DynamicObject) this.getModel().getValue("payerbank");
        String v_payerbankname = "";
        if (payerBank != null) {
            v_payerbankname = CasHelper.getLocalValue(payerBank, "name");
        }
        Label lb_pbank = (Label) this.getControl("payerbanknamev");
        lb_pbank.setText(v_payerbankname);

        // 现金结算时不显示付款银行
        boolean isCash = BaseDataHelper.isSettleTypeCash((DynamicObject) this.getModel().getValue("settletype"));
        // The bank name is hidden for cash settlement, matching the cleared bank account.
        this.getView().setVisible(!isCash, "payerbanknamev", "payerbanknamelb");

        DcepConverHelper.initImage(this.getView());
    }

    /**
     * 设置收款人类型下拉，带默认类型
     *
     * @param setDefaultValue 是否带默认值
     */
    private void fillPayeeType(boolean setDefaultValue) {
        boolean multipaymenttype = (boolean) this.getModel().getValue("multipaymenttype");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject paymenttype = (DynamicObject) this.getModel().getValue("paymenttype");
        boolean isSelectallpayertype = false;//设置所有收款人类型
        if (EmptyUtil.isNoEmpty(org))
            isSelectallpayertype = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "selectallpayeetype");
        ComboEdit payeetypeCbo = (ComboEdit) this.getView().getControl("payeetype");
        List<ComboItem> comboItem = new ArrayList<>();
        String entrance = (String) this.getModel().getValue("entrance");
        // For AP, company and other payees are offered only with multiple payment types or the
        // selectallpayeetype parameter of the org.
        if (PaymentTypeEnum.AP.name().equals(entrance)) {
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue()));
            if (multipaymenttype || isSelectallpayertype) {
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
            }
        } else if (PaymentTypeEnum.SYN.name().equals(entrance) || PaymentTypeEnum.CASH.name().equals(entrance) || PaymentTypeEnum.DCEP.name().equals(entrance)) {
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
        } else if (PaymentTypeEnum.OTR.name().equals(entrance)) {
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue()));
            // 多付款类型，或非部分付款，或选择所有收款人类型
            if (multipaymenttype || (EmptyUtil.isNoEmpty(paymenttype) && (!paymenttype.getBoolean("ispartpayment") || isSelectallpayertype))) {
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
            }
        } else {
            // SPAN, ER and any other entrance get every payee type. SPAN is then forced to company
            // below.
            for (AsstActTypeEnum asstAct : AsstActTypeEnum.values())
                comboItem.add(new ComboItem(new LocaleString(asstAct.getName()), asstAct.getValue()));
        }
        payeetypeCbo.setComboItems(comboItem);
        String payeetype = (String) this.getModel().getValue("payeetype");
        boolean conPayeeTypeBool = false;
        if (CasHelper.isNotEmpty(payeetype)) {
            conPayeeTypeBool = comboItem.stream().anyMatch(b -> payeetype.equals(b.getValue()));
        }
        // The first item becomes the default only when defaults are requested and the current
        // value is not among the items. A valid existing value is kept.
        if (setDefaultValue && !conPayeeTypeBool) {
            this.getModel().setValue("payeetype", comboItem.get(0).getValue());
        }
        if (PaymentTypeEnum.SPAN.name().equals(entrance)) {
            this.getModel().setValue("payeetype", AsstActTypeEnum.COMPANY.getValue());
        }
        Object value = this.getModel().getValue("payeetype");
        boolean ishave = false;
        for (ComboItem combo : comboItem) {
            if (value != null && combo.getValue().equals(value)) {
                ishave = true;
                break;
            }
        }
        // This final pass clears a payee type that the new list does not offer, including a copied
        // value when no default is requested.
        if (!ishave)
            this.getModel().setValue("payeetype", null);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        // 填充收款人信息，导入参数isfillpayeeinfo缺省为true
        boolean isFillPayeeInfo = Boolean.TRUE;
        // isfillpayeeinfo defaults to true. When present, it is cast to boolean.
        if (e != null && e.getSourceData() != null && e.getSourceData().containsKey("isfillpayeeinfo"))
            isFillPayeeInfo = (boolean) e.getSourceData().get("isfillpayeeinfo");

        if (isFillPayeeInfo) {
            PaymentFillPropHelper.fillProp(this.getModel().getDataEntity(), false);
        }

        // The channel is defaulted only when empty. No account means counter. Otherwise the bank
        // interface takes priority over online bank, and counter is the fallback.
        if (EmptyUtil.isEmpty((Object) this.getModel().getValue("paymentchannel"))) {
            DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue("payeracctbank");
            // 默认通道
            String defChannel = "";
            if (payerAcctBank == null) {
                defChannel = PaymentChannelEnum.COUNTER.getValue();
            } else {
                if (payerAcctBank.getBoolean("issetbankinterface"))
                    defChannel = PaymentChannelEnum.BEI.getValue();
                else if (payerAcctBank.getBoolean("isopenbank"))
                    defChannel = PaymentChannelEnum.ONLINEBANK.getValue();
                else
                    defChannel = PaymentChannelEnum.COUNTER.getValue();
            }
            this.getModel().setValue("paymentchannel", defChannel);
        }

        // 导入的单据未设置入口时补充入口
        if (this.getModel().getValue("entrance") == null)
            setEntrance();
    }

    @Override
    public void initImportData(InitImportDataEventArgs e){
        super.initImportData(e);
        // This records in the page cache, as the string "true", that the page is being filled by
        // import.
        this.getPageCache().put("isFromWebApi", "true");
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // 初始化付款和所有收款类型下拉
        // 重新设置默认录入类型
        DynamicObject billType = (DynamicObject) this.getValue("billtype");
        // Only the purchase bill type restores the AP entrance. Other copies keep their copied
        // entrance.
        if (billType != null && BillTypeConstants.PAYBILL_PUR == billType.getLong("id")) {
            this.getModel().setValue("entrance", PaymentTypeEnum.AP.name());
        }
        // Passing false keeps a valid copied payee type instead of resetting it to the first item.
        fillPayeeType(false);

        this.setValue("sourcetype", SourceTypeEnum.CAS);
        // 复制单据时重置分录的未锁定金额和未结算金额
        DynamicObject paymentType = (DynamicObject) this.getValue("paymenttype");
        // For partial payment, each row's unlocked and unsettled amounts restart at its payable
        // amount. For example, a payable of 1000 sets both to 1000. The grid is refreshed once
        // after the loop.
        if (paymentType != null && paymentType.getBoolean("ispartpayment")) {
            int count = this.getModel().getEntryRowCount("entry");
            for (int i = 0; i < count; i++) {
                setValue("e_unlockamt", (BigDecimal) this.getModel().getValue("e_payableamt", i), i);
                setValue("e_unsettledamt", (BigDecimal) this.getModel().getValue("e_payableamt", i), i);
            }
            this.getView().updateView("entry");
        }
        //可用余额
        showBalance();
        showRBalance();

        // 网银功能是否显示
        setNetBankAcctVisible();
        DynamicObject accountBank = (DynamicObject) this.getDynamicObject("payeracctbank");
        setPaymentChannelValue(accountBank, Boolean.TRUE);

        // 设置跨行类型隐藏
        DynamicObject crossTranTypeRef = (DynamicObject) this.getModel().getValue("crosstrantype");
        if (crossTranTypeRef != null) {
            // The full cross transaction type is loaded to read its entry collection.
            DynamicObject crossTransType = BusinessDataServiceHelper.loadSingle(crossTranTypeRef.getPkValue(),
                    "bei_crosstrantype");
            DynamicObjectCollection dynamicObjectCollection = crossTransType
                    .getDynamicObjectCollection("entry");
            isCrossTranTypeHide(dynamicObjectCollection);
        }

        //复制时清空电票
        this.getModel().deleteEntryData("cas_draftinfo");
        
      //将申请支付组织清空
        this.getModel().setValue("applyorg", null);
        //如果复制来的结算方式是要匹配的，则重新给自动匹配标识赋值
        DynamicObject settleType = getDynamicObject("settletype");
        // A copied match settle type gets its auto match flag set back to NONEED.
        if (BaseDataHelper.isSettleTypeMatch(settleType)) {
            setValue("matchflag", AutoMatchFlagEnum.NONEED.getValue());
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        //可用余额
        showBalance();
        showRBalance();

        // 网银功能是否显示
        setNetBankAcctVisible();

        // 设置跨行类型隐藏
        DynamicObject crossTranTypeRef = (DynamicObject) this.getModel().getValue("crosstrantype");
        if (crossTranTypeRef != null) {
            DynamicObject crossTransType = BusinessDataServiceHelper.loadSingle(crossTranTypeRef.getPkValue(),
                    "bei_crosstrantype");
            DynamicObjectCollection dynamicObjectCollection = crossTransType
                    .getDynamicObjectCollection("entry");
            isCrossTranTypeHide(dynamicObjectCollection);
        }

        setAbleLcArrivalSettletnumber();

    }

    /**
     * Refund amount and description show only in REFUND or RENOTE status and are always read-only.
     * The refund save button is always hidden here.
     */
    private void ctrRefundInfoVisibility() {
        getView().setVisible(false, "bar_refund_save");
        String billstatus = (String) this.getValue("billstatus");
        getView().setVisible(
                BillStatusEnum.REFUND.getValue().equals(billstatus)
                        || BillStatusEnum.RENOTE.getValue().equals(billstatus),
                "e_refundamt", "e_refunddes");
        getView().setEnable(false, "e_refundamt", "e_refunddes");
    }

    private void setNetBankAcctVisible() {
        String paymentchannel = (String) this.getValue("paymentchannel");
        // The net bank account field shows only when a channel is set and the payer bank account
        // has an online net bank.
        getView().setVisible(
                null != paymentchannel && CasPluginHelper.isExistOnlineNetBank((DynamicObject) getValue("payeracctbank")), "netbankacct");
    }

}
