/*
 * Holds lookup maps from record id to a loaded DynamicObject for the base data used while building
 * payment bills, plus a default payment bill type, so one instance can be shared by the actions of
 * an executor. Each map starts empty, and nothing here loads data; filling the maps is left to
 * whoever holds the instance. Getters hand out the live map rather than a copy, so an entry added
 * through one holder is seen by every other holder of the same instance.
 */
package kd.fi.cas.business.paysche.push.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExecutorCommonResource {

    // key: currency_id value: currency_obj

    private Map<Long, DynamicObject> currencyMap = new HashMap<>(16);

    // key: fundusageId value:cfm_basedata
    private Map<Long, DynamicObject> fundUsageMap = new HashMap<>(16);

    // key: settletype_id value: bd_settlementtype
    private Map<Long, DynamicObject> settleTypeMap = new HashMap<>(16);

    // key: acctBank_id value：cas_bankaccount
    private Map<Long, DynamicObject> acctBankMap = new HashMap<>(16);

    /**
     * Keyed by Long id like the other maps; no key or value type is stated for this one.
     */
    private Map<Long, DynamicObject> cashAcctMap = new HashMap<>(16);

    // key:apply_currency_id value: bd_currency
    private Map<Long, DynamicObject> applyCurrencyMap = new HashMap<>(16);

    // key: exratetable  value:bd_exratetable
    private Map<Long, DynamicObject> exratetableMap = new HashMap<>(16);

    // key: draftTable_id value:cbsp_draft
    private Map<Long, DynamicObject> drafttableMap = new HashMap<>(16);

    // key: transtype_id value:cas_transtype
    private Map<Long, DynamicObject> tranTypeMap = new HashMap<>(16);



    /**
     * Same Long-to-DynamicObject shape as the base data maps.
     */
    private Map<Long, DynamicObject> casPayBills = new HashMap<>(16);

    /**
     * Has no access modifier, so classes in this package can read or set it without the accessors;
     * it stays null until set.
     */
    DynamicObject defaultPaymentBillType = null;

    /**
     * Returns the stored map itself, so a put through it changes this resource for every action
     * sharing it.
     */
    public Map<Long, DynamicObject> getCurrencyMap() {
        return currencyMap;
    }

    /**
     * Replaces the map reference; a null argument is stored as is and then returned by the getter.
     */
    public void setCurrencyMap(Map<Long, DynamicObject> currencyMap) {
        this.currencyMap = currencyMap;
    }

    public Map<Long, DynamicObject> getFundUsageMap() {
        return fundUsageMap;
    }

    public void setFundUsageMap(Map<Long, DynamicObject> fundUsageMap) {
        this.fundUsageMap = fundUsageMap;
    }

    public Map<Long, DynamicObject> getSettleTypeMap() {
        return settleTypeMap;
    }

    public void setSettleTypeMap(Map<Long, DynamicObject> settleTypeMap) {
        this.settleTypeMap = settleTypeMap;
    }

    public Map<Long, DynamicObject> getAcctBankMap() {
        return acctBankMap;
    }

    public void setAcctBankMap(Map<Long, DynamicObject> acctBankMap) {
        this.acctBankMap = acctBankMap;
    }

    public Map<Long, DynamicObject> getCashAcctMap() {
        return cashAcctMap;
    }

    public void setCashAcctMap(Map<Long, DynamicObject> cashAcctMap) {
        this.cashAcctMap = cashAcctMap;
    }

    public Map<Long, DynamicObject> getApplyCurrencyMap() {
        return applyCurrencyMap;
    }

    public void setApplyCurrencyMap(Map<Long, DynamicObject> applyCurrencyMap) {
        this.applyCurrencyMap = applyCurrencyMap;
    }

    public Map<Long, DynamicObject> getExratetableMap() {
        return exratetableMap;
    }

    public void setExratetableMap(Map<Long, DynamicObject> exratetableMap) {
        this.exratetableMap = exratetableMap;
    }

    public Map<Long, DynamicObject> getDrafttableMap() {
        return drafttableMap;
    }

    public void setDrafttableMap(Map<Long, DynamicObject> drafttableMap) {
        this.drafttableMap = drafttableMap;
    }

    public Map<Long, DynamicObject> getTranTypeMap() {
        return tranTypeMap;
    }

    public void setTranTypeMap(Map<Long, DynamicObject> tranTypeMap) {
        this.tranTypeMap = tranTypeMap;
    }

    public DynamicObject getDefaultPaymentBillType() {
        return defaultPaymentBillType;
    }

    public void setDefaultPaymentBillType(DynamicObject defaultPaymentBillType) {
        this.defaultPaymentBillType = defaultPaymentBillType;
    }

    /**
     * Like the other getters, returns the live map, not a copy.
     */
    public Map<Long, DynamicObject> getCasPayBills() {
        return casPayBills;
    }

    public void setCasPayBills(Map<Long, DynamicObject> casPayBills) {
        this.casPayBills = casPayBills;
    }
}
