/*
 * Identifies the business bill type that a match refers to, using lowercase keys, and resolves
 * each key to a localized bill name.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum MatchBizTypeEnum {
    /**
     * The keys are lowercase words rather than numeric codes. getName's cases must use the same
     * spelling, because lookup is by exact string.
     */
    REC("rec"),PAY("pay"),AGENTPAY("agentpay"),TRANSUP("transup"),TRANSDOWN("transdown"),TRANSHANDLE("transhandle"), EXCHANGE("exchange");

    private String value;

    MatchBizTypeEnum(String value) {
        this.value = value;
    }

    public String getName(){
        return getName(value);
    }
    @SdkDeprecated
    public String getValue() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive: "Pay" or "REC" falls to the default and returns an
     * empty string. A null key throws NullPointerException from the String switch.
     */
    public static String getName(String value) {
        switch (value) {
            case "rec":
                return ResManager.loadKDString("收款单", "MatchBizTypeEnum_0", "fi-cas-common");
            case "pay":
                return ResManager.loadKDString("付款单", "MatchBizTypeEnum_1", "fi-cas-common");
            case "agentpay":
                return ResManager.loadKDString("代发单", "MatchBizTypeEnum_2", "fi-cas-common");
            case "transup":
                return ResManager.loadKDString("上划单", "MatchBizTypeEnum_3", "fi-cas-common");
            case "transdown":
                return ResManager.loadKDString("下拨单", "MatchBizTypeEnum_4", "fi-cas-common");
            case "transhandle":
                return ResManager.loadKDString("付款交易处理单", "MatchBizTypeEnum_5", "fi-cas-common");
            case "exchange":
                return ResManager.loadKDString("外币兑换单","MatchBizTypeEnum_6", "fi-cas-common");
            default:
                return "";
        }
    }
}
