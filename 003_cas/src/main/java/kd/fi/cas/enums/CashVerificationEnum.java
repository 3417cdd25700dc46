/*
 * Nine cash count items keyed by the codes 0 to 8, each with a localized label from the
 * fi-cas-common resources. getName() passes the constant's own code to the static lookup, which
 * tests the codes in order.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 现金盘点表项目，值为项目在盘点分录中的行号
 */
public enum CashVerificationEnum {
    /** 账户余额 */
    CASH_ACCOUNT_BALANCE("0"),
    /** 未达账项-未付款已入账 */
    CASH_BOOKED_UNPAID("1"),
    /** 未达账项-已收款未入账 */
    CASH_UNBOOKED_RECEIVED("2"),
    /** 未达账项-未收款已入账 */
    CASH_BOOKED_UNRECEIVED("3"),
    /** 未达账项-已付款未入账 */
    CASH_UNBOOKED_PAID("4"),
    /** 调节后余额 */
    CASH_ADJUST_BALANCE("5"),
    /** 实有现金 */
    CASH_REAL_CASH("6"),
    /** 盘盈 */
    CASH_INVENTORY_SURPLUS("7"),
    /** 盘亏 */
    CASH_DISH_DEFICIENT("8");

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
        // Codes are matched as exact text: "00", " 1" and "9" all give an empty string. Null also
        // falls through, because equals is called on the literal.
        if ("0".equals(value)) {
            return ResManager.loadKDString("账户余额", "CashVerificationEnum_0", "fi-cas-common");
        }
        if ("1".equals(value)) {
            return ResManager.loadKDString("未达账项-未付款已入账", "CashVerificationEnum_1", "fi-cas-common");
        }
        if ("2".equals(value)) {
            return ResManager.loadKDString("未达账项-已收款未入账", "CashVerificationEnum_2", "fi-cas-common");
        }
        if ("3".equals(value)) {
            return ResManager.loadKDString("未达账项-未收款已入账", "CashVerificationEnum_3", "fi-cas-common");
        }
        if ("4".equals(value)) {
            return ResManager.loadKDString("未达账项-已付款未入账", "CashVerificationEnum_4", "fi-cas-common");
        }
        if ("5".equals(value)) {
            return ResManager.loadKDString("调节后余额", "CashVerificationEnum_5", "fi-cas-common");
        }
        if ("6".equals(value)) {
            return ResManager.loadKDString("实有现金", "CashVerificationEnum_6", "fi-cas-common");
        }
        if ("7".equals(value)) {
            return ResManager.loadKDString("盘盈", "CashVerificationEnum_7", "fi-cas-common");
        }
        if ("8".equals(value)) {
            return ResManager.loadKDString("盘亏", "CashVerificationEnum_8", "fi-cas-common");
        }
        // An unknown code gives an empty string, so the result is never null.
        return "";
    }
}
