/*
 * Holds one account balance as the balance model reports it: account and currency ids, a balance
 * type string, the amount and the time of the balance. The class only stores values, so amount
 * keeps whatever scale it is given and any field is null until set.
 */
package kd.fi.cas.pojo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 余额模型查询的账户余额
 */
public class BizBalanceModelBean {
    /** 账户id */
    private Long accountId;
    /** 币别id */
    private Long currencyId;
    /** 余额类型 */
    private String balanceType;
    /** 余额 */
    private BigDecimal amount;
    /** 余额时间 */
    private Date lastTime;

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }

    /**
     * Being a BigDecimal, two amounts such as 1.0 and 1.00 are unequal by equals but equal by
     * compareTo.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }
}
