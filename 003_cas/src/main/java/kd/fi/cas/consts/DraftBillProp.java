/*
 * Names the property keys of a draft bill entity. These cover header and audit fields, currency
 * and amount fields, and then the bill's own details, such as type, number, dates, status,
 * acceptor, endorsee, source, pool and bank account. Every member is a public static final String
 * with no behaviour. Most names carry a HEAD_ prefix, and some names differ from their values:
 * HEAD_NUMBER holds billno and HEAD_ACCEPTORGANIZATION holds recbody. The lock keys pair a source
 * bill type with a source bill id.
 */
package kd.fi.cas.consts;

/**
 * @Description: 票据实体属性
 */
public class DraftBillProp {

    // 头部
    public static final String HEAD_ID = "id";
    public static final String HEAD_ORG = "org";
    public static final String HEAD_COMPANY = "company";
    public static final String HEAD_BIZDATE = "bizdate";
    /**
     * Holds billno, not number, even though the name says NUMBER.
     */
    public static final String HEAD_NUMBER = "billno";
    public static final String HEAD_NAME = "name";
    public static final String HEAD_STATUS = "billstatus";
    /**
     * The create, modify and audit fields each come as a time key followed by a user key.
     */
    public static final String HEAD_CREATETIME = "createtime";
    public static final String HEAD_CREATOR = "creator";
    public static final String HEAD_MODIFYTIME = "modifytime";
    public static final String HEAD_MODIFIER = "modifier";
    /**
     * HEAD_AUDITTIME maps to auditdate, so the stored field is named as a date.
     */
    public static final String HEAD_AUDITTIME = "auditdate";
    public static final String HEAD_AUDITOR = "auditor";
    /**
     * 基础币别
     */
    public static final String BASECURRENCY = "basecurrency";
    /**
     * 本位币
     */
    public static final String HEAD_STANDARDCURRENCY = "standardcurrency";
    /**
     * 币别
     */
    public static final String HEAD_CURRENCY = "currency";
    /**
     * 汇率
     */
    public static final String HEAD_EXCHANGE = "exchangerate";
    /**
     * 汇率表
     */
    public static final String HEAD_EXRATETABLE = "exratetable";
    /**
     * 票面金额
     */
    public static final String HEAD_AMOUNT = "amount";

    /**
     * 本位币金额
     */
    public static final String HEAD_LOCAMT = "locamt";

    /**
     * One of the few keys without the HEAD_ prefix, along with BASECURRENCY.
     */
    public static final String DESCRIPTION = "description";

    // 票据头信息

    public static final String HEAD_LOANORG = "loanorg";
    /**
     * 票据类型
     */
    public static final String HEAD_DRAFTBILLTYPE = "draftbilltype";
    /**
     * 收款人类型
     */
    public static final String HEAD_PAYEETYPE = "payeetype";

    /**
     * 票据号码
     */
    public static final String HEAD_DRAFTBILLNO = "draftbillno";

    /**
     * 出票日期
     */
    public static final String HEAD_ISSUEDATE = "issuedate";
    /**
     * 票据到期日期
     */
    public static final String HEAD_DRAFTBILLEXPIREDATE = "draftbillexpiredate";
    /**
     * 是否付息
     */
    public static final String HEAD_ISPAYINTEREST = "ispayinterest";
    /**
     * 是否可转让
     */
    public static final String HEAD_ISTRANSFER = "istransfer";
    /**
     * 承兑号码
     */
    public static final String HEAD_ACCEPTNO = "acceptno";
    /**
     *票据状态
     */
    public static final String HEAD_DRAFTBILLSTATUS = "draftbillstatus";
    /**
     *票据具体流转状态
     */
    public static final String HEAD_USE = "use";
    /**
     * 承兑机构
     */
    public static final String HEAD_ACCEPTORGANIZATION = "recbody";
    /**
     * 被背书人
     */
    public static final String HEAD_BEENDOSOR = "beendorsor";
    /**
     * 来源
     */
    public static final String HEAD_SOURCE = "source";
    /**
     * 单据类型
     */
    public static final String HEAD_BILLTYPE = "billtype";
    /**
     * 登记方式
     */
    public static final String HEAD_RPTYPE = "rptype";
    /**
     * 是否票据背书支付
     */
    public static final String HEAD_ISENDORSEPAY = "isendorsepay";
    /**
     * 锁定来源单据类型
     */
    public static final String HEAD_LOCKSOURCEBILLTYPE = "locksourcebilltype";
    /**
     * 锁定来源单据id
     */
    public static final String HEAD_LOCKSOURCEBILLID = "locksourcebillid";
    /**
     * 票据池
     */
    public static final String HEAD_BILLPOOL = "billpool";

    /**
     * 银行账户
     */
    public static final String HEAD_BANK_ACCOUNT="bankaccount";

    /**
     * 移入票据池时间
     */
    public static final String HEAD_INTOPOOLTIME="intopooltime";

    /**
     * 是否分配票据池过来的票据
     */
    public static final String HEAD_ISFROMALLOC="isfromalloc";

    /**
     * 内部背书付款单id
     */
    public static final String HEAD_INNERENDORSECASPAYID="innerendorsecaspayid";
}
