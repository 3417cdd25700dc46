/*
 * Collects property keys for the bank work calendar form: header fields, the bill-validation
 * entry, the working-time entry with its per-day sub-entry, the public-holiday and exception-date
 * entries, tab keys, and operation keys for adding rows. Many keys carry the prefix of the entry
 * they belong to (bve_, we_, wse_, pe_, ee_), which shows where a field lives. BankWorkTime reads
 * WSE_DAY from each sub-entry row to build its day entries. All members are compile-time String
 * constants except QUERY_FIELDS.
 */
package kd.fi.cas.prop;

/**
 * 银行工作日历相关属性
 */
public class BankWorkCalendarProp {

    // 表头字段
    /**
     *  id
     */
    public static final String HEAD_ID = "id";

    /**
     * 名称
     */
    public static final String HEAD_NAME = "name";

    /**
     * 启用
     */
    public static final String HEAD_ENABLE = "enable";

    /**
     * 日历类型
     */
    public static final String HEAD_WORK_PLAN = "workplan";

    /**
     * 银行机构
     */
    public static final String HEAD_BANK_CG = "bankcg";

    /**
     * 国家
     */
    public static final String HEAD_COUNTRY = "country";

    /**
     * 启用时间范围
     */
    public static final String HEAD_USE_DATE_RANGE = "usedaterange";

    /**
     * 启用开始日期
     */
    public static final String HEAD_START_DATE = "startdate";

    /**
     * 启用结束日期
     */
    public static final String HEAD_END_DATE = "enddate";


    //单据验证配置分录相关属性
    /**
     * 单据验证配置分录
     */
    public static final String ENTRY_BILL_VALIDATE = "billvalientry";

    //单据验证配置分录相关字段

    /**
     * 主实体
     */
    public static final String ENTRY_MAIN_ENTITY = "bve_mainentity";

    /**
     * 条件
     */
    public static final String ENTRY_CONDITION = "bve_condition";

    /**
     * 使用条件
     */
    public static final String ENTRY_USE_CONDITION = "bve_usecondition";

    /**
     * 条件标签
     */
    public static final String ENTRY_USE_CONDITION_TAG = "bve_usecondition_tag";

    /**
     * 日期字段
     */
    public static final String ENTRY_DATE_FIELD_KEY = "bve_datefieldkey";

    /**
     * 日期字段名称
     */
    public static final String ENTRY_DATE_FIELD_NAME = "bve_datefieldname";

    /**
     * 银行信息字段编码
     */
    public static final String ENTRY_BANK_FIELD_KEY = "bve_bankfieldkey";

    /**
     * 银行信息字段名称
     */
    public static final String ENTRY_BANK_FIELD_NAME = "bve_bankfieldname";

    /**
     * 跨行类型字段编码
     */
    public static final String ENTRY_CROSS_TRAN_TYPE_FIELD_KEY = "bve_cttypefieldkey";

    /**
     * 跨行类型字段名称
     */
    public static final String ENTRY_CROSS_TRAN_TYPE_FIELD_NAME = "bve_cttypefieldname";

    /**
     * 操作名称
     */
    public static final String ENTRY_OP_NAME = "bve_opname";

    /**
     * 操作编码
     */
    public static final String ENTRY_OP_KEY = "bve_opkey";

    /**
     * 控制策略
     */
    public static final String ENTRY_CONTROL_STRATEGY = "bve_controlstrategy";

    //工作时间分录相关属性
    /**
     * 工作时间分录
     */
    public static final String ENTRY_WORK = "workentry";

    // 设置字段

    /**
     * 跨行类型
     */
    public static final String ENTRY_CROSS_TRAN_TYPE = "we_crosstrantype";

    /**
     * 银行工作时间
     */
    public static final String ENTRY_BANK_WORK_TIME = "we_bankworktime";

    // 子分录字段

    /**
     * 工作时间子分录
     */
    public static final String SUB_ENTRY_WORK_TIME = "worktimesubentry";

    /**
     * 星期
     */
    public static final String WSE_DAY = "wse_workday";

    /**
     * 星期序号
     */
    public static final String SEQ = "seq";

    /**
     * 日期类型
     */
    public static final String WSE_DATE_TYPE = "wse_datetype";

    /**
     * 工作时间范围
     */
    public static final String WSE_WORK_TIME_RANGE = "wse_worktimerange";

    /**
     * 开始时间
     */
    public static final String WSE_START_TIME = "starttime";

    /**
     * 结束时间
     */
    public static final String WSE_END_TIME = "endtime";

    /**
     * 备注
     */
    public static final String WSE_REMARK = "wse_remark";


    // 公共假日分录相关属性
    /**
     * 公共假日分录
     */
    public static final String ENTRY_PUBLIC_HOLIDAY = "publicholidayentry";

    /**
     * 公共假日
     */
    public static final String ENTRY_PUBLIC_HOLIDAY_FIELD = "pe_publicholiday";

    // 例外日期分录相关属性
    /**
     * 例外日期分录
     */
    public static final String ENTRY_EXCEPTION = "exceptionentry";

    /**
     * 日期范围
     */
    public static final String EE_DATE_RANGE = "ee_daterange";

    /**
     * 开始日期
     */
    public static final String EE_START_DATE = "ee_startdate";

    /**
     * 结束日期
     */
    public static final String EE_END_DATE = "ee_enddate";

    /**
     * 日期类型
     */
    public static final String EE_DATE_TYPE = "ee_datetype";

    /**
     * 开始时间
     */
    public static final String EE_START_TIME = "ee_starttime";

    /**
     * 结束时间
     */
    public static final String EE_END_TIME = "ee_endtime";

    /**
     * 备注
     */
    public static final String EE_REMARK = "ee_remark";


    /**
     * 操作规则Id
     */
    public static final String OP_BIZ_RULE_ID = "BankWorkCalControl";


    /**
     * 编码
     */
    public static final String NUMBER = "number";

    /**
     *  页签
     */
    public static final String TABAP = "tabap";

    //工作模式
    public static final String TAB_WORKING_MODE = "workingmode";

    //公共节假日
    public static final String TAB_PUBLIC_HOLIDAY = "publicholiday";

    //例外日期
    public static final String TAB_EXCEPTION_HOLIDAY = "exceptionholiday";

    public static final String DATA = "data";

    /**
     * Builds a comma-separated field list covering the bill-validation rows with their operation
     * key and main entity, plus the enable flag; it evaluates to
     * "billvalientry,billvalientry.bve_opkey,billvalientry.bve_mainentity,enable". Because it
     * comes from a String.join call, it is not a compile-time constant: it is computed when the
     * class initialises, and callers read it at run time. Changing any key it joins also changes
     * this list.
     */
    public static final String QUERY_FIELDS = String.join(
            ",",
            ENTRY_BILL_VALIDATE,
            String.join(".", ENTRY_BILL_VALIDATE, ENTRY_OP_KEY),
            String.join(".", ENTRY_BILL_VALIDATE, ENTRY_MAIN_ENTITY),
            HEAD_ENABLE
    );

    /**
     * Uses the same "we" prefix as the working-time entry fields such as we_crosstrantype.
     */
    public static final String OP_WE_NEW_ENTRY = "wenewentry";

    /**
     * Matches the "pe" prefix of the public-holiday entry field pe_publicholiday.
     */
    public static final String OP_PE_NEW_ENTRY = "penewentry";

    /**
     * Matches the "ee" prefix of the exception-date entry fields such as ee_startdate.
     */
    public static final String OP_EE_NEW_ENTRY = "eenewentry";
}
