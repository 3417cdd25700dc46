package kd.fi.cas.consts.log;

/**
 * 日志记录字段常量
 *
 */
public class BaseLogConst {

    /**
     * 姓名
     */
    public static final String USER_NAME = "username";

    /**
     * 操作名
     */
    public static final String OP_NAME = "opname";

    /**
     * 操作内容(操作对象描述)
     */
    public static final String OP_DESC = "opdesc";

    /**
     * 操作日期
     */
    public static final String OP_DATE = "opdate";

}
