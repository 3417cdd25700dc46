/*
 * Checks and prepares an agent-pay bill for submission, then fills its derived payment, fee and
 * unmatched amounts. validate first decodes encrypted amounts, then runs checks in a fixed order
 * and throws KDBizException at the first failure: status, non-empty entries,
 * delegated-organisation and settlement-account rules, required fields, bank-enterprise payee
 * data, entry and rate amounts, account currency, the save service's own validation, and the
 * payment total. Required fields come from the getSelector list, which validate trims before
 * checking. process runs the save service's processing, then sets the dp* mirror fields, fee
 * defaults and the unmatched amounts on the header and its entries.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.business.helper.FilledRegisterAgentHelper;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.ProceedsTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.util.CheckUtils;

/**
 * 代发单提交：校验单据并更新未匹配金额
 */
public class AgentPaySubmitImpl extends AbstractOpService {

    /**
     * The same property list serves as the required-field list in validate, which removes names
     * from it according to the bill's settings.
     */
    @Override
    public List<String> getSelector() {
        return FilledRegisterAgentHelper.paySubmitOnPreparePropertys();
    }

    /**
     * decodeAmount runs first so that every later amount check reads decoded values. Each failure
     * throws at once, so only the first problem found is reported.
     */
    @Override
    public void validate(DynamicObject agentpayBill) throws KDException {
        //根据是否加密采取对应的金额
        AgentPayBillHelper.decodeAmount(agentpayBill);

        //状态校验
        if(!agentpayBill.getString("billstatus").equals(BillStatusEnum.SAVE.getValue())) {
            AgentPayErrorCode errorCode	= new AgentPayErrorCode();
            throw new KDBizException(errorCode.STATUS_CANNOT_SUBMIT());
        }

        DynamicObjectCollection entryCol = agentpayBill.getDynamicObjectCollection("entry");
        // An empty entry collection is rejected here, before any per-entry or total checks run.
        if (entryCol.isEmpty()){
            ErrorCode  err = new ErrorCode("ENTRY_CANNOT_EMPTY",
                    ResManager.loadKDString("分录不能为空。", "AgentPaySubmitImpl_0", "fi-cas-business", new Object[0]));
            throw new KDBizException(err);
        }

        // Entries are removed from this list below so that checkEmpty does not demand fields the
        // current mode leaves blank. Removing a name that is not in the list leaves the list as it
        // was.
        List<String> selector = getSelector();
        if(agentpayBill.get("delegorg") != null){
            DynamicObject org = agentpayBill.getDynamicObject("org");
            // The two organisations are compared by primary key, not by object identity.
            if (org != null && agentpayBill.getDynamicObject("delegorg").getPkValue().equals(org.getPkValue())) {
                //组织间委托状态下，如果代付方组织与申请方组织是同一个组织，则置空代付方组织
                agentpayBill.set("delegorg", null);
            } else {
                //委托其他组织付款时，付款账户和结算方式不应填写，也不再必填
                if(agentpayBill.getDynamicObject("settletype") != null || agentpayBill.getDynamicObject("payeracctbank") != null || agentpayBill.getDynamicObject("accountcash") != null){
                    // Throws when any one of settletype, payeracctbank or accountcash is filled.
                    throw new KDBizException(ResManager.loadKDString("委托其他公司付款，无需填写付款账户和结算方式。", "AgentPaySubmitImpl_7", "fi-cas-business", new Object[0]));
                }
                // These accounts are not required when another organisation pays, so they are
                // dropped from the required check.
                selector.remove("payeracctbank");
                selector.remove("accountcash");
            }
        }else{
            // The settlement type decides which of the two account fields is required and which
            // one must stay empty.
            if (BaseDataHelper.isSettleTypeCash(agentpayBill.getDynamicObject("settletype"))) {
                //结算方式类型为现金，银行账户应为空
                selector.remove("payeracctbank");
                CheckUtils.setPropMustInput(agentpayBill,true, "accountcash");
                if (!DynamicObjectHelper.isEmpty(agentpayBill, "payeracctbank")){
                    throw new KDBizException(ResManager.loadKDString("结算方式类型为现金，银行账户应为空。", "AgentPaySubmitImpl_1", "fi-cas-business", new Object[0]));
                }
            } else {
                //结算方式类型非现金，现金账户应为空
                selector.remove("accountcash");
                CheckUtils.setPropMustInput(agentpayBill,true, "payeracctbank");
                if (!DynamicObjectHelper.isEmpty(agentpayBill, "accountcash")){
                    throw new KDBizException(ResManager.loadKDString("结算方式类型非现金，现金账户应为空。", "AgentPaySubmitImpl_2", "fi-cas-business", new Object[0]));
                }
            }
        }

        //加密时不校验分录本位币金额必填
        if(agentpayBill.getBoolean("isencryption")){
            // Encrypted bills skip the required check on the entry local-currency amount.
            selector.remove("e_localamt");
        }
        //校验必填项
        String emptyProp = CheckUtils.checkEmpty(agentpayBill, selector);
        // checkEmpty reports missing fields as a string. An empty string means none are missing;
        // otherwise the string becomes the error message.
        if (emptyProp.length() > 0) {
            ErrorCode  err = new ErrorCode("FIELDS_MUSTINPUT", emptyProp);
            throw new KDBizException(err);
        }

        //银企互联支付渠道时校验收款信息
        checkBeiPaymentChannel(agentpayBill);

        //校验分录金额不能为负数
        for (int i = 0; i < entryCol.size(); i++) {
            //金额
            BigDecimal amount = entryCol.get(i).getBigDecimal("e_amount");
            // A zero amount passes and only a negative one fails. The reported row is 1-based, so
            // index 2 reports row 3.
            if (BigDecimal.ZERO.compareTo(amount) > 0) {
                ErrorCode  err = new ErrorCode("NEGATIVE_AMOUNT",
                        ResManager.loadKDString("分录第%s行，金额不能为负数。", "AgentPaySubmitImpl_3", "fi-cas-business", new Object[0]));
                throw new KDBizException(err, i + 1);
            }
        }

        //校验汇率必须大于0
        if(agentpayBill.getBigDecimal("exchangerate").doubleValue() <= 0){
            // Reached when the rate is zero or negative.
            AgentPayErrorCode errorCode	= new AgentPayErrorCode();
            throw new KDBizException(errorCode.EXCHANGERATE_MUST_MORETHRANZERO());
        }

        //校验付款账户是否支持付款币别
        Collection<Long> curIdCol = null;
        DynamicObject payAcc = agentpayBill.getDynamicObject("accountcash");
        DynamicObject payerAcctBank = agentpayBill.getDynamicObject("payeracctbank");
        // A bank account takes precedence over a cash account. When neither is set, curIdCol stays
        // null and the currency check below is skipped.
        if (payerAcctBank != null){
            curIdCol = AccountBankHelper.getCurrencyPks((Long) payerAcctBank.getPkValue());
        } else if (payAcc != null) {
            curIdCol = AccountCashHelper.getCurrencyListByCashAcct((Long) payAcc.getPkValue());
        }
        Long curId = agentpayBill.getLong("currency.id");//付款货币
        // For a cross-currency payment, the currency actually paid (dpcurrency) is checked instead
        // of the bill currency.
        if (agentpayBill.getBoolean("isdiffcur")){
            curId = agentpayBill.getLong("dpcurrency.id");
        }
        if (curIdCol != null && !curIdCol.contains(curId)){
            throw new KDBizException(ResManager.loadKDString("请重新选择付款账户，当前币别不支持。", "AgentPaySubmitImpl_4", "fi-cas-business", new Object[0]));
        }

        //执行保存的校验
        AgentPayBillFactory.getSaveService().validate(agentpayBill);

        //交易类型不能为空
        CheckUtils.checkBizTypeEmpty(agentpayBill);

        //校验付款金额=分录金额，加密时校验加密金额
        if(agentpayBill.getBoolean("isencryption")){
            // Encrypted bills compare payamount with the encrypted entry amounts rather than
            // e_amount.
            CheckUtils.checkAmtEqualEAmt(agentpayBill, "payamount", "e_encryptamount");
        } else {
            CheckUtils.checkAmtEqualEAmt(agentpayBill, "payamount", "e_amount");
        }


    }

