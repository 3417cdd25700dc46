/*
 * Keeps merge states as the digit codes "0", "1" and "2" and resolves a code to its localized
 * label through the static getName.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum MergeStatusEnum {

    UNMARGE("0"),
    MARFED("1"),
    ALMARGE("2");

    private String value;

    private MergeStatusEnum(String value) {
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
     * "0" is labeled not merged, "1" merged into another record and "2" already merged. A null
     * code throws NullPointerException from the switch, and any other code returns "".
     */
    public static String getName(String value) {
        String name = "";

        switch (value) {
            case "0":
                name = ResManager.loadKDString("未合并", "MergeStatusEnum_0", "fi-cas-common");
                break;

            case "1":
                name = ResManager.loadKDString("被合并", "MergeStatusEnum_1", "fi-cas-common");
                break;

            case "2":
                name = ResManager.loadKDString("已合并", "MergeStatusEnum_2", "fi-cas-common");
                break;
        }
        return name;
    }
}
