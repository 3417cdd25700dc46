/*
 * Field-key constants for write-back task log records. It adds keys for the result, last run time,
 * exception summary and tag, parameter, executing class, operation, bill id, entity key and source
 * entity key to the user, operation name, description and date keys it inherits.
 */
package kd.fi.cas.consts.log;

/**
 * Extends BaseLogConst only to inherit its string constants; neither class holds state or
 * behaviour.
 */
public class WriteBackTaskConst extends BaseLogConst {
    /**
     * 执行结果
     */
    public static final String RESULT = "result";

    /**
     * 最近一次执行时间
     */
    public static final String LAST_EXECUTE_TIME = "lastexecutetime";

    /**
     * 异常摘要
     */
    public static final String EXCEPTION = "exception";

    /**
     * 异常标签
     */
    public static final String EXCEPTION_TAG = "exception_tag";

    /**
     * 执行回写参数
     */
    public static final String PARAM = "param";

    /**
     * 执行类
     */
    public static final String TASK_EXECUTE_CLASS = "taskexecuteclass";

    /**
     * 操作类型
     */
    public static final String OPERATION = "operation";

    /**
     * 单据id
     */
    public static final String BILL_PK = "billpk";

    /**
     * 单据标识
     */
    public static final String ENTITY_KEY = "entitykey";

    /**
     * 上游单据标识
     */
    public static final String SOURCE_ENTITY_KEY = "sourceentitykey";
}
