/*
 * Prepares payment bills during the save operation, filling in derived amounts, accounts and
 * matching data. beforeExecuteOperationTransaction runs first and stores organizations, their
 * cs1047 parameters, default exchange-rate tables and a grouping of bills by source bill type in
 * instance fields that the later steps read. beginOperationTransaction applies counterparty data
 * to new bills from the bei source types, taken from rule matching or from return data supplied by
 * the caller. batchProcess then runs commonBillHandle on each bill and sourceBillHandle on each
 * source-type group to lock or write back source documents. afterExecuteOperationTransaction
 * handles same-name transfers, match amounts and an optional audit-and-pay path.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.arap.ArApPaymentHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.helper.ReceredWayHelper;
import kd.fi.cas.business.helper.StringHelper;
import kd.fi.cas.business.opservice.helper.DealCasSameTransAndRuleNameHelper;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.business.opservice.impl.BillPropertyValueHandle;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteDetailParam;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.DataTypeEnum;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.IntelRecPayHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PayAndRecFillTypeHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.BillNoSaveValidator;
import kd.fi.cas.validator.CrossBorderPayLicenseValidator;
import kd.fi.cas.validator.MainTransferValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentBillEndorseSaveValidator;
import kd.fi.cas.validator.PaymentBillIsFreezeValidator;
import kd.fi.cas.validator.PaymentSynSaveValidator;
import kd.fi.cas.validator.QuotationOpPayOrAgentValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.pay.PayAccountCashValidator;
import kd.fi.cas.validator.pay.PayBillCommonValidator;
import kd.fi.cas.validator.paymentbill.PaymentDiffPayEmptyValidator;
import kd.fi.cas.validator.paymentbill.PaymentLCOpenValidator;
import kd.fi.cas.validator.paymentbill.PaymentSaveNewValidator;
import kd.fi.cas.validator.paymentbill.PaymentSaveValidator;
import kd.fi.cas.validator.paymentbill.PaymentTypeValidator;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

/**
 * description: 付款保存服务插件
 */
