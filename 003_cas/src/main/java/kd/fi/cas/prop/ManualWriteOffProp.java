/*
 * Collects the string keys used by the manual write-off screens: the filter panel, the settlement
 * detail entry and its columns, the auto-filter switches, page parameters, cache keys, operation
 * and form identifiers, and the method names passed to a write-off service. It declares only
 * public static final String constants and has no behaviour, so lookups match on each value, not
 * on the constant name. Several constants share one value, so changing a value changes every group
 * that reuses it.
 */
package kd.fi.cas.prop;

/**
 * 手工核销单属性
 */
public class ManualWriteOffProp {

    //过滤面板
    public static final String FILTER_ORG = "filter_org";//核算组织
    public static final String FILTER_ACCOUNTBANK = "filter_accountbank";//银行账户
    public static final String FILTER_CURRENCY = "filter_currency";//币别
    /**
     * Both the name and the value use the spelling fitler, so a lookup matches only the exact
     * value "fitler_direction", not "filter_direction".
     */
    public static final String FITLER_DIRECTION = "fitler_direction";//收付方向：=付款单；!=收款单
    public static final String FILTER_BIZDATERANGE = "filter_bizdaterange";//业务日期区间
    /**
     * BIZSTARTDATE and BIZENDDATE go with the date range key above as its two bounds, and unlike
     * the other panel keys they have no filter_ prefix.
     */
    public static final String BIZSTARTDATE = "bizstartdate";//业务起始日期
    public static final String BIZENDDATE = "bizenddate";//业务结束日期

    public static final String SOURCEBILL = "sourcebill";//审批流中:单据类型
    public static final String ISACCUQUERY = "isaccuquery";//是否累计查询
    //结算明细
    public static final String ENTRYENTITY = "entryentity";

    public static final String BILLTYPE = "billtype";//业务单据类型
    public static final String WFBILNO = "wfbilno";//业务单据编号
    public static final String BILLID = "billid";//业务单据id
    public static final String ENTRYID = "entryid";//核销流水id
    public static final String CURRENCY = "currency";//结算币种
    public static final String WRITEOFFAMOUNT = "writeoffamount";//核销金额
    public static final String WFBIZDATE = "wfbizdate";//业务日期
    public static final String TRANSDIREC = "transdirec";//收付方向
    public static final String TRANSORG = "transorg";//财务主体

    //自动过滤
    public static final String AUTOFILTER = "autofilter";
    public static final String AMTPRECISEMATCH = "amtprecisematch";
    public static final String BIZDATEPRECISEMATCH = "bizdateprecisematch";

    //parameter
    public static final String PARAM_SOURCEBILL = "sourcebill";
    public static final String PARAM_BILLIDS = "billids";

    //标识界面
    public static final String LIST_BEI_TRANSDETAIL_CAS = "list_bei_transdetail_cas";//交易明细
    public static final String TABAP = "tabap";//核销业务单据
    public static final String BTN_QUERY = "btn_query";//查询
    public static final String BTN_FILTER = "btn_filter";//过滤
    public static final String BTN_RESET = "btn_reset";//重置
    public static final String AP_ACCUFILTERAP = "accufilterap";

    //parameter
    public static final String PARAM_ROW = "row";//当前行
    public static final String PARAM_ENTRY = "entry";//当前行分录
    /**
     * PARAM_CURRENCY, CURRENCY and CACHE_CURRENCY all hold "currency", so the parameter, the entry
     * column and the cache entry share the same key text.
     */
    public static final String PARAM_CURRENCY = "currency";//当前币别
    /**
     * PARAM_AMOUNT and PARAM_MAX_AMOUNT are separate keys, so the unwritten-off amount and the
     * amount allowed for write-off are passed as two values.
     */
    public static final String PARAM_AMOUNT = "amount";//未核销金额
    public static final String PARAM_MAX_AMOUNT = "maxamount";//可核销金额

    //cache
    public static final String CACHE_ID = "id";
    /**
     * Holds the same "entryid" as ENTRYID.
     */
    public static final String CACHE_ENTRY_ID = "entryid";
    public static final String CACHE_CURRENCY = "currency";
    public static final String CACHE_AMOUNT = "amount";


    //operation/filed key
    public static final String OP_MANUALWRITEOFF = "manualwriteoff";//手工核销
    public static final String OP_AUTOWRITEOFF = "autowriteoff";//自动核销
    public static final String OP_OK = "ok";//过滤
    public static final String OP_TRANSQUERY = "transquery";//交易明细查询


    //form
    public static final String FORM_WRITEOFF_LIST = "cas_writeoff_list";//手工核销单
    public static final String FORM_SET_AMOUNT = "cas_setwriteoffamt";//设置核销金额


    /**
     * DIRECTION_PAY and DIRECTION_REC give the short direction codes "pay" and "rec".
     */
    public static final String DIRECTION_PAY = "pay";//付款单
    public static final String DIRECTION_REC = "rec";//收款单

    //过滤业务单据弹窗 selected operation是否多选
    public static final String CHOOSE_TRANSDETAIL = "transdetail";
    public static final String CHOOSE_BIZBILL = "bizbill";

    //service method
    public static final String METHOD_WRITE_OFF = "WRITE_OFF";//手工核销
    /**
     * The seven method names are upper case with underscores, unlike the lower-case field keys in
     * this class, and must be passed exactly as written.
     */
    public static final String METHOD_AUTO_WRITE_OFF = "AUTO_WRITE_OFF";//自动核销
    public static final String METHOD_CLAIM_VERIFY = "CLAIM_VERIFY";//处理认领核销
    public static final String METHOD_CLAIM_CAMP_ON = "CLAIM_CAMP_ON";//认领挂起
    public static final String METHOD_CLAIM_UN_CAMP_ON = "CLAIM_UN_CAMP_ON";//认领取消挂起
    public static final String METHOD_CLAIM_CANCEL_VERIFY = "CLAIM_CANCEL_VERIFY";//取消认领核销
    public static final String METHOD_CLAIM_CANCEL = "CLAIM_CANCEL";//取消认领
}
