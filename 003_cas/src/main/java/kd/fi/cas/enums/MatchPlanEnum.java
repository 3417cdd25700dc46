/*
 * Defines the match plans by string code and turns a code into its localized display label.
 * Calling getName() on a constant just passes its own code to the static getName(String), so both
 * routes give the same text.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum MatchPlanEnum {

    EQUALS("equals"),
    LIKE("like"),
    DIFF("diff"),
    LIKERIGHT("likeright"),
    LIKEBOTH("likeboth"),
    /**
     * 包含
     */
    CONTAIN("contain");

    private String value;

    private MatchPlanEnum(String value) {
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
     * Matches the exact, case-sensitive code. Null throws NullPointerException from the String
     * switch, and a code with no case leaves the empty string; for example, "EQUALS" gives "".
     */
    public static String getName(String value) {
        String name = "";

        switch (value) {
            case "equals":
                name = ResManager.loadKDString("等于", "MatchPlanEnum_0", "fi-cas-common");
                break;

            case "like":
                // "like" is labeled left-contains-right and "likeright" right-contains-left. The
                // resource keys do not follow declaration order, so an edited label should keep
                // its existing key.
                name = ResManager.loadKDString("模糊匹配(左包含右)", "MatchPlanEnum_4", "fi-cas-common");
                break;
            case "diff":
                name = ResManager.loadKDString("相差小于", "MatchPlanEnum_2", "fi-cas-common");
                break;
            case "likeright":

                name = ResManager.loadKDString("模糊匹配(右包含左)", "MatchPlanEnum_5", "fi-cas-common");
                break;
            case "likeboth":

                name = ResManager.loadKDString("模糊匹配(双向)", "MatchPlanEnum_6", "fi-cas-common");
                break;
            case "contain":
                name = ResManager.loadKDString("包含", "MatchPlanEnum_3", "fi-cas-common");
                break;

        }
        return name;
    }
}
