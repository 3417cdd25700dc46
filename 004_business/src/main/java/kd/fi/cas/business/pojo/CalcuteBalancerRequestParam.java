/*
 * Serializable bag of inputs: three DynamicObject arrays (statemBals, recInitObject, inits), a set
 * of account ids to remove, one account id, two maps keyed by Long ids, a String-to-BigDecimal map
 * and an end date. Every field has a plain getter and setter with no check or default, so unset
 * fields read as null.
 */
package kd.fi.cas.business.pojo;

import java.io.Serializable;
import kd.bos.dataentity.entity.DynamicObject;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 无余额表数据的账户计算余额时的请求参数
 */
public class CalcuteBalancerRequestParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Arrays, sets and maps are stored as passed, not copied, so the caller and this bean share
     * them.
     */
    private DynamicObject[] statemBals;
    private DynamicObject[] recInitObject;
    private Set<Long> removeAccountIds;
    /**
     * account is a boxed Long, so it may be null, unlike a primitive id.
     */
    private Long account;
    /**
     * Each Long key maps to a set of Long ids; a key with no entry gives null on get, not an empty
     * set.
     */
    private Map<Long,Set<Long>> acctToCnyMap;
    private Map<Long,DynamicObject> recDecAccounts;
    private DynamicObject[] inits;
    private Map<String,BigDecimal> statmMap;
    private Date endDate;

    public DynamicObject[] getStatemBals() {
        return statemBals;
    }

    public void setStatemBals(DynamicObject[] statemBals) {
        this.statemBals = statemBals;
    }

    public DynamicObject[] getRecInitObject() {
        return recInitObject;
    }

    public void setRecInitObject(DynamicObject[] recInitObject) {
        this.recInitObject = recInitObject;
    }

    public Set<Long> getRemoveAccountIds() {
        return removeAccountIds;
    }

    public void setRemoveAccountIds(Set<Long> removeAccountIds) {
        this.removeAccountIds = removeAccountIds;
    }

    public Long getAccount() {
        return account;
    }

    public void setAccount(Long account) {
        this.account = account;
    }

    public Map<Long,Set<Long>> getAcctToCnyMap() {
        return acctToCnyMap;
    }

    public void setAcctToCnyMap(Map<Long,Set<Long>> acctToCnyMap) {
        this.acctToCnyMap = acctToCnyMap;
    }

    public Map<Long,DynamicObject> getRecDecAccounts() {
        return recDecAccounts;
    }

    public void setRecDecAccounts(Map<Long,DynamicObject> recDecAccounts) {
        this.recDecAccounts = recDecAccounts;
    }

    public DynamicObject[] getInits() {
        return inits;
    }

    public void setInits(DynamicObject[] inits) {
        this.inits = inits;
    }

    public Map<String,BigDecimal> getStatmMap() {
        return statmMap;
    }

    public void setStatmMap(Map<String,BigDecimal> statmMap) {
        this.statmMap = statmMap;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
