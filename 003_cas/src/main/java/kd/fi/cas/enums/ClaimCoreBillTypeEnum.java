/*
 * Lists the bill types a claim can be tied to, each keyed by its form identifier, and resolves a
 * localized bill name from that identifier.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum ClaimCoreBillTypeEnum {
    /**
     * Each constant's value is a form key such as ar_finarbill. The static getName matches on that
     * raw key, so the case labels must use the same spelling as these values.
     */
    FINARBILL("ar_finarbill"), SALORDER("sm_salorder"),SALCONTRACT("conm_salcontract"),
    PAYBILL("cas_paybill"),GLREIMBILL("fr_glreim_paybill"),GLREIMRECBILL("fr_glreim_recbill"),
    REPAYMENTBILL("er_repaymentbill"),MSCON_PERFORMPLANIN("mscon_performplanin"),CDM_DRAFTTRADEBILL("cdm_drafttradebill"),CAS_AGENT_PAY_BILL("cas_agentpaybill");

    private String value;

    ClaimCoreBillTypeEnum(String value) {
        this.value = value;
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }

    public String getName(){
        return getName(value);
    }

    /**
     * Compares the key exactly: identifiers not in the switch return an empty string, and a null
     * key throws NullPointerException. The last two cases appear in a different order from the
     * constants, which does not change any result.
     */
    public static String getName(String value){
        switch(value){
            case "ar_finarbill":return ResManager.loadKDString("财务应收单","ClaimCoreBillTypeEnum_0","fi-cas-common");
            case "sm_salorder":return ResManager.loadKDString("销售订单","ClaimCoreBillTypeEnum_1","fi-cas-common");
            case "conm_salcontract":return ResManager.loadKDString("销售合同","ClaimCoreBillTypeEnum_2","fi-cas-common");
            case "cas_paybill":return ResManager.loadKDString("付款单","ClaimCoreBillTypeEnum_3","fi-cas-common");
            case "fr_glreim_paybill":return ResManager.loadKDString("总账付款单","ClaimCoreBillTypeEnum_4","fi-cas-common");
            case "fr_glreim_recbill":return ResManager.loadKDString("总账收款单","ClaimCoreBillTypeEnum_5","fi-cas-common");
            case "er_repaymentbill":return ResManager.loadKDString("还款单","ClaimCoreBillTypeEnum_6","fi-cas-common");
            case "mscon_performplanin":return ResManager.loadKDString("收入履约单","ClaimCoreBillTypeEnum_7","fi-cas-common");
            case "cas_agentpaybill":return ResManager.loadKDString("代发处理","ClaimCoreBillTypeEnum_8","fi-cas-common");
            case "cdm_drafttradebill":return ResManager.loadKDString("业务处理","ClaimCoreBillTypeEnum_9","fi-cas-common");
            default:return "";
        }
    }
}
