/*
 * Holds one bank account of a supplier or customer. It keeps the bank-entry id, the account number
 * and name, the opening bank, the currency and whether this is the default account. The object
 * fields are null until set.
 */
package kd.fi.cas.info;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应商/客户的银行账户信息
 */
public class SCAccountInfo {
    /** 银行账户分录id */
    private Long supplierBankId;
    /** 银行账号 */
    private String account;
    /** 账户名称 */
    private String accountName;
    /** 开户行 */
    private DynamicObject beBank;
    /** 币别 */
    private DynamicObject currency;
    /** 是否默认 */
    private boolean defaultAccount;

    /**
     * This is the id of the bank-account entry row, not the id of the supplier or customer.
     */
    public Long getSupplierBankId() {
        return supplierBankId;
    }

    public void setSupplierBankId(Long supplierBankId) {
        this.supplierBankId = supplierBankId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public DynamicObject getBeBank() {
        return beBank;
    }

    public void setBeBank(DynamicObject beBank) {
        this.beBank = beBank;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    /**
     * The accessors are named isDefault and setDefault because default is a reserved word. The
     * flag is false until set.
     */
    public boolean isDefault() {
        return defaultAccount;
    }

    public void setDefault(boolean defaultAccount) {
        this.defaultAccount = defaultAccount;
    }
}