    /**
     * Save processing runs first; the fields set afterwards build on its result.
     */
    @Override
    public void process(DynamicObject agentpayBill) throws KDException {

        AgentPayBillFactory.getSaveService().process(agentpayBill);

        // In the same-currency case the payment side mirrors the bill side one to one, so the
        // exchange gain or loss is zero. This also makes dpamt equal payamount for the unmatched
        // calculation below.
        if(!agentpayBill.getBoolean("isdiffcur")){
            agentpayBill.set("dpcurrency", agentpayBill.get("currency"));
            agentpayBill.set("dpexchangerate", agentpayBill.get("exchangerate"));
            agentpayBill.set("dpamt", agentpayBill.get("payamount"));
            agentpayBill.set("dplocalamt",agentpayBill.get("localamt"));
            agentpayBill.set("lossamt", BigDecimal.ZERO);//汇兑损益
        }

        // 非收款人承担手续费时，补全费用账户和费用币别
        if (!FeePayerEnum.REC.getValue().equals(agentpayBill.getString("feepayer"))){
            // setValueIfAbsent fills a field only when it is empty, so a fee account or fee
            // currency the user entered is kept.
            DynamicObjectHelper.setValueIfAbsent(agentpayBill, "feeactbank", agentpayBill.get("payeracctbank"));
            DynamicObjectHelper.setValueIfAbsent(agentpayBill, "feecurrency", agentpayBill.get("currency"));
        }
        // This runs after the defaulting above, so cash settlement always ends with no fee bank
        // account, even one that was just defaulted.
        if (BaseDataHelper.isSettleTypeCash(agentpayBill.getDynamicObject("settletype"))) {
            agentpayBill.set("feeactbank", null);
        }

        String status =  agentpayBill.getString("billstatus");
        //更新未匹配金额
        boolean isdif = agentpayBill.getBoolean("isdiffcur");
        BigDecimal dpamt = agentpayBill.getBigDecimal("dpamt");
        BigDecimal fee_amt = agentpayBill.getBigDecimal("fee");
        BigDecimal matchamount = agentpayBill.getBigDecimal("matchamount");
        // For status "D" on a cross-currency bill, unmatched equals dpamt + fee - matchamount, for
        // example 1000 + 5 - 200 = 805. On a same-currency bill it equals actpayamount -
        // matchamount.
        if("D".equalsIgnoreCase(status)){
            if(isdif){
                BigDecimal dpamtfee = dpamt.add(fee_amt);
                agentpayBill.set("unmatchamount", dpamtfee.subtract(matchamount));
            }else{
                BigDecimal actpayamt = agentpayBill.getBigDecimal("actpayamount");
                agentpayBill.set("unmatchamount", actpayamt.subtract(matchamount));
            }
        }else{
            // For any other status, unmatched equals dpamt - matchamount, for example 1000 - 200 =
            // 800, with the fee left out.
            agentpayBill.set("unmatchamount",dpamt.subtract(matchamount));
        }

        //分录
        DynamicObjectCollection entryCol = agentpayBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entryCol){
            BigDecimal entry_amount = entry.getBigDecimal("e_amount");
            // Zero-amount rows are skipped, so their entryunmatchamount is not written here and
            // keeps whatever value it had.
            if(BigDecimal.ZERO.compareTo(entry_amount)==0){//分录为零金额的行，过滤，维护空值
            }else{
                // Each non-zero entry starts fully unmatched, with its unmatched amount equal to
                // its own amount.
                entry.set("entryunmatchamount", entry_amount);//未匹配金额(分录)
            }
        }
    }

    /**
     * 银企互联支付渠道时校验分录收款信息
     */
    private void checkBeiPaymentChannel(DynamicObject data) {
        // A cross-border bill without a transaction type fails before the loop. This guarantees
        // that crossTranType is non-null wherever the loop reads it.
        DynamicObjectCollection entryCol = data.getDynamicObjectCollection("entry");
        //是否跨境支付
        boolean isCrossPay = data.getBoolean("iscrosspay");
        //交易类型
        DynamicObject crossTranType = data.getDynamicObject("crosstrantype");
        //跨境支付时交易类型必填
        if (isCrossPay && crossTranType == null){
            throw new KDBizException(ResManager.loadKDString("跨境支付时，交易类型必填。", "AgentPaySubmitImpl_14", "fi-cas-business", new Object[0]));
        }
        for (int i = 0; i < entryCol.size(); i++) {
            // The channel test does not depend on the row, so on any channel other than BEI no
            // entry is checked at all.
            if (PaymentChannelEnum.BEI.getValue().equals(data.getString("paymentchannel"))) {
                //走现行逻辑
                if (!isCrossPay || (isCrossPay && !crossTranType.getString("number").equals("BOCHK05"))) {
                    // The payee account and bank name are required only when the settlement type
                    // is not cash.
                    if (StringUtils.isBlank(entryCol.get(i).getString("payeeacctbank")) && !BaseDataHelper.isSettleTypeCash(data.getDynamicObject("settletype"))) {
                        throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行：银企互联收款账号不能为空。", "AgentPaySubmitImpl_5", "fi-cas-business", new Object[0]),i+1));
                    }
                    if (StringUtils.isBlank(entryCol.get(i).getString("payeebankname")) && !BaseDataHelper.isSettleTypeCash(data.getDynamicObject("settletype"))) {
                        throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行，银企互联收款银行不能为空。", "AgentPaySubmitImpl_6", "fi-cas-business", new Object[0]),i+1));
                    }
                } else {
                    // For BOCHK05, the fields required depend on each entry's paymentterm. A term
                    // matching none of the four values below needs no payee fields.
                    if (crossTranType.getString("number").equals("BOCHK05")) {
                        //获取收款类型
                        String paymentTerm = entryCol.get(i).getString("paymentterm");
                        // Paying by bank account applies the same account and bank-name rules as
                        // the general path.
                        if (ProceedsTypeEnum.ZERO.getValue().equals(paymentTerm)) {//按银行账号收款
                            if (StringUtils.isBlank(entryCol.get(i).getString("payeeacctbank")) && !BaseDataHelper.isSettleTypeCash(data.getDynamicObject("settletype"))) {
                                throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行：银企互联收款账号不能为空。", "AgentPaySubmitImpl_5", "fi-cas-business", new Object[0]),i+1));
                            }
                            if (StringUtils.isBlank(entryCol.get(i).getString("payeebankname")) && !BaseDataHelper.isSettleTypeCash(data.getDynamicObject("settletype"))) {
                                throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行，银企互联收款银行不能为空。", "AgentPaySubmitImpl_6", "fi-cas-business", new Object[0]),i+1));
                            }
                        }else if(ProceedsTypeEnum.ONE.getValue().equals(paymentTerm)){ //按收款人FPS账号收款
                            // Paying by FPS account requires only the payee's FPS account.
                            String paymentfps = entryCol.get(i).getString("paymentfps");
                            if (CasHelper.isEmpty(paymentfps)) {
                                throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行：收款人FPS账号不能为空。", "AgentPaySubmitImpl_9", "fi-cas-business", new Object[0]),i+1));
                            }
                        }else if(ProceedsTypeEnum.TWO.getValue().equals(paymentTerm)){ //按手机号收款
                            // Paying by phone requires both the mobile number and the area code,
                            // with the number checked first.
                            String mobile = entryCol.get(i).getString("mobile");
                            if (CasHelper.isEmpty(mobile)) {
                                throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行：收款人电话不能为空。", "AgentPaySubmitImpl_11", "fi-cas-business", new Object[0]),i+1));
                            }
                            String paymentareacode = entryCol.get(i).getString("paymentareacode");
                            if (CasHelper.isEmpty(paymentareacode)) {
                                throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行：收款人地区码不能为空。", "AgentPaySubmitImpl_10", "fi-cas-business", new Object[0]),i+1));
                            }
                        }else if(ProceedsTypeEnum.three.getValue().equals(paymentTerm)){ //按邮箱收款
                            // Paying by email requires only the payee email.
                            String recemail = entryCol.get(i).getString("recemail");
                            if (CasHelper.isEmpty(recemail)) {
                                throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行：收款方邮箱不能为空。", "AgentPaySubmitImpl_12", "fi-cas-business", new Object[0]),i+1));
                            }
                        }
                        //通知收款人复选框勾选，邮箱为空，报错
                        if (entryCol.get(i).getBoolean("inforpayment")) {
                            if (CasHelper.isEmpty(entryCol.get(i).getString("informrecemail"))) {
                                throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行：请填写通知收款人邮箱；如不需通知收款人，请关闭通知收款人按钮。", "AgentPaySubmitImpl_13", "fi-cas-business", new Object[0]),i+1));
                            }
                        }
                    }
                }
            }
        }

    }

}
