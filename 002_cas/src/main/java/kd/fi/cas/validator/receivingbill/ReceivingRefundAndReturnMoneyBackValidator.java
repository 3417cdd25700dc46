/*
 * Validates a receipt bill that refunds either a payment bill or one row of an agent payment bill.
 * The bill type, bill id and entry id come from the option variables, and only the first data
 * entity is checked. For a payment bill, it checks currency, totals and a fee-bill source, spreads
 * the refund total over the payment rows, and runs write-back validation through
 * PaymentDisposeConsumer. It also rejects partial refunds when the payment has listed upstream
 * types. For an agent row, it builds the row's refund state and validates through
 * AgentWriteBackConsumer. Errors accumulate, and later checks still run after a failure.
 */
package kd.fi.cas.validator.receivingbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.util.EmptyUtil;

public class ReceivingRefundAndReturnMoneyBackValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(ReceivingRefundAndReturnMoneyBackValidator.class);

    @Override
    public void validate() {

        // The variables are supplied by the caller of the operation; billtype selects the branch,
        // and any other value runs no checks.
        Map<String, String> variables = getOption().getVariables();
        String billType = variables.get("billtype");
        // A missing id becomes 0; a non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        Long billId= Long.valueOf(variables.get("billid") == null ? "0" : variables.get("billid"));
        Long entryId= Long.valueOf(variables.get("entryid") == null ? "0" : variables.get("entryid"));

        //提交的单据
        ExtendedDataEntity data = this.dataEntities[0];
        // Only the first data entity is validated, even if several are passed.
        DynamicObject recbill = data.getDataEntity();

        recbill.getLong("id");
        BigDecimal actrecamt = recbill.getBigDecimal("actrecamt");
        //收款的总金额
        DynamicObjectCollection recCol = recbill.getDynamicObjectCollection("entry");
        // Sums e_receivableamt over the receipt rows; an empty entry collection gives zero. This
        // total is the refund amount used by both branches.
        BigDecimal recAmtSum = recCol.stream().map(o -> o.getBigDecimal("e_receivableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);

        if("cas_paybill".equals(billType)) {
            //付款单信息
            DynamicObject payBill = BusinessDataServiceHelper.loadSingle(billId, "cas_paybill");
            //检查币种 如果不是同币种则不允许
            boolean isDiffCurrency = payBill.getBoolean("isdiffcur");
            // The error is recorded, but validation continues, so one bill can collect several
            // messages.
            if (isDiffCurrency) {
                this.addErrorMessage(data, ResManager.loadKDString("暂不支持异币种付款业务退款退票，敬请期待后续优化。", "ReceivingRefundAndReturnMoneyBackValidator_1", "fi-cas-opplugin", new Object[0]));
            }
            //付款的总金额
            DynamicObjectCollection payCol = payBill.getDynamicObjectCollection("entry");
            BigDecimal payAmtSum = payCol.stream().map(o -> o.getBigDecimal("e_payableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);


            //总额校验
            if (recAmtSum.compareTo(payAmtSum) > 0) {
                // Rejects refunding more than the payment bill's payable total.
                this.addErrorMessage(data, ResManager.loadKDString("收款单应收金额超过所选付款单应付金额，请修改后再操作。", "ReceivingRefundAndReturnMoneyBackValidator_2", "fi-cas-opplugin", new Object[0]));
            }

            //费用明细单来源的付款单退款校验
            feeBillRefundVerify(payBill, payAmtSum, actrecamt,data);


            // Maps each payment row id to the part of the refund charged to it, filled greedily in
            // row order. Example: rows of 60 and 50 with a total of 80 give 60 and 20, and any
            // later rows get 0. recAmtSum is consumed here.
            Map<Long,BigDecimal> refundAMtMap= new HashMap<>(payCol.size());
            for (DynamicObject d : payCol) {
                BigDecimal e_refundamt_i = d.getBigDecimal("e_payableamt");
                if (e_refundamt_i.compareTo(recAmtSum) <= 0) {
                    recAmtSum = recAmtSum.subtract(e_refundamt_i);
                    refundAMtMap.put(d.getLong("id"), e_refundamt_i);
                } else {
                    refundAMtMap.put(d.getLong("id"),recAmtSum);
                    recAmtSum = BigDecimal.ZERO;
                }
            }


            Map<String, Object> params = new HashMap<>();
            params.put("refundrowamts", refundAMtMap);
            WriteBackOperateEnum operateEnum = WriteBackOperateEnum.RENOTEVALIDATE;
            // Passes the per-row refund amounts under the key refundrowamts to the write-back
            // validation for the payment bill.
            WriteBackValidateHelper.writeBackValidate(payBill, operateEnum, PaymentDisposeConsumer.class, params);


            String sourcebilltype = payBill.getString("sourcebilltype");
            // A second service validation runs only for source types outside the old-validation
            // list; its last argument is true unless the source type is an ER-validate bill.
            if (!WriteBackValidateHelper.getOldValidateTypeBills().contains(sourcebilltype)) {

                boolean erValidateBill = WriteBackValidateHelper.isErValidateBill(sourcebilltype);
                String msg = WriteBackServiceImpl.getInstance().validate(payBill, operateEnum, PaymentDisposeConsumer.class, sourcebilltype, !erValidateBill);

                if (EmptyUtil.isNoEmpty(msg)){
                    this.addErrorMessage(data, msg);
                }
            }

            // Source bill types for which a partial refund of the payment is rejected.
            List<String> tradeBillType=Arrays.asList("fl_rentpaybill","lc_arrival",
                    "lc_buyerint","cim_finsubscribe",
                    "cim_deposit",
                    "cim_noticedeposit",
                    "cim_invest_loanbill",
                    "cfm_repaymentbill",
                    "cfm_interestbill",
                    "gm_letterofguarantee",
                    "fbd_suretybill",
                    "fbd_suretyreleasebill",
                    "fbd_surety_append",
                    "scf_fincreditbill",
                    "scf_finrepaybill",
                    "tm_businessbill",
                    "tm_structdeposit",
                    "tm_rateswap","tm_forex_options");

            //实收金额
            BigDecimal refundAmt = recbill.getBigDecimal("actrecamt");
            //实收金额+手续费
            BigDecimal actRecAmtFee = refundAmt.add(recbill.getBigDecimal("fee"));
            BigDecimal actpayamt = payBill.getBigDecimal("actpayamt");
            Boolean isfullrefund= Boolean.TRUE;
            // A refund counts as full only when actual receipt plus fee equals the payment's
            // actual paid amount. Example: 95 + 5 against 100 is full, but 95 + 0 is partial.
            if(actRecAmtFee .compareTo(actpayamt)!=0){
                  isfullrefund= Boolean.FALSE;
            }
            // Partial refunds stay allowed for payments whose source type is not in the list.
            if(!isfullrefund && tradeBillType.contains(payBill.getString("sourcebilltype"))){
                this.addErrorMessage(data, ResManager.loadKDString("付款单（%s）存在上游，不允许操作部分退款退票。", "ReceivingRefundAndReturnMoneyBackValidator_3", "fi-cas-opplugin", payBill.getString("sourcebillnumber")));
            }

        }else{
            //代付
            if("cas_agentpaybill".equals(billType)) {

                // Filtering on entry.id loads the agent bill that holds the selected row, with
                // only the listed fields.
                QFilter queryFilter = new QFilter("entry.id","=", entryId);
                //代付单中的一行
                DynamicObject agentBill = BusinessDataServiceHelper.loadSingle("cas_agentpaybill",
                        "sourcebilltype,isdiffcur,entry.sourceentryid,entry.e_issuccess,entry.e_amount,entry.e_isrefund,entry.e_refundamt,entry.e_refunddes,entry.refundbillid,entry.refundtype",
                        new QFilter[]{queryFilter});


                //检查币种 如果不是同币种则不允许
                boolean isDiffCurrency = agentBill.getBoolean("isdiffcur");
                if(isDiffCurrency){
                    this.addErrorMessage(data, ResManager.loadKDString("暂不支持异币种付款业务退款退票，敬请期待后续优化。", "ReceivingRefundAndReturnMoneyBackValidator_4", "fi-cas-opplugin", new Object[0]));
                }


                DynamicObjectCollection entrys = agentBill.getDynamicObjectCollection("entry");

                // Holds the refund state for the selected row: not successful, refunded, and the
                // receivable total as the refund amount. It stays empty if no row matches entryId.
                Map<String, Object> refundAInfoMap = new HashMap<>(0);

                for (DynamicObject row : entrys) {
                    if(entryId.equals(row.getLong("id"))){
                        refundAInfoMap.put("e_issuccess",false);
                        refundAInfoMap.put("e_isrefund",true);
                        refundAInfoMap.put("e_refundamt",recAmtSum);
                        break;
                    }
                }



                Map<String, Object> params = new HashMap<>();
                WriteBackOperateEnum operateEnum = WriteBackOperateEnum.RENOTEVALIDATE;
                // The write-back validation is limited to the single selected row.
                params.put("entryPks", Collections.singletonList(entryId));
                params.put("refundAInfoMap", refundAInfoMap);
                WriteBackValidateHelper.writeBackValidate(agentBill, operateEnum, AgentWriteBackConsumer.class, params);

                String sourcebilltype = agentBill.getString("sourcebilltype");
                if (!WriteBackValidateHelper.getOldValidateTypeBills().contains(sourcebilltype)) {

                    boolean erValidateBill = WriteBackValidateHelper.isErValidateBill(sourcebilltype);
                    String msg = WriteBackServiceImpl.getInstance().validate(agentBill, operateEnum, AgentWriteBackConsumer.class, sourcebilltype, !erValidateBill);

                    if (EmptyUtil.isNoEmpty(msg)){
                        this.addErrorMessage(data, msg);

                    }
                }
            }
        }
    }

    /**
     * Applies only to payment bills sourced from cfm_feebill. The payment total must equal the
     * receipt's actual amount, and the linked fee bill must be marked as settled.
     */
    private void feeBillRefundVerify(DynamicObject payBill, BigDecimal payAmtSum, BigDecimal actrecamt, ExtendedDataEntity data) {

        String paySourceBillType = payBill.getString("sourcebilltype");

        if (EmptyUtil.isNotEmpty(paySourceBillType) && "cfm_feebill".equals(paySourceBillType)) {
            if (payAmtSum.compareTo(actrecamt)!= 0) {
                this.addErrorMessage(data, ResManager.loadKDString("付款金额合计与收款金额不相等。", "ReceivingRefundAndReturnMoneyBackValidator_5", "fi-cas-opplugin", new Object[0]));
            }

            long feeBillId = payBill.getLong("sourcebillid");
            // Looks up the fee bill by the payment's sourcebillid, reading only its issettle flag.
            DynamicObject feeBill = QueryServiceHelper.queryOne("cfm_feebill", "id,issettle", new QFilter("id", "=", feeBillId).toArray());

            boolean issettle = feeBill.getBoolean("issettle");
            if (!issettle) {
                this.addErrorMessage(data, ResManager.loadKDString("业务单据关联的费用明细单未结算付款。", "ReceivingRefundAndReturnMoneyBackValidator_6", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