public class PaymentSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Receives the errors caught while same-name transfers are handled in
     * afterExecuteOperationTransaction, so a failure there is logged and does not abort the
     * operation.
     */
    private static Log logger = LogFactory.getLog(PaymentSaveOp.class);

    private static String CONST_API = "api";
    /**
     * Aggregate query over the entry table of one bill, bound by the bill id.
     * setValueIfPushAndSave takes its two sums, actual amount and local amount, as starting totals
     * when the append-entry-rows option is set for a bill already stored.
     */
    private static final String queryDateSql = "select sum(a.FActAmount)　amount　, sum(a.FLocalAmount) locamount　" +
            "from  T_CAS_PaymentBillEntry a  where  a.fid = ? ";

    /**
     * Option variable name. When its value is the text true, setValueIfPushAndSave seeds the
     * header totals from the stored entries before adding the rows loaded on the entity.
     */
    private static final String BOS_SAVE_APPEND_ENTRY_ROWS = "bos_save_appendentryrows";
    /**
     * Organization ids of the bills in this operation, collected in
     * beforeExecuteOperationTransaction. A bill without an org contributes 0. The set drives the
     * cs1047 parameter lookup and the default exchange-rate table lookup.
     */
    private Set<Long> orgIds = new HashSet<>(0);
    /**
     * 来源单据集合
     */
    private Map<String, List<DynamicObject>> srcBillMap = new HashMap<>(0);

    /**1047关联其它流水*/
    private Map<String, Object> orgCS1047Map = new HashMap<>(0);

    /**orgTableMap  补充本位币汇率缺失的默认汇率表*/
    private Map<Long, DynamicObject> orgTableMap = new HashMap<>(0);

    /**
     * Holds every option variable copied in beforeExecuteOperationTransaction, plus the
     * returnDataBy entries copied again in beginOperationTransaction. batchProcess parses the
     * return data from here rather than from the option itself.
     */
    private ParamMap opParam = new ParamMap();

    /**
     * Declares the fields this plugin reads or writes so the operation loads them onto the data
     * entities. Dotted keys such as settletype.settlementtype or entry.e_payableamt request a
     * property of a referenced object or of an entry row. The super call runs first, so the keys
     * it adds are kept.
     */
    @Override

    public void onPreparePropertys(PreparePropertysEventArgs e) {//NOSONAR
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("currency.amtprecision");
        lst.add("sourcetype");
        lst.add("billno");
        lst.add("sourcebillnumber");
        lst.add("sourcebillid");
        lst.add("e_sourcebillid");
        lst.add("e_sourcebillentryid");
        lst.add("e_actamt");
        lst.add("draftbill");
        lst.add("actpayamt");
        lst.add("org");
        lst.add("expectdate");
        lst.add("paymentchannel");
        lst.add("payee");
        lst.add("payeename");
        lst.add("entrustorg");
        lst.add("payeetype");
        lst.add("paymenttype");
        lst.add("itempayee");
        lst.add("itempayeetype");
        lst.add("ispersonpay");
        lst.add("payeebanknum");
        lst.add("payeeformid");
        lst.add("payeebanknum");
        lst.add("payeeacctbank");
        lst.add("e_lockAmt");
        lst.add("e_unlockAmt");
        lst.add("e_unsettledamt");
        lst.add("e_settledamt");
        lst.add("payeeaccformid");
        lst.add("basecurrency");
        lst.add("exratedate");
        lst.add("e_payablelocamt");
        lst.add("e_discountlocamt");
        lst.add("e_discountamt");
        lst.add("e_localamt");
        lst.add("localamt");
        lst.add("iscrosspay");
        lst.add("dpamt");
        lst.add("billno");
        lst.add("description");
        lst.add("isheadpush");
        lst.add("sourcebilltype");
        lst.add("sourcebillid");
        lst.add("sourceentry");
        lst.add("entry");
        lst.add("billtype");
        lst.add("isdiffcur");
        lst.add("payeracctcash");
        lst.add("payeracctbank");
        lst.add("openorg");
        lst.add("dpcurrency");
        lst.add("fee");
        lst.add("totalpayamt");
        lst.add("e_unsettledlocalamt");

        lst.add("exchangerate");
        lst.add("payquotation");
        lst.add("dppayquotation");
        lst.add("agreedquotation");
        lst.add("basecurrency");

        lst.add("currency");
        lst.add("settletype");
        lst.add(String.join(".","settletype","settlementtype"));
        lst.add("settletnumber");
        lst.add("singlestream");
        lst.add("feecurrency");
        lst.add("feeactbank");
        lst.add("settlestatus");
        lst.add("unsettleamount");
        lst.add("unsettleamountbase");
        lst.add("settleamount");
        lst.add("settleamountbase");
        lst.add("e_settledlocalamt");

        lst.add("relateotherflow");
        lst.add("org");
        lst.add("matchamountrec");
        lst.add("unmatchamountrec");
        lst.add("matchamountpay");
        lst.add("unmatchamountpay");
        lst.add("paymentidentify");
        lst.add("matchflag");
        lst.add("entry");
        lst.add("entry.e_sourcebillid");
        lst.add("sourcebilltype");
        lst.add("bankcheckentity.ebankcheckflag");
        lst.add("entrance");
        lst.add("entrance");
        lst.add("entry.e_paymenttype");
        lst.add("uniformsocialcreditcode");

        lst.add("totalrefundedamt");
        lst.add("totalremainrefundamt");
        lst.add("localrefundedamt");
        lst.add("localremainrefundamt");

        lst.add("payquotation");
        lst.add("exchangerate");
        lst.add("payerbank");
        lst.add("payeebank");

        lst.add("entry.e_payableamt");
        lst.add("entry.e_refundamt");
        lst.add("entry.e_remainrefundamt");
        lst.add("entry.e_dpamt");
        lst.add("agreedrate");

        lst.add("payeeacctcash");
        lst.add("payeebankname");
        lst.add("recprovince");
        lst.add("reccity");

        lst.add("auditparam");
        lst.add("iscrosspay");
        lst.add("payeetype");
        lst.add("isfromwriteoff");

        lst.add("businesstype");
        lst.add("bookdate");
    }

    /**
     * Registers the validators that check each bill before the save transaction starts.
     * PayBillWriteValidator is built with SAVEVALIDATE. After registration the method may also set
     * an option variable, depending on the login tenant.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {//NOSONAR
        super.onAddValidators(e);
        e.addValidator(new PayBillCommonValidator());
        //新的流水业务校验器
        e.getValidators().add(new PaymentSaveNewValidator());
        e.getValidators().add(new PaymentLCOpenValidator());
        e.getValidators().add(new PaymentDiffPayEmptyValidator());
        e.getValidators().add(new PaymentBillEndorseSaveValidator());
        e.getValidators().add(new PaymentSaveValidator());
        //单据编号保存校验
        e.getValidators().add(new BillNoSaveValidator());
        e.getValidators().add(new CrossBorderPayLicenseValidator());
        //财资统一视图付款单校验
        e.getValidators().add(new PaymentSynSaveValidator());
        //组织结束初始化校验
        e.getValidators().add(new OrgFinishinitValidator());
        e.getValidators().add(new QuotationOpPayOrAgentValidator());
        e.getValidators().add(new PaymentTypeValidator());
        //检查流水冻结标志
        e.addValidator( new PaymentBillIsFreezeValidator());
        e.addValidator( new MainTransferValidator());
        e.addValidator( new PayBillWriteValidator(WriteBackOperateEnum.SAVEVALIDATE));

        e.getValidators().add( new TxLockValidator());
        //校验现金账户
        e.getValidators().add(new PayAccountCashValidator());
        //多租户时设置新开放接口参数
        boolean mutiTenant = BillTransXnyosCommon.isMultiTenant(BillTransXnyosCommon.getLoginTenant());
        // In a multi-tenant login the option variable openApiNew is set to the text true, so later
        // steps of this operation that read the option see it.
        if (mutiTenant) {
            this.getOption().setVariableValue("openApiNew", "true");
        }
    }

    /**
     * Runs before the transaction and fills the instance state the later phases depend on. For
     * each bill it records the org id and spreads the deduction amount onto the entries. For
     * supplier payees it also initializes the audit parameter. Afterwards it resets book dates,
     * loads cs1047 per org, groups bills by source type, loads default rate tables per org and
     * sets refund amount fields.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {//NOSONAR
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        for (DynamicObject info : infos) {
            DynamicObject org = info.getDynamicObject("org");
            // A bill without an org is recorded as 0, so the id set can hold 0 next to real
            // organization ids.
            long orgId = CasHelper.isEmpty(org) ? 0L : org.getLong("id");
            orgIds.add(orgId);

            //根据扣款金额设置分录行的扣款金额
            PaymentPayHelper.updateEntryDpAmt(info);
            //初始审核参数
            String payType = info.getString("payeetype");
            // The comparison ignores case, so a payee type written as BD_SUPPLIER also triggers
            // the audit-parameter initialization.
            if ("bd_supplier".equalsIgnoreCase(payType)) {
                PaymentPayHelper.updateAuditParam(info);
            }
        }

        //重置记账日期
        BookDateHelper.resetBookDate(infos);
        //获取1047相关参数
        orgCS1047Map = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs1047");
        //将来源单据集合转换为集合map
        srcBillMap = Arrays.stream(infos).parallel()
                .filter(d -> CasHelper.isNotEmpty(d.getString("sourcebilltype")))
                .collect(Collectors.groupingBy(d -> d.getString("sourcebilltype")));

        //补充付款单组织的默认汇率表
        orgTableMap = SystemStatusCtrolHelper.getExrateTable(orgIds);
        // Copies every option variable into opParam after the per-org lookups. srcBillMap only
        // holds bills whose sourcebilltype is non-empty, so bills without a source type never
        // reach sourceBillHandle.
        opParam.getParams().putAll(this.getOption().getVariables());

        //设置退款金额字段
        RefundHelper.setSomeRefundAmtFields(e.getDataEntities(), "cas_paybill");
    }

    /**
     * Applies a rule-match or return-data map to the bill header and to the single entry passed
     * in, which every caller takes as the first entry row. The keys read are e_paymenttype,
     * e_payeetype, e_recer, e_fundflowitem and e_remark. IntelRecPayHelper handles the org, and
     * fillExtFieldValues writes configured extension fields at the end.
     */
    private void setPayValueByRule(Map<String, Object> returnPay, DynamicObject paymentBill, DynamicObject payEntry) {
        // 智能收付-设置业务单据BOS组织-业务组织
        IntelRecPayHelper.setBizBillOrg(returnPay, paymentBill, "org");

        //构造处理返回值
        Long returnOrgId = IntelRecPayHelper.getReturnOrgId(returnPay, "org");
        //更新付款单类型、交易信息对方信息、资金流向项目
        DynamicObject paymenttype = (DynamicObject) returnPay.get("e_paymenttype");
        // A missing e_payeetype becomes an empty string. The payee-type block below is then
        // skipped and isHandAndOther returns false.
        String payeetype = returnPay.get("e_payeetype") == null ? "" : String.valueOf(returnPay.get("e_payeetype"));
        Object e_recer = returnPay.get("e_recer");
        // When the map names no counterparty in e_recer, the match info is validated and set from
        // the bill itself, using the payee type, the pay direction and the org id taken from the
        // returned data.
        if (EmptyUtil.isEmpty(e_recer)) {
            ValidAndSetMatchInfoHelper.validAndSetMatchInfo(paymentBill, payeetype, "pay", false, returnOrgId);
        }

        DynamicObject e_fundflowitem = null;
        if (returnPay.containsKey("e_fundflowitem")) {
            e_fundflowitem = (DynamicObject) returnPay.get("e_fundflowitem");
        }
        String e_remark = "";
        if (returnPay.containsKey("e_remark")) {
            e_remark = String.valueOf(returnPay.get("e_remark"));
        }
        Object payeeacctbank = paymentBill.get("payeeacctbank");
        // A bank account id of 0 counts as no account, so payeeaccformid is set to bd_accountbanks
        // only for a real id.
        if (!EmptyUtil.isEmpty(payeeacctbank) && !"0".equals(payeeacctbank.toString())) {
            paymentBill.set("payeeaccformid", "bd_accountbanks");
        }
        if (!CasHelper.isEmpty(paymenttype)) {
            paymentBill.set("paymenttype", paymenttype);
            Boolean ispartpayment = paymenttype.getBoolean("ispartpayment");
            // For a partial-payment type, the open amounts of the passed entry are recomputed from
            // its actual amount. With e_actamt 1000, e_settledamt 200 and e_lockamt 300, the entry
            // gets e_unsettledamt 800 and e_unlockamt 700.
            if (ispartpayment) {
                payEntry.set("e_unsettledamt", payEntry.getBigDecimal("e_actamt").subtract(payEntry.getBigDecimal("e_settledamt")));
                payEntry.set("e_unlockamt", payEntry.getBigDecimal("e_actamt").subtract(payEntry.getBigDecimal("e_lockamt")));
            }
            DynamicObject billType = paymentBill.getDynamicObject("billtype");
            //兼容智能对账导入的逻辑
            if (EmptyUtil.isEmpty(billType) || BillTypeConstants.PAYBILL_PUR.equals(billType.getLong("id"))) {
                // Only a bill with no type, or with the PAYBILL_PUR type, is retyped. PAYBILL_PUR
                // is kept when the payment type allows partial payment; otherwise the bill gets
                // PAYBILL_OTR. Other bill types stay as they are.
                billType = BusinessDataServiceHelper.loadSingle("bos_billtype", "id",
                        new QFilter[]{new QFilter("id", "=", ispartpayment ? BillTypeConstants.PAYBILL_PUR : BillTypeConstants.PAYBILL_OTR)});
                paymentBill.set("billtype", billType);
            }
        }
        if (!CasHelper.isEmpty(payeetype)) {
            paymentBill.set("payeetype", payeetype);
            paymentBill.set("payeeformid", payeetype);

            if (!CasHelper.isEmpty(e_recer)) {
                // For any payee type other than OTHER, e_recer is used as the primary key of a
                // record of that entity type. The payee id, name and number are copied from the
                // loaded record.
                if (!AsstActTypeEnum.OTHER.getValue().equals(payeetype)) {
                    DynamicObject e_payerObj = BusinessDataServiceHelper.loadSingle(e_recer, payeetype);
                    paymentBill.set("itempayee", e_payerObj.getPkValue());
                    paymentBill.set("payee", e_payerObj.getPkValue());
                    paymentBill.set("payeename", e_payerObj.getString("name"));
                    paymentBill.set("payeenumber", e_payerObj.getString("number"));

                } else {
                    // For OTHER there is no record to load, so the payee references and number are
                    // cleared and e_recer itself is stored as the payee name.
                    paymentBill.set("itempayee", null);
                    paymentBill.set("payee", null);
                    paymentBill.set("payeenumber", null);
                    paymentBill.set("payeename", e_recer);
                }
            }

        }
        //智能收付参数 跳转方式
        String runWay = this.getOption().containsVariable("returnDataByOpHand") ? ReceredWayEnum.HAND.getValue() : "";
        // runWay is non-empty only when the option carries returnDataByOpHand. In that case, for
        // an OTHER payee on a bill sourced from bei_intelpay, the counterparty name, account
        // number and bank name are copied from the source record. A non-empty e_recer then
        // overrides the name.
        if (isHandAndOther(paymentBill, runWay, payeetype)) {
            //对方单位、对方账号、对方开户行
            DynamicObject sourceInterPay = BusinessDataServiceHelper.loadSingle(paymentBill.getLong("sourcebillid"), "bei_intelpay", "oppunit,oppbanknumber,oppbank");
            paymentBill.set("payeename", sourceInterPay.getString("oppunit"));
            paymentBill.set("payeebanknum", sourceInterPay.getString("oppbanknumber"));
            paymentBill.set("payeebankname", sourceInterPay.getString("oppbank"));
            if (CasHelper.isNotEmpty(e_recer)) {
                paymentBill.set("payeename", e_recer);
            }

        }

        // The fund flow item goes onto the passed entry only. batchProcess sets it on every entry
        // for the merge case when a bill has several entries.
        if (!CasHelper.isEmpty(e_fundflowitem)) {
            payEntry.set("e_fundflowitem", e_fundflowitem);
        }
        if (!CasHelper.isEmpty(e_remark)) {
            paymentBill.set("description", e_remark);
        }

        /*return data 扩展字段写值*/
        fillExtFieldValues(returnPay, paymentBill);
    }

    /**
     * True only when all conditions hold: the hand run way, the OTHER payee type, and a bill whose
     * source type is bei_intelpay with a non-empty source bill id.
     */
    private static boolean isHandAndOther(DynamicObject paymentBill, String runWay,String payeetype) {
        return CasHelper.isNotEmpty(runWay)
                && CasHelper.isNotEmpty(payeetype)
                && AsstActTypeEnum.OTHER.getValue().equals(payeetype)
                && ReceredWayEnum.HAND.getValue().equals(runWay)
                && CasHelper.isNotEmpty(paymentBill.getString("sourcebilltype"))
                && CasHelper.isNotEmpty(paymentBill.getLong("sourcebillid"))
                && "bei_intelpay".equals(paymentBill.getString("sourcebilltype"));
    }

    /**
     * Runs inside the save transaction. For each new bill sourced from bei_intelpay, it picks the
     * run way and rule name, applies rule results where needed, and gathers flow-confirmation data
     * into recInfo and detailIds. It then runs batchProcess and defaults province and city. Next
     * it registers the detail write-back and writes claims back for new bills. Finally it updates
     * the type data, letter-of-credit data, arrival data and payee bank data.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        HashMap<Long, HashMap<String, Object>> recInfo = new HashMap<>(4);
        List<String> detailIds = new ArrayList<>(8);
        String ruleWay = null;
        for (DynamicObject info : infos) {
            // These copies into opParam repeat for every bill but store the same option values
            // each time. batchProcess reads them from opParam, so they must be in place before it
            // runs.
            if (this.getOption().containsVariable("returnDataByOpHolding")) {
                String returnDataByOpHolding = this.getOption().getVariableValue("returnDataByOpHolding");
                opParam.put("returnDataByOpHolding", returnDataByOpHolding);
            }
            if (this.getOption().containsVariable("returnDataByOpHand")) {
                String returnDataByOpHand = this.getOption().getVariableValue("returnDataByOpHand");
                opParam.put("returnDataByOpHand", returnDataByOpHand);
            }
            if (this.getOption().containsVariable("returnDataByOpHandMerge")) {
                String returnDataByOpHand = this.getOption().getVariableValue("returnDataByOpHandMerge");
                opParam.put("returnDataByOpHandMerge", returnDataByOpHand);
            }
            String sourceBillType = info.getString("sourcebilltype");
            boolean isFromDb = info.getDataEntityState().getFromDatabase();
            // Only bills not loaded from the database, that is first saves, go through rule
            // identification. A re-saved bill therefore adds nothing to recInfo here.
            if (!isFromDb && "bei_intelpay".equals(sourceBillType)) {
                String ruleName = null;
                //根据传入参数识别转对方方式
                if (this.getOption().containsVariable("returnDataByOpHand")) {
                    ruleWay = ReceredWayEnum.HAND.getValue();
                } else if (this.getOption().containsVariable("returnDataByOpHandMerge")){
                    ruleWay = ReceredWayEnum.HANDMERGE.getValue();
                } else {
                    ruleWay = ReceredWayEnum.RULE.getValue();
                    // Without either hand variable the rule way applies. A ruleNameMap option, a
                    // JSON map from source bill id to rule name, supplies the name directly.
                    // Otherwise the bill is matched against the pay rules and the first entry
                    // receives the result.
                    if (this.getOption().containsVariable("ruleNameMap")) {
                        Map<String,String> ruleNameMap = (Map<String, String>) SerializationUtils.fromJsonString(this.getOption().getVariableValue("ruleNameMap"), Map.class);
                        String sourcebillid = info.getString("sourcebillid");
                        ruleName = ruleNameMap.get(sourcebillid);
                    } else {
                        DynamicObject payEntry = info.getDynamicObjectCollection("entry").get(0);
                        Map<String, Object> returnPay = RecPayRuleHelper.getInfoByMatchRule(info, "pay");
                        if (!CasHelper.isEmpty(returnPay) && returnPay.size() > 0) {
                            setPayValueByRule(returnPay, info, payEntry);
                            ruleName = (String) returnPay.get("e_rulesname");
                        }
                    }
                }
                // detailIds is passed in and reassigned from the return value, so the list carries
                // over from bill to bill. recInfo is never reassigned here, so any confirmation
                // data reaches it through the helper. With several qualifying bills, ruleWay ends
                // up holding the last bill's way.
                detailIds = ReceredWayHelper.writeInfoBeiRecInfoBei(ruleWay, ruleName, info, recInfo, detailIds, this.operateOption.getVariableValue("opnumber", ""), "pay");
                // Stored under the option variable ruleWay, the name
                // afterExecuteOperationTransaction checks before handling same-name transfers.
                operateOption.setVariableValue("ruleWay", ruleWay);
            }
        }

        // batchProcess needs opParam filled by the loop above. The province and city defaults and
        // the write-backs that follow work on the bills it has completed.
        batchProcess(infos);
        //流水默认省市的字段设置初始值
        PaymentFillPropHelper.setDefaultProvinceAndCity(infos);

        // 流水确认登记及回写明细信息
        if (recInfo != null && recInfo.size() > 0) {
            // Runs only when at least one bill produced confirmation data. A distributed
            // transaction session named WRITE_DETAIL is opened on the cas route, and
            // RecPayWriteDetailService is registered asynchronously with the collected details.
            // The confirm log is written right after.
            WriteDetailParam param = new WriteDetailParam();
            param.setRecInfo(recInfo);
            ECGlobalSession.begin("WRITE_DETAIL", DBRoute.of("cas"), true);
            ECGlobalSession.setBusinessType("workbench");
            ECGlobalSession.setBusinessInfo(detailIds);
            ECGlobalSession.setAsync(true);
            ECGlobalSession.register("fi", "cas", "RecPayWriteDetailService", param, null, "");
            // 流水确认登记日志
            CasFlowConfirmLogHelper.saveEnterLog(recInfo);
        }

        //第一次保存的流水回写认领
        List<DynamicObject> claimList = Arrays.stream(infos).filter(dynamicObject -> !dynamicObject.getDataEntityState()
                .getFromDatabase()).collect(Collectors.toList());
        // Claims are written back in one batch call for bills saved for the first time. Bills
        // already in the database are left out.
        if (claimList != null && claimList.size() > 0) {
            RecClaimBillHelper.writeBackByClaimBatch(claimList.toArray(new DynamicObject[claimList.size()]), true);
        }

        //回写收付类型拓展信息
        for (DynamicObject info : infos) {
            // 智能收付回写收付类型拓展信息
            PayAndRecFillTypeHelper.fillpayMentBillEntryType(info);
        }

        //回写信用证
        PayBillHepler.writeBackLetterCredit("save", true, this.getOption(), infos);
        //回写到货通知单的未付款
        PayBillHepler.writeBackArrival(this.getOption(), infos);
        PayBillHepler.fillPayeeBankData(infos);
    }

    /**
     * Runs after the transaction. Bills from the three bei source types get same-name transfer
     * handling and recomputed auto-match amounts. fr_glreim_paybill bills get a realtime
     * write-back task. The bills are saved again once a transfer was handled. With feepaysave
     * equal to 1, the bills are set to audited, saved, paid and passed to the voucher write step.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e)  {//NOSONAR
        //更新同名转账业务单据状态
        Boolean isSave = false;
        for (DynamicObject paymentBill : e.getDataEntities()) {
            String sourceBillType = paymentBill.getString("sourcebilltype");
            if ("bei_transdetail_cas".equals(sourceBillType)
                    || "bei_transdetail".equals(sourceBillType)
                    || "bei_intelpay".equals(sourceBillType)) {

                //保存需要处理同名转账业务
                try {
                    // Same-name transfer handling needs both the relateotherflow flag, set earlier
                    // by dealMatchInfo, and the ruleWay option variable, which
                    // beginOperationTransaction sets for new bills sourced from bei_intelpay.
                    if (paymentBill.getBoolean("relateotherflow") && this.getOption().containsVariable("ruleWay")) {
                        DealCasSameTransAndRuleNameHelper.dealSameNameTrans(paymentBill, this.getOption().getVariableValue("ruleWay"));
                        isSave = true;
                    }
                } catch (Exception e1) {
                    // The exception is logged and not rethrown, so the remaining bills and the
                    // rest of this method still run. A throwing helper leaves isSave unchanged.
                    logger.error("业务单据保存时处理同名转账业务报错", e1);
                }

                //初始化自动匹配金额
                Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO,
                        paymentBill.getBigDecimal("matchamountpay"), paymentBill.getBigDecimal("unmatchamountpay"),
                        paymentBill.getBoolean("relateotherflow"), paymentBill.getBigDecimal("matchamountrec"),
                        paymentBill.getBigDecimal("unmatchamountrec"));
                // Match amounts are recomputed for every bill of the three bei source types,
                // whether or not a transfer was handled. The save below writes these entity
                // changes when isSave is true, and the feepaysave branch writes them as well.
                AutoMatchHelper.initMatchAmount(paymentBill, tMatchResult, "matchamountpay", "unmatchamountpay",
                        "matchflag", "matchflagmsg");
            }
            // sourceBillHandle does nothing for fr_glreim_paybill. The write-back task for these
            // bills is therefore added here, with PaymentDisposeConsumer instead of the save
            // write-back consumer.
            if("fr_glreim_paybill".equals(sourceBillType)){
                //保存回写处理
                WriteBackTaskHelper.addRealtimeTask(paymentBill, sourceBillType, WriteBackOperateEnum.SAVE, PaymentDisposeConsumer.class);
            }
        }
        // One save covers all bills once any bill had a same-name transfer handled.
        if (isSave) {
            SaveServiceHelper.save(e.getDataEntities());
        }

        //付款单据保存并审核参数
        String feepaysave = this.operateOption.getVariableValue("feepaysave", "");
        // The literal 1 selects the save-and-audit path. Any other value, including the default
        // empty string, skips it.
        if ("1".equals(feepaysave)) {
            List<Long> pkIds = new ArrayList<>(e.getDataEntities().length);
            for (DynamicObject paymentBill : e.getDataEntities()) {
                // Status is set to audited and the bills are saved before the pay operation runs
                // on them. pkIds keeps the same order as the entities.
                paymentBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                pkIds.add(paymentBill.getLong("id"));
            }
            SaveServiceHelper.save(e.getDataEntities());

            // The pay operation receives a fresh OperateOption, so none of this save's option
            // variables are passed on to it.
            OperateOption create = OperateOption.create();
            OperateServiceHelper.execOperate("pay", "cas_paybill", pkIds.toArray(), create);
            // After paying, the bill ids are handed to the voucher write step under the audit
            // operation with the INSERTWRITE type.
            DapBuildVoucherCommonUtil.executeWriteBillDBOperation("cas_paybill", "audit", pkIds,
                    DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
        }
    }

    /**
     * 单据处理
     *
     * @param payBills 付款单
     */
    private void batchProcess(DynamicObject[] payBills) {
        // Each bill first receives return-data values, if it is a new bill of the three bei source
        // types, and then goes through commonBillHandle. Only after every bill is done does
        // sourceBillHandle run per source-type group, so the group handling sees bills already
        // processed by commonBillHandle.
        for (DynamicObject payBill : payBills) {
            //业务处理
            String sourceBillType = payBill.getString("sourcebilltype");
            if (("bei_transdetail_cas".equals(sourceBillType)
                    || "bei_transdetail".equals(sourceBillType)
                    || "bei_intelpay".equals(sourceBillType))) {
                // Bills already stored are not refilled from return data. The first entry row is
                // the target that setPayValueByRule updates.
                if(!payBill.getDataEntityState().getFromDatabase()){
                    DynamicObject payEntry = payBill.getDynamicObjectCollection("entry").get(0);
                    String returnDataStr = "";
                    Map<String, Object> returnData = null;
                    // If several return-data variables are present, they are parsed in turn and
                    // the last one wins: returnDataByOpHandMerge over returnDataByOpHand over
                    // returnDataByOpHolding.
                    if (!CasHelper.isEmpty(opParam) && opParam.getParams().size() > 0) {
                        Map<String, Object> paramMap = opParam.getParams();
                        if (paramMap.containsKey("returnDataByOpHolding")) {
                            returnDataStr = String.valueOf(paramMap.get("returnDataByOpHolding"));
                            returnData = (Map<String, Object>) SerializationUtils.fromJsonString(returnDataStr, Map.class);
                        }
                        if (paramMap.containsKey("returnDataByOpHand")) {
                            returnDataStr = String.valueOf(paramMap.get("returnDataByOpHand"));
                            returnData = (Map<String, Object>) SerializationUtils.fromJsonString(returnDataStr, Map.class);
                        }

                        // In the merge case, the deserialized fund flow item is set on every entry
                        // when the bill has more than one entry. With a single entry,
                        // setPayValueByRule sets it on that entry from the same data.
                        if (paramMap.containsKey("returnDataByOpHandMerge")) {
                            returnDataStr = String.valueOf(paramMap.get("returnDataByOpHandMerge"));
                            returnData = (Map<String, Object>) SerializationUtils.fromJsonString(returnDataStr, Map.class);
                            DynamicObjectCollection payEntrys = payBill.getDynamicObjectCollection("entry");
                            if (returnData.containsKey("e_fundflowitem")) {
                                String fundflowitemSeri = String.valueOf(returnData.get("e_fundflowitem"));
                                if (!CasHelper.isEmpty(fundflowitemSeri) && payEntrys.size() > 1){
                                    DynamicObject fundflowitem = SerializeHelper.deserializeDynamicObj("cas_fundflowitem", fundflowitemSeri);
                                    for(DynamicObject  entry: payEntrys){
                                        entry.set("e_fundflowitem", fundflowitem);
                                    }
                                }
                            }
                        }
                    }
                    if (null != returnData && returnData.size() > 0) {
                        //自动认领转账
                        if(returnData.containsKey("isautoackpay")){
                            Object isautoackpay = returnData.get("isautoackpay");
                            // A true isautoackpay sets billstatus to D before the rule values are
                            // applied.
                            if((boolean)isautoackpay){
                                payBill.set("billstatus","D");
                            }
                        }
                        // These calls turn the org, payment type and fund flow item in the parsed
                        // map into objects of bos_org, cas_paymentbilltype and cas_fundflowitem.
                        // setPayValueByRule casts to those object types.
                        IntelRecPayHelper.resetObjToReturnData(returnData, "org", "bos_org");
                        IntelRecPayHelper.resetObjToReturnData(returnData, "e_paymenttype", "cas_paymentbilltype");
                        IntelRecPayHelper.resetObjToReturnData(returnData, "e_fundflowitem", "cas_fundflowitem");

                        if (!CasHelper.isEmpty(returnData) && returnData.size() > 0) {
                            setPayValueByRule(returnData, payBill, payEntry);
                        }
                    }


                }
            }
            /**
             * 保存单据时，汇率、结算信息、收款账户等赋值
             */
            commonBillHandle(payBill);
        }
        // Each source-type group is handled once for all bills of that type, so locks and
        // write-backs are batched per type.
        if (srcBillMap.size() > 0) {
            for (Map.Entry<String, List<DynamicObject>> data : srcBillMap.entrySet()) {
                sourceBillHandle(data.getKey(), data.getValue());
            }
        }
    }


    /**
     * 通用单据业务处理
     *
     * @param payBill 付款单
     */
    private void commonBillHandle(DynamicObject payBill) {
        // Derives per-entry open amounts and the header settlement totals and status, trims long
        // text fields, fills payee and opening-org accounts, and marks unified-view bills. It ends
        // with the property handler and dealMatchInfo. The exchange rate found here is used only
        // for the local open amounts and is not written to the bill.
        DynamicObjectCollection entryColl = payBill.getDynamicObjectCollection("entry");
        BigDecimal exchangeRate = payBill.getBigDecimal("exchangerate");
        // A missing rate date falls back to the current time, and that time selects the rate used
        // below.
        Date exrateDate = payBill.getDate("exratedate")==null?Calendar.getInstance().getTime():payBill.getDate("exratedate");

        Long baseCurrencyId = DynamicObjectHelper.getPk(payBill, "basecurrency");
        Long orgId = DynamicObjectHelper.getPk(payBill, "org");
        Long currencyId = DynamicObjectHelper.getPk(payBill, "currency");
        // Without a base currency on the bill, the org's base currency is used for the comparison
        // only and is not set on the bill, unlike in setValueIfPushAndSave. An org with no base
        // currency aborts the save with KDBizException.
        if (CasHelper.isEmpty(baseCurrencyId)) {
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
            if (baseCurrency == null) {
                throw new KDBizException(ResManager.loadKDString("组织未进行初始设置，不能保存单据。", "PaymentSaveImpl_1", "fi-cas-business"));
            }
            baseCurrencyId = baseCurrency.getLong("id");
        }

        // A rate is looked up only for a bill whose currency differs from the base currency and
        // that has no rate. A bill in its base currency keeps whatever exchangerate it carries.
        if (!baseCurrencyId.equals(currencyId) && CasHelper.isEmpty(exchangeRate)) { //币种不是本位币且汇率为空
            /* 不等于本位币时
               汇率计算规则：以汇率日期的组织汇率表换算。
            */
            DynamicObject exrateTable = payBill.getDynamicObject("exratetable");
            // The bill's own exchange-rate table is used first, then the org default loaded in
            // beforeExecuteOperationTransaction. With neither, the lookup receives table id 0.
            if (exrateTable == null) {
                exrateTable = orgTableMap.get(orgId);
            }
            if (CasHelper.isEmpty(exchangeRate)) {
                long exrateTableId = exrateTable == null ? 0L : exrateTable.getLong("id");
                /**如取不到汇率，则默认为1进行折算。*/
                Map<String, Object> exchangeRateByRules =
                        BaseDataServiceHelper.getExchangeRateMap(currencyId, baseCurrencyId, exrateTableId, exrateDate);
                // The rate defaults to 1 with scale 10, that is 1.0000000000, when the lookup
                // returns no map or no exchangeRate entry, so amounts then convert one to one.
                exchangeRate = BigDecimal.ONE.setScale(10);
                if (exchangeRateByRules != null && exchangeRateByRules.get("exchangeRate") != null) {
                    exchangeRate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
                }
            }

        }


        DynamicObject dynamicObject = payBill.getDynamicObject("basecurrency");
        // 精度
        int round = 10;
        // Amounts are rounded to the base currency's amtprecision, or to 10 places when the bill
        // has no base currency object.
        if (dynamicObject != null) {
            round = payBill.getDynamicObject("basecurrency").getInt("amtprecision");
        }
        // 已核销金额/本位币  未核销金额
        BigDecimal settledamt = BigDecimal.ZERO;
        BigDecimal settledlocalamt = BigDecimal.ZERO;
        BigDecimal unsettledamt = BigDecimal.ZERO;
        BigDecimal unsettledlocalamtAll = BigDecimal.ZERO;
        String quotation = payBill.getString("payquotation");



        // Each entry adds payable minus settled to the open totals. With two entries, payable 100
        // settled 30 and payable 50 settled 50, the header gets settled 80 and unsettled 70.
        for (DynamicObject entry : entryColl) {

            BigDecimal e_payableamt = entry.getBigDecimal("e_payableamt");
            BigDecimal e_lockamt = entry.getBigDecimal("e_lockamt");
            BigDecimal e_settledamt = entry.getBigDecimal("e_settledamt");

            // setValueIfAbsent keeps values already on the entry, so it fills only missing unlock,
            // unsettled and local unsettled amounts. The header totals below use the fresh
            // differences, not the stored fields.
            DynamicObjectHelper.setValueIfAbsent(entry, "e_unlockAmt", e_payableamt.subtract(e_lockamt));
            DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledamt", e_payableamt.subtract(e_settledamt));
            /**
             * 未核销金额/本位币依据累计应付和已核销关系得出，且应结合标价方向。
             */
            BigDecimal unsettledlocalamt =  QuotationHelper.callToCurrency( e_payableamt.subtract(e_settledamt), exchangeRate, quotation,round);
            DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledlocalamt", unsettledlocalamt);
            // 汇总表头字段
            settledamt = settledamt.add(entry.getBigDecimal("e_settledamt"));
            settledlocalamt = settledlocalamt.add(entry.getBigDecimal("e_settledlocalamt"));
            unsettledamt = unsettledamt.add((e_payableamt.subtract(e_settledamt)));
            unsettledlocalamtAll =  unsettledlocalamtAll.add(unsettledlocalamt);

        }

        payBill.set("settleamount", settledamt);//表头已核销金额/原币:分录已核销金额汇总到表头
        payBill.set("settleamountbase", settledlocalamt);//表头已核销金额/本位币:分录已核销金额(本位币)汇总到表头
        payBill.set("unsettleamount", unsettledamt);//表头未核销金额/原币:分录累计应付-已核销汇总到表头
        payBill.set("unsettleamountbase", unsettledlocalamtAll);//表头未核销金额/本位币，依据累计应付和已核销关系得出,且应结合标价方向
        //	核销状态：
        //	（已核销金额>0&&未核销金额=0)核销状态：已核销
        //	(已核销金额>0&&未核销金额>0)核销状态：部分核销
        //	(已核销金额=0&&未核销金额>0)核销状态：未核销
        if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) == 0) {
            // Reached when something is settled and nothing is open, such as settled 150 and
            // unsettled 0.
            payBill.set("settlestatus", "settled");
        }
        // The example above, settled 80 and unsettled 70, ends here with partsettle.
        if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0) {
            payBill.set("settlestatus", "partsettle");
        }
        // When both totals are zero, or either one is negative, none of the three checks matches
        // and settlestatus keeps its previous value.
        if (settledamt.compareTo(BigDecimal.ZERO) == 0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0) {
            payBill.set("settlestatus", "unsettle");
        }
        //原单号长度不能大于255
        String sourcebillnumber = payBill.getString("sourcebillnumber");
        // A 300-character source number is cut to its first 252 characters plus three dots, giving
        // exactly 255.
        if (StringUtils.isNotEmpty(sourcebillnumber) && sourcebillnumber.length() > 255) {
            sourcebillnumber = sourcebillnumber.substring(0, 252) + "...";
            payBill.set("sourcebillnumber", sourcebillnumber);
        }
        //保存时处理结算号码的长度
        String settleNumber = payBill.getString("settletnumber");
        // The settlement number is passed through StringHelper.subString with a limit of 2000.
        payBill.set("settletnumber", StringHelper.subString(settleNumber, 2000));

        DynamicObject billtype = payBill.getDynamicObject("billtype");
        // The cash bill type is identified by the billtype primary key. A missing billtype counts
        // as non-cash.
        boolean cashBillType = billtype != null && BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue());

        String payeebanknum = payBill.getString("payeebanknum");
        //当单据类型不为现金单或者业务类型是cashin时,赋值银行账号信息,否则不需要
        if (!cashBillType || "cashin".equals(payBill.getString("businesstype"))) {
            // For non-cash bills, and for cash bills with business type cashin, a payee bank
            // account that is empty or has id 0 is looked up by the payee account number, org,
            // payee and payee type. A match also sets payeeaccformid to bd_accountbanks.
            String payeeacctbank = payBill.getString("payeeacctbank");
            if ((CasHelper.isEmpty(payeeacctbank) || "0".equals(payeeacctbank)) && CasHelper.isNotEmpty(payeebanknum)) {//NOSONAR
                //根据收款账号获取银行账户
                DynamicObject account = AccountBankHelper.getAccountByNumber(payBill.getDynamicObject("org"), payeebanknum, payBill.getLong("payee"),
                        payBill.getString("payeeType"));
                if (account != null) {
                    payBill.set("payeeacctbank", account.getPkValue());
                    payBill.set("payeeaccformid", "bd_accountbanks");
                }

            }
        }

        //现金单且业务类型是cashout时，根据收款账号带出收款现金账户
        if (cashBillType && "cashout".equals(payBill.getString("businesstype"))
                && CasHelper.isNotEmpty(payeebanknum) && EmptyUtil.isEmpty(payBill.getLong("payeeacctcash"))) {
            // For cash bills with business type cashout and no payee cash account, the
            // cas_accountcash record whose number equals the payee account number is used. When
            // none is found, the field stays empty.
            QFilter filter = new QFilter("number", "=", payeebanknum);
            DynamicObject payeeCashAccount = QueryServiceHelper.queryOne("cas_accountcash",
                    "id", filter.toArray());
            if (payeeCashAccount != null) {
                payBill.set("payeeacctcash", payeeCashAccount.getLong("id"));
            }
        }

        //银行账号为空,根据流水中的银行账号找内部账户
        if (!cashBillType && CasHelper.isEmpty(payBill.getString("payeeaccformid")) && CasHelper.isNotEmpty(payeebanknum)) {
            // When the payee id equals the paying org's id, the account number alone is looked up,
            // and a match sets the account form to bd_accountbanks. The org-name check below does
            // the same when the payee name equals the org name in the current locale.
            if (payBill.getDynamicObject("org").getPkValue().equals(payBill.getLong("payee"))) { //付款组织=收款组织  根据组织内部账号信息赋值
                DynamicObject account = AccountBankHelper.getAccountByNumber(payeebanknum);
                if (account != null) {
                    payBill.set("payeeaccformid", "bd_accountbanks");
                }
            }
            ILocaleString localeString = payBill.getDynamicObject("org").getLocaleString("name");
            if (CasHelper.isNotEmpty(localeString)) {
                String localeValue = localeString.getLocaleValue();
                if (CasHelper.isNotEmpty(localeValue) && localeValue.equals(payBill.getString("payeename"))) {
                    DynamicObject account = AccountBankHelper.getAccountByNumber(payeebanknum);
                    if (account != null) {
                        payBill.set("payeeaccformid", "bd_accountbanks");
                    }
                }
            }

        }

        //自动带出开户组织
        DynamicObject accountBank = payBill.getDynamicObject("payeracctbank");
        DynamicObject accountCash = payBill.getDynamicObject("payeracctcash");
        // The opening org comes from the payer bank account first, and from the payer cash account
        // only when no bank account is set. An existing openorg is kept.
        if (accountBank != null) {
            DynamicObjectHelper.setValueIfAbsent(payBill, "openorg", accountBank.get("openorg"));
        } else if (accountCash != null) {
            DynamicObjectHelper.setValueIfAbsent(payBill, "openorg", accountCash.get("openorg"));
        }

        //兼容财资统一视图
        boolean isSame = Long.compare(BillTypeConstants.PAYBILL_SYN, payBill.getLong("billtype.id")) == 0;
        // Long.compare gives 0 only for the PAYBILL_SYN type, and bills of that type get entrance
        // SYN.
        if (isSame) {
            payBill.set("entrance", "SYN");
        }

        /**
         * 付款单内部属性值变化维护处理类
         */
        new BillPropertyValueHandle(payBill);
        /**
         * 付款单保存时，匹配关联其它流水 和 匹配流水id和标志
         */
        dealMatchInfo(payBill);

    }

    /**
     * 付款单按源单类型处理
     *
     * @param srcBillType 源单类型
     * @param bills       付款单集合
     */
    private void sourceBillHandle(String srcBillType, List<DynamicObject> bills) { //NOSONAR
        // A group with no bills returns at once. Otherwise the switch picks locking or write-back
        // by source type, and the amount completion in setValueIfPushAndSave runs afterwards for
        // the bills left in the list.
        if (EmptyUtil.isEmpty(bills)) {
            return;
        }
        // ar_finarbill and ap_finapbill sources only have their entry amounts locked. No
        // write-back task is queued for them here.
        switch (srcBillType) {
            case "ar_finarbill":
            case "ap_finapbill":
                //锁定源单分录金额
                ArApPaymentHelper.lockEntryAmt(bills, srcBillType);
                break;
            // cas_payapplybill, cas_transferapply and lc_arrival sources are written back through
            // writeBackSourceBill.
            case "cas_payapplybill":
            case "cas_transferapply":
            case "lc_arrival":
                writeBackSourceBill(srcBillType, bills);
                break;
            // No write-back runs here for fr_glreim_paybill; afterExecuteOperationTransaction adds
            // its task after the transaction.
            case "fr_glreim_paybill":
                break;
            default:
                // Every other source type, including the three bei types, splits letter-of-credit
                // settlement bills from the rest. The former write back arrival notices. The rest
                // lock source entry amounts and run the batch write-back.
                List<DynamicObject> lcPayBills = new ArrayList<>(16);
                for (DynamicObject bill : bills) {
                    if (PayBillHepler.isLCSettlement(bill)) {
                        lcPayBills.add(bill);
                    }
                }
                if (lcPayBills.size() > 0) {
                    //信用证结算的付款单回写到货通知单
                    PayBillHepler.payApplyBillWriteBackArrival(lcPayBills, WriteBackOperateEnum.SAVE,
                            PaymentSaveOrSubmitWriteBackConsumer.class);
                }
                // removeAll changes the list held in srcBillMap, so the letter-of-credit bills of
                // this group also skip setValueIfPushAndSave in the loop below.
                bills.removeAll(lcPayBills);
                if (bills.size() > 0) {
                    //锁定源单分录金额
                    ArApPaymentHelper.lockEntryAmt(srcBillType, bills);
                    //回写入口，真实回写处理
                    WriteBackServiceImpl.getInstance().batchWrite(bills, WriteBackOperateEnum.SAVE,
                            PaymentSaveOrSubmitWriteBackConsumer.class);
                }
                break;
        }

        // Runs after locking or write-back for every bill still in the list, filling in the
        // exchange rate, local amounts and header totals.
        for (DynamicObject bill : bills) {
            setValueIfPushAndSave(bill);
        }

    }

    /**
     * 回写来源单据
     **/
    @SuppressWarnings("Duplicates")
    private void writeBackSourceBill(String sourceBillType, List<DynamicObject> bills) {
        // cas_payapplybill sources get write-back tasks that carry the isPayScheBack group of
        // option variables, and then the arrival write-back runs. The other source types handled
        // here get one realtime task per bill, carrying the bill under the key info.
        if ("cas_payapplybill".equals(sourceBillType)) {
            OperateOption operateOption = this.getOption();
            String isPayScheBack = "";
            String payScheRelease = "";
            String payScheOPType = "";
            String backReason = null;
            String delPayApplyBillIds = "";
            // The schedule values and delPayApplyBillIds are read only when isPayScheBack is
            // present; otherwise every task gets empty strings. backReason is added to a task's
            // param only when the option has it.
            if (operateOption != null && operateOption.containsVariable("isPayScheBack")) {
                isPayScheBack = operateOption.getVariableValue("isPayScheBack");
                payScheRelease = operateOption.getVariableValue("payScheRelease");
                payScheOPType = operateOption.getVariableValue("payScheOPType");
                delPayApplyBillIds = operateOption.getVariableValue("delPayApplyBillIds");
                if (operateOption.containsVariable("backReason")) {
                    backReason = operateOption.getVariableValue("backReason");
                }
            }
            // Each task records the bill id, its entity name and its source entity, with the bill
            // itself under info. All tasks are added in one batch call.
            List<WriteBackTaskInfo> taskInfos = new ArrayList<>(bills.size());
            for (DynamicObject bill : bills) {
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                taskInfo.setBillId((Long) bill.getPkValue());
                taskInfo.setDataEntity(bill.getDataEntityType().getName());//MainEntityType
                taskInfo.setSourceEntity(bill.getString("sourcebilltype"));//SourceEntity
                Map<String, Object> param = new HashMap<>();
                param.put("info", bill);
                if (backReason != null) {
                    param.put("backReason", backReason);
                }
                taskInfo.setParam(param);
                taskInfo.setIsPayScheBack(isPayScheBack);
                taskInfo.setPayScheRelease(payScheRelease);
                taskInfo.setPayScheOPType(payScheOPType);
                taskInfo.setDelPayApplyBillIds(delPayApplyBillIds);
                taskInfos.add(taskInfo);
            }
            //回写入口，真实回写处理
            WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.SAVE, PaymentSaveOrSubmitWriteBackConsumer.class);
            //回写到货通知单的未付款
            PayBillHepler.payApplyBillWriteBackArrival(bills, WriteBackOperateEnum.SAVE, PaymentSaveOrSubmitWriteBackConsumer.class);

        } else {
            // Each bill becomes a separate realtime task keyed by the source bill type passed in.
            for (DynamicObject info : bills) {
                Map<String, Object> param = new HashMap<>(1);
                param.put("info", info);
                //回写处理
                WriteBackTaskHelper.addRealtimeTask(info, sourceBillType, WriteBackOperateEnum.SAVE, PaymentSaveOrSubmitWriteBackConsumer.class, param);
            }
        }
    }

    /**
     * 付款单保存时，匹配关联其它流水 和 匹配流水id和标志
     *
     * @param paymentBill 付款单
     */
    @SuppressWarnings("unchecked")
    private void dealMatchInfo(DynamicObject paymentBill) {
        //付款对象类型
        String payeeType = paymentBill.getString("payeetype");
        //付款组织
        Long payerId = paymentBill.getDynamicObject("org").getLong("id");
        //付款对象id bos_org
        Long payeeId = paymentBill.getLong("payee");
        // The same org id as a primitive long. In string form it is the key into the cs1047 map
        // loaded in beforeExecuteOperationTransaction.
        long orgId = CasHelper.isEmpty(paymentBill.getDynamicObject("org")) ? 0L : paymentBill.getDynamicObject("org").getLong("id");
        //来源单据类型
        String sourceBillType = paymentBill.getString("sourcebilltype");

        //关联其它流水标识
        if ("bos_org".equals(payeeType) && payeeId.compareTo(payerId) == 0 && !"fca_transupbill".equals(sourceBillType)) {
            //付款对象为组织且与付款组织为同一主体时,按参数cs1047设置关联其它流水标识
            boolean cs1047 = orgCS1047Map.get(String.valueOf(orgId)) == null ? false : (boolean) orgCS1047Map.get(String.valueOf(orgId));
            // A payment to the paying org itself, outside fca_transupbill sources, takes
            // relateotherflow from the org's cs1047 value, and a missing value reads as false. Any
            // other payee type or payee sets the flag to false.
            paymentBill.set("relateotherflow", cs1047);
        } else {
            paymentBill.set("relateotherflow", false);
        }

        //如果业务对象类型为其它类型,银行账号设置为空
        if (AsstActTypeEnum.OTHER.getValue().equals(payeeType)) {
            // An OTHER payee keeps no bank account reference, so payeeacctbank is cleared even
            // when rule data filled it.
            paymentBill.set("payeeacctbank", null);
        }

        //未匹配金额根据dpamt处理
        BigDecimal matchAmtRec = paymentBill.getBigDecimal("matchamountrec");
        // A zero received match amount resets the received side to nothing matched, with the whole
        // dpamt unmatched. For example, dpamt 500 gives unmatchamountrec 500.
        if (BigDecimal.ZERO.compareTo(matchAmtRec) == 0) {
            paymentBill.set("matchamountrec", BigDecimal.ZERO);
            paymentBill.set("unmatchamountrec", paymentBill.getBigDecimal("dpamt"));
        }

        // bei_intelpay and cas_claimcenterbill bills start with the pay side fully matched:
        // matchamountpay equals totalpayamt and unmatchamountpay is 0.
        if ("bei_intelpay".equals(sourceBillType) || "cas_claimcenterbill".equals(sourceBillType)) {
            //设置流水匹配金额相关字段值
            paymentBill.set("matchamountpay", paymentBill.getBigDecimal("totalpayamt"));
            paymentBill.set("unmatchamountpay", BigDecimal.ZERO);

            //确定流水匹配标志
            BigDecimal unMatchAmountRec = paymentBill.getBigDecimal("unmatchamountrec");
            // Without relateotherflow the flag becomes 1. With it, the flag becomes 2 when
            // received amounts remain unmatched; the example above, with unmatchamountrec 500,
            // gives 2. If nothing remains unmatched, the flag is left as it was.
            if (!paymentBill.getBoolean("relateotherflow")) {//关联其它流水为否,则已匹配
                //全部匹配
                paymentBill.set("matchflag", "1");
            } else if (BigDecimal.ZERO.compareTo(unMatchAmountRec) < 0) {//部分匹配,未匹配完
                //部分匹配
                paymentBill.set("matchflag", "2");
            }
        } else {
            //匹配标志为空、未匹配或无需匹配时，匹配信息初始化为未匹配
            if (StringUtils.isEmpty(paymentBill.getString("matchflag")) || AutoMatchFlagEnum.NONE.getValue().equals(paymentBill.getString("matchflag"))
                    || AutoMatchFlagEnum.NONEED.getValue().equals(paymentBill.getString("matchflag"))) {
                //初始化未匹配金额
                paymentBill.set("matchamountpay", BigDecimal.ZERO);
                // For other sources, an empty, NONE or NONEED flag resets the pay side to
                // unmatched, with the full totalpayamt. A bill with any other flag keeps its
                // amounts.
                paymentBill.set("unmatchamountpay", paymentBill.getBigDecimal("totalpayamt"));

                //确定流水匹配标志
                if (StringUtils.isEmpty(paymentBill.getString("matchflag"))) {
                    // Only an empty flag is replaced by NONE. A NONEED flag stays as it is,
                    // although its amounts were reset above.
                    paymentBill.set("matchflag", AutoMatchFlagEnum.NONE.getValue());
                }

            }
        }

        //获取初始化的值
        Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO,
                paymentBill.getBigDecimal("matchamountpay"), paymentBill.getBigDecimal("unmatchamountpay"),
                paymentBill.getBoolean("relateotherflow"), paymentBill.getBigDecimal("matchamountrec"),
                paymentBill.getBigDecimal("unmatchamountrec"));
        // AutoMatchHelper recomputes from the amounts set above, with a zero starting value, and
        // is given matchamountpay, unmatchamountpay, matchflag and matchflagmsg as the fields to
        // update.
        AutoMatchHelper.initMatchAmount(paymentBill, tMatchResult, "matchamountpay", "unmatchamountpay", "matchflag",
                "matchflagmsg");

    }

    /**
     * 下推保存付款单时，如果有汇率取汇率，如果没有汇率取组织的默认汇率表的汇率，并计算分录本位币金额及表头合计
     *
     * @param paymentBill 付款单
     */
    private void setValueIfPushAndSave(DynamicObject paymentBill) {
        // Completes a bill after its source group is handled. It sets a missing base currency and
        // exchange rate, fills missing local, discount-local and actual amounts on each entry, and
        // sums actpayamt and localamt into the header. Unlike commonBillHandle, it writes the base
        // currency, rate table and rate to the bill.
        Long orgId = DynamicObjectHelper.getPk(paymentBill, "org");
        Long baseCurrencyId = DynamicObjectHelper.getPk(paymentBill, "basecurrency");
        if (CasHelper.isEmpty(baseCurrencyId)) {
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
            if (baseCurrency == null) {
                throw new KDBizException(ResManager.loadKDString("组织未进行初始设置，不能保存单据。", "PaymentSaveImpl_1", "fi-cas-business"));
            }
            // The org's base currency is stored on the bill, so the entry loop can read its
            // precision.
            paymentBill.set("basecurrency", baseCurrency);
            baseCurrencyId = baseCurrency.getLong("id");
        }

        Long currencyId = DynamicObjectHelper.getPk(paymentBill, "currency");

        BigDecimal exchangeRate = paymentBill.getBigDecimal("exchangerate");
        Date exrateDate = paymentBill.getDate("exratedate")==null?Calendar.getInstance().getTime():paymentBill.getDate("exratedate");

        // Same rule as in commonBillHandle: only a bill in a foreign currency without a rate gets
        // one, from the bill's table or the org default, falling back to 1 with scale 10.
        if (!baseCurrencyId.equals(currencyId) && CasHelper.isEmpty(exchangeRate)) { //币种不是本位币且汇率为空
            DynamicObject exrateTable = paymentBill.getDynamicObject("exratetable");
            if (exrateTable == null) {
                exrateTable = orgTableMap.get(orgId);
                // The org default table is also written to the bill, so the saved bill shows which
                // table was used.
                paymentBill.set("exratetable", exrateTable);
            }
            if (CasHelper.isEmpty(exchangeRate) ) {
                long exrateTableId = exrateTable == null ? 0L : exrateTable.getLong("id");
                Map<String, Object> exchangeRateByRules =
                        BaseDataServiceHelper.getExchangeRateMap(currencyId, baseCurrencyId, exrateTableId, exrateDate);
                exchangeRate = BigDecimal.ONE.setScale(10);
                if (exchangeRateByRules != null && exchangeRateByRules.get("exchangeRate") != null) {
                    exchangeRate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
                }
            }

            // The rate is written only in this branch. A base-currency bill keeps its exchangerate
            // as loaded, and the entry formulas below use that value.
            DynamicObjectHelper.setValue(paymentBill, "exchangerate", exchangeRate);
        }

        DynamicObjectCollection entry = paymentBill.getDynamicObjectCollection("entry");

        String quotation = paymentBill.getString("payquotation");

        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;

        // The option must hold exactly the text true; any other value starts the totals at zero.
        if (this.getOption().containsVariable(BOS_SAVE_APPEND_ENTRY_ROWS)
                && "true".equals(this.getOption().getVariableValue(BOS_SAVE_APPEND_ENTRY_ROWS))) {
            // 如果是老单，查询一下原币和本位币合计值
            if (EmptyUtil.isNoEmpty(paymentBill.getLong("id"))) {

                // For an existing bill, the stored entry sums become the starting totals, and the
                // entries loaded on the entity are then added on top.
                DataSet queryDataSet = DB.queryDataSet("queryamount", DBRouteConst.cas, queryDateSql,
                        new Object[]{paymentBill.getLong("id")});
                // The aggregate query returns one row. A null sum, as for a bill with no stored
                // entries, becomes zero.
                for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext(); ) {
                    Row row = iterator.next();
                    sumAmt = row.getBigDecimal("amount") == null ? BigDecimal.ZERO : row.getBigDecimal("amount");
                    sumLocalAmt = row.getBigDecimal("locamount") == null ? BigDecimal.ZERO : row.getBigDecimal("locamount");
                }
            }
        }

        for (DynamicObject rowInfo : entry) {
            //判断应付本位币金额是否为空
            BigDecimal payLocalAmount = rowInfo.getBigDecimal("e_payablelocamt");
            BigDecimal payAmount = rowInfo.getBigDecimal("e_payableamt");
            // A missing local payable amount is converted with the payquotation direction and
            // rounded to the base currency precision, or to 10 places when there is no base
            // currency.
            if (payAmount != null && CasHelper.isEmpty(payLocalAmount)) {
                DynamicObject baseCurrency = paymentBill.getDynamicObject("basecurrency");
                int amtprecision = baseCurrency != null ? baseCurrency.getInt("amtprecision") : 10;
                //按标价方向折算本位币
                BigDecimal payAblelocAmt = QuotationHelper.callToCurrency( payAmount, exchangeRate, quotation,amtprecision);;
                rowInfo.set("e_payablelocamt", payAblelocAmt);
            }

            //判断优惠金额是否为空
            BigDecimal discountLocalAmt = rowInfo.getBigDecimal("e_discountlocamt");
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null && CasHelper.isEmpty(discountLocalAmt)) {
                // The discount local amount is the plain product with the rate, without quotation
                // handling or rounding. For example, discount 10 at rate 7 gives 70.
                rowInfo.set("e_discountlocamt", discountAmt.multiply(exchangeRate));
            }

            //判断实际金额是否为空
            BigDecimal actAmount = rowInfo.getBigDecimal("e_actamt");
            // A missing actual amount is payable minus discount, such as 100 minus 10 giving 90.
            // It is read back below so the fresh value enters the totals.
            if (payAmount != null && discountAmt != null && CasHelper.isEmpty(actAmount)) {
                BigDecimal actAmt = payAmount.subtract(discountAmt);
                rowInfo.set("e_actamt", actAmt);
            }

            //判断实际本位币金额是否为空
            BigDecimal actLocalAmount = rowInfo.getBigDecimal("e_localamt");
            actAmount = rowInfo.getBigDecimal("e_actamt");
            //汇总原币
            sumAmt = sumAmt.add(actAmount);
            // A missing local actual amount is the actual amount times the rate, so 90 at rate 7
            // gives 630. Stored local amounts are summed as they are, and empty ones count as
            // zero.
            if (CasHelper.isEmpty(actLocalAmount)) {
                BigDecimal actLocalAmt = actAmount.multiply(exchangeRate);
                rowInfo.set("e_localamt", actLocalAmt);
            }
            //汇总到本位币合计
            BigDecimal localAmount = rowInfo.getBigDecimal("e_localamt");
            localAmount = CasHelper.isEmpty(localAmount) ? BigDecimal.ZERO : localAmount;
            sumLocalAmt = sumLocalAmt.add(localAmount);
        }

        //表头金额合计
        paymentBill.set("actpayamt", sumAmt);
        // With the example entry and no stored sums, actpayamt becomes 90 and localamt becomes
        // 630.
        paymentBill.set("localamt", sumLocalAmt);
    }

    /**
     * 按单据转换字段配置，将返回数据中的扩展字段值写入付款单表头及分录
     *
     * @param returnPay 返回数据
     * @param payBill   付款单
     */
    private void fillExtFieldValues(Map<String, Object> returnPay, DynamicObject payBill) {
        // Copies extension values from the return data to fields named by the enabled
        // cas_billconvertfieldcfg records. Records without an entry name fill header fields. The
        // others fill the target field on every row of the named entry collection.
        String handleBillType = (String) returnPay.get("handleBill");
        // All enabled configurations are loaded once and then filtered twice in memory, first for
        // header targets and then for entry targets.
        DynamicObjectCollection billConFieldConfigs = QueryServiceHelper.query("cas_billconvertfieldcfg", "billtype," +
                        " datatype," +
                        " extendname," +
                        " tarfieldname," +
                        " entryname",
                new QFilter("enable", "=", "1").toArray());

        //写入表头
        billConFieldConfigs.stream().filter(billConFieldConfig -> {
            //recvbill按recbill匹配
            String billtype = billConFieldConfig.getString("billtype");
            // recvbill becomes recbill by dropping the v, so it matches a handleBill value
            // containing recbill. The match is a substring test on handleBill.
            if ("recvbill".equals(billtype)) {
                billtype = billtype.replace("v", "");
            }
            // An empty handleBill matches no configuration, so nothing is written to the header.
            return EmptyUtil.isNoEmpty(handleBillType) && handleBillType.contains(billtype) && EmptyUtil.isEmpty(billConFieldConfig.getString("entryname"));
        }).forEach(billConFieldConfig -> {
            String extendName = billConFieldConfig.getString("extendname");
            String tarfieldname = billConFieldConfig.getString("tarfieldname");
            int dataType = billConFieldConfig.getInt("datatype");
            // A header field is written only when the bill has that property, the return value is
            // non-empty and DataTypeEnum knows the data type ordinal.
            if (payBill.containsProperty(tarfieldname) && EmptyUtil.isNoEmpty(returnPay.get(extendName))
                    && DataTypeEnum.getDataTypeByOrdinal(dataType) != null) {
                Object value = returnPay.get(extendName);
                payBill.set(tarfieldname, DataTypeEnum.convertValue(tarfieldname, dataType, value));
            }
        });

        //写入分录
        billConFieldConfigs.stream().filter(billConFieldConfig -> {
            //recvbill按recbill匹配
            String billtype = billConFieldConfig.getString("billtype");
            if ("recvbill".equals(billtype)) {
                billtype = billtype.replace("v", "");
            }
            // The same bill-type test as the header filter, here for records with an entry name.
            // Grouping by that name lets each entry collection be walked once for all of its
            // configurations.
            return EmptyUtil.isNoEmpty(handleBillType) && handleBillType.contains(billtype) && EmptyUtil.isNoEmpty(billConFieldConfig.getString("entryname"));
        }).collect(Collectors.groupingBy(billConFieldConfig -> billConFieldConfig.getString("entryname"))).forEach((entryName, configs) -> {
            DynamicObjectCollection entryEntity = payBill.getDynamicObjectCollection(entryName);
            entryEntity.stream().forEach(entryRow -> {
                configs.stream().forEach(config -> {
                    String tarfieldname = config.getString("tarfieldname");
                    String extendName = config.getString("extendname");
                    int dataType = config.getInt("datatype");
                    // Entry fields check only that the row has the property. An empty or missing
                    // return value is still passed through convertValue and written to every row.
                    if (entryRow.containsProperty(tarfieldname)) {
                        Object value = returnPay.get(extendName);
                        entryRow.set(tarfieldname, DataTypeEnum.convertValue(tarfieldname, dataType, value));
                    }
                });
            });
        });

    }
}
