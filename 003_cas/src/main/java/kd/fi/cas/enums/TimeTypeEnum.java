/*
 * Chooses whether a time range is given by accounting period (1) or by date (2). getName turns the
 * Integer code into a localized label, and getEnum turns a primitive code back into the constant.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

public enum TimeTypeEnum {
    BYPERIOD(1), BYDATE(2);

    private Integer value;

    TimeTypeEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    public String getName() {
        return TimeTypeEnum.getName(value);
    }

    public static String getName(Integer value){
        String name;
        switch (value) {
            case 1:
                name = ResManager.loadKDString("期间", "TimeTypeEnum_0", "fi-cas-common");
                break;
            case 2:
                name = ResManager.loadKDString("日期", "TimeTypeEnum_1", "fi-cas-common");
                break;
            default:
                name = "";
                break;
        }
        return name;
    }

    /**
     * Takes an int, so passing a null Integer fails on unboxing before the switch; unknown codes
     * such as 3 return null rather than throwing.
     */
    public static TimeTypeEnum getEnum(int value) {
        switch (value) {
            case 1:
                return BYPERIOD;
            case 2:
                return BYDATE;
            default:
                return null;
        }
    }

}
