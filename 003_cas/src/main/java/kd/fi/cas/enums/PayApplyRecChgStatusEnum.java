/*
 * Uses the change-status codes "A", "B" and "C" (not changed, changing, changed) and gives each
 * its localized label through the static getName.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum PayApplyRecChgStatusEnum {

    /**
     * 未变更
     */
    NOCHG("A"),
    /**
     * 变更中
     */
    CHGING("B"),
    /**
     * 已变更
     */
    CHGED("C");

    /**
     * The same letters appear in PayApplyPayStatusEnum with other meanings, so "B" here is a
     * change in progress, not a payment in progress.
     */
    private String value;

    private PayApplyRecChgStatusEnum(String value) {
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
     * Only the three letters have cases; any other code gives "", and null throws
     * NullPointerException from the String switch.
     */
    public static String getName(String value) {
        String name = "";

        switch (value) {
            case "A":
                name = ResManager.loadKDString("未变更", "PayApplyRecChgStatusEnum_0", "fi-cas-common");
                break;
            case "B":
                name = ResManager.loadKDString("变更中", "PayApplyRecChgStatusEnum_1", "fi-cas-common");
                break;
            case "C":
                name = ResManager.loadKDString("已变更", "PayApplyRecChgStatusEnum_2", "fi-cas-common");
                break;

        }
        return name;
    }

}
