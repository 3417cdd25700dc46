/*
 * Validates each receipt bill in two stages: RecBillSaveImpl_validate checks that a bill generated
 * from a bank transaction (bei_intelrec) or claim notice (cas_claimcenterbill) still has that
 * source record, and, for a single bank transaction, that the amounts match. isNotIniOrg then
 * checks that the bill's org can supply a base currency. Each helper returns an empty string or
 * null on pass and a localized message on failure. validate records at most one message per bill,
 * because the second stage runs only when the first passes.
 */
package kd.fi.cas.validator.receivingbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.xnyos.XnyosCommonUtil;

/**
 * Checks each submitted receipt bill: first its link to a bank transaction or claim notice, then
 * that its org has a base currency; each failing bill is reported and later bills are still checked.
 */
public class ReceivingIntelRecValidator extends AbstractValidator {
    @Override
    public void validate() {
        //提交的单据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // A null or empty result means the bill passed; null is returned for bills that
            // XnyosCommonUtil flags as transfer bills.
            String errInfo=RecBillSaveImpl_validate(info);
            if(!StringUtils.isEmpty(errInfo)){
                this.addErrorMessage(dataEntity,errInfo);
                // continue moves on to the next bill, so bills after a failing one are still
                // checked.
                continue;
            }
            errInfo= isNotIniOrg(info);
            if(!StringUtils.isEmpty(errInfo)){
                this.addErrorMessage(dataEntity,errInfo);
                continue;
            }
            if (!StringUtils.isEmpty(errInfo)) {
                this.addErrorMessage(dataEntity, errInfo);
            }

        }
    }
    /**
     * The currency check runs only for bills with a source bill type or for the cas_paybill
     * entity. A bill that already carries a base currency passes without a lookup; otherwise a
     * null base currency from OrgHelper for the bill's org means the org has not been initialised.
     */
    private String isNotIniOrg(DynamicObject recBill) {
        String sourceBillType = recBill.getString("sourcebilltype");
        String formID = recBill.getDataEntityType().getName();
        if(!CasHelper.isEmpty(sourceBillType) || "cas_paybill".equals(formID)){
            Long baseCurrencyId=DynamicObjectHelper.getPk(recBill, "basecurrency");
            if(CasHelper.isEmpty(baseCurrencyId)){
                Long orgId = DynamicObjectHelper.getPk(recBill, "org");
                DynamicObject baseCurrency=OrgHelper.getBaseCurrency(orgId);
                if(baseCurrency==null){
                    return ResManager.loadKDString("组织未进行初始设置，不能保存单据。", "RecBillSaveImpl_1", "fi-cas-business", new Object[0]);
                }
            }

        }
        return "";
    }
    /**
     * Returns null for flagged transfer bills, which validate treats as passing because it tests
     * with StringUtils.isEmpty.
     */
    private String RecBillSaveImpl_validate(DynamicObject info) {
        //银企标志不用判断校验
        if (XnyosCommonUtil.isXnyosTransBill(info)) {
            return null;
        } else {
            String sourceBillType = info.getString("sourcebilltype");
            long sourceBillId = info.getLong("sourcebillid");
            String sourceBillNumbers = info.getString("sourcebillnumber");
            // Counts the source bill numbers: "A" gives length 1, and "A,B" gives length 2.
            String[] split = sourceBillNumbers.split(",");
            // Both the source type and a source id must be present; otherwise no source check runs
            // and the bill passes.
            if(!CasHelper.isEmpty(sourceBillType) && !CasHelper.isEmpty(sourceBillId) ){
                if("bei_intelrec".equals(sourceBillType)) {
                    DynamicObject intelrecObj;
                    try {
                        // A failing query is reported as the source transaction no longer
                        // existing, as is a null result.
                        intelrecObj = QueryServiceHelper.queryOne(sourceBillType, "creditamount", new QFilter("id", "=", sourceBillId).toArray());
                    } catch (RuntimeException e) {
                        return ResManager.loadKDString("当前单据为银行交易明细生成的收款单，但对应的交易明细数据已不存在。", "RecBillSaveImpl_3", "fi-cas-business", new Object[0]);
                    }
                    if (intelrecObj == null) {
                        return ResManager.loadKDString("当前单据为银行交易明细生成的收款单，但对应的交易明细数据已不存在。", "RecBillSaveImpl_3", "fi-cas-business", new Object[0]);
                    }
                    if (intelrecObj != null) {
                        BigDecimal creditamount = intelrecObj.getBigDecimal("creditamount");
                        BigDecimal actrecamt = info.getBigDecimal("actrecamt");
                        DynamicObject currency = info.getDynamicObject("currency");
                        // Default currency symbol for the message when the bill has no currency
                        // set.
                        String sign = "￥";
                        if(currency != null){
                            sign = currency.getString("sign");
                        }
                        // Equality is enforced only when the bill comes from one transaction; with
                        // merged sources such as "A,B", the length is 2 and the amount comparison
                        // is skipped.
                        if(split.length<=1){
                            // compareTo ignores scale, so 100.00 and 100 count as equal. On a
                            // mismatch, the sign and credit amount fill %1$s and %2$s, giving for
                            // example "￥ 100.00".
                            if(creditamount.compareTo(actrecamt) != 0 ){
                                return String.format(ResManager.loadKDString("当前单据为银行交易明细生成的收款单，实收金额需等于交易明细的收款金额（%1$s %2$s）。", "RecBillSaveImpl_4", "fi-cas-business", new Object[0]),sign,creditamount);
                            }
                        }
                    }
                }else {
                    // Source types other than these two pass without a lookup.
                    if("cas_claimcenterbill".equals(sourceBillType)){
                        try {
                            // A null result or an exception counts as a missing claim
                            // notice.
                            if (QueryServiceHelper.queryOne(sourceBillType, "reamount", new QFilter("id", "=", sourceBillId).toArray()) == null) {
                                return ResManager.loadKDString("当前单据为认领通知单生成的收款单，但对应的认领通知单数据已不存在。", "RecBillSaveImpl_5", "fi-cas-business", new Object[0]);
                            }
                        } catch (RuntimeException e) {
                            return ResManager.loadKDString("当前单据为认领通知单生成的收款单，但对应的认领通知单数据已不存在。", "RecBillSaveImpl_5", "fi-cas-business", new Object[0]);
                        }
                    }
                }
            }
        }
        // An empty string signals that every applicable check passed.
        return "";
    }

}
