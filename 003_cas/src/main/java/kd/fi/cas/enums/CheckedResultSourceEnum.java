/*
 * Enumerates where a reconciliation record came from, as string codes, and turns a code into a
 * localized source name.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum CheckedResultSourceEnum {
    BNKK_TRANSDOWNLOAD("1"),
    INNER_FIN_DOWNLOAD("2"),
    INTRODUCE_BYHAND("3"),
    ADD_BYHAND("4"),
    /**
     * Two code families share this enum: single digits 1 to 4 and zero-padded 01 to 04. They are
     * distinct strings, so "1" and "01" name different sources.
     */
    ENTER_BYHAND("01"),
    BILL_PRODUCE("02"),
    //标准导入
    STANDARD_IMPORT("03"),
    VOUCHER_ACCOUNT("04");

    private String value;

    CheckedResultSourceEnum(String value) {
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
     * Matching is exact string equality, so a code must keep its leading zero when it has one.
     * Unknown codes return an empty string, and a null code throws NullPointerException in the
     * switch.
     */
    public static String getName(String value) {
        switch (value) {
            case "1":
                return ResManager.loadKDString("银行交易下载", "CheckedResultSourceEnum_0", "fi-cas-common");
            case "2":
                return ResManager.loadKDString("内部金融机构下载", "CheckedResultSourceEnum_1", "fi-cas-common");
            case "3":
                return ResManager.loadKDString("手工导入", "CheckedResultSourceEnum_2", "fi-cas-common");
            case "4":
                return ResManager.loadKDString("手工新增", "CheckedResultSourceEnum_3", "fi-cas-common");
            case "01":
                return ResManager.loadKDString("手工录入", "CheckedResultSourceEnum_4", "fi-cas-common");
            case "02":
                return ResManager.loadKDString("单据生成", "CheckedResultSourceEnum_5", "fi-cas-common");
            case "03":
                return ResManager.loadKDString("标准导入", "CheckedResultSourceEnum_6", "fi-cas-common");
            case "04":
                return ResManager.loadKDString("凭证登帐", "CheckedResultSourceEnum_7", "fi-cas-common");
            default:
                return "";
        }
    }
}
