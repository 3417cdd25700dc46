/*
 * Holds only public string constants, with no methods and no state. Each constant is a field or
 * entry key such as billno, org, reamount, claimstatus or unclaimamount. The keys fall into header
 * keys, keys with an e_ prefix, dotted paths into entryentity1, and the keys that follow
 * detailentryentity. Every member is a compile-time constant, so Java copies its value into each
 * class that reads it. A changed value therefore reaches those classes only after they are
 * rebuilt.
 */
package kd.fi.cas.consts;

public class RecClaimNoticeBillModel {

    /**
     * BILLNO and ORG hold the same text as BILL_BILLNO and BILL_ORG in ReceivingBillModel, so code
     * can pass a constant from either class and get the same key.
     */
    public static final String BILLNO = "billno";
    public static final String ORG = "org";
    public static final String TRADEDETAILNO = "tradedetailno";
    public static final String ACCOUNTBANK = "accountbank";
    public static final String BANK = "bank";
    public static final String TRADETIME = "tradetime";
    public static final String DESCRIPTION = "description";
    public static final String CURRENCY = "currency";
    public static final String REAMOUNT = "reamount";
    public static final String OPPUNIT = "oppunit";
    public static final String OPPBANKNUMBER = "oppbanknumber";
    public static final String OPPBANK = "oppbank";
    public static final String DETAILID = "detailid";

    public static final String DATASOURCE = "datasource";
    public static final String CLAIMEDAMOUNT = "claimedamount";
    public static final String CLAIMSTATUS = "claimstatus";
    public static final String UNCLAIMAMOUNT = "unclaimamount";
    public static final String BIZDATE = "bizdate";

    public static final String RECPAYTYPE = "recpaytype";
    public static final String PAYMENTTYPE = "paymenttype";
    public static final String RECPAYER = "recpayer";

    public static final String FEE = "fee";
    public static final String CLAIMME = "claimme";
    public static final String APPEALME = "appealme";

    /**
     * Holds isunclaim, the same text as ReceivingBillModel.HEAD_ISUNCLAIM, so the two constants
     * can be used in each other's place.
     */
    public static final String HEAD_IS_UN_CLAIM = "isunclaim";
    /**
     * The entry keys that follow carry an e_ prefix that keeps them apart from header keys of
     * similar meaning, e.g. E_FEE is e_fee while FEE is fee.
     */
    public static final String ENTRYENTITY="entryentity";
    /**
     * Holds e_claimbill, the same text as ReceivingBillModel.ENTRY_CLAIMBILL.
     */
    public static final String E_CLAIMBILL="e_claimbill";
    public static final String E_CLAIMTYPE ="e_claimtype";
    public static final String E_CLAIMPERSON ="e_claimperson";
    public static final String E_SETTLEORG ="e_settleorg";
    public static final String E_COREBILLTYPE ="e_corebilltype";
    public static final String E_COREBILLNO ="e_corebillno";
    public static final String E_COREBILLID ="e_corebillid";
    public static final String E_COREBILLENTRYSEQ ="e_corebillentryseq";
    public static final String E_ITEMNAME ="e_itemname";
    public static final String E_MATERIAL ="e_material";
    public static final String E_RECEIVABLEAMT ="e_receivableamt";
    public static final String E_DISCOUNTAMT ="e_discountamt";
    public static final String E_FEE ="e_fee";
    public static final String E_ACTAMT ="e_actamt";
    public static final String E_PROJECT ="e_project";
    public static final String E_FUNDFLOWITEM ="e_fundflowitem";
    public static final String E_SALEMAN ="e_saleman";
    public static final String E_REMARK ="e_remark";
    public static final String E_HANDLESTATUS ="e_handlestatus";
    public static final String E_BILLSTATUS ="e_billstatus";
    public static final String SOURCEID="sourceid";
    public static final String SOURCETYPE="sourcetype";
    public static final String CLAIMUSERS="claimusers";

    public static final String JOINCLAIM="joinclaim";
    public static final String JOINUNIT="joinunit";
    public static final String JOINRULE="joinrule";
    public static final String CONFIRMUSER= "confirmuser";
    public static final String CONFIRMDATE = "confirmdate";
    // 收费原因
    public static final String CHARGEREASON="chargereason";
    // 是否追加收费
    public static final String ISADDFEE = "isaddfee";

