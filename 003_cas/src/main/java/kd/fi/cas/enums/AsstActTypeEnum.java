/*
 * Lists the counterparty types, each valued by an entity key such as "bd_supplier" or "bos_user",
 * and maps a value to its localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum AsstActTypeEnum {
    /**
     * 供应商
     */
    SUPPLIER("bd_supplier"),
    /**
     * 客户
     */
    CUSTOMER("bd_customer"),

    /**
     * 员工
     */
    EMPLOYEE("bos_user"),

    /**
     * 公司
     */
    COMPANY("bos_org"),
    /**
     * 其他
     */
    OTHER("other");

    /**
     * This value is the string AsstActTypeAddressEnum compares incoming types against, so changing
     * it changes which address lookup runs.
     */
    private String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    //废弃
    @SdkDeprecated
    public String getValue() {
        return value;
    }

    @SdkDeprecated
    public String getName() {
        return getName(this.value);
    }

    /**
     * Each case loads its label from the fi-cas-common resources; "bos_user" is labeled as staff.
     * Unknown values give "", and a null value throws NullPointerException from the switch.
     */
    public static String getName(String value) {
        String name;
        switch (value) {
            case "bd_supplier":
                name = ResManager.loadKDString("供应商", "AsstActTypeEnum_0", "fi-cas-common");
                break;
            case "bd_customer":
                name = ResManager.loadKDString("客户", "AsstActTypeEnum_1", "fi-cas-common");
                break;
            case "bos_user":
                name = ResManager.loadKDString("职员", "AsstActTypeEnum_2", "fi-cas-common");
                break;
            case "bos_org":
                name = ResManager.loadKDString("公司", "AsstActTypeEnum_3", "fi-cas-common");
                break;
            case "other":
                name = ResManager.loadKDString("其他", "AsstActTypeEnum_4", "fi-cas-common");
                break;
            default:
                name = "";
                break;
        }
        return name;
    }
}
