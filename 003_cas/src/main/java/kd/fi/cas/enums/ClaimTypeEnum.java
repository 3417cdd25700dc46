/*
 * Distinguishes the kind of claim operation (claim, change, appeal or adjustment) by the codes 0
 * to 3, each with a localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/***
 * 认领类型
 */
public enum ClaimTypeEnum {
    CLAIM("0"), CHANGE("1"), APPEAL("2"), ADJUST("3") ;

    private String value;

    ClaimTypeEnum(String value) {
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
     * Resolves the label from the raw code. Codes outside 0 to 3 return an empty string, and null
     * throws NullPointerException.
     */
    public static String getName(String value){
        switch(value){
            case "0":return ResManager.loadKDString("认领","ClaimTypeEnum_0","fi-cas-common");
            case "1":return ResManager.loadKDString("变更","ClaimTypeEnum_1","fi-cas-common");
            case "2":return ResManager.loadKDString("申诉","ClaimTypeEnum_2","fi-cas-common");
            case "3":return ResManager.loadKDString("调整","ClaimTypeEnum_3","fi-cas-common");
            default:return "";
        }
    }
}
