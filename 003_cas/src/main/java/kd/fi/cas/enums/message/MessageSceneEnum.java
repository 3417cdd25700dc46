/*
 * Names message scenes by lowercase string keys; getValue exposes each key and carries the
 * SdkDeprecated marker.
 */
package kd.fi.cas.enums.message;

import kd.sdk.annotation.SdkDeprecated;

public enum MessageSceneEnum {

    CAS_PAYAPPLY_PAYSUCCESS("cas_payapply_paysuccess"),
    /** 付款申请单退单通知*/
    CAS_PAYAPPLY_BACKBILL("cas_payapply_backbill"),
    
    BEI_BANKPAYBILL_FAIL("bei_bankpaybill_fail")
    ;

    private String value;

    MessageSceneEnum(String value) {
        this.value = value;
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }
}
