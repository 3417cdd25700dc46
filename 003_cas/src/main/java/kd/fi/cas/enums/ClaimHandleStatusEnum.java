/*
 * Models the two confirmation states of a claim-handling record, stored as codes 0 and 1, and
 * resolves a localized label for a code.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/***
 * 认领处理状态
 */
public enum ClaimHandleStatusEnum {
    /**
     * 未确认
     */
    NOTCLAIM("0"),
    /**
     * 已确认
     */
    CLAIMED("1");

    private String value;

    ClaimHandleStatusEnum(String value) {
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
     * Any code other than 0 or 1 yields an empty string, and null throws NullPointerException.
     */
    public static String getName(String value){
        switch(value){
            case "0":return ResManager.loadKDString("未确认","ClaimHandleStatusEnum_0","fi-cas-common");
            case "1":return ResManager.loadKDString("已确认","ClaimHandleStatusEnum_1","fi-cas-common");
            default:return "";
        }
    }
}
