/*
 * Runs the server side of submitting payment bills, in the order the platform calls its hooks. It
 * first names extra fields to load and registers the submit validators. Before the transaction it
 * fills refund amounts, entry dp amounts, supplier audit parameters and book dates. Inside the
 * transaction it recomputes each bill's settlement totals and status, its matching amounts and
 * other defaults, then groups bills by their non-empty source bill type and locks or writes back
 * to the source documents for each type. It then writes back letters of credit and arrivals for
 * all bills, and after the transaction it queues a separate write-back task for bills sourced from
 * fr_glreim_paybill.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.arap.ArApPaymentHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.opservice.helper.PaymentServiceHelper;
import kd.fi.cas.business.opservice.impl.BillPropertyValueHandle;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.PayAndRecFillTypeHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.AccountFreezeSubmitValidator;
import kd.fi.cas.validator.MainTransferValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PayeeTypeEnableValidator;
import kd.fi.cas.validator.PaymentBeforeSubmitValidator;
import kd.fi.cas.validator.PaymentBeiValidator;
import kd.fi.cas.validator.PaymentBillEndorseSaveValidator;
import kd.fi.cas.validator.PaymentBillIsFreezeValidator;
import kd.fi.cas.validator.PaymentBillSubmitValidator;
import kd.fi.cas.validator.PaymentCashSubmitValidator;
import kd.fi.cas.validator.PaymentCrossSubmitValidator;
import kd.fi.cas.validator.PaymentDynamicValidator;
import kd.fi.cas.validator.PaymentSynSaveValidator;
import kd.fi.cas.validator.QuotationOpPayOrAgentValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.pay.PayAccountCashValidator;
import kd.fi.cas.validator.pay.PayBillScmcValidator;
import kd.fi.cas.validator.pay.PaymentDcepSubmitValidator;
import kd.fi.cas.validator.paymentbill.PaymentCrossTranValidator;
import kd.fi.cas.validator.paymentbill.PaymentDiffPayEmptyValidator;
import kd.fi.cas.validator.paymentbill.PaymentLCOpenValidator;
import kd.fi.cas.validator.paymentbill.PaymentSaveValidator;
import kd.fi.cas.validator.paymentbill.PaymentTypeValidator;
import kd.fi.cas.validator.settletype.PayBillSettleTypeValidator;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description: 付款单-提交
 */
