/*
 * Names the kind of party that receives payment on a claim-handling record, keyed by the entity
 * identifier it refers to, with other for any remaining party.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/***
 * 认领处理单收款方类型
 * 收款方类型
 */
public enum ClaimPaymentTypeEnum {
    CUSTOMER("bd_customer"),SUPPLIER("bd_supplier"),ORG("bos_org"), USER("bos_user"), OTHER("other");

    private String value;

    ClaimPaymentTypeEnum(String value) {
        this.value = value;
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }

    @SdkDeprecated
    public String getName() {
        return getName(value);
    }

    /**
     * The resource keys are numbered out of declaration order (supplier is _0, customer _1), so
     * match each case to its own key rather than by position. Unknown identifiers give an empty
     * string.
     */
    public static String getName(String value) {
        switch (value) {
            case "bd_customer":
                return ResManager.loadKDString("客户", "ClaimPaymentTypeEnum_1", "fi-cas-common");
            case "bd_supplier":
                return ResManager.loadKDString("供应商", "ClaimPaymentTypeEnum_0", "fi-cas-common");
            case "bos_org":
                return ResManager.loadKDString("公司", "ClaimPaymentTypeEnum_3", "fi-cas-common");
            case "bos_user":
                return ResManager.loadKDString("职员", "ClaimPaymentTypeEnum_2", "fi-cas-common");
            case "other":
                return ResManager.loadKDString("其他", "ClaimPaymentTypeEnum_4", "fi-cas-common");
            default:
                return "";
        }
    }
}
