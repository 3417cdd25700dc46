/*
 * Lists the write-off matching rules by their stored keys and resolves each key to a localized
 * label from the fi-cas-common bundle; the instance getName delegates to the static lookup.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

public enum WriteOffMatchPlanEnum {

    EQUALS("equals"),
    LIKE("like"),
    DIFF("diff"),
    LIKERIGHT("likeright"),
    LIKEBOTH("likeboth"),
    CONTAIN("contain"),
    TOLERANCE("tolerance");

    private String value;

    WriteOffMatchPlanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return getName(value);
    }

    /**
     * Keys are matched exactly against the literal strings; a null key throws NullPointerException
     * and an unrecognized key yields an empty label. Resource keys do not follow declaration
     * order, so LIKE maps to MatchPlanEnum_4 and TOLERANCE maps to WriteOffMatchPlanEnum_0.
     */
    public static String getName(String value) {
        switch (value) {
            case "equals":
                return ResManager.loadKDString("等于", "MatchPlanEnum_0", "fi-cas-common");
            case "like":
                return ResManager.loadKDString("模糊匹配(左包含右)", "MatchPlanEnum_4", "fi-cas-common");
            case "likeright":
                return ResManager.loadKDString("模糊匹配(右包含左)", "MatchPlanEnum_5", "fi-cas-common");
            case "likeboth":
                return ResManager.loadKDString("模糊匹配(双向)", "MatchPlanEnum_6", "fi-cas-common");
            case "diff":
                return ResManager.loadKDString("相差小于", "MatchPlanEnum_2", "fi-cas-common");
            case "contain":
                return ResManager.loadKDString("包含", "MatchPlanEnum_3", "fi-cas-common");
            case "tolerance":
                return ResManager.loadKDString("相差小于等于百分比（%）", "WriteOffMatchPlanEnum_0", "fi-cas-common");
            default:
                return "";
        }
    }
}
