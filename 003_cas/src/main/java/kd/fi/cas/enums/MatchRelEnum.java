/*
 * Maps relation codes such as "one-many" to constants and treats an empty code as one-to-one.
 */
package kd.fi.cas.enums;

import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <h2>匹配关系枚举</h2>
 *
 * */
@SdkDeprecated
public enum MatchRelEnum {

    ONE_TO_ONE("one-one"),
    ONE_TO_MANY("one-many"),
    MANY_TO_ONE("many-one");

    private String value;

    private MatchRelEnum(String value){
        this.value = value;
    }

    public String getValue(){
        return value;
    }

    /**
     * When EmptyUtil reports the code empty, this returns ONE_TO_ONE. Otherwise it compares every
     * constant with exact equals and returns null for an unknown code: "many-one" gives
     * MANY_TO_ONE, but "ONE-ONE" gives null.
     */
    public static MatchRelEnum getByValue(String value){
        if(EmptyUtil.isEmpty(value)) return MatchRelEnum.ONE_TO_ONE;
        else {
            MatchRelEnum result = null;
            for(MatchRelEnum relEnum:values()){
                if(relEnum.getValue().equals(value)){
                    result = relEnum;
                }
            }
            return result;
        }
    }
}
