/*
 * Lists bank-enterprise bill statuses by two-letter codes, from ready to submit through processing
 * to success, failure or unconfirmed, and maps a code to its localized label through the
 * fi-cas-common resources.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum BeBillStatusEnum {
    /**
     * 准备提交
     */
    OP("OP"),
    /**
     * 银企处理中
     */
    OS("OS"),
    /**
     * 银企异常
     */
    OF("OF"),
    /**
     * 银行处理中
     */
    BP("BP"),
    /**
     * 交易成功
     */
    TS("TS"),
    /**
     * 交易失败
     */
    TF("TF"),
    /**
     * 交易未确认
     */
    NC("NC");

    private String value;

    BeBillStatusEnum(String value) {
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
     * Resource keys run _0 to _6 in the order of the cases. Any other code gives "" and a null
     * code throws NullPointerException from the switch; the default branch is last, so it needs no
     * break.
     */
    public static String getName(String value) {
        String name;
        switch (value) {
            case "OP":
                name = ResManager.loadKDString("准备提交", "BeBillStatusEnum_0", "fi-cas-common");
                break;
            case "OS":
                name = ResManager.loadKDString("银企处理中", "BeBillStatusEnum_1", "fi-cas-common");
                break;
            case "OF":
                name = ResManager.loadKDString("银企异常", "BeBillStatusEnum_2", "fi-cas-common");
                break;
            case "BP":
                name = ResManager.loadKDString("银行处理中", "BeBillStatusEnum_3", "fi-cas-common");
                break;
            case "TS":
                name = ResManager.loadKDString("交易成功", "BeBillStatusEnum_4", "fi-cas-common");
                break;
            case "TF":
                name = ResManager.loadKDString("交易失败", "BeBillStatusEnum_5", "fi-cas-common");
                break;
            case "NC":
                name = ResManager.loadKDString("交易未确认", "BeBillStatusEnum_6", "fi-cas-common");
                break;
            default:
                name = "";
        }
        return name;
    }
}
