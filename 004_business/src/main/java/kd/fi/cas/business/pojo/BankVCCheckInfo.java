/*
 * Serializable bean carrying one check request: bank account and currency ids, a check type, a
 * cutoff date and the scheme as a DynamicObject, each with a plain getter and setter.
 */
package kd.fi.cas.business.pojo;

import java.io.Serializable;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银行存款对账的对账请求：账户、币别、对账方式、截止日期与对账方案
 */
public class BankVCCheckInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive longs, so unset ids read as 0, not null.
     */
    private long accountBankId;
    private long currencyId;
    private String checkType;
    private Date checkDate;
    /**
     * The scheme is held as a whole DynamicObject, so serializing this bean serializes it too.
     */
    private DynamicObject checkScheme;

    public long getAccountBankId() {
        return accountBankId;
    }

    public void setAccountBankId(long accountBankId) {
        this.accountBankId = accountBankId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public Date getCheckDate() {
        return checkDate;
    }

    public void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }

    public DynamicObject getCheckScheme() {
        return checkScheme;
    }

    public void setCheckScheme(DynamicObject checkScheme) {
        this.checkScheme = checkScheme;
    }
}
