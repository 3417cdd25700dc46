/*
 * Lists the string keys of cash management parameters. They cover journal and cash flow sources,
 * bank account sources, payee, payer and bank value rules for payment and receipt bills,
 * write-back switches, refund options and claim settings. The class only holds public static final
 * String values; most keys are cs plus a number, and the Java name mirrors the value in upper
 * case. Four-digit keys such as cs1041 to cs1052 sit beside three-digit ones, so the numbers do
 * not form one sequence. Keys outside that scheme, such as refundandrepay or bank_auto_refund, are
 * descriptive lower-case strings, and DETAIL_TO_REC_AUTO_REFUND maps to the shorter
 * detail_auto_refund.
 */
package kd.fi.cas.consts;

/**
 * @Description 资金参数常量
 */
public class CashParamConstants {
    /** 日记账科目来源 **/
    public static final String CS001 = "cs001";
    /** 现金流量项目来源 */
    public static final String CS047 = "cs047";
    /** 现金流量方向 */
    public static final String CS048 = "cs048";
    /** 现金流量栏目 */
    public static final String CS103 = "cs103";

    /**
     * Key cs127, declared between CS103 and CS104, out of numeric order.
     */
    public static final String CS127 = "cs127";
    /** 经济业务参数 */
    public static final String CS104 = "cs104";

    /**日记账生成规则  */
    public static final String CS106  = "cs106";

    /**
     * These two keys use a be prefix instead of cs.
     */
    public static final String BE001="be001";
    public static final String BE002="be002";
    /**
     * 银行账户来源_结算号码 bankaccount finance
     */
    public static final String CS087 = "cs087";
    /**
     * 银行账户来源_银行账户 bdim
     */
    public static final String CS092 = "cs092";
    /**
     * 银行账户来源_单据字段 来源字段取值规则字段
     */
    public static final String CS093 = "cs093";

    /**
     * 银行账户来源_动态获取
     */
    public static final String CS088 = "cs088";

    /** 付款单 收款人类型  */
    public static final String CS107  = "cs107";
    /** 付款单 收款人取值规则  */
    public static final String CS108  = "cs108";
    /** 付款单 付款人类型  */
    public static final String CS109  = "cs109";
    /** 付款单 付款人取值规则  */
    public static final String CS110  = "cs110";
    /** 付款单 对方账号类型  */
    public static final String CS111  = "cs111";
    /** 付款单 付款银行取值规则  */
    public static final String CS112  = "cs112";
    /** 付款单 付款银行自定义  */
    public static final String CS113  = "cs113";
    /** 付款单 对方银行取值规则  */
    public static final String CS115  = "cs115";
    /** 付款单 对方银行自定义  */
    public static final String CS114  = "cs114";

    /** 付款单 收款银行取值规则  */
    public static final String CS116  = "cs116";
    /** 付款单 收款银行自定义  */
    public static final String CS117  = "cs117";
    /** 付款单 己方银行取值规则  */
    public static final String CS118  = "cs118";
    /** 收款单 付款人类型  */
    public static final String CS095  = "cs095";
    /** 收款单 付款人取值规则  */
    public static final String CS096 = "cs096";

    /** 分录收款单号类型  */
    public static final String CS119 = "cs119";
    /** 分录收款单号取值规则  */
    public static final String CS120 = "cs120";

    /** 生成日记账时允许差额  */
    public static final String CS099 = "cs099";

    /**   代收客户明细应收计划回写应收  */
    public static final  String CS1041="cs1041";

    /**   代收客户明细应收计划回写应付  */
    public static final  String CS1042="cs1042";

    /**   代付供应商明细应付计划回写应付  */
    public static final  String CS1043="cs1043";

    /**   代付供应商明细应付计划回写应收  */
    public static final  String CS1044="cs1044";
    /**   结算中心供应商付款对账生成代收客户明细  */
    public static final  String CS1045="cs1045";
    /**   结算中心客户收款对账生成代付供应商明细  */
    public static final  String CS1046="cs1046";
    /**   金额必须大于0  */
    public static final  String CS1050="cs1050";
    /**   生成日记账，是否强制更新收支单据单据号  **/
    public static final String CS126 = "cs126";

    /** 收款处理规则：按收款编码分别处理||收款合并处理||收款编码按字符排序合并 **/
    public static final String CS195 = "cs195";

    /** 是否收款默认全收全冲 */
    public static final String CS1051 = "cs1051";

    /** 应收付回写凭证时收付款单据类型勾选全部 */
    public static final String  SELECTALLPAYERTYPE  = "selectallpayertype";

    /**
     * Payee counterpart of SELECTALLPAYERTYPE above; the two names and values differ only in payer
     * versus payee.
     */
    public static final String  SELECTALLPAYEETYPE  = "selectallpayeetype";

    /** 日记账按什么维度生成红字凭证 */
    public static final String CS128 = "cs128";

    /** 退款重付 */
    public static final String REFUNDANDREPAY = "refundandrepay";

    /** 银行自动退款 */
    public static final String BANK_AUTO_REFUND = "bank_auto_refund";

    /** 明细自动退款 */
    public static final String DETAIL_TO_REC_AUTO_REFUND = "detail_auto_refund";

    /**
     * Declared final static, like CLAIM_PART_CONFIRM and INTERNAL_ACCOUNT_SOURCE below; the order
     * of the modifiers has no effect.
     */
    public final static String RECLAIM_REDVIRTUAL = "reclaim_redvirtual";

    /** 默认虚拟结算方式 */
    public static final String DEFAULT_VIRTUAL_SETTTYPE = "default_virtual_setttype";

    /** 认领部分确认 */
    public final static String CLAIM_PART_CONFIRM="claimpartconfirm";


    /** 内部账号对方单位字段来源参数 **/
    public final static String INTERNAL_ACCOUNT_SOURCE="internalaccsource";

    /**
     * Four-digit key cs1052, in the same style as CS1041 to CS1051.
     */
    public final static String CS1052 = "cs1052";
}
