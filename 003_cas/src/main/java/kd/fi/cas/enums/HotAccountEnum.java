package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 热点账户单据标识
 */
public enum HotAccountEnum {
    /** 热点账户单据 */
    HOTBILL("1"),
    /** 热点账户已处理单据 */
    HOTEDBILL("2");

    private final String value;

    HotAccountEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return getName(value);
    }

    /**
     * 按值取名称，未知值返回空串
     */
    public static String getName(String value) {
        if ("1".equals(value)) {
            return ResManager.loadKDString("热点账户单据", "HotAccountEnum_0", "fi-cas-common");
        }
        if ("2".equals(value)) {
            return ResManager.loadKDString("热点账户已处理单据", "HotAccountEnum_1", "fi-cas-common");
        }
        return "";
    }
}