@SdkDeprecated
public class PaymentSubmitOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(PaymentSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Shared keys come from PaymentServiceHelper; the extra keys below cover fields this class
        // reads or sets later, such as payquotation and exchangerate in commonProcess, and
        // payeetype in the before-transaction step and dealMatchInfo.
        PaymentServiceHelper.addFieldKeys(e.getFieldKeys());
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("totalrefundedamt");//已退款
        fieldKeys.add("totalremainrefundamt");//未退款
        fieldKeys.add("localrefundedamt");
        fieldKeys.add("localremainrefundamt");
        fieldKeys.add("payquotation");
        fieldKeys.add("exchangerate");
        fieldKeys.add("entry.e_encryptamount");//金额密文
        fieldKeys.add("entry.e_refundamt");//已退款
        fieldKeys.add("entry.e_remainrefundamt");//未退款
        fieldKeys.add("entry.e_dpamt");
        fieldKeys.add("auditparam");//审核参数
        fieldKeys.add("iscrosspay");
        fieldKeys.add("payeetype");
        fieldKeys.add("declaretype");
        fieldKeys.add("bookdate");//记账日期
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validators are registered in this order, some through addValidator and some added
        // directly to the getValidators() list.
        super.onAddValidators(e);
        //账户冻结拦截
        e.addValidator(new AccountFreezeSubmitValidator());
        //提交前验证
        e.addValidator(new PaymentBeforeSubmitValidator());
        //信用证开证校验
        e.addValidator(new PaymentLCOpenValidator());
        e.getValidators().add(new PaymentDiffPayEmptyValidator());
        //保存校验
        e.addValidator(new PaymentSaveValidator());
        //提交校验
        e.addValidator(new PaymentBillSubmitValidator());
        // The payee-type check is bound to the cas_paybill entity key passed in.
        e.addValidator(new PayeeTypeEnableValidator("cas_paybill"));
        //背书校验
        e.addValidator(new PaymentBillEndorseSaveValidator());
        e.addValidator(new PaymentCrossTranValidator());
        e.getValidators().add(new PaymentDynamicValidator());
        e.getValidators().add(new PaymentCrossSubmitValidator());
        //现金提交校验
        e.getValidators().add(new PaymentCashSubmitValidator());
        e.getValidators().add(new PaymentSynSaveValidator());
        //初始化校验
        e.getValidators().add(new OrgFinishinitValidator());
        //银企校验
        e.getValidators().add(new PaymentBeiValidator());
        e.getValidators().add(new QuotationOpPayOrAgentValidator());
        //付款类型校验
        e.getValidators().add(new PaymentTypeValidator());
        //校验单据数据是否被冻结
        e.addValidator(new PaymentBillIsFreezeValidator());
        //回写校验
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.SUBMITVALIDATE));
        //锁定校验
        e.getValidators().add(new TxLockValidator());
        //主子账户转账校验
        e.getValidators().add(new MainTransferValidator());
        //付款单校验数字货币支付
        e.getValidators().add(new PaymentDcepSubmitValidator());
        //付款单校验本方账户现金类和结算方式现金类
        e.getValidators().add(new PayAccountCashValidator());
        //付款单校验供应链
        e.getValidators().add(new PayBillScmcValidator());
        //结算方式校验
        e.addValidator(new PayBillSettleTypeValidator());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //设置退款字段的值
        RefundHelper.setSomeRefundAmtFields(e.getDataEntities(), "cas_paybill");
        DynamicObject[] payBills = e.getDataEntities();
        // Entry dp amounts are updated for every bill, but the audit parameter is updated only
        // when payeetype equals bd_supplier, ignoring case.
        for (DynamicObject payBill : payBills) {
            PaymentPayHelper.updateEntryDpAmt(payBill);
            String payType = payBill.getString("payeetype");
            if ("bd_supplier".equalsIgnoreCase(payType)) {
                PaymentPayHelper.updateAuditParam(payBill);
            }
        }
        //重置记账日期
        BookDateHelper.resetBookDate(payBills);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Bills with an empty sourcebilltype are filtered out, so they never reach specialProcess.
        // The rest are grouped by that type so each handler gets its whole batch at once. The
        // grouping is done before commonProcess, which does not change sourcebilltype.
        Map<String, List<DynamicObject>> dataGroup = Arrays.stream(dataEntities).parallel().filter(d -> EmptyUtil.isNoEmpty(d.getString("sourcebilltype"))).collect(Collectors.groupingBy(d -> d.getString("sourcebilltype")));

        //后端组装通用分录字段数据
        Arrays.stream(dataEntities).forEach(paybill -> commonProcess(paybill));

        //填充付款分录的业务类型字段
        for (DynamicObject info : dataEntities) {
            PayAndRecFillTypeHelper.fillpayMentBillEntryType(info);
        }

        //开户行的省市code值进行默认赋值
        PaymentFillPropHelper.setDefaultProvinceAndCity(dataEntities);
        //特殊业务处理
        if (EmptyUtil.isNoEmpty(dataGroup)) {
            // groupingBy builds a HashMap, so the order in which source types are handled is not
            // fixed, and no group may depend on another having run first.
            for (Map.Entry<String, List<DynamicObject>> data : dataGroup.entrySet()) {
                specialProcess(data.getKey(), data.getValue());
            }
        }
        // Both write-backs run for every bill in the operation, whatever its source type, and only
        // after the type-specific processing. The letter-of-credit call is passed the action
        // string "submit".
        PayBillHepler.writeBackLetterCredit("submit", true, getOption(), dataEntities);
        PayBillHepler.writeBackArrival(getOption(), dataEntities);
    }

    //通用处理
    private void commonProcess(DynamicObject payBill) {
        //处理结算金额：从分录取值再汇总
        DynamicObjectCollection entryColl = payBill.getDynamicObjectCollection("entry");
        //汇率
        BigDecimal exchangeRate = payBill.getBigDecimal("exchangerate");
        // These are the running totals of settled and unsettled amounts, in bill currency and in
        // local currency.
        BigDecimal settledamt = BigDecimal.ZERO;
        BigDecimal settledlocalamt = BigDecimal.ZERO;
        BigDecimal unsettledamt = BigDecimal.ZERO;
        //分录未结算本位币金额累计
        BigDecimal unsettledlocalamtAll = BigDecimal.ZERO;
        // Local amounts are rounded to the base currency's amtprecision, so basecurrency must be
        // set on every bill.
        int round = payBill.getDynamicObject("basecurrency").getInt("amtprecision");
        String quotation = payBill.getString("payquotation");
        for (DynamicObject entry : entryColl) {
            BigDecimal ePayableAmt = entry.getBigDecimal("e_payableamt");
            BigDecimal eLockamt = entry.getBigDecimal("e_lockamt");
            BigDecimal eSettledamt = entry.getBigDecimal("e_settledamt");
            // 更新分录未锁定、未结算金额及未结算本位币金额
            DynamicObjectHelper.setValueIfAbsent(entry, "e_unlockAmt", ePayableAmt.subtract(eLockamt));
            DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledamt", ePayableAmt.subtract(eSettledamt));
            // The unsettled amount (payable minus settled) is converted with the bill's
            // exchangerate and payquotation and rounded to round. For example, payable 100 and
            // settled 40 give 60 in bill currency, which is then converted to local currency.
            BigDecimal unsettledlocalamt = QuotationHelper.callToCurrency(ePayableAmt.subtract(eSettledamt), exchangeRate, quotation, round);
            DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledlocalamt", unsettledlocalamt);
            // The settled totals read the stored e_settledamt and e_settledlocalamt. The unsettled
            // totals use the differences just computed rather than reading the entry fields back.
            settledamt = settledamt.add(entry.getBigDecimal("e_settledamt"));
            settledlocalamt = settledlocalamt.add(entry.getBigDecimal("e_settledlocalamt"));
            unsettledamt = unsettledamt.add(ePayableAmt.subtract(eSettledamt));
            unsettledlocalamtAll = unsettledlocalamtAll.add(unsettledlocalamt);
        }
        payBill.set("settleamount", settledamt);
        payBill.set("settleamountbase", settledlocalamt);
        payBill.set("unsettleamount", unsettledamt);
        payBill.set("unsettleamountbase", unsettledlocalamtAll);
        // The status follows the totals: settled > 0 with unsettled 0 gives settled, both > 0
        // gives partsettle, and settled 0 with unsettled > 0 gives unsettle. When both are zero,
        // or either is negative, no branch matches and settlestatus keeps its prior value. For
        // example, entries of 100 payable/40 settled and 50 payable/50 settled total 90 settled
        // and 60 unsettled, giving partsettle.
        if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) == 0) {
            payBill.set("settlestatus", "settled");//已结算
        }
        if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0) {
            payBill.set("settlestatus", "partsettle");//部分结算
        }
        if (settledamt.compareTo(BigDecimal.ZERO) == 0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0) {
            payBill.set("settlestatus", "unsettle");//未结算
        }
        //截断过长的来源单据编号
        String sourcebillnumber = payBill.getString("sourcebillnumber");
        // A number longer than 255 characters is cut to its first 252 characters plus "...",
        // making exactly 255; a 300-character number therefore becomes 252 characters and an
        // ellipsis.
        if (StringUtils.isNotEmpty(sourcebillnumber) && sourcebillnumber.length() > 255) {
            sourcebillnumber = sourcebillnumber.substring(0, 252) + "...";
            payBill.set("sourcebillnumber", sourcebillnumber);
        }
        // The handler is constructed only for its work on payBill; the instance is not kept.
        new BillPropertyValueHandle(payBill);
        // Matching fields are set after the settlement totals, on the same bill.
        dealMatchInfo(payBill);

        //现金结算时清空手续费账户
        boolean isCash = BaseDataHelper.isSettleTypeCash(payBill.getDynamicObject("settletype"));
        // A cash settlement type clears feeactbank, whatever it held before.
        if (isCash) {
            payBill.set("feeactbank", null);
        }
    }

    //特殊业务处理方法
    private void specialProcess(String sourceBillType, List<DynamicObject> bills) {
        // The type is never empty here, because beginOperationTransaction filters out empty types
        // before grouping.
        switch (sourceBillType) {
            // AR and AP sources call the lockEntryAmt(bills, type) overload, not the (type, bills)
            // overload used by the default branch.
            case "ar_finarbill":
            case "ap_finapbill":
                //锁定应收应付分录金额
                ArApPaymentHelper.lockEntryAmt(bills, sourceBillType);
                break;
            // These three types take no lock here; writeBackSourceBill queues realtime write-back
            // tasks for them instead.
            case "cas_payapplybill":
            case "cas_transferapply":
            case "lc_arrival":
                //回写来源单据
                writeBackSourceBill(sourceBillType, bills);
                break;
            // Nothing is done for fr_glreim_paybill inside the transaction; its task is queued in
            // afterExecuteOperationTransaction.
            case "fr_glreim_paybill":
                break;
            // Any other source type first locks its entry amounts and then batch-writes back
            // through PaymentSaveOrSubmitWriteBackConsumer in SUBMIT mode.
            default:
                //锁定来源单据分录金额
                ArApPaymentHelper.lockEntryAmt(sourceBillType, bills);
                //付款单关联来源单据回写付款单相关字段
                WriteBackServiceImpl.getInstance().batchWrite(bills, WriteBackOperateEnum.SUBMIT, PaymentSaveOrSubmitWriteBackConsumer.class);
        }
    }

    private void writeBackSourceBill(String sourceBillType, List<DynamicObject> bills) {
        // Payment-apply sources get one batched task for the whole group, with the bills passed as
        // an array under "infos", and then an arrival write-back for each bill.
        if ("cas_payapplybill".equals(sourceBillType)) {
            Map<String, Object> param = new HashMap<>();
            DynamicObject[] billArrary = bills.toArray(new DynamicObject[0]);
            param.put("infos", billArrary);
            WriteBackTaskHelper.batchAddRealtimeTask(billArrary,
                    "cas_payapplybill",
                    WriteBackOperateEnum.SUBMIT,
                    PaymentSaveOrSubmitWriteBackConsumer.class, param);
            for (DynamicObject info : bills) {
                PayBillHepler.payApplyBillWriteBackArrival(info, WriteBackOperateEnum.SUBMIT, PaymentSaveOrSubmitWriteBackConsumer.class);
            }
        } else {
            // cas_transferapply and lc_arrival sources get one realtime task per bill, each
            // carrying its single bill under "info".
            for (DynamicObject info : bills) {
                Map<String, Object> param = new HashMap<>(1);
                param.put("info", info);
                WriteBackTaskHelper.addRealtimeTask(info, sourceBillType, WriteBackOperateEnum.SUBMIT, PaymentSaveOrSubmitWriteBackConsumer.class, param);
            }
        }
    }


    private void dealMatchInfo(DynamicObject paymentBill) {
        String payeeType = paymentBill.getString("payeetype");
        Long payerId = paymentBill.getDynamicObject("org").getLong("id");
        Long payeeId = paymentBill.getLong("payee");
        // relateotherflow can become true only when the payee type is bos_org, the payee id equals
        // the paying org's id, and the source is not fca_transupbill; in that case the org's
        // cs1047 parameter decides, and every other case sets false. It is set first because the
        // branches and getMatchAmount below read it.
        String sourceBillType = paymentBill.getString("sourcebilltype");
        //收款方为付款组织本身时，按参数cs1047决定是否关联其他流水
        if ("bos_org".equals(payeeType) && payeeId.compareTo(payerId) == 0 && (!"fca_transupbill".equals(sourceBillType))) {
            boolean cs1047 = SystemParameterHelper.getParameterBoolean(
                    paymentBill.getDynamicObject("org").getLong("id"), "cs1047");
            paymentBill.set("relateotherflow", cs1047);
        } else {
            paymentBill.set("relateotherflow", Boolean.FALSE);
        }

        //其他类型收款人，清空对方银行账户
        if (AsstActTypeEnum.OTHER.getValue().equals(payeeType)) {
            paymentBill.set("payeeacctbank", null);
        }
        //收款已匹配金额为0时，初始化收款匹配金额
        BigDecimal matchAmtRec = paymentBill.getBigDecimal("matchamountrec");
        // When matchamountrec compares equal to zero, unmatchamountrec is reset to the bill's
        // dpamt.
        if (BigDecimal.ZERO.compareTo(matchAmtRec) == 0) {
            paymentBill.set("matchamountrec", BigDecimal.ZERO);
            paymentBill.set("unmatchamountrec", paymentBill.getBigDecimal("dpamt"));
        }
        // Bills from bei_intelpay are treated as fully pay-matched: matched equals totalpayamt and
        // unmatched is zero. matchflag becomes "1" when relateotherflow is false, or "2" when it
        // is true and unmatchamountrec is positive; otherwise it is left unchanged.
        if (EmptyUtil.isNoEmpty(sourceBillType) &&
                "bei_intelpay".equals(sourceBillType)) {
            //智能支付生成的付款单，付款金额全部匹配
            paymentBill.set("matchamountpay", paymentBill.getBigDecimal("totalpayamt"));
            paymentBill.set("unmatchamountpay", BigDecimal.ZERO);
            BigDecimal unMatchAmountRec = paymentBill.getBigDecimal("unmatchamountrec");
            if (!paymentBill.getBoolean("relateotherflow")) {
                paymentBill.set("matchflag", "1");
            } else if (BigDecimal.ZERO.compareTo(unMatchAmountRec) < 0) {
                paymentBill.set("matchflag", "2");
            }
        } else if (kd.fi.cas.util.StringUtils.isEmpty(paymentBill.getString("matchflag"))
                || AutoMatchFlagEnum.NONE.getValue().equals(paymentBill.getString("matchflag"))
                || AutoMatchFlagEnum.NONEED.getValue().equals(paymentBill.getString("matchflag"))
        ) {
            // For other sources this branch is reached only when matchflag is empty, NONE or
            // NONEED. Pay matching then restarts with nothing matched and all of totalpayamt
            // unmatched, and an empty flag becomes NONE. Any other flag keeps its existing pay
            // amounts.
            paymentBill.set("matchamountpay", BigDecimal.ZERO);
            paymentBill.set("unmatchamountpay", paymentBill.getBigDecimal("totalpayamt"));
            if (StringUtils.isEmpty(paymentBill.getString("matchflag"))) {
                paymentBill.set("matchflag", AutoMatchFlagEnum.NONE.getValue());
            }
        }
        //计算并初始化匹配金额和匹配标识
        Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO,
                paymentBill.getBigDecimal("matchamountpay"),
                paymentBill.getBigDecimal("unmatchamountpay"),
                paymentBill.getBoolean("relateotherflow"),
                paymentBill.getBigDecimal("matchamountrec"),
                paymentBill.getBigDecimal("unmatchamountrec"));
        // getMatchAmount receives zero as its first amount, together with the current pay and
        // receipt figures and relateotherflow. Its result map is then written into matchamountpay,
        // unmatchamountpay, matchflag and matchflagmsg.
        AutoMatchHelper.initMatchAmount(paymentBill, tMatchResult,
                "matchamountpay", "unmatchamountpay", "matchflag", "matchflagmsg");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // This runs after the transaction. Only fr_glreim_paybill bills get a realtime task here,
        // using PaymentDisposeConsumer and no parameter map, unlike the SUBMIT tasks queued inside
        // the transaction.
        for (DynamicObject paymentBill : e.getDataEntities()) {
            String sourceBillType = paymentBill.getString("sourcebilltype");
            if ("fr_glreim_paybill".equals(sourceBillType)) {
                WriteBackTaskHelper.addRealtimeTask(paymentBill,
                        sourceBillType,
                        WriteBackOperateEnum.SUBMIT,
                        PaymentDisposeConsumer.class);
            }
        }

    }
}
