/*
 * Names four ways a receipt/payment rule can be applied: ticket claim, receipt claim, bill
 * generation by rule and payment claim. Each is keyed by a lowercase code string. The instance
 * getName delegates to the static switch, which holds the localized text.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

public enum RecPayRuleTypeEnum {
    TICKET("ticket"),
    RECV("recv"),
    RULE("rule"),
    PAY("pay");


    private String value;

    RecPayRuleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName(){
        return RecPayRuleTypeEnum.getName(value);
    }

    /**
     * Falls back to "" for codes outside the four listed; null input throws NullPointerException.
     */
    public static String getName(String value){
        String name;
        switch (value) {
            case "ticket":
                name = ResManager.loadKDString("收票认领", "RecPayRuleTypeEnum_0", "fi-cas-common");
                break;
            case "recv":
                name = ResManager.loadKDString("收款认领", "RecPayRuleTypeEnum_1", "fi-cas-common");
                break;
            case "rule":
                name = ResManager.loadKDString("按规则生单", "RecPayRuleTypeEnum_2", "fi-cas-common");
                break;
            case "pay":
                name = ResManager.loadKDString("付款认领", "RecPayRuleTypeEnum_3", "fi-cas-common");
                break;
            default:
                name = "";
                break;
        }
        return name;
    }
}
