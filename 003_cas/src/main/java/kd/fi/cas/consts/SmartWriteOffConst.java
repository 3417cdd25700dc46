/*
 * Lists, as public string constants, the keys of a write-off rule model that extends
 * BaseDataModel. Every constant of SmartMatchConst appears here with the same name and value, e.g.
 * ENTRYENTITY, E_MATCHPLAN and the three _REAL keys. A key shared by both rule models therefore
 * has identical text in each, but the two classes must be edited together to stay that way. On top
 * of those keys, this class adds a core bill, a write-off bill, an enable date, an entry write-off
 * flag, five range property keys, and organisation id and name keys.
 */
package kd.fi.cas.consts;

/**
 * 抽象模型-智能核销规则-共有模型
 * */
public class SmartWriteOffConst extends BaseDataModel {

    public static final String ID = "id";

    /* 表头属性 */
    public static final String HEAD_NUMBER = "number";
    public static final String HEAD_NAME = "name";
    public static final String HEAD_COREBILL = "corebill";
    public static final String HEAD_BIZENTRYPROP = "bizentryprop";
    public static final String HEAD_ISENTRYWRITEOFF = "isentrywriteoff";

    /**
     * Deprecated but still holds org, matching SmartMatchConst.HEAD_ORG.
     */
    @Deprecated
    public static final String HEAD_ORG = "org";
    public static final String HEAD_DIRECTION = "direction";
    public static final String HEAD_BIZTYPE = "biztype";
    public static final String HEAD_WRITEOFFBILL = "writeoffbill";
    public static final String HEAD_BIZDATEPROP = "bizdateprop";
    public static final String HEAD_ENTRYBIZDATEPROP = "entrybizdateprop";

    // 是否自动收款
    public static final String HEAD_AUTOREC = "autorec";
    // 是否自动付款
    public static final String HEAD_AUTOPAY = "autopay";
    // 是否自动确认
    public static final String HEAD_AUTOCONFIRM = "autoconfirm";

    public static final String HEAD_ENABLEDATE = "enabledate";

    public static final String RANGE_BIZCONDITION = "bizcondition";
    /**
     * The range keys all end in prop, like the header keys bizdateprop, entrybizdateprop and
     * bizentryprop. The exception is RANGE_BIZCONDITION, which is bizcondition.
     */
    public static final String RANGE_BIZAMOUNTPROP = "bizamountprop";
    public static final String RANGE_BIZCURRENCYPROP = "bizcurrencyprop";
    public static final String RANGE_BIZORGPROP = "bizorgprop";
    public static final String RANGE_BIZACCOUNTPROP = "bizaccountprop";
    public static final String RANGE_BIZWRITEOFFAMTPROP = "bizwriteoffamtprop";

    public static final String RANGE_BIZCONDITION_REAL = "range_bizcondition_real";

    public static final String ENTRYENTITY = "entryentity";
    public static final String E_RULESNAME = "e_rulesname";
    public static final String E_MATCHREL = "e_matchrel";
    public static final String E_MATCHPLAN = "e_matchplan";
    public static final String E_MATCHPLAN_REAL = "e_matchplan_real";
    public static final String ORG_ENTRY = "org_entry";
    public static final String U_ORG = "u_org";
    /**
     * U_ORG_ID and U_ORG_NAME hold the bare keys orgid and orgname, without the u_ prefix that
     * U_ORG carries.
     */
    public static final String U_ORG_ID = "orgid";
    public static final String U_ORG_NAME = "orgname";
    public static final String E_MATCHBYENTRY = "e_matchbyentry";
    public static final String E_DETAILCONDITION = "e_detailcondition";
    public static final String E_BIZCONDITION = "e_bizcondition";
    public static final String E_MULTIPLEMATCH = "e_multiplematch";

    /** 是否启用 */
    public static final String E_ISENABLE = "e_isenable";
    public static final String DETAILCONDITION_REAL = "detailcondition_real";
    public static final String BIZCONDITION_REAL = "bizcondition_real";
}
