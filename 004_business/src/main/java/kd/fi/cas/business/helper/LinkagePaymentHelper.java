/*
 * Decides whether a bill needs linked payment by checking its settlement type. Types in a fixed
 * set never need it, and any other type takes the is_linkage_payment flag stored on the settlement
 * type record.
 */
package kd.fi.cas.business.helper;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.enums.SettleMentTypeEnum;

public class LinkagePaymentHelper {
    /**
     * These eight settlement type values always make isLinkagePayment return false, whatever their
     * linkage flag says.
     */
    private static final Set<String> settlementTypeList =Sets.newHashSet(SettleMentTypeEnum.MONEY.getValue(),
            SettleMentTypeEnum.PROMISSORY.getValue(), SettleMentTypeEnum.CHECK.getValue(),
            SettleMentTypeEnum.COLLECT.getValue(), SettleMentTypeEnum.DRAFT.getValue(),
            SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue(),
            SettleMentTypeEnum.VIRTUAL.getValue());


    /**
     * 判断是否需要联动付款
     */
    public static boolean isLinkagePayment(DynamicObject info) {
        DynamicObject settleType = info.getDynamicObject("settletype");
        boolean isLinkagePayment=false;
        // A bill without a settletype is never treated as a linked payment.
        if (settleType!=null){
            String settlementType = settleType.getString("settlementtype");
            // 列表中的结算方式不需要联动付款
            if (!settlementTypeList.contains(settlementType)){
                // Only settlement types outside the set reach the stored flag.
                isLinkagePayment=settleType.getBoolean("is_linkage_payment");
            }
        }
        return isLinkagePayment;
    }
}
