/*
 * Holds the keys and separators used to describe the operations attached to a form, including how
 * several operation keys or names are joined into one string for a batch.
 */
package kd.fi.cas.prop;

/**
 * @Description 操作上附加的属性值
 */
public class OperationProp {

    /**
     * 操作列表中，操作列表项的属性名
     */
    public static final String OPERATOR_NAME = "name";

    /**
     * 操作列表中，操作列表项的属性值
     */
    public static final String OPERATOR_KEY = "key";
    public static final String OPERATOR_TYPE = "type";
    /**
     * form中对应操作插件的字段key
     */
    public static final String OPERATOR = "operator";
    public static final String OPERATOR_SELECTED = "operator_selected";

    /**
     * 批量操作中，多个操作之间，采用该分隔符分割
     */
    public static final String OPERATOR_KEY_SEPARATOR = ",";
    /**
     * Keys and names use different separators: keys join as "save,submit", while names join with a
     * semicolon.
     */
    public static final String OPERATOR_NAME_SEPARATOR = ";";
}
