/*
 * Defines the write-back operation codes and turns a code into a localized display name. Each
 * constant holds a case-sensitive code string. The instance getName passes that code to the static
 * getName(String), which matches it exactly in a switch. Each match loads a resource string from
 * the fi-cas-business project, keyed WriteBackOperateEnum_N, with the Chinese text as its default.
 * Codes that have no case, such as "cancelRenote", "syncstatus", "receiveValidate" or
 * "refundValidate", get an empty string. "reback" and "chargeback" share one display name.
 */
package kd.fi.cas.business.writeback.consts;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum WriteBackOperateEnum {
    /**
     * 付款
     */
    PAY("pay"),
    /**
     * The code uses camel case ("cancelPay"), while CANCELRECEIVE below uses "cancelreceive";
     * getName compares exactly, so the spelling of each code must stay as written.
     */
    CANCELPAY("cancelPay"),
    RENOTE("renote"),
    REBACK("reback"),
    REFUND("refund"),

    RECEIVE("receive"),
    CANCELRECEIVE("cancelreceive"),

    /**
     * RECEIVEVALIDATE and CANCELRECEIVEVALIDATE have no case in getName, so their display name is
     * an empty string.
     */
    RECEIVEVALIDATE("receiveValidate"),
    CANCELRECEIVEVALIDATE("cancelreceiveValidate"),

    SAVE("save"),
    SUBMIT("submit"),
    UNSUBMIT("unsubmit"),
    DELETE("delete"),

    CANCELPAYVALIDATE("cancelPayValidate"),
    PAYVALIDATE("payValidate"),

    SUBMITVALIDATE("submitValidate"),

    SAVEVALIDATE("saveValidate"),
    /**
     * The display name for "unSettleValidate" is the receipt bill's cancel-receipt validation, not
     * a settlement name.
     */
    UNSETTLEVALIDATE("unSettleValidate"),

    /**
     * 取消退票
     */
    CANCELRENOTE("cancelRenote"),
    /**
     * 取消退款
     */
    CANCELREFUND("cancelRefund"),
    /**
     * 付款失败
     */
    FAIL("fail"),
    /**
     * 填充票据
     */
    FILLBILL("fillbill"),
    /**
     * 清空票据
     */
    EMPTYBILL("emptybill"),
    /**
     * 填充凭证
     */
    FILL("fill"),
    /**
     * 清空凭证
     */
    EMPTY("empty"),
    /**
     * 退单
     */
    CHARGEBACK("chargeback"),
    /**
     * 同步单据状态
     */
    SYNCSTATUS("syncstatus"),
    /**
     * 取消退票校验
     */
    CANCELRENOTEVALIDATE("cancelRenoteValidate"),
    /**
     * 取消退款校验
     */
    CANCELREFUNDVALIDATE("cancelRefundValidate"),
    /**
     * 退票校验
     */
    RENOTEVALIDATE("renoteValidate"),
    /**
     * 退款校验
     */
    REFUNDVALIDATE("refundValidate"),
    /**
     * 取消退款
     */
    REFUNDCANCEL("refundcancel"),
    /**
     * 兑换校验
     */
    EXCHANGEVALIDATE("exchangeValidate"),

    /**
     * EXCHANGE and CANCELEXCHANGE have display names, while EXCHANGEVALIDATE above has none and
     * resolves to an empty string.
     */
    EXCHANGE("exchange"),

    CANCELEXCHANGE("cancelexchange"),

    /**
     * 退单校验
     */
    CHARGEBACKVALIDATE("chargebackValidate"),
    /**
     * RECSUREVALIDATE's display name is the receipt bill's confirm-receipt validation.
     */
    RECSUREVALIDATE("recSureValidate")
    ,
    UNSUBMITVALIDATE("unsubmitValidate"),
    AUDITVALIDATE("auditValidate"),
    COMMITTOBEVALIDATE("committobeValidate"),
    COMMITBEIFMVALIDATE("commitbeifmValidate"),
    RECBOOKVALIDATE("recbookValidate"),
    ENDORSEVALIDATE("endorseValidate"),
    DELETEVALIDATE("deleteValidate"),
    UNAUDITVALIDATE("unauditValidate"),

    /**
     * The lone semicolon ends the constant list so that the field and methods can follow.
     */
    ;
    /**
     * The code string is assigned only by the constructor, and nothing shown reassigns it.
     */
    private String value;

    WriteBackOperateEnum(String value) {
        this.value = value;
    }

    /**
     * 获取操作的英文标识
     */
    @SdkDeprecated
    public String getValue() {
        // This still returns the raw code even though it is marked SdkDeprecated.
        return this.value;
    }

    /**
     * 获取操作的中文名称
     */
    public String getName() {
        // This resolves through the static switch, so a constant without a case, such as
        // SYNCSTATUS, returns "".
        return getName(this.value);
    }

    /**
     * A switch on a null String throws NullPointerException, so value must be non-null; an unknown
     * code falls to default.
     */
    public static String getName(String value) {
        switch (value) {
            case "pay":
                // The arguments are the default text, the resource key, the resource project, and
                // an empty argument array for formatting.
                return ResManager.loadKDString("付款", "WriteBackOperateEnum_0", "fi-cas-business", new Object[0]);
            case "cancelPay":
                return ResManager.loadKDString("取消付款", "WriteBackOperateEnum_1", "fi-cas-business", new Object[0]);
            case "renote":
                return ResManager.loadKDString("退票", "WriteBackOperateEnum_2", "fi-cas-business", new Object[0]);
            case "reback":
            // "reback" falls through to the "chargeback" case, so both return the chargeback text
            // under key WriteBackOperateEnum_3.
            case "chargeback":
                return ResManager.loadKDString("退单", "WriteBackOperateEnum_3", "fi-cas-business", new Object[0]);
            case "refund":
                return ResManager.loadKDString("退款", "WriteBackOperateEnum_4", "fi-cas-business", new Object[0]);
            case "receive":
                return ResManager.loadKDString("收款", "WriteBackOperateEnum_5", "fi-cas-business", new Object[0]);
            case "cancelreceive":
                // Key WriteBackOperateEnum_19 belongs to cancelreceive; chargebackValidate uses
                // the separate key WriteBackOperateEnum_19_1.
                return ResManager.loadKDString("取消收款", "WriteBackOperateEnum_19", "fi-cas-business", new Object[0]);
            case "save":
                return ResManager.loadKDString("保存", "WriteBackOperateEnum_6", "fi-cas-business", new Object[0]);
            case "submit":
                return ResManager.loadKDString("提交", "WriteBackOperateEnum_7", "fi-cas-business", new Object[0]);
            case "unsubmit":
                return ResManager.loadKDString("撤销", "WriteBackOperateEnum_20", "fi-cas-business", new Object[0]);
            case "delete":
                return ResManager.loadKDString("删除", "WriteBackOperateEnum_8", "fi-cas-business", new Object[0]);
            case "cancelPayValidate":
                return ResManager.loadKDString("取消付款校验", "WriteBackOperateEnum_9", "fi-cas-business", new Object[0]);
            case "payValidate":
                return ResManager.loadKDString("付款校验", "WriteBackOperateEnum_10", "fi-cas-business", new Object[0]);
            case "submitValidate":
                return ResManager.loadKDString("提交校验", "WriteBackOperateEnum_21", "fi-cas-business", new Object[0]);
            case "unSettleValidate":
                return ResManager.loadKDString("收款单取消收款校验。", "WriteBackOperateEnum_11", "fi-cas-business", new Object[0]);
            case "fail":
                return ResManager.loadKDString("付款失败", "WriteBackOperateEnum_12", "fi-cas-business", new Object[0]);
            case "fillbill":
                return ResManager.loadKDString("填充票据", "WriteBackOperateEnum_13", "fi-cas-business", new Object[0]);
            case "emptybill":
                return ResManager.loadKDString("清空票据", "WriteBackOperateEnum_14", "fi-cas-business", new Object[0]);
            case "fill":
                return ResManager.loadKDString("填充凭证", "WriteBackOperateEnum_15", "fi-cas-business", new Object[0]);
            case "empty":
                return ResManager.loadKDString("清空凭证", "WriteBackOperateEnum_16", "fi-cas-business", new Object[0]);
            case "exchange":
                return ResManager.loadKDString("兑换", "WriteBackOperateEnum_17", "fi-cas-business", new Object[0]);
            case "cancelexchange":
                return ResManager.loadKDString("取消兑换", "WriteBackOperateEnum_18", "fi-cas-business", new Object[0]);
            case "chargebackValidate":
                // The _19_1 and _20_1 suffixes keep these keys distinct from
                // WriteBackOperateEnum_19 and WriteBackOperateEnum_20, which serve cancelreceive
                // and unsubmit.
                return ResManager.loadKDString("退单校验", "WriteBackOperateEnum_19_1", "fi-cas-business", new Object[0]);
            case "recSureValidate":
                return ResManager.loadKDString("收款单确认收款校验", "WriteBackOperateEnum_20_1", "fi-cas-business", new Object[0]);
                // auditValidate uses key WriteBackOperateEnum_29 and sits out of key order; its
                // deeper indentation does not change the switch.
                case "auditValidate":
                    return ResManager.loadKDString("审核校验", "WriteBackOperateEnum_29", "fi-cas-business", new Object[0]);
            case "unsubmitValidate":
                return ResManager.loadKDString("撤销校验", "WriteBackOperateEnum_22", "fi-cas-business", new Object[0]);
            case "unauditValidate":
                return ResManager.loadKDString("反审核校验", "WriteBackOperateEnum_23", "fi-cas-business", new Object[0]);
            case "committobeValidate":
                return ResManager.loadKDString("提交银企校验", "WriteBackOperateEnum_24", "fi-cas-business", new Object[0]);
            case "commitbeifmValidate":
                return ResManager.loadKDString("提交内部金融核校验", "WriteBackOperateEnum_25", "fi-cas-business", new Object[0]);
            case "recbookValidate":
                return ResManager.loadKDString("开票登记校验", "WriteBackOperateEnum_26", "fi-cas-business", new Object[0]);
            case "endorseValidate":
                return ResManager.loadKDString("背书校验", "WriteBackOperateEnum_27", "fi-cas-business", new Object[0]);
            case "deleteValidate":
                return ResManager.loadKDString("删除校验", "WriteBackOperateEnum_28", "fi-cas-business", new Object[0]);

            // Unknown codes return "" rather than throwing, so getName("syncstatus") yields an
            // empty string.
            default:
                return "";
        }
    }
}
