/*
 * Locks receivable entry amounts on bills whose source is ar_finarbill, and tells whether a source
 * type is an AR or AP bill.
 */
package kd.fi.cas.business.arap;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.helper.CasHelper;

/**
 * 收款单相关辅助类
 */
public class ArApRecHelper {

    /**
     * Applies the single-bill ar_finarbill check to each bill in turn.
     */
    public static void lockEntryAmtForApBill(DynamicObject[] bills){
        for (DynamicObject info : bills) {
            lockEntryAmtForArBill(info);
        }
    }

    public static void lockEntryAmtForArBill(DynamicObject info){
        String sourceBillType = info.getString("sourcebilltype");
        // Bills with an empty source type, or with any type other than ar_finarbill, are left
        // unchanged.
        if(CasHelper.isEmpty(sourceBillType)){return;}
        if(sourceBillType.equals("ar_finarbill")){
            DynamicObjectCollection entryColl = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                // Receipts lock the receivable amount rather than a payable amount, and no
                // unsettled amount is set.
                entry.set("e_lockAmt", entry.getBigDecimal("e_receivableamt"));
                entry.set("e_unlockAmt", BigDecimal.ZERO);
            }
        }
    }

    public static boolean isArAp(String sourceType) {
        return "ap_finapbill".equals(sourceType) || "ar_finarbill".equals(sourceType);
    }

}
