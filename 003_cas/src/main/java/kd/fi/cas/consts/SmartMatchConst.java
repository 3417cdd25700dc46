/*
 * Lists, as public string constants, the keys of a matching-rule model: header keys, range
 * condition keys, rule entry keys prefixed e_, and an organisation entry. It extends
 * BaseDataModel, so these keys are reachable through this class alongside whatever that class
 * declares.
 */
package kd.fi.cas.consts;

public class SmartMatchConst extends BaseDataModel {

    public static final String ID = "id";

    /* 表头属性 */
    public static final String HEAD_NUMBER = "number";
    public static final String HEAD_NAME = "name";
    /**
     * Deprecated but still holds org, the same text as HEAD_ORG in SmartWriteOffConst.
     */
    @Deprecated
    public static final String HEAD_ORG = "org";
    public static final String HEAD_DIRECTION = "direction";
    public static final String HEAD_BIZTYPE = "biztype";
    public static final String HEAD_BIZDATEPROP = "bizdateprop";
    public static final String HEAD_ENTRYBIZDATEPROP = "entrybizdateprop";

    // 是否自动收款
    public static final String HEAD_AUTOREC = "autorec";
    // 是否自动付款
    public static final String HEAD_AUTOPAY = "autopay";
    // 是否自动确认
    public static final String HEAD_AUTOCONFIRM = "autoconfirm";

    public static final String RANGE_BIZCONDITION = "bizcondition";

    public static final String RANGE_BIZCONDITION_REAL = "range_bizcondition_real";

    public static final String ENTRYENTITY = "entryentity";
    public static final String E_RULESNAME = "e_rulesname";
    public static final String E_MATCHREL = "e_matchrel";
    public static final String E_MATCHPLAN = "e_matchplan";
    /**
     * Keys ending in _REAL pair with a base key by suffix. E_MATCHPLAN is e_matchplan and
     * E_MATCHPLAN_REAL is e_matchplan_real. RANGE_BIZCONDITION_REAL also adds a range_ prefix,
     * while BIZCONDITION_REAL is bizcondition_real.
     */
    public static final String E_MATCHPLAN_REAL = "e_matchplan_real";
    public static final String ORG_ENTRY = "org_entry";
    public static final String U_ORG = "u_org";
    public static final String E_MATCHBYENTRY = "e_matchbyentry";
    public static final String E_DETAILCONDITION = "e_detailcondition";
    public static final String E_BIZCONDITION = "e_bizcondition";
    public static final String E_MULTIPLEMATCH = "e_multiplematch";

    /** 是否启用 */
    public static final String E_ISENABLE = "e_isenable";

    public static final String DETAILCONDITION_REAL = "detailcondition_real";

    public static final String BIZCONDITION_REAL = "bizcondition_real";
}
