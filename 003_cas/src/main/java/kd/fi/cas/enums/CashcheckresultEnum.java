/*
 * Cash count outcomes keyed by the codes 0 to 2, with localized labels loaded through ResManager.
 * The instance getName passes the constant's own code to the static lookup.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 现金盘点结果
 */
public enum CashcheckresultEnum {
    /** 账实相符 */
    BALANCE_OF_ACCOUNT("0"),
    /** 盘盈 */
    INVENTORY_PROFIT("1"),
    /** 盘亏 */
    INVENTORY_LOSSES("2");

    private final String value;

    CashcheckresultEnum(String value) {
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
        // Codes are matched as exact text, and a null value falls through to the empty string.
        if ("0".equals(value)) {
            return ResManager.loadKDString("账实相符", "CashcheckresultEnum_0", "fi-cas-common");
        }
        if ("1".equals(value)) {
            return ResManager.loadKDString("盘盈", "CashcheckresultEnum_1", "fi-cas-common");
        }
        if ("2".equals(value)) {
            return ResManager.loadKDString("盘亏", "CashcheckresultEnum_2", "fi-cas-common");
        }
        return "";
    }
}
