/*
 * Names the channels a payment can go through (online banking, bank-enterprise link, counter) by
 * lowercase codes, with labels from the static getName.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum PaymentChannelEnum {

    /**
     * 网上银行
     */
    ONLINEBANK("onlinebank"),
    /**
     * 银企互联
     */
    BEI("bei"),
    /**
     * 柜台
     */
    COUNTER("counter");

    private String value;

    private PaymentChannelEnum(String value) {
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
     * The lookup is exact and case-sensitive, so "BEI" or an unknown channel gives "", and null
     * throws NullPointerException.
     */
    public static String getName(String value) {
        String name = "";

        switch (value) {
            case "onlinebank":
                name = ResManager.loadKDString("网上银行", "PaymentChannelEnum_0", "fi-cas-common");
                break;

            case "bei":
                name = ResManager.loadKDString("银企互联", "PaymentChannelEnum_1", "fi-cas-common");
                break;
            case "counter":
                name = ResManager.loadKDString("柜台", "PaymentChannelEnum_2", "fi-cas-common");
                break;

        }
        return name;
    }
}
