package kd.fi.cas.consts.paypurpose;

/**
 * 用途编号字段常量类
 */
public class PayPurposeCodeModel {

    /**
     * id字段
     */
    public static final String ID = "id";

    /**
     * 国家字段
     */
    public static final String HEAD_COUNTRY = "country";

    /**
     * 国家字段id字段
     */
    public static final String HEAD_COUNTRY_ID = "country.id";

    /**
     * 转账用途编号字段
     */
    public static final String HEAD_PAY_PURPOSE_CODE = "paypurposecode";

    /**
     * 转账用途字段
     */
    public static final String HEAD_PAY_PURPOSE = "paypurpose";

    /**
     * 数据启用状态字段
     */
    public static final String HEAD_STATUS = "status";

    /**
     * 名称字段
     */
    public static final String HEAD_NAME = "name";

}
