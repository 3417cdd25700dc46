/*
 * Holds the account classification codes, here only "I", and maps a code to its localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum AcctClassifyEnum {
    /**
     * 内部账户
     */
    I("I");
    private String value;

    AcctClassifyEnum(String value) {
        this.value = value;
    }

    //废弃
    @SdkDeprecated
    public String getValue() {
        return value;
    }

    public String getName() {
        return getName(this.value);
    }

    /**
     * Unknown codes yield an empty string, and a null code throws NullPointerException from the
     * string switch.
     */
    public static String getName(String value) {
        String name;
        switch (value) {
            case "I":
                name = ResManager.loadKDString("内部账户", "AcctClassifyEnum_0", "fi-cas-common");
                break;
            default:
                name = "";
                break;
        }
        return name;
    }
}
