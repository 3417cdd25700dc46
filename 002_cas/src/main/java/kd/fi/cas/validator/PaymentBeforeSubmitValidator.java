/*
 * Checks payment bills before submission and attaches error messages to each failing bill through
 * the AbstractValidator messaging methods. preparePropertys names the fields the checks read, and
 * validate first gathers batch-wide lookups: period results, the cs125 parameter per org and
 * internal account ids. It then runs an ordered series of checks per bill and reports the text
 * built by chkEmpty as one error. The helpers checkNumber, isBeiBePay and isCrossTranType turn
 * header fields into flags that decide which fields are required. The param field carries the
 * operation variables from validate into chkEmpty, and chkEmpty also writes to the bill by
 * clearing entrustorg when it equals org.
 */
package kd.fi.cas.validator;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.check.CheckPayOrRecPeriodByDate;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.ProceedsTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BotpFixLinkHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.PaymentQueryHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * Runs against a batch of bills held in dataEntities; messages are attached per
 * ExtendedDataEntity, and one bill's failure never stops the loop over the others.
 */
public class PaymentBeforeSubmitValidator extends AbstractValidator {

    /**
     * Operation variables copied in at the start of validate; chkEmpty only tests whether
     * ischeckpayee maps to a non-null value, so any such value, even false, turns off the payee
     * name checks.
     */
    private ParamMap param = new ParamMap();


    /**
     * Form ids whose type field is paymenttype; for any other form validate reads receivingtype
     * instead, and reports an empty business type only for cas_recbill.
     */
    private static final Set<String> BIZ_TYPES = Sets.newHashSet(
            "cas_paybill",
            "cas_agentpaybill"
    );


    /**
     * Source bill types for which the missing transfer remark message on inner-account payments is
     * not raised.
     */
    private static final Set<String> SRCBILL_TYPES = Sets.newHashSet(
            "cas_claimcenterbill",
            "fca_transdownbill",
            "bei_intelpay",
            "bei_transdetail"
    );

