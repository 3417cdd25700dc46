package kd.fi.cas.consts.bankaccount;

/**
 * 名称：客商和银行账户通用单据业务常量定义
 * 描述：客商和银行账户业务常量定义
 */
public class CusOrSupBankAccountConst {
    /** 过滤类型 */
    public static final String FILTER_TYPE = "filterType";
    /** 客商过滤条件 */
    public static final String CUS_SUP_FILTERS = "cusOrSupFilters";
    /** 银行账号过滤条件 */
    public static final String BANK_ACCOUNT_FILTERS = "bankAccountFilters";
    /** 收款方类型 */
    public static final String PAYEE_TYPE = "payeeType";
    /** 收款方ID */
    public static final String PAYEE_ID = "payeeId";
    /** 自由选择回调ID */
    public static final String FREE_SELECT_CALLBACK_ID = "freeSelect";
    /** 使用组织ID */
    public static final String USE_ORG_ID = "useOrgId";
    /**
     * 系统名称
     */
    public static final String SYSTEM_NAME = "systemName";
}
