/*
 * Holds the lowercase keys of notification templates for payment applications, payment bills,
 * agent payment bills and bank payment results, each key ending in _notice.
 */
package kd.fi.cas.enums.message;

public enum MessageTemplateEnum {

    /**
     * A key need not echo its constant name: this one maps to cas_payapplybill_paysuccess_notice
     * rather than a cas_payapply prefix.
     */
    CAS_PAYAPPLY_PAYSUCCESS("cas_payapplybill_paysuccess_notice"),
    /**付款申请单退单通知*/
    CAS_PAYAPPLY_BACKBILL("cas_payapplybill_backbill_notice"),
    /**付款单退单消息通知*/
    CAS_PAYBILL_BITBACK("cas_paybill_bitback_notice"),
    CAS_PAYBILL_RENOTE("cas_paybill_renote_notice"),
    /**付款单退款消息通知*/
    CAS_PAYBILL_REFUND("cas_paybill_refund_notice"),
    /**代发单重发失败通知*/
    CAS_AGENTPAYBILL_RENOTE("cas_agentpaybill_renote_notice"),
    /**代发单退款通知*/
    CAS_AGENTPAYBILL_REFUND("cas_agentpaybill_refund_notice"),
    /**代发单退单通知*/
    CAS_AGENTPAYBILL_BITBACK("cas_agentpaybill_bitback_notice"),
    
    //银企互联代发
    /**支付失败*/
    BEI_BANKAGENTPAY_PAYFAIL("bei_bankagentpay_payfail_notice"),
    /**部分支付失败*/
    BEI_BANKAGENTPAY_PARTPAYFAIL("bei_bankagentpay_partpayfail_notice"),
    /**支付状态待确认*/
    BEI_BANKAGENTPAY_NOTCONFIRM("bei_bankagentpay_notconfirm_notice"),
    /**支付状态待确认*/
    BEI_BANKPAYBILL_NOTCONFIRM("bei_bankpaybill_notconfirm_notice"),
    /**支付失败*/
    BEI_BANKPAYBILL_PAYFAIL("bei_bankpaybill_payfail_notice"),
    /**
     * The lone semicolon closes the constant list after the trailing comma on the last entry, so
     * new constants can be added above it.
     */
    ;

    private String value;

    MessageTemplateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
