/*
 * Holds the string keys for a claim bill's header, its entry rows and its write-back rows, as
 * public static final constants with no methods or state. The class extends nothing, so only the
 * keys declared here are reachable through its name. Several literals equal keys in
 * PaymentBillModel, such as billno, e_payableamt, e_discountamt and businesstype, so the same text
 * names fields in both classes.
 */
package kd.fi.cas.consts;

/**
 * 认领单字段常量
 *
 */
public class RecClaimBillModel {


    public final static String HEAD_billno = "billno"; //认领编号
    public final static String ORG = "org";//归属组织
    /**
     * The keys claimno and tradedetailno, on the next line, are separate, even though both carry
     * the same trailing comment.
     */
    public final static String CLAIMNO = "claimno";//流水号
    public final static String TRADEDETAILNO = "tradedetailno";//流水号
    public final static String BILLSTATUS = "billstatus";//认领单状态
    public final static String ACCOUNTBANK = "accountbank";//收款银行账号
    public final static String BANK = "bank";//收款银行
    public final static String TRADETIME = "tradetime";//交易时间
    public final static String DESCRIPTION = "description";//摘要
    public final static String CURRENCY = "currency";//币别
    public final static String REAMOUNT = "reamount";//收款金额
    public final static String OPPUNIT = "oppunit";//对方单位
    public final static String OPPBANKNUMBER = "oppbanknumber";//对方账号
    public final static String OPPBANK = "oppbank";//对方开户行
    public final static String DETAILID = "detailid";//明细ID
    public final static String DATASOURCE = "datasource";//数据来源
    public final static String CLAIMEDAMOUNT = "claimedamount";//已认领金额
    public final static String CLAIMSTATUS = "claimstatus";//认领状态
    public final static String UNCLAIMAMOUNT = "unclaimamount";//未认领金额
    public final static String BIZDATE = "bizdate";//编辑页面该字段是银行交易时间
    /**
     * The key recpaytype and CLAIMTYPE (claimtype) are separate keys that share one trailing
     * comment. CLAIMTYPEID adds id to claimtype.
     */
    public final static String RECPAYTYPE = "recpaytype";//认领类型
    public final static String PAYMENTTYPE = "paymenttype";//付款类型
    public final static String RECPAYER = "recpayer";//收款单位
    public final static String SETTLECOREBILLTYPE = "settlecorebilltype";//结算源单类型
    public final static String UNSETTLECOREBILLTYPE = "unsettlecorebilltype";//非结算源单类型
    public final static String MULTICOREBILLTYPE = "multicorebilltype";//多源单类型
    public final static String FEE = "fee";//手续费
    public final static String CREATOR="creator";//创建人
    public final static String E_CLAIMPERSON="e_claimperson";//认领人
    public final static String E_SETTLEORG="e_settleorg";//实收组织

    /**
     * The literal e_corebilltype is the same text as PaymentBillModel.ENTRY_COREBILLTYPE.
     */
    public final static String E_COREBILLTYPE="e_corebilltype";//核销源单类型
    /**
     * The five conbill keys have no e_ prefix, unlike most entry keys in this class.
     */
    public final static String ENTRY_CONBILLENTITY = "conbillentity"; //线上核销实体编码
    public final static String ENTRY_CONBILLNUMBER = "conbillnumber";  //线上核销源单号
    public final static String ENTRY_CONBILLROWNUM = "conbillrownum";  //线上核销行号
    public final static String ENTRY_CONBILLID = "conbillid";			 //线上核销源单ID
    public final static String ENTRY_CONBILLENTRYID = "conbillentryid";//线上核销源单分录ID


    /**
     * The entry keys from here down to E_REMARK use the e_ prefix. SOURCEID, SOURCETYPE and
     * CLAIMUSERS, which follow them, do not.
     */
    public static final String E_COREBILLNO = "e_corebillno";
    public static final String E_COREBILLENTRYSEQ = "e_corebillentryseq";
    public static final String E_ITEMNAME = "e_itemname";
    public static final String E_MATERIAL = "e_material";
    public static final String E_RECEIVABLEAMT = "e_receivableamt";
    public static final String E_DISCOUNTAMT = "e_discountamt";
    public static final String E_FEE = "e_fee";
    public static final String E_ACTAMT = "e_actamt";
    public static final String E_PROJECT = "e_project";
    public static final String E_FUNDFLOWITEM = "e_fundflowitem";
    public static final String E_SALEMAN = "e_saleman";
    public static final String E_REMARK = "e_remark";
    public static final String SOURCEID = "sourceid";
    public static final String SOURCETYPE = "sourcetype";
    public static final String CLAIMUSERS = "claimusers";

    public final static String JOINCLAIM="joinclaim";//是否允许多人认领
    public final static String JOINUNIT="joinunit";//参与单位
    public final static String JOINRULE="joinrule";//核销规则

    public final static String CLAIMTYPE="claimtype";//认领类型
    public final static String CLAIMTYPEID="claimtypeid";//认领类型ID
    public final static String HANDLESTATUS="handlestatus";//处理状态
    public final static String ENTRYENTITY="entryentity";//行 核销单分录
    /**
     * This is a dotted path: the part before the dot is the text of ENTRYENTITY, and the part
     * after is e_handlestatus. The string is a literal, not built from ENTRYENTITY, so changing
     * ENTRYENTITY alone leaves this path naming the old entry.
     */
    public final static String ENTRYENTITY_E_HANDLESTATUS="entryentity.e_handlestatus";//行 处理状态

    public final static String CLAIMAMOUNT="claimamount";//认领金额
    public final static String PAYENTITY="payentity";//回写分录
    /**
     * The key E_PAYDISCOUNTAMT inserts pay into e_discountamt, and E_PAYACTAMT inserts pay into
     * e_actamt. This keeps the write-back keys apart from E_DISCOUNTAMT and E_ACTAMT.
     */
    public final static String E_PAYABLEAMT="e_payableamt";//应收金额
    public final static String E_PAYDISCOUNTAMT="e_paydiscountamt";//减免金额
    public final static String E_PAYACTAMT="e_payactamt";//实收金额

    public final static String ENTRY_CLAIMDIMENSION="claimdimension";//认领维度
    public final static String ENTRY_CLAIMCOMTROL="claimcomtrol";//管控策略
    /**
     * The key recorg is a header key with no counterpart in PaymentBillModel.
     */
    public final static String HEAD_REC_ORG = "recorg";
    public final static String HEAD_BUSINESS_TYPE = "businesstype";
  }
