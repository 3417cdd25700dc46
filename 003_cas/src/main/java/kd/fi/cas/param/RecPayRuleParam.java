/*
 * Holds the inputs and one result of a receipt and payment rule check. The inputs are the payer
 * type and payer, organization, transaction name, counterparty bank account and business type,
 * alongside a match flag and a save notification tag. Fields are set and read only through plain
 * accessors. The payer, payer type, name and bank account are typed Object, so readers must cast
 * them to whatever type the writer stored.
 */
package kd.fi.cas.param;

import kd.sdk.annotation.SdkDeprecated;

public class RecPayRuleParam {

    private Object payerType;
    private Object payer;
    private boolean isMatch;
    private String saveNotifiTAG; //保存提示标签
    private Long org;// 收付款组织
    private Object name;// 交易名称
    private Object oppBankNumber;// 对方银行账号
    private String businessType;// 业务类型

    /**
     * Constant strings written as call expressions, available to any caller as
     * RecPayRuleParam.IsCustomer and RecPayRuleParam.IsSupplier.
     */
    public static final String IsCustomer = "IsCustomer()";
    public static final String IsSupplier = "IsSupplier()";

    public RecPayRuleParam() {
    }

    /**
     * @deprecated
     */
    @SdkDeprecated
    public Object getPayerType() {
        return payerType;
    }

    /**
     * @deprecated
     */
    @SdkDeprecated
    public void setPayerType(Object payerType) {
        this.payerType = payerType;
    }

    /**
     * @deprecated
     */
    @SdkDeprecated
    public Object getPayer() {
        return payer;
    }

    /**
     * @deprecated
     */
    @SdkDeprecated
    public void setPayer(Object payer) {
        this.payer = payer;
    }

    /**
     * The accessor is named getIsMatch, and it returns false until setIsMatch(true) is called.
     */
    public boolean getIsMatch() {
        return isMatch;
    }

    /**
     * @deprecated
     */
    @SdkDeprecated
    public void setIsMatch(boolean isMatch) {
        this.isMatch = isMatch;
    }

    public String getSaveNotifiTAG() {
        return saveNotifiTAG;
    }
    /**
     * @deprecated
     */
    @SdkDeprecated
    public void setSaveNotifiTAG(String saveNotifiTAG) {
        this.saveNotifiTAG = saveNotifiTAG;
    }


    public Long getOrg() {
        return org;
    }

    /**
     * @deprecated
     */
    @SdkDeprecated
    public void setOrg(Long org) {
        this.org = org;
    }

    public Object getName() {
        return name;
    }

    /**
     * @deprecated
     */
    @SdkDeprecated
    public void setName(Object name) {
        this.name = name;
    }

    public Object getOppBankNumber() {
        return oppBankNumber;
    }

    /**
     * @deprecated
     */
    @SdkDeprecated
    public void setOppBankNumber(Object oppBankNumber) {
        this.oppBankNumber = oppBankNumber;
    }

    public String getBusinessType() {
        return businessType;
    }

    /**
     * @deprecated
     */
    @SdkDeprecated
    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }
}
