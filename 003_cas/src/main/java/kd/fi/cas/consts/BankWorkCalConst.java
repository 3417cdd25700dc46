/*
 * Defines the property keys of a bank working calendar. It covers header fields, an entry of bill
 * validation rules, and a working-mode entry with a nested working-time subentry. It also covers
 * public holidays, exception dates, and operation, tab and confirmation keys. Entry-level keys
 * carry a prefix for their entry (bve_, we_, wse_, pe_, ee_), but WSE_START_TIME and WSE_END_TIME
 * do not. QUERY_FIELDS is the only derived member, built from other constants.
 */
package kd.fi.cas.consts;

public class BankWorkCalConst {

    // 头部
    public static final String HEAD_ID = "id";
    public static final String HEAD_NAME = "name";
    public static final String HEAD_ENABLE = "enable";
    public static final String HEAD_WORK_PLAN = "workplan";
    public static final String HEAD_BANK_CG = "bankcg";
    public static final String HEAD_COUNTRY = "country";
    public static final String HEAD_USE_DATE_RANGE = "usedaterange";
    public static final String HEAD_START_DATE = "startdate";
    public static final String HEAD_END_DATE = "enddate";
    // 入口控制
    public static final String ENTRY_BILL_VALIDATE = "billvalientry";
    public static final String ENTRY_MAIN_ENTITY = "bve_mainentity";
    public static final String ENTRY_CONDITION = "bve_condition";
    public static final String ENTRY_USE_CONDITION = "bve_usecondition";
    public static final String ENTRY_USE_CONDITION_TAG = "bve_usecondition_tag";
    /**
     * The date, bank and cross transaction type columns each come as a pair: a _fieldkey key and a
     * _fieldname key.
     */
    public static final String ENTRY_DATE_FIELD_KEY = "bve_datefieldkey";
    public static final String ENTRY_DATE_FIELD_NAME = "bve_datefieldname";
    public static final String ENTRY_BANK_FIELD_KEY = "bve_bankfieldkey";
    public static final String ENTRY_BANK_FIELD_NAME = "bve_bankfieldname";
    public static final String ENTRY_CROSS_TRAN_TYPE_FIELD_KEY = "bve_cttypefieldkey";
    public static final String ENTRY_CROSS_TRAN_TYPE_FIELD_NAME = "bve_cttypefieldname";
    public static final String ENTRY_OP_NAME = "bve_opname";
    public static final String ENTRY_OP_KEY = "bve_opkey";
    public static final String ENTRY_CONTROL_STRATEGY = "bve_controlstrategy";

    // 工作模式
    public static final String ENTRY_WORK = "workentry";
    public static final String ENTRY_CROSS_TRAN_TYPE = "we_crosstrantype";
    public static final String SUB_ENTRY_WORK_TIME = "worktimesubentry";
    public static final String WSE_DAY = "wse_workday";
    public static final String WSE_DATE_TYPE = "wse_datetype";
    public static final String WSE_WORK_TIME_RANGE = "wse_worktimerange";
    /**
     * Unlike the other subentry keys, these two lack the wse_ prefix, so their strings are the
     * plain starttime and endtime.
     */
    public static final String WSE_START_TIME = "starttime";
    public static final String WSE_END_TIME = "endtime";
    public static final String WSE_REMARK = "wse_remark";

    // 节假日
    public static final String ENTRY_PUBLIC_HOLIDAY = "publicholidayentry";
    public static final String ENTRY_PUBLIC_HOLIDAY_FIELD = "pe_publicholiday";

    // 例外时间
    public static final String ENTRY_EXCEPTION = "exceptionentry";
    public static final String EE_DATE_RANGE = "ee_daterange";
    public static final String EE_START_DATE = "ee_startdate";
    public static final String EE_END_DATE = "ee_enddate";
    public static final String EE_DATE_TYPE = "ee_datetype";
    public static final String EE_START_TIME = "ee_starttime";
    public static final String EE_END_TIME = "ee_endtime";

    // 操作
    public static final String OP_CONFIRM = "confirm";
    public static final String OP_CANCEL = "cancel";
    /**
     * The value BankWorkCalControl is mixed case, unlike the lower-case operation keys confirm and
     * cancel.
     */
    public static final String OP_BIZ_RULE_ID = "BankWorkCalControl";

    public static final String NUMBER = "number";
    public static final String BILL_NO = "billno";

    public static final String TABAP = "tabap";
    public static final String TAB_WORKING_MODE = "workingmode";
    public static final String TAB_PUBLIC_HOLIDAY = "publicholiday";
    public static final String TAB_EXCEPTION_HOLIDAY = "exceptionholiday";

    /**
     * Joins four parts with commas: the entry key, the entry-qualified op key, the entry-qualified
     * main entity key and the enable flag. The result is
     * billvalientry,billvalientry.bve_opkey,billvalientry.bve_mainentity,enable. Because
     * String.join is a method call, the value is computed when the class initialises, not at
     * compile time.
     */
    public static final String QUERY_FIELDS =
            String.join(",",
                    ENTRY_BILL_VALIDATE,
                    String.join(".", ENTRY_BILL_VALIDATE, ENTRY_OP_KEY),
                    String.join(".", ENTRY_BILL_VALIDATE, ENTRY_MAIN_ENTITY),
                    HEAD_ENABLE);

    public static final String BANK = "bank";
    public static final String COUNTRY = "country";
    public static final String CITY = "city";
    public static final String BANK_CATE = "bank_cate";
    public static final String TIMEZONE = "timezone";
    public static final String STRICT = "strict";
    /**
     * Holds the same string, confirm, as OP_CONFIRM above.
     */
    public static final String CONFIRM = "confirm";

    public static final String NONE = "none";
    public static final String DATA = "data";
    public static final String COUNT_LABEL = "countlabel";
    public static final String CONFIRM_COUNT_LABEL = "confirmcountlabel";
    public static final String CONFIRM_ENTRY = "entryentity";
    public static final String CONFIRM_ENTRY_TIP_MSG = "tipmsg";
    public static final String ENTITY_NAME = "entityname";
    /**
     * IS_CHECK and OP_VARIABLES are camel-case strings, unlike the lower-case keys elsewhere in
     * this class.
     */
    public static final String IS_CHECK = "isCheck";
    public static final String OP_VARIABLES = "opVariables";
}
