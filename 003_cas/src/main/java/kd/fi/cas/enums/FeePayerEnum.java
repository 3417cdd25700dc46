/*
 * Encodes who bears a fee (the payer, the payee or both) as the codes 01 to 03, and resolves a
 * localized label for a code.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum FeePayerEnum {

    PAY("01"),REC("02"),BOTH("03");

    private String value;

    FeePayerEnum(String value) {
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
     * Codes must be zero-padded strings, so "1" does not match "01". Unknown codes return an empty
     * string.
     */
    public static String getName(String value) {
        switch(value){
            case "01"://付款方承担
                return ResManager.loadKDString("付款方承担", "FeePayerEnum_0", "fi-cas-common");
            case "02"://收款方承担
                return ResManager.loadKDString("收款方承担", "FeePayerEnum_1", "fi-cas-common");
            case "03"://共同承担
                return ResManager.loadKDString("共同承担", "FeePayerEnum_2", "fi-cas-common");
            default:
                return "";
        }
    }
}
