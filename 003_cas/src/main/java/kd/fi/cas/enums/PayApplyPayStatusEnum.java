/*
 * Uses the letters "A" to "D" for a payment application's pay status and resolves each to a
 * localized label through the static getName.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * These letters mean different states than in PayStatusEnum: here "A" is unpaid and "C" paid,
 * while PayStatusEnum uses "A" for paid and "C" for unpaid. A code must therefore be read with the
 * enum it came from.
 */
public enum PayApplyPayStatusEnum {

    /**
     * 未付款
     */
    NOTPAYING("A"),
    /**
     * 付款中
     */
    PAYING("B"),
    /**
     * 已付款
     */
    SUCCESS("C"),
    /**
     * 已排款
     */
    PAYSCHE("D");

    private String value;

    private PayApplyPayStatusEnum(String value) {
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
     * The match is exact and case-sensitive, so "a" or any unlisted letter yields "", and a null
     * code throws NullPointerException.
     */
    public static String getName(String value) {
        String name = "";

        switch (value) {
            case "A":
                name = ResManager.loadKDString("未付款", "PayApplyPayStatusEnum_0", "fi-cas-common");
                break;
            case "B":
                name = ResManager.loadKDString("付款中", "PayApplyPayStatusEnum_1", "fi-cas-common");
                break;
            case "C":
                name = ResManager.loadKDString("已付款", "PayApplyPayStatusEnum_2", "fi-cas-common");
                break;
            case "D":
                name = ResManager.loadKDString("已排款", "PayApplyPayStatusEnum_3", "fi-cas-common");
                break;
        }
        return name;
    }

}
