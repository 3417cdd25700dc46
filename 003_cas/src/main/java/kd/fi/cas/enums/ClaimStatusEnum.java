/*
 * Enumerates the states of a claim document as codes 0 to 6 and resolves localized labels for
 * them.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/***
 *
 * 认领单状态
 */
public enum ClaimStatusEnum {
    /**
     * The codes are strings, not numbers, so stored values are compared as text.
     */
    WAIT("0"), PART("1"), CLAIMED("2"), SURE("3"), APPEAL("4"), CHANGE("5"), REJECT("6");

    private String value;

    ClaimStatusEnum(String value) {
        this.value = value;
    }
    @SdkDeprecated
    public String getValue() {
        return value;
    }

    public String getName(){
        return getName(value);
    }

    /**
     * Codes 0 through 5 have labels. Any other code, 6 included, falls to the default and returns
     * an empty string, and a null code throws NullPointerException.
     */
    public static String getName(String value){
        switch(value){
            case "0":return ResManager.loadKDString("待认领","ClaimStatusEnum_0","fi-cas-common");
            case "1":return ResManager.loadKDString("部分认领","ClaimStatusEnum_1","fi-cas-common");
            case "2":return ResManager.loadKDString("已认领","ClaimStatusEnum_2","fi-cas-common");
            case "3":return ResManager.loadKDString("已确认","ClaimStatusEnum_3","fi-cas-common");
            case "4":return ResManager.loadKDString("申诉中","ClaimStatusEnum_4","fi-cas-common");
            case "5":return ResManager.loadKDString("变更中","ClaimStatusEnum_5","fi-cas-common");
            default:return "";
        }
    }
}