    // 认领类型
    public static final String CLAIMTYPE = "claimtype";
    // 认领类型ID
    public static final String CLAIMTYPEID="claimtypeid";

    public static final String ENTRYENTITY1="entryentity1";
    /**
     * Built by joining the entry key and a field key with a dot: ENTRY_CLAIMTYPE is
     * entryentity1.claimtype and the next line gives entryentity1.claimtypeid. The concatenation
     * is a constant expression, so renaming ENTRYENTITY1 changes both paths at once, but only in
     * classes rebuilt afterwards.
     */
    public static final String ENTRY_CLAIMTYPE=ENTRYENTITY1 + "." + CLAIMTYPE;
    public static final String ENTRY_CLAIMTYPEID=ENTRYENTITY1 + "." + CLAIMTYPEID;

    public static final String BUSINESSTYPE="businesstype";

    public static final String MARGEID = "margeid";

    public static final String MERGESTATUS = "mergestatus";


    /**认领单（被合并）
     *
     */
    public static final String ENTRY_DETAILENTRYENTITY = "detailentryentity";
    /**
     * From here the E_ keys mostly repeat header keys with an e_ prefix. For example, E_REAMOUNT
     * is e_reamount beside REAMOUNT reamount, E_OPPUNIT is e_oppunit beside OPPUNIT, and
     * E_BUSINESSTYPE is e_businesstype beside BUSINESSTYPE. A rename on one side does not carry
     * over to the other.
     */
    public static final String E_BILLNO = "e_billno";
    public static final String E_TICKETID = "e_ticketid";
    public static final String E_TICKETBILLNO = "e_ticketbillno";
    public static final String E_TICKETAMOUNT = "e_ticketamount";
    public static final String E_DRAFTBILLTYPE = "e_draftbilltype";
    public static final String E_TICKETDESCRIPTION = "e_ticketdescription";
    public static final String E_TICKETDATE = "e_ticketdate";
    public static final String E_DRAFTBILLEXPIREDATE = "e_draftbillexpiredate";
    public static final String E_DRAWERNAME = "e_drawername";
    public static final String E_TICKETNAME = "e_ticketname";
    public static final String E_TICKETSOURCE = "e_ticketsource";
    public static final String E_BUSINESSTYPE = "e_businesstype";
    public static final String E_TRACEBILLNO = "e_tracebillno";
    public static final String E_BANKACCOUNT = "e_bankaccount";
    public static final String E_TRACEDATE = "e_tracedate";
    public static final String E_OPEANBANK = "e_opeanbank";
    public static final String E_CURRENCY = "e_currency";
    /**
     * E_CURRENCY, E_REAMOUNT, E_OPPUNIT, E_OPPBANKNUMBER, E_OPPBANK, E_DATASOURCE and
     * E_DESCRIPTION match the header keys CURRENCY, REAMOUNT, OPPUNIT, OPPBANKNUMBER, OPPBANK,
     * DATASOURCE and DESCRIPTION letter for letter after the prefix.
     */
    public static final String E_REAMOUNT = "e_reamount";
    public static final String E_OPPUNIT = "e_oppunit";
    public static final String E_OPPBANKNUMBER = "e_oppbanknumber";
    public static final String E_OPPBANK = "e_oppbank";
    public static final String E_DATASOURCE = "e_datasource";
    public static final String E_DESCRIPTION = "e_description";

    /** 本次认领凭证分录 */
    public static final String ENTRY_RECCLAIMATTACH = "recclaimattach";

    /** 本次部分认领 */
    public static final String HEAD_PART_CONFIRM = "partconfirm";
    /** 本次部分认领标识 */
    public static final String HEAD_PART_CONFIRM_FLAG = "partconfirmflag";
    /** 本次已认领 */
    public static final String HEAD_CONFIRMED_AMOUNT = "confirmedamount";
    /** 本次认领 */
    public static final String HEAD_CONFIRM_AMOUNT = "confirmamount";
    /** 本次未认领 */
    public static final String HEAD_UN_CONFIRM_AMOUNT = "unconfirmamount";

    /** 认领单组织 */
    public static final String ENTRY_REC_ORG = "e_recorg";
    /** 认领标识 */
    public static final String ENTRY_CONFIRMED = "e_confirmed";

}
