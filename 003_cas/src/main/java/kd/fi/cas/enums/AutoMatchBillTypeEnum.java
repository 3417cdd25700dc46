/*
 * Describes the bill types used in automatic matching. Each constant carries a code, a business
 * type key, a source entity, a bill entity and a default date property; the static finders scan
 * values() and return the first constant whose code, type or bill entity equals the argument, or
 * null. getName turns a code into a localized label.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 要匹配的单据类型
 */
public enum AutoMatchBillTypeEnum {
    /**
     * 交易明细
     */
    TransDetail("0", "transdetail", "bei_transdetail_cas", "bei_transdetail_cas", ""),
    /**
     * 收款单
     */
    RECBILL("1", "rec", "bei_intelrec", "cas_recbill", "bizdate"),
    /**
     * 付款单
     */
    PAYBILL("2", "pay", "bei_intelpay", "cas_paybill", "bizdate"),
    /**
     * 代发单
     */
    AGENTPAYBILL("3", "agentpay", "bei_intelpay", "cas_agentpaybill", "bizdate"),
    /**
     * 上划单
     */
    TRANSUP("4", "transup", "bei_intelrec", "fca_transupbill", "transbilldate"),
    /**
     * 下拨单
     */
    TRANSDOWN("5", "transdown", "bei_intelpay", "fca_transdownbill", "transbilldate"),
    /**
     * 付款交易处理单
     */
    TRANSHANDLEBILL("6", "transhandle", "bei_intelpay",SourceBillTypeEnum.TRANSHANDLEBILL.getValue(), "bizdate"),
    /**
     * 外币兑换单
     */
    EXCHANGEBILL("7", "exchange", "bei_intelrec","cas_exchangebill","bizdate");

    /**
     * Codes run "0" to "7"; getByValue and getName key on it.
     */
    private String value;

    private String bizType;

    /**
     * Several constants share a source entity, for example PAYBILL, AGENTPAYBILL and TRANSDOWN all
     * use bei_intelpay, so this field does not identify a constant.
     */
    private String sourceEntity;

    /**
     * TRANSHANDLEBILL takes its value from SourceBillTypeEnum while this enum is initialized.
     */
    private String billEntity;

    /**
     * Names the date property used for each bill; it is empty for TransDetail, and the transfer up
     * and down bills use transbilldate.
     */
    private String defauleDateProp;

    AutoMatchBillTypeEnum(String value, String bizType, String sourceEntity, String billEntity, String defauleDateProp) {
        this.value = value;
        this.bizType = bizType;
        this.sourceEntity = sourceEntity;
        this.billEntity = billEntity;
        this.defauleDateProp = defauleDateProp;
    }

    public String getValue() {
        return value;
    }

    public String getBizType() {
        return bizType;
    }

    public String getName() {
        return getName(value);
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    @SdkDeprecated
    public String getBillEntity() {
        return billEntity;
    }

    public String getDefauleDateProp() {
        return defauleDateProp;
    }

    //废弃
    @SdkDeprecated
    public static AutoMatchBillTypeEnum getByValue(String value) {
        // Returns null when no constant matches, including for a null argument, since equals(null)
        // is false.
        AutoMatchBillTypeEnum result = null;
        AutoMatchBillTypeEnum[] AutoMatchBillTypeEnums = AutoMatchBillTypeEnum.values();
        for (AutoMatchBillTypeEnum billTypeEnum : AutoMatchBillTypeEnums) {
            if (billTypeEnum.getValue().equals(value)) {
                result = billTypeEnum;
                break;
            }
        }
        return result;
    }

    /**
     * Example: "agentpay" returns AGENTPAYBILL; an unknown type returns null.
     */
    public static AutoMatchBillTypeEnum getByType(String bizType) {
        AutoMatchBillTypeEnum result = null;
        AutoMatchBillTypeEnum[] AutoMatchBillTypeEnums = AutoMatchBillTypeEnum.values();
        for (AutoMatchBillTypeEnum billTypeEnum : AutoMatchBillTypeEnums) {
            if (billTypeEnum.getBizType().equals(bizType)) {
                result = billTypeEnum;
                break;
            }
        }
        return result;
    }

    /**
     * Matches on the bill entity, so "cas_paybill" returns PAYBILL; if two constants shared an
     * entity, the earlier one would win.
     */
    public static AutoMatchBillTypeEnum getByBillEntity(String billEntity) {
        AutoMatchBillTypeEnum result = null;
        AutoMatchBillTypeEnum[] AutoMatchBillTypeEnums = AutoMatchBillTypeEnum.values();
        for (AutoMatchBillTypeEnum billTypeEnum : AutoMatchBillTypeEnums) {
            if (billTypeEnum.getBillEntity().equals(billEntity)) {
                result = billTypeEnum;
                break;
            }
        }
        return result;
    }

    /**
     * Resource keys do not follow the codes, for example "0" uses AutoMatchBillTypeEnum_2; unknown
     * codes give "" and null throws NullPointerException.
     */
    public static String getName(String value) {
        String name;
        switch (value) {
            case "0":
                name = ResManager.loadKDString("交易明细", "AutoMatchBillTypeEnum_2", "fi-cas-common");
                break;
            case "1":
                name = ResManager.loadKDString("收款单", "AutoMatchBillTypeEnum_0", "fi-cas-common");
                break;
            case "2":
                name = ResManager.loadKDString("付款单", "AutoMatchBillTypeEnum_1", "fi-cas-common");
                break;
            case "3":
                name = ResManager.loadKDString("代发单", "AutoMatchBillTypeEnum_3", "fi-cas-common");
                break;
            case "4":
                name = ResManager.loadKDString("上划单", "AutoMatchBillTypeEnum_4", "fi-cas-common");
                break;
            case "5":
                name = ResManager.loadKDString("下拨单", "AutoMatchBillTypeEnum_5", "fi-cas-common");
                break;
            case "6":
                name = ResManager.loadKDString("付款交易处理单", "AutoMatchBillTypeEnum_6", "fi-cas-common");
                break;
            case "7":
                name = ResManager.loadKDString("外币兑换单", "AutoMatchBillTypeEnum_7", "fi-cas-common");
                break;
            default:
                name = "";
                break;
        }
        return name;
    }
}
