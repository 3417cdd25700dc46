/*
 * Checks and records an offline payment of an agent-pay bill. validate rejects the bill when it is
 * not audited, uses the "bei" payment channel, belongs to an org whose system is not initialised,
 * is delegated, or has a closed payer account, and then runs the amount and write-back checks.
 * process runs payUpdate on the bill and stamps paytime. For a delegated push it also pushes AP
 * documents and runs payUpdate on each source agent-pay bill linked to it. payUpdate spreads the
 * cross-currency figures from the operation parameters over the entry rows, marks every entry as
 * paid offline and saves the bill.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.arap.ArApPaymentHelper;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.business.opservice.helper.AgentPayServiceHelper;
import kd.fi.cas.business.pojo.PayEntryStatusInfo;
import kd.fi.cas.business.pojo.PayStatusInfo;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.CheckUtils;

/**
 * @Description 代发单付款操作
 */
public class AgentPayPayImpl extends AbstractOpService {

    @Override
    public List<String> getSelector() {
        return AgentPayServiceHelper.getSelectors();
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        // 2.1判断代发单状态
        if (!BillStatusEnum.AUDIT.getValue().equals(info.getString("billstatus"))) {
            throw new KDBizException(new AgentPayErrorCode().STATUS_CANNOT_PAY());
        }
        // 2.2判断是否为银企互联
        if ("bei".equals(info.getString("paymentchannel"))) {
            throw new KDBizException(ResManager.loadKDString("支付渠道为银企互联，请提交银企进行付款。", "PaymentErrorCode_53", "fi-cas-business", new Object[0]));
        }
        // 2.3判断系统启用
        if (!SystemStatusCtrolHelper.isInitEnable(info.getDynamicObject("org").getLong("id"))) {
            throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(info.getDynamicObject("org"), "name")));
        }

        if (AgentPayBillHelper.isDelegAgent(info)) {
            throw new KDBizException(new AgentPayErrorCode().DELEG_AGENTPAY());
        }

        //判断付款银行账户是否销户
        DynamicObject accountBank = info.getDynamicObject("payeracctbank");
        if(null != accountBank && AccountBankHelper.isClosed(accountBank.getLong("id"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("账户%s已销户，无法进行业务处理。", "PaymentErrorCode_47", "fi-cas-business", new Object[0]),
                    accountBank.getString("number")));
        }
        // Encrypted bills keep e_amount null after saving, because AgentPaySaveImpl clears it and
        // keeps only e_encryptamount, so payamount must be compared with the encrypted column
        // instead.
        if(info.getBoolean("isencryption")){
            CheckUtils.checkAmtEqualEAmt(info,"payamount","e_encryptamount");
        }else{
            CheckUtils.checkAmtEqualEAmt(info,"payamount","e_amount");
        }
        // Runs the pay-validation step of the write-back rules for AgentWriteBackConsumer, after
        // all local checks have passed.
        WriteBackValidateHelper.writeBackValidate(info, WriteBackOperateEnum.PAYVALIDATE, AgentWriteBackConsumer.class);
    }

    @Override
    public void process(DynamicObject info) throws KDException {
        payUpdate(info);
        info.set("paytime", new Date());
        // For a delegated push the same offline payment is applied to each source agent-pay bill
        // linked to this bill, and each one is saved by its own payUpdate call.
        if (AgentPayBillHelper.isDelegPush(info)) {
            ArApPaymentHelper.batchPushApOfAgent(new DynamicObject[]{info});
            Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill((Long)info.get("id"), "cas_agentpaybill", "cas_agentpaybill");
            for(Long id : setLongs){
                // Each source bill is loaded with this bill's own dynamic type, so it carries the
                // same properties that payUpdate reads and sets.
                DynamicObject object = BusinessDataServiceHelper.loadSingle(id, info.getDynamicObjectType());
                payUpdate(object);
            }
        }
    }

    private void payUpdate(DynamicObject info){
        if(info.getBoolean("isdiffcur")){
            // param is inherited operation state, so this call reads the same parameter map for
            // the main bill and for every source bill. When agreedrate is present, dpamt and fee
            // must also be present, because toString is called on both.
            Map<String, Object> params =param.getParams();
            Object agreeRate = params.get("agreedrate");
            if (agreeRate != null) {
                BigDecimal dpAmt = new BigDecimal(params.get("dpamt").toString());
                BigDecimal fee = new BigDecimal(params.get("fee").toString());
                info.set("dpamt", dpAmt);
                info.set("agreedrate", agreeRate);
                info.set("fee", fee);

                BigDecimal dpExchangeRate = info.getBigDecimal("dpexchangerate");
                DynamicObject basecurrency = info.getDynamicObject("basecurrency");
                String dppayquotation = info.getString("dppayquotation");
                String agreedquotation = info.getString("agreedquotation");

                // The paid dp amount is converted to base currency at dpexchangerate and rounded
                // to the base currency precision.
                BigDecimal dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate,
                        dppayquotation, basecurrency.getInt("amtprecision"));
                BigDecimal localAmt = info.getBigDecimal("localamt");
                info.set("dplocalamt", dpLocalAmt);
                // The loss is the booked local amount minus the paid local amount. For example,
                // localamt 1000.00 and dpLocalAmt 985.00 give lossamt 15.00.
                info.set("lossamt", localAmt.subtract(dpLocalAmt));

                BigDecimal payAmount = info.getBigDecimal("payamount");
                BigDecimal agreedrate = info.getBigDecimal("agreedrate");
                DynamicObject dpcurrency = info.getDynamicObject("dpcurrency");

                BigDecimal sumDpamt = BigDecimal.ZERO;
                BigDecimal sumDpLocalamt = BigDecimal.ZERO;
                BigDecimal sumEFee = BigDecimal.ZERO;

                DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
                // Every row except the last is computed from its own amount. The last row takes
                // the remainder, so the row totals always equal the header totals despite
                // rounding. For example, dpAmt 100.00 split over three rows of 33.33 leaves 33.34
                // for the last row.
                for (int i = 0; i < entry.size(); i++) {
                    DynamicObject row = entry.get(i);
                    BigDecimal edpamt = BigDecimal.ZERO;
                    BigDecimal edplocalamt = BigDecimal.ZERO;
                    BigDecimal efee = BigDecimal.ZERO;
                    // 对于拆分状态，根据金额按照比例计算本位币金额
                    if (i == entry.size() - 1) {
                        edpamt = dpAmt.subtract(sumDpamt);
                        edplocalamt = dpLocalAmt.subtract(sumDpLocalamt);
                        efee = fee.subtract(sumEFee);
                    } else {
                        String encryptAmt = row.getString("e_encryptamount");
                        // The amount is read from e_encryptamount, which the save operation fills
                        // for every non-zero amount whether or not the bill is encrypted.
                        BigDecimal eamount = AgentPayBillHelper.decodeAmount(encryptAmt);
                        if (dpcurrency != null) {
                            edpamt = QuotationHelper.callToCurrency(eamount, agreedrate,
                                    agreedquotation, dpcurrency.getInt("amtprecision"));
                        }else{
                            // Without a dp currency there is no precision to use, so the converted
                            // amount keeps 10 decimal places.
                            edpamt = QuotationHelper.callToCurrency(eamount, agreedrate,
                                    agreedquotation, 10);
                        }
                        sumDpamt = sumDpamt.add(edpamt);

                        edplocalamt = QuotationHelper.callToCurrency(edpamt, dpExchangeRate, dppayquotation,
                                basecurrency.getInt("amtprecision"));
                        sumDpLocalamt = sumDpLocalamt.add(edplocalamt);

                        if (dpcurrency != null) {
                            // The row's fee share is fee times the row's part of payamount. For
                            // example, fee 10, eamount 300 and payamount 1000 give 0.3, so efee is
                            // 3.00. Without a dp currency, efee stays zero on these rows, and the
                            // last row receives the whole fee.
                            efee = fee.multiply(eamount.divide(payAmount, 10, RoundingMode.HALF_UP))
                                    .setScale(dpcurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
                            sumEFee = sumEFee.add(efee);
                        }
                    }
                    row.set("e_dpamt", edpamt);
                    row.set("e_dplocalamt", edplocalamt);
                    row.set("e_fee", efee);
                    row.set("e_paytime", new Date());
                }
            }
        }

        // This status is built for every bill, not only cross-currency ones. Each entry is
        // reported as successfully paid in offline mode.
        PayStatusInfo payStatus = new PayStatusInfo();
        payStatus.setId((Long)info.getPkValue());
        payStatus.setPayMode(PayStatusInfo.PayMode.OffLine);
        List<PayEntryStatusInfo> entryStatus = new ArrayList<PayEntryStatusInfo>();
        DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
        for(DynamicObject row : entry){
            entryStatus.add(new PayEntryStatusInfo((Long)row.getPkValue(), true, null));
        }
        payStatus.setEntryStatus(entryStatus);
        // The amounts are decoded before updateAcutalPayInfo works on the bill. For encrypted
        // bills, the plain columns are cleared again below before saving.
        AgentPayBillHelper.decodeAmount(info);
        AgentPayServiceHelper.updateAcutalPayInfo(payStatus, info);
        boolean isencryption =info.getBoolean("isencryption");
        for(DynamicObject r : entry){
            if(isencryption){
                r.set("e_amount",null);
                r.set("e_localamt",null);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {info});
    }
}
