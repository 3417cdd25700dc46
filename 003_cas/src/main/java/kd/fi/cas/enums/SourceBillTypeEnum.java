/*
 * Identifies the kind of source bill by its entity number, such as "cas_paybill" or "gl_voucher".
 * getName resolves an entity number to a localized bill name. Unlike the sibling enums, it never
 * returns an empty string; it falls back to an "other" label instead.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 来源单据类型
 */
public enum SourceBillTypeEnum {
    PAYBILL("cas_paybill"),//付款单
    RECBILL("cas_recbill"),//收款单
    AGENTPAYBILL("cas_agentpaybill"),//代发单
    VOUCHER("gl_voucher"),//凭证
    EXCHANGEBILL("cas_exchangebill"),//外币兑换单
    /**
     * Shares the cas_paybill prefix, but getName matches whole strings, so this gets its own
     * same-name transfer label rather than the pay bill one.
     */
    PAYBILL_SYNONYM("cas_paybill_synonym"),//同名转账
    TRANSUPBILL("fca_transupbill"),//上划单
    TRANSDOWNBILL("fca_transdownbill"),//下拨单
    /**
     * getName shows this entity number as business processing bill.
     */
    DRAFTTRADEBILL("cdm_drafttradebill"),//票据业务类型，对应业务处理单
    TRANSHANDLEBILL("ifm_transhandlebill"),//付款交易处理单
    RECTRANSBILL("ifm_rectransbill"),//收款交易处理单
    /**
     * This and the next two constants show shorter labels: cash deposit/withdrawal, cross-entity
     * allocation and digital-currency deposit/withdrawal.
     */
    PAYCASHBILL("cas_paybill_cash"),//现金存取付款单
    PAYBILL_SPAN("cas_paybill_spanmainpart"),//跨主体调拨付款单
    PAYBILL_DCEP("cas_paybill_dcep"),//数币存取付款单
    MANUALBANKJOURNAL("cas_manualbankjournal"); //手工日记账

    private String value;

    SourceBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName(){
        return SourceBillTypeEnum.getName(value);
    }

    /**
     * Case order differs from constant order. cas_manualbankjournal takes key _11, while the three
     * pay-bill variants take _12 to _14, so a new case needs a key beyond _14.
     */
    public static String getName(String value){
        String name;
        switch (value) {
            case "cas_paybill":
                name = ResManager.loadKDString("付款单", "SourceBillTypeEnum_0", "fi-cas-common");
                break;
            case "cas_recbill":
                name = ResManager.loadKDString("收款单", "SourceBillTypeEnum_1", "fi-cas-common");
                break;
            case "cas_agentpaybill":
                name = ResManager.loadKDString("代发单", "SourceBillTypeEnum_2", "fi-cas-common");
                break;
            case "gl_voucher":
                name = ResManager.loadKDString("凭证", "SourceBillTypeEnum_3", "fi-cas-common");
                break;
            case "cas_exchangebill":
                name = ResManager.loadKDString("外币兑换单", "SourceBillTypeEnum_4", "fi-cas-common");
                break;
            case "cas_paybill_synonym":
                name = ResManager.loadKDString("同名转账", "SourceBillTypeEnum_5", "fi-cas-common");
                break;
            case "fca_transupbill":
                name = ResManager.loadKDString("上划单", "SourceBillTypeEnum_6", "fi-cas-common");
                break;
            case "fca_transdownbill":
                name = ResManager.loadKDString("下拨单", "SourceBillTypeEnum_7", "fi-cas-common");
                break;
            case "cdm_drafttradebill":
                name = ResManager.loadKDString("业务处理单", "SourceBillTypeEnum_8", "fi-cas-common");
                break;
            case "ifm_transhandlebill":
                name = ResManager.loadKDString("付款交易处理单", "SourceBillTypeEnum_9", "fi-cas-common");
                break;
            case "ifm_rectransbill":
                name = ResManager.loadKDString("收款交易处理单", "SourceBillTypeEnum_10", "fi-cas-common");
                break;
            case "cas_manualbankjournal":
                name = ResManager.loadKDString("手工日记账", "SourceBillTypeEnum_11", "fi-cas-common");
                break;    
            case "cas_paybill_cash":
                name = ResManager.loadKDString("现金存取", "SourceBillTypeEnum_12", "fi-cas-common");
                break;
            case "cas_paybill_spanmainpart":
                name = ResManager.loadKDString("跨主体调拨", "SourceBillTypeEnum_13", "fi-cas-common");
                break;
            case "cas_paybill_dcep":
                name = ResManager.loadKDString("数币存取", "SourceBillTypeEnum_14", "fi-cas-common");
                break;
            default:
            	// Borrows key RecBizTypeEnum_9 from the receipt business type enum. Any unlisted
            	// entity number, such as "cas_bill", therefore shows the same "other" text as
            	// RecBizTypeEnum.OTHERS. A null value still throws NullPointerException at the
            	// switch.
            	name = ResManager.loadKDString("其他", "RecBizTypeEnum_9","fi-cas-common");
                break;
        }
        return name;
    }
}
