/*
 * Tells bank working days from rest days by the codes "work" and "rest", with localized names and
 * a working-day check.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 银行工作日类型enum
 */
public enum BankWorkDateType {
    /**
     * 工作日
     */
    WORKING_DAY("work"),
    /**
     * 休息日
     */
    REST_DAY("rest");


    private String value;

    BankWorkDateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }


    /**
     * 通过编码返回名称
     */
    public String getName() {
        return getName(this.value);
    }

    /**
     * 通过编码返回名称
     */
    public static String getName(String value) {
        // Unknown codes give "" and a null code throws NullPointerException from the switch.
        String name;
        switch (value) {
            case "work":
                name = ResManager.loadKDString("工作日", "BankWorkDateType_1", "fi-cas-common");
                break;
            case "rest":
                name = ResManager.loadKDString("休息日", "BankWorkDateType_2", "fi-cas-common");
                break;
            default:
                name = "";
                break;
        }
        return name;
    }

    /**
     * @return 是否是工作日
     */
    public boolean isWorkDay(){
        // True only for WORKING_DAY, since REST_DAY's value differs.
        return StringUtils.equals(this.getValue(), BankWorkDateType.WORKING_DAY.getValue());
    }
}
