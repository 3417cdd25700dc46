/*
 * Pairs each receipt/payment rule bill kind with a short code and the entity number of the bill it
 * stands for, such as "recvbill" with "cas_recbill". getName turns the code into localized text
 * through a switch. getEntityByValue scans the constants for the matching code to reach the
 * entity.
 */
package kd.fi.cas.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

public enum RecPayRuleBillEnum {
    RECVBILL("recvbill", "cas_recbill"),
    PAYBILL("paybill", "cas_paybill"),
    DOWNBILL("downbill", "fca_transdownbill"),
    UPBILL("upbill", "fca_transupbill");

    private String value;
    private String entity;

    RecPayRuleBillEnum(String value, String entity) {
        this.value = value;
        this.entity = entity;
    }

    public String getValue() {
        return value;
    }

    public String getEntity() {
        return entity;
    }

    public String getName(){
        return RecPayRuleBillEnum.getName(value);
    }

    /**
     * Unknown codes give "", and a null code throws NullPointerException from the switch.
     */
    public static String getName(String value){
        String name;
        switch (value) {
            case "recvbill":
                name = ResManager.loadKDString("收款处理", "RecPayRuleBillEnum_0", "fi-cas-common");
                break;
            case "paybill":
                name = ResManager.loadKDString("付款处理", "RecPayRuleBillEnum_1", "fi-cas-common");
                break;
            case "downbill":
                name = ResManager.loadKDString("下拨处理", "RecPayRuleBillEnum_2", "fi-cas-common");
                break;
            case "upbill":
                name = ResManager.loadKDString("上划处理", "RecPayRuleBillEnum_3", "fi-cas-common");
                break;
            default:
                name = "";
                break;
        }
        return name;
    }
    
    /**
     * Compares each constant's code with equals, so a null or unmatched value such as "transbill"
     * yields "" rather than null.
     */
    public static String getEntityByValue(String value) {
    	RecPayRuleBillEnum first = Arrays.stream(values()).filter(recPayRuleBillEnum -> recPayRuleBillEnum.getValue().equals(value)).findFirst().orElse(null);
		return first == null ? "" : first.getEntity();
    }
}
