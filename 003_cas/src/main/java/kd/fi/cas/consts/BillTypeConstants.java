package kd.fi.cas.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 常用单据类型ID常量
 *
 * @deprecated 有需要请使用单据类型接口来获取。
 *
 */
@SdkDeprecated
public class BillTypeConstants {


    /**
     * 付款单_采购
     */
    public static final Long PAYBILL_PUR = 326564972232466432L;

    /**
     * 付款单_费用
     */
    public static final Long PAYBILL_EXP = 412684651098812416L;

    /**
     * 付款单_其他类
     */
    public static final Long PAYBILL_OTR = 326579915841364992L;
    /**
     * 付款单 — 集客
     */
    public static final Long PAYBILL_SYN = 993266082510901248L;

    /**
     * 付款单 — 现金
     */
    public static final Long PAYBILL_CASH = 994841465307916288L;

    /**
     * 付款单_分期垫款
     */
    public static final Long PAYBILL_SPAN = 1257237460727909376L;

    /**
     * 付款单_数字货币
     */
    public static final Long PAYBILL_DCEP = 1871125312411385856L;
}
