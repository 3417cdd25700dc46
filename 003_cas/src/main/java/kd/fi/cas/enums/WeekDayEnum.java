/*
 * Maps the seven weekdays to stable English keys and to sequence numbers running from 1 for Monday
 * to 7 for Sunday, and turns a key into a localized display name. Key lookups go through
 * getSeqByValue or getName, and isWorkDay treats only the Saturday and Sunday keys as non-working
 * days.
 */
package kd.fi.cas.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public enum WeekDayEnum {

    Monday("Monday", 1),
    Tuesday("Tuesday", 2),
    Wednesday("Wednesday", 3), Thursday("Thursday", 4),
    Friday("Friday", 5), Saturday("Saturday", 6),
    Sunday("Sunday", 7);

    private String value;
    private int    seq;

    WeekDayEnum(String value, int seq) {
        this.value = value;
        this.seq = seq;
    }

    public String getValue() {
        return value;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * Scans every constant for one whose key equals the argument and returns its seq; for example
     * "Wednesday" yields 3, while an unmatched key yields 0, a number no constant uses.
     */
    public static int getSeqByValue(String value) {
        return Arrays.stream(values()).filter(m -> {
            return StringUtils.equals(m.getValue(), value);
        }).map(WeekDayEnum::getSeq).findAny().orElseGet(() -> 0);
    }

    public String getName() {
        return getName(value);
    }

    /**
     * The argument must not be null, since a switch on a null String throws NullPointerException;
     * an unknown key returns an empty string instead of failing.
     */
    public static String getName(String value) {
        switch (value) {
            case "Monday":
                return ResManager.loadKDString("星期一", "WeekDayEnum_1", "fi-cas-common");
            case "Tuesday":
                return ResManager.loadKDString("星期二", "WeekDayEnum_2", "fi-cas-common");
            case "Wednesday":
                return ResManager.loadKDString("星期三", "WeekDayEnum_3", "fi-cas-common");
            case "Thursday":
                return ResManager.loadKDString("星期四", "WeekDayEnum_4", "fi-cas-common");
            case "Friday":
                return ResManager.loadKDString("星期五", "WeekDayEnum_5", "fi-cas-common");
            case "Saturday":
                return ResManager.loadKDString("星期六", "WeekDayEnum_6", "fi-cas-common");
            case "Sunday":
                return ResManager.loadKDString("星期日", "WeekDayEnum_7", "fi-cas-common");
            default:
                return "";

        }
    }
    
    public static List<WeekDayEnum> getList(){
	    return Arrays.stream(WeekDayEnum.values()).collect(Collectors.toList());
    }
    
    /**
     * Compares keys, so Monday through Friday return true and Saturday and Sunday return false.
     */
    public boolean isWorkDay(){
	    return !StringUtils.equals(getValue(),Saturday.getValue()) && !StringUtils.equals(getValue(),Sunday.getValue());
    }
}
