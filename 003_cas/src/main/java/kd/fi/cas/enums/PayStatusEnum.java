/*
 * Uses the letters "A" to "E" for the pay status of a payment and resolves each to a localized
 * label through the static getName.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 付款状态
 */
public enum PayStatusEnum {

    /**
     * 付款成功
     */
    PAYMENTSUCCESS("A"),
    /**
     * 付款中
     */
    PAYING("B"),
    /**
     * 未付款
     */
    NOTPAYING("C"),
    /**
     * 已排款
     */
    PAYSCHEFUND("D"),
    /**
     * 已退单
     */
    CLANCEL("E");

    /**
     * The letter meanings differ from PayApplyPayStatusEnum: here "A" means paid successfully, "C"
     * unpaid and "E" returned.
     */
    private String value;

    private PayStatusEnum(String value) {
        this.value = value;
    }
    @SdkDeprecated
    public String getValue() {
        return value;
    }

    public String getName() {
        return getName(value);
    }
    /**
     * Matches the exact letter. Any unlisted code yields "", and null throws NullPointerException;
     * for example, getName("D") gives the scheduled label.
     */
    public static String getName(String value) {
        String name = "";

        switch (value) {
            case "A":
                name = ResManager.loadKDString("付款成功", "PayStatusEnum_0", "fi-cas-common");
                break;

            case "B":
                name = ResManager.loadKDString("付款中", "PayStatusEnum_1", "fi-cas-common");
                break;
            case "C":
                name = ResManager.loadKDString("未付款", "PayStatusEnum_2", "fi-cas-common");
                break;
            case "D":
                name = ResManager.loadKDString("已排款", "PayStatusEnum_3", "fi-cas-common");
                break;
            case "E":
                name = ResManager.loadKDString("已退单", "PayStatusEnum_4", "fi-cas-common");
                break;

        }
        return name;
    }
}