    /**
     * Returns the parent's property set with every extra field key these checks use added to it,
     * including one nested key built from two parts.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("bilfieldKeysatus");
        preparePropertys.add("bizdate");
        preparePropertys.add("paymenttype");
        preparePropertys.add("payeetype");
        preparePropertys.add("description");
        preparePropertys.add("issingle");
        preparePropertys.add("org");
        preparePropertys.add("payeracctcash");
        preparePropertys.add("payeracctbank");
        preparePropertys.add("payerbank");
        preparePropertys.add("payeeformid");
        preparePropertys.add("payeeaccformid");
        preparePropertys.add("payeebank");
        preparePropertys.add("payeebankname");
        preparePropertys.add("billno");
        preparePropertys.add("inneraccount");
        preparePropertys.add("actpayamt");
        preparePropertys.add("currency");
        preparePropertys.add("localamt");
        preparePropertys.add("fundflowitem");
        preparePropertys.add("usage");
        preparePropertys.add("expectdate");
        preparePropertys.add("reccountry");
        preparePropertys.add("recprovince");
        preparePropertys.add("reccity");
        preparePropertys.add("recaccbankname");
        preparePropertys.add("sourcetype");
        preparePropertys.add("entrance");
        preparePropertys.add("sourcebillnumber");
        preparePropertys.add("draftbill");
        preparePropertys.add("e_payableAmt");
        preparePropertys.add("e_lockAmt");
        preparePropertys.add("e_unlockAmt");
        preparePropertys.add("e_sourcebillid");
        preparePropertys.add("e_sourcebillentryid");
        preparePropertys.add("settleorg");
        preparePropertys.add("modifier");
        preparePropertys.add("paymentchannel");
        preparePropertys.add("payee");
        preparePropertys.add("payeename");
        preparePropertys.add("itempayee");
        preparePropertys.add("itempayeetype");
        preparePropertys.add("payeebanknum");
        preparePropertys.add("payeeacctbank");
        preparePropertys.add("isdiffcur");
        preparePropertys.add("dpcurrency");
        preparePropertys.add("dpamt");
        preparePropertys.add("dpexchangerate");
        preparePropertys.add("dplocalamt");
        preparePropertys.add("lossamt");
        preparePropertys.add("iscrosspay");
        preparePropertys.add("contractno");
        preparePropertys.add("recswiftcode");
        preparePropertys.add("recbanknumber");
        preparePropertys.add("crosstrantype");
        preparePropertys.add("creator");
        preparePropertys.add("isheadpush");
        preparePropertys.add("sourcebilltype");
        preparePropertys.add("sourcebillid");
        preparePropertys.add("sourceentry");
        preparePropertys.add("entry");
        preparePropertys.add("feepayer");
        preparePropertys.add("feeactbank");
        preparePropertys.add("feecurrency");
        preparePropertys.add("fee");
        preparePropertys.add("totalpayamt");
        preparePropertys.add("e_unsettledlocalamt");
        preparePropertys.add("e_payableamt");
        preparePropertys.add("e_payablelocamt");
        preparePropertys.add("e_material");
        preparePropertys.add("e_discountamt");
        preparePropertys.add("e_discountlocamt");
        preparePropertys.add("e_actamt");
        preparePropertys.add("e_localamt");
        preparePropertys.add("e_lockamt");
        preparePropertys.add("e_unlockamt");
        preparePropertys.add("e_settledamt");
        preparePropertys.add("e_unsettledamt");
        preparePropertys.add("e_expenseitem");
        preparePropertys.add("e_fundflowitem");
        preparePropertys.add("e_corebilltype");
        preparePropertys.add("e_scheid");
        preparePropertys.add("e_corebillno");
        preparePropertys.add("e_remark");
        //委托也要校验
        preparePropertys.add("entrustorg");
        preparePropertys.add("e_settleorg");
        preparePropertys.add("payquotation");
        preparePropertys.add("exratedate");
        preparePropertys.add("exratetable");
        preparePropertys.add("exchangerate");
        preparePropertys.add("dppayquotation");
        preparePropertys.add("agreedquotation");
        preparePropertys.add("basecurrency");
        preparePropertys.add("settletype");
        // Joined into the nested key settletype.settlementtype, so that sub-field of the
        // settlement type is requested as well.
        preparePropertys.add(String.join(".", "settletype", "settlementtype"));
        preparePropertys.add("settletnumber");
        preparePropertys.add("billtype");
        preparePropertys.add("singlestream");
        // 付款期限
        preparePropertys.add("paymentterm");
        // 付款人账号
        preparePropertys.add("payernumber");
        // 付款识别号
        preparePropertys.add("paymentidentify");
        // 是否通知收款人
        preparePropertys.add("inforpayment");
        // 收款方邮箱、通知收款人邮箱
        preparePropertys.add("recemail");
        preparePropertys.add("informrecemail");
        // 收款人FPS
        preparePropertys.add("paymentfps");
        // 收款人地区码
        preparePropertys.add("paymentareacode");
        // 核销状态
        preparePropertys.add("settlestatus");
        // 未核销原币金额
        preparePropertys.add("unsettleamount");
        // 未核销本位币金额
        preparePropertys.add("unsettleamountbase");
        // 已核销原币金额
        preparePropertys.add("settleamount");
        // 已核销本位币金额
        preparePropertys.add("settleamountbase");
        //分录已核销本位币金额
        preparePropertys.add("e_settledlocalamt");
        return preparePropertys;
    }

    /**
     * Runs in two passes: the first collects org, payer bank account and payee bank account ids
     * from all bills so the cs125 parameter and internal-account sets are loaded once per batch;
     * the second checks each bill, with the currencies of its own payer account, and stops at its
     * first blocking error via continue.
     */
    public void validate() {
        // Must happen before any chkEmpty call, since chkEmpty reads the ischeckpayee variable
        // from param.
        param.getParams().putAll(getOption().getVariables());
        // First pass gathers ids across all bills, so the parameter and account lookups below run
        // once per batch instead of once per bill; sets drop duplicates, so ten bills sharing one
        // org give a single id in orgIds.
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        Set<Long> payAccIds = new HashSet<>(dataEntities.length);
        Set<Long> payeeAccIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // Both the org object and its id must be non-empty; a bill without an org adds nothing
            // here.
            if (EmptyUtil.isNoEmpty(data.getDynamicObject("org")) && EmptyUtil.isNoEmpty(data.getDynamicObject("org").getLong("id")))
                orgIds.add(data.getDynamicObject("org").getLong("id"));
            if (EmptyUtil.isNoEmpty(data.getDynamicObject("payeracctbank")) && EmptyUtil.isNoEmpty(data.getDynamicObject("payeracctbank").getLong("id")))
                payAccIds.add(data.getDynamicObject("payeracctbank").getLong("id"));
            // payeeacctbank is read as a long id here, while payeracctbank above is read as an
            // object and its id taken from it.
            if (EmptyUtil.isNoEmpty(data.getLong("payeeacctbank")))
                payeeAccIds.add(data.getLong("payeeacctbank"));
        }
        // Results keyed by bill id; a false value later raises the
        // business-date-before-current-period error, and bills absent from the map skip that
        // check.
        Map<Long, Boolean> map = CheckPayOrRecPeriodByDate.checkByBusiness("pay", "B", dataEntities);
        // Stays an empty map when no bill has an org, so the later cs125 lookup returns null and
        // isCheckRecBank is false.
        Map<String, Object> orgCheckRecMap = new HashMap<>();
        if (EmptyUtil.isNoEmpty(orgIds)) {
            // Keys are org ids as strings, which is why validate looks them up with
            // String.valueOf.
            orgCheckRecMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs125");
        }
        // Id sets used only as membership tests below: a payer bank account id found in
        // ifmPayerAccIds marks an inner-account payment, a payee account id found in
        // ifmPayeeAccIds an inner-account receipt.
        Set<Long> ifmPayerAccIds = PayBillCrossHelper.getIfmAccIds(payAccIds);
        Set<Long> ifmPayeeAccIds = PayBillCrossHelper.getIfmAccIds(payeeAccIds);
        // Two steps do not end a bill's run: the entry biztype 110 error only breaks the entry
        // loop, and the transfer remark message is the last step.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            // A fresh error-code holder per bill supplies the localized status and period
            // messages.
            PaymentErrorCode paymentErrorCode = new PaymentErrorCode();
            // Only bills still in the saved status may be submitted; any other status is rejected
            // before anything else is read.
            if (!BillStatusEnum.SAVE.getValue().equals(payBill.getString("billstatus"))) {
                addErrorMessage(dataEntity, paymentErrorCode.STATUS_CANNOT_SUBMIT().getMessage());
                continue;
            }
            DynamicObject billtype = payBill.getDynamicObject("billtype");
            // For the DCEP bill type an actual payment amount of zero is rejected; compareTo
            // treats 0.00 and 0 as equal, so the scale does not matter.
            if (EmptyUtil.isNoEmpty(billtype) && BillTypeConstants.PAYBILL_DCEP.equals(billtype.getPkValue())) {
                BigDecimal actPayAmt = payBill.getBigDecimal("actpayamt");
                if (BigDecimal.ZERO.compareTo(actPayAmt) == 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("请维护付款金额。", "PaymentTypeValidator_5", "fi-cas-opplugin", new Object[0]));
                    continue;
                }
            }
            DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
            // A bill with no detail entries fails here, so the entry loops below always see at
            // least one row.
            if (EmptyUtil.isEmpty(entrys)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付款明细分录不能为空。", "PaymentSubmitImpl_11", "fi-cas-business", new Object[0]));
                continue;
            }
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            // The draft flag changes which payer fields chkEmpty demands and whether an entrust
            // org is allowed.
            boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
            // chkEmpty returns the missing-field messages joined by line breaks, or an empty
            // string when nothing is missing.
            String errMsg = chkEmpty(payBill, isDraftSettleType);
            // Cuts the text at its last line break to drop the trailing newline; for "A\nB\n" the
            // result is "A\nB", and text without any newline is kept whole.
            int index = errMsg.lastIndexOf("\n");
            if (index != -1) {
                errMsg = errMsg.substring(0, index);
            }
            // All missing-field messages go out as one error for the bill.
            if (!CasHelper.isEmpty(errMsg)) {
                addErrorMessage(dataEntity, errMsg);
                continue;
            }
            if (EmptyUtil.isNoEmpty(entrys)) {
                // True as soon as one entry has a payment type flagged ispartpayment but no
                // settleorg; the parallel stream with findFirst is used only to test whether such
                // an entry exists.
                boolean noSettleOrg = entrys.parallelStream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("e_paymenttype"))
                        && e.getDynamicObject("e_paymenttype").getBoolean("ispartpayment")
                        && EmptyUtil.isEmpty(e.getDynamicObject("settleorg"))).findFirst().isPresent();
                if (noSettleOrg) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("参与结算的付款类型的付款单，结算组织不能为空。", "PaymentTypeValidator_3", "fi-cas-opplugin", new Object[0]));
                    continue;
                }
            }
            // Entry payment types are gathered into a set whose size the checks below treat as the
            // count of different types on the entries; entries without a type are left out.
            Set<DynamicObject> entryPaymentTypes = new HashSet<>(4);
            // With multipaymenttype on, the entries must hold at least two types and the header
            // type must have biztype 110; with it off, at most one type is allowed. Example: flag
            // off with entry types A and B fails at the third check below.
            boolean multipaymenttype = payBill.getBoolean("multipaymenttype");
            DynamicObject paymenttype = payBill.getDynamicObject("paymenttype");
            // 获取分录的付款类型
            for (DynamicObject entry : entrys) {
                DynamicObject e_paymenttype = entry.getDynamicObject("e_paymenttype");
                if (e_paymenttype != null)
                    entryPaymentTypes.add(e_paymenttype);
            }
            // 校验多付款类型，分录的付款类型不可唯一
            if (multipaymenttype && entryPaymentTypes != null && entryPaymentTypes.size() < 2) {
                addErrorMessage(dataEntity, ResManager.loadKDString("分录中只有一种付款类型，请关闭多付款类型。", "PaymentSubmitImpl_18", "fi-cas-business", new Object[0]));
                continue;
            }
            // 基本信息的付款类型为综合付款时，分录付款类型不可唯一
            if (EmptyUtil.isNoEmpty(paymenttype) && "110".equals(paymenttype.getString("biztype")) && entryPaymentTypes != null && entryPaymentTypes.size() < 2) {
                addErrorMessage(dataEntity, ResManager.loadKDString("分录中只有一种付款类型，但基本信息中的付款类型的业务类型为综合付款，请检查。", "PaymentSubmitImpl_20", "fi-cas-business", new Object[0]));
                continue;
            }
            // 校验不是多付款类型，但是分录存在多种付款类型
            if (!multipaymenttype && entryPaymentTypes != null && entryPaymentTypes.size() > 1) {
                addErrorMessage(dataEntity, ResManager.loadKDString("分录中存在多种付款类型，请打开多付款类型。", "PaymentSubmitImpl_19", "fi-cas-business", new Object[0]));
                continue;
            }
            // 分录存在多种付款类型时，基本信息的付款类型必须为综合付款
            if (EmptyUtil.isNoEmpty(paymenttype) && !"110".equals(paymenttype.getString("biztype")) && entryPaymentTypes != null && entryPaymentTypes.size() > 1) {
                addErrorMessage(dataEntity, ResManager.loadKDString("分录中存在多种付款类型，但基本信息中的付款类型的业务类型不为综合付款，请检查。", "PaymentSubmitImpl_21", "fi-cas-business", new Object[0]));
                continue;
            }
            // 单一付款类型时，分录的付款类型须与基本信息一致
            if ((!multipaymenttype || entryPaymentTypes != null && entryPaymentTypes.size() == 1) && EmptyUtil.isNoEmpty(paymenttype)) {
                // Only the first element is compared; with the flag off the set holds at most one
                // type by now, so that element is the only one. Example: header type id 5 with
                // entry type id 7 fails, while an empty set passes.
                Iterator<DynamicObject> iterator = entryPaymentTypes.iterator();
                if (iterator.hasNext()) {
                    DynamicObject e_paymenttype = iterator.next();
                    if (EmptyUtil.isNoEmpty(e_paymenttype) && e_paymenttype.getLong("id") != paymenttype.getLong("id")) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("分录中只有一种付款类型或者非多付款类型，分录的付款类型必须与基本信息中的付款类型一致，请检查。", "PaymentSubmitImpl_22", "fi-cas-business", new Object[0]));
                        // This continue moves to the next bill in the outer loop, since the
                        // iterator test is not itself a loop.
                        continue;
                    }
                }

            }

            // An entry type with biztype 110 is not allowed; after the first one is found the
            // error is recorded and the entry loop stops, but the bill's remaining checks still
            // run, so further errors can be added for it.
            for (DynamicObject entry : entrys) {
                DynamicObject e_paymenttype = entry.getDynamicObject("e_paymenttype");
                if (e_paymenttype != null) {
                    if ("110".equals(e_paymenttype.getString("biztype"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("分录中不允许含有业务类型为综合付款的付款类型，请检查。", "PaymentSubmitImpl_23", "fi-cas-business", new Object[0]));
                        break;
                    }
                }
            }
            DynamicObject org = payBill.getDynamicObject("org");
            // The stored Boolean is unboxed; only an explicit false fails, and a bill missing from
            // the map passes.
            if (!map.isEmpty() && map.containsKey(dataEntity.getDataEntity().getLong("id"))) {
                Boolean check = map.get(dataEntity.getDataEntity().getLong("id"));
                if (!check) {
                    addErrorMessage(dataEntity, paymentErrorCode.BIZDATE_BEFORE_CURRENTPERIOD().getMessage());
                    continue;
                }
            }
            // Every bill type other than the cash payment type has its payee account info filled
            // by the helper before the checks below run.
            if (EmptyUtil.isNoEmpty(billtype) && !BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue()))
                PaymentFillPropHelper.fillPayeeAcctInfo(payBill);
            // The currency the payer account must support is dpcurrency for cross-currency bills
            // and currency otherwise.
            boolean isDiffCur = payBill.getBoolean("isdiffcur");
            long payCurId = payBill.getLong("currency.id");
            if (isDiffCur) {
                payCurId = payBill.getLong("dpcurrency.id");
            }
            DynamicObject cash = payBill.getDynamicObject("payeracctcash");
            DynamicObject bank = payBill.getDynamicObject("payeracctbank");
            boolean isSupport = false;
            // The bank account wins when both are set; the currencies of this bill's own payer
            // account are checked.
            if (EmptyUtil.isNoEmpty(bank))
                isSupport = AccountBankHelper.getCurrencyPks(new ArrayList<>(Collections.singletonList(bank.getLong("id")))).contains(payCurId);
            else if (EmptyUtil.isNoEmpty(cash))
                isSupport = AccountCashHelper.getCurrencySet(Sets.newHashSet(cash.getLong("id"))).contains(payCurId);
            // A bill with neither payer account skips the currency check; one whose account
            // currency list lacks payCurId fails.
            if ((EmptyUtil.isNoEmpty(bank) || EmptyUtil.isNoEmpty(cash)) && !isSupport) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请重新选择付款账户，当前币别不支持。", "AgentPaySubmitImpl_4", "fi-cas-business", new Object[0]));
                continue;
            }
            // 付款类型/收款类型的业务类型不能为空
            String formId = payBill.getDataEntityType().getName();
            // Example: cas_agentpaybill reads paymenttype, cas_recbill reads receivingtype.
            String type = BIZ_TYPES.contains(formId) ? "paymenttype" : "receivingtype";
            DynamicObject payType = payBill.getDynamicObject(type);
            // A missing type object and an empty biztype are treated alike.
            String biztype = Optional.ofNullable(payType).map(value -> value.getString("biztype")).orElse(null);
            if (StringUtils.isEmpty(biztype)) {
                if (BIZ_TYPES.contains(formId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("付款类型的业务类型为空，请先维护付款类型的业务类型。", "CheckUtils_6", "fi-cas-common", new Object[0]));
                    continue;
                }
                if ("cas_recbill".equals(formId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("收款类型的业务类型为空，请先维护收款类型的业务类型。", "CheckUtils_7", "fi-cas-common", new Object[0]));
                    continue;
                }
            }
            // A non-null result is the error text from comparing the header actpayamt with the
            // entries' e_actamt values.
            String message = CheckUtils.checkAmtEqualEAmt(payBill, "actpayamt", "e_actamt");
            if (null != message) {
                addErrorMessage(dataEntity, message);
                continue;
            }
            boolean isHeadPush = payBill.getBoolean("isheadpush");
            // For head-pushed bills the entry rows' source links are fixed from the header
            // sourcebillid and sourceentry before the remaining checks.
            if (isHeadPush)
                new BotpFixLinkHelper().fixRowLink(payBill, "entry", "sourcebilltype", payBill.getString("sourcebillid"), payBill.getString("sourceentry"), "e_sourcebillentryid");
            boolean isBeiPay = isBeiBePay(payBill);
            boolean isCrossTranType = isCrossTranType(payBill);
            // True when either the transfer remark or the receiving bank number is blank.
            boolean isEmpty = CasHelper.isEmpty(payBill.getString("usage")) || CasHelper.isEmpty(payBill.getString("recbanknumber"));
            // The cs125 value of this bill's org counts only when present and true; true skips the
            // bank number check below.
            boolean isCheckRecBank = !EmptyUtil.isEmpty(orgCheckRecMap.get(String.valueOf(org.getLong("id")))) && (Boolean) orgCheckRecMap.get(String.valueOf(org.getLong("id")));
            String businessType = payBill.getString("businesstype");
            boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
            // Settlement types that are not DCEP are always checked; DCEP ones only with the
            // WALLETESSAY business type.
            boolean isCheckDcep = !isDcep || PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType);
            boolean isCrossPay = payBill.getBoolean("iscrosspay");
            // The bank number error needs all six flags: a bank-interface payer account on the bei
            // channel, a blank remark or bank number, no cross payment, a payment identify of type
            // 0, cs125 not on, and the DCEP rule passed.
            if (isBeiPay && isEmpty && !isCrossPay && !isCrossTranType && !isCheckRecBank && isCheckDcep) {
                String checkMsg = String.format(ResManager.loadKDString("单号%s的付款单支付渠道为银企互联，收款行行号不能为空，请补充。", "PaymentBeforeSubmitValidator_0", "fi-cas-opplugin", new Object[0]), payBill.getString("billno"));
                addErrorMessage(dataEntity, checkMsg);
                continue;
            }
            String usage = payBill.getString("usage");
            DynamicObject accountBank = payBill.getDynamicObject("payeracctbank");
            // A missing payer bank account counts as not internal.
            boolean isInnerAcctPay = EmptyUtil.isEmpty(accountBank) ? false : ifmPayerAccIds.contains(accountBank.getLong("id"));
            boolean isPaymentIdentify = PaymentBillPluginHelper.paymentIdentify(payBill);
            String sourcebilltype = payBill.getString("sourcebilltype");
            Long payeeBankId = payBill.getLong("payeeacctbank");
            boolean isInnerAccRec = EmptyUtil.isEmpty(payeeBankId) ? false : ifmPayeeAccIds.contains(payeeBankId);
            // The remark message applies only when the payment identify helper returns true, the
            // source bill type is outside SRCBILL_TYPES, and the payee account is not internal.
            boolean needCheck = isPaymentIdentify && !SRCBILL_TYPES.contains(sourcebilltype) && !isInnerAccRec;
            if (CasHelper.isEmpty(usage) && isInnerAcctPay && needCheck) {
                // Reported through addMessage rather than addErrorMessage, and as the last step it
                // needs no continue.
                addMessage(dataEntity, ResManager.loadKDString("内部账户付款请填写转账附言。", "PaymentPayPushIfmValidator_12", "fi-cas-opplugin", new Object[0]));
            }
        }
    }


    /**
     * Collects the missing-field messages for one bill into one string, most ending in a newline.
     * Only a draft settlement type with an entrust org returns early; every other path runs all
     * groups of checks.
     */
    private String chkEmpty(DynamicObject info, boolean isDraftSettleType) {
        DynamicObject settleType = info.getDynamicObject("settletype");
        boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
        DynamicObject paymentIdentify = (DynamicObject) info.get("paymentidentify");
        // Set when the payment identify exists and its type is 0; it gates the payee name check
        // and the bei payee account check below.
        Boolean isPositivePay = EmptyUtil.isNoEmpty(paymentIdentify)
                && "0".equals(paymentIdentify.getString("type"));
        DynamicObject entrustorg = info.getDynamicObject("entrustorg");
        StringBuilder errMsg = new StringBuilder();
        DynamicObject org = info.getDynamicObject("org");
        // An entrust org equal to the bill's own org is cleared on the bill itself, so such a bill
        // is then checked as a non-entrusted one.
        if (entrustorg != null && org != null && entrustorg.getPkValue().equals(org.getPkValue())) {
            info.set("entrustorg", null);
            entrustorg = null;
        }
        if (CasHelper.isEmpty(info.get("paymenttype"))) {
            errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("付款类型", "PaymentSubmitImpl_1", "fi-cas-business", new Object[0]))).append('\n');
        }
        // Returns at once with only the messages gathered so far, skipping every later check.
        if (isDraftSettleType && !CasHelper.isEmpty(entrustorg)) {
            errMsg.append(new PaymentErrorCode().CDM_CANNOT_ENTR().getMessage()).append('\n');
            return errMsg.toString();
        }
        // 结算方式为现金时不校验银行付款账号，改为校验现金账号
        if (CasHelper.isEmpty(entrustorg)) {
            // The else-if chain reports at most one payer field: for non-cash, non-draft types
            // that the system parameter asks to check, the bank account and then the payer bank;
            // for cash types the cash account, whatever the parameter says.
            boolean isCheckOurAcc = PaymentQueryHelper.isCheckOurAccBySysParam(org, settleType);
            if (!isCash && !isDraftSettleType && isCheckOurAcc && CasHelper.isEmpty(info.get("payeracctbank"))) {
                errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("付款账号", "PaymentSubmitImpl_2", "fi-cas-business", new Object[0]))).append('\n');
            } else if (!isCash && !isDraftSettleType && isCheckOurAcc && CasHelper.isEmpty(info.get("payerbank"))) {
                errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("付款银行", "PaymentSubmitImpl_3", "fi-cas-business", new Object[0]))).append('\n');
            } else if (isCash && !isDraftSettleType && CasHelper.isEmpty(info.get("payeracctcash"))) {
                errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("付款账号", "PaymentSubmitImpl_2", "fi-cas-business", new Object[0]))).append('\n');
            }
        }
        String payeeTypeId = info.getString("payeetype");
        // Payee type OTHER needs the typed-in payeename; any other payee type needs the payee
        // object.
        if (isPositivePay && param.getParams().get("ischeckpayee") == null) {
            if (payeeTypeId.equals(AsstActTypeEnum.OTHER.getValue())) {
                if (CasHelper.isEmpty(info.getString("payeename"))) {
                    errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("收款人名称", "PaymentSubmitImpl_4", "fi-cas-business", new Object[0]))).append('\n');
                }
            } else {
                if (CasHelper.isEmpty(info.get("payee")))
                    errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("收款人名称", "PaymentSubmitImpl_4", "fi-cas-business", new Object[0]))).append('\n');
            }
        }
        DynamicObject billtype = info.getDynamicObject("billtype");
        String paymentchannel = info.getString("paymentchannel");
        String paymentTerm = info.getString("paymentterm");
        // checkNumber selects the first three branches, which also need the payment term to match
        // a ProceedsTypeEnum value. Since checkNumber requires the bei channel, a bill whose term
        // matches none of them still lands in the bei branch.
        boolean isNumber = checkNumber(info);
        // Each branch stops at the first missing field: FPS account then real name for ONE, phone
        // then area code then name for TWO, email then name for three.
        if (isNumber && paymentTerm.equals(ProceedsTypeEnum.ONE.getValue())) {
            if (CasHelper.isEmpty(info.getString("paymentfps"))) {
                errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("收款人FPS账号", "PaymentSubmitImpl_13", "fi-cas-business", new Object[0]))).append('\n');
            } else if (CasHelper.isEmpty(info.getString("recaccbankname"))) {
                errMsg.append(ResManager.loadKDString("收款人实名不可为空。", "PaymentSubmitImpl_9", "fi-cas-business", new Object[0]) );
            }
        } else if (isNumber && paymentTerm.equals(ProceedsTypeEnum.TWO.getValue())) {
            if (CasHelper.isEmpty(info.getString("mobile"))) {
                errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("收款人电话", "PaymentSubmitImpl_14", "fi-cas-business", new Object[0]))).append('\n');
            } else if (CasHelper.isEmpty(info.getString("paymentareacode"))) {
                errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("收款人地区码", "PaymentSubmitImpl_15", "fi-cas-business", new Object[0]))).append('\n');
            } else if (CasHelper.isEmpty(info.getString("recaccbankname"))) {
                errMsg.append(ResManager.loadKDString("收款人实名不可为空。", "PaymentSubmitImpl_9", "fi-cas-business", new Object[0]));
            }
        } else if (isNumber && paymentTerm.equals(ProceedsTypeEnum.three.getValue())) {
            if (CasHelper.isEmpty(info.getString("recemail"))) {
                errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("收款方邮箱", "PaymentSubmitImpl_16", "fi-cas-business", new Object[0]))).append('\n');
            } else if (CasHelper.isEmpty(info.getString("recaccbankname"))) {
                errMsg.append(ResManager.loadKDString("收款人实名不可为空。", "PaymentSubmitImpl_9", "fi-cas-business", new Object[0]));
            }
        } else if ("bei".equals(paymentchannel)) {
            if (isPositivePay && StringUtils.isBlank(info.getString("payeebanknum"))) {
                errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("收款账号", "PaymentSubmitImpl_5", "fi-cas-business", new Object[0]))).append('\n');
            } else if (CasHelper.isEmpty(info.getString("recaccbankname"))) {
                errMsg.append(ResManager.loadKDString("收款人实名不可为空。", "PaymentSubmitImpl_9", "fi-cas-business", new Object[0]));
            } else if (info.get("payeebank") == null && CasHelper.isEmpty(info.getString("payeebankname"))) {
                errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("收款银行", "PaymentSubmitImpl_5_1", "fi-cas-business", new Object[0]))).append('\n');
            }
        } else if (EmptyUtil.isNoEmpty(billtype) && BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
            String businessType = info.getString("businesstype");
            if ("cashin".equals(businessType)) {
                if (CasHelper.isEmpty(info.getString("payeebanknum"))) {
                    errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("收款账号", "PaymentSubmitImpl_5", "fi-cas-business", new Object[0]))).append('\n');
                } else if (info.get("payeebank") == null && CasHelper.isEmpty(info.getString("payeebankname"))) {
                    errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("收款银行", "PaymentSubmitImpl_5_1", "fi-cas-business", new Object[0]))).append('\n');
                }
            } else if ("cashout".equals(businessType)) {
                if (CasHelper.isEmpty(info.getString("payeebanknum"))) {
                    errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("收款账号", "PaymentSubmitImpl_5", "fi-cas-business", new Object[0]))).append('\n');
                }
            }
        }

        // With the notify flag on, a missing notice email is reported.
        Boolean inforPayment = info.getBoolean("inforpayment");
        if (inforPayment && CasHelper.isEmpty(info.getString("informrecemail")))
            errMsg.append(ResManager.loadKDString("填写通知收款人邮箱，若无需通知收款人，请关闭通知收款人按钮。", "PaymentSubmitImpl_17", "fi-cas-business", new Object[0])).append('\n');

        // With an entrust org, a filled payer bank account or settlement type is reported after
        // the entrust-org text; without one, settlement type and payment channel are required.
        if (!CasHelper.isEmpty(entrustorg)) {
            // 非空
            String entrustOrgMsg = ResManager.loadKDString("委托付款组织不为空", "PaymentSubmitImpl_7", "fi-cas-business", new Object[0]);
            String errStr = "";
            if (!CasHelper.isEmpty(info.get("payeracctbank"))) {
                errStr += String.format(new PaymentErrorCode().BILL_CAN_NULL().getMessage(), ResManager.loadKDString("付款账号", "PaymentSubmitImpl_2", "fi-cas-business", new Object[0])) + "\n";
            }
            if (!CasHelper.isEmpty(settleType)) {
                errStr += String.format(new PaymentErrorCode().BILL_CAN_NULL().getMessage(), ResManager.loadKDString("结算方式", "PaymentSubmitImpl_8", "fi-cas-business", new Object[0])) + "\n";
            }
            // Nothing is appended when both fields are empty.
            if (!CasHelper.isEmpty(errStr)) {
                errMsg.append(entrustOrgMsg).append("，").append(errStr);
            }
        } else {
            if (CasHelper.isEmpty(settleType)) {
                errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("结算方式", "PaymentSubmitImpl_8", "fi-cas-business", new Object[0]))).append('\n');
            }
            if (CasHelper.isEmpty(paymentchannel)) {
                errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(), ResManager.loadKDString("支付渠道", "PaymentSubmitImpl_10", "fi-cas-business", new Object[0]))).append('\n');
            }
        }
        // The bei channel requires the transfer remark regardless of the checks above.
        if ("bei".equals(paymentchannel) && CasHelper.isEmpty(info.getString("usage"))) {
            errMsg.append(ResManager.loadKDString("支付渠道为银企互联，转账附言不能为空。", "PaymentSubmitImpl_12", "fi-cas-business", new Object[0]));
        }
        // For a linkage payment the remark is required only when an inner account is set.
        boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(info);
        if (isLinkagePayment) {
            DynamicObject innerAccount = info.getDynamicObject("inneraccount");
            if (innerAccount != null && StringUtils.isBlank(info.getString("usage"))) {
                errMsg.append(ResManager.loadKDString("与结算中心相关的联动支付，转账附言不能为空。", "PaymentBeforeSubmitValidator_1", "fi-cas-opplugin", new Object[0]));
            }
        }
        return errMsg.toString();
    }

    /**
     * True only for the bei channel together with payment identify number FKBS01 and cross
     * transfer type number BOC05, both read through dotted nested keys.
     */
    private boolean checkNumber(DynamicObject info) {
        String paymentchannel = info.getString("paymentchannel");
        String type = info.getString("crosstrantype.number");
        String number = info.getString("paymentidentify.number");
        if ("bei".equals(paymentchannel) && "FKBS01".equals(number) && "BOC05".equals(type))
            return true;
        return false;
    }

    /**
     * 银企互联
     *
     * @param info
     */
    private boolean isBeiBePay(DynamicObject info) {

        // True only when the payer bank account exists, its issetbankinterface flag is true, and
        // the channel equals bei ignoring case, unlike the case-sensitive channel tests in
        // chkEmpty.
        DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
        if (payerAcctBank != null && (Boolean) payerAcctBank.get("issetbankinterface")
                && "bei".equalsIgnoreCase(info.getString("paymentchannel"))) {
            return true;
        }
        return false;

    }


    /**
     * Returns false only for a payment identify of type 0; a missing identify or any other type
     * gives true, which exempts the bill from the bank number check in validate.
     */
    private Boolean isCrossTranType(DynamicObject info) {
        DynamicObject identify = info.getDynamicObject("paymentidentify");
        if (null != identify) {
            String type = identify.getString("type");
            if ("0".equals(type)) {
                return false;
            }
        }
        return true;
    }


}
