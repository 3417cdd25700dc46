package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 现金盘点表项目，值为项目在盘点分录中的行号
 */
public enum CashVerificationEnum {
    /** 调节后余额 */
    CASH_ADJUST_BALANCE("0"),
    /** 实有现金 */
    CASH_REAL_CASH("1"),
    /** 盘盈 */
    CASH_INVENTORY_SURPLUS("2"),
    /** 盘亏 */
    CASH_DISH_DEFICIENT("3");

    private final String value;

    CashVerificationEnum(String value) {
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
        if ("0".equals(value)) {
            return ResManager.loadKDString("调节后余额", "CashVerificationEnum_0", "fi-cas-common");
        }
        if ("1".equals(value)) {
            return ResManager.loadKDString("实有现金", "CashVerificationEnum_1", "fi-cas-common");
        }
        if ("2".equals(value)) {
            return ResManager.loadKDString("盘盈", "CashVerificationEnum_2", "fi-cas-common");
        }
        if ("3".equals(value)) {
            return ResManager.loadKDString("盘亏", "CashVerificationEnum_3", "fi-cas-common");
        }
        return "";
    }
}
