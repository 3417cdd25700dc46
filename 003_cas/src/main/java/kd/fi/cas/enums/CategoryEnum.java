/*
 * Maps the integer category codes 1 to 4 onto constants. It resolves localized display names
 * through ResManager, using keys in the fi-cas-common bundle, and getEnum turns a stored code back
 * into its constant.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum CategoryEnum {
    /** 现金*/
    CASH(1),
    /** 银行存款*/
    BANK(2),
    CASHANDBANK(3),
    BEI(4);

    private Integer value;

    CategoryEnum(Integer value) {
        this.value = value;
    }

    @SdkDeprecated
    public Integer getValue() {
        return value;
    }

    public String getName() {
        return getName(value);
    }

    /**
     * Switching on the Integer unboxes it, so a null code throws NullPointerException. Any code
     * without a case, 4 included, yields an empty string.
     */
    public static String getName(Integer value) {
        switch (value) {
            case 1:
                return ResManager.loadKDString("现金", "CategoryEnum_0", "fi-cas-common");
            case 2:
                return ResManager.loadKDString("银行存款", "CategoryEnum_1", "fi-cas-common");
            case 3:
                return ResManager.loadKDString("全部", "CategoryEnum_2", "fi-cas-common");
            default:
                return "";
        }
    }

    public static CategoryEnum getEnum(int value){

        switch (value) {
            case 1:
                return CASH;
            case 2:
                return BANK;
            case 3:
                return CASHANDBANK;
            case 4:
                return BEI;
            default:
                return null;
        }

    }
}
