/*
 * Holds one write-off amount configuration for a bill type: which source-bill fields carry the
 * amount, currency, date, account and direction, which entry holds the amount field, and where and
 * when the configuration applies, through org ids, an enable date, filters and a business org
 * field. It is a mutable holder with getters and setters. The only derived values are isEntry()
 * and getSourceEntryId(), both computed from sourceEntry.
 */
package kd.fi.cas.model;

import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

//核销单据金额字段配置
public class WriteOffBillAmountConfig {
    private Long ruleId;

    private String billType;

    private String appId;

    private String tabKey;

    private String tabName;

    private String writeOffBill;

    //源单核销金额字段单据体标识
    private String sourceEntry;

    //源单结算币字段标识
    private String sourceCurrency;

    //源单核算金额字段标识
    private String sourceAmount;

    //源单日期字源
    private String sourceDate;

    //源单账号
    private String sourceAccount;

    //单据体核销金额字段标识
    private String writeOffField;

    //源单方向字源
    private String direction;

    /**
     * 适用组织，写入适用登记生效的组织
     */
    private Set<Long> orgIds;
    /**
     * 适用登记生效时间
     */
    private Date enableDate;
    /**
     * 是否校验核销总金额与源单核销总金额一致
     */
    private Boolean checkAmountEqual;
    /**
     * 单据适用过滤
     */
    private String billFilter;
    /**
     * 业务适用过滤
     */
    private String bizFilter;
    /**
     * 业务适用组织字段
     */
    private String bizOrg;

    /**
     * Sets only billType and leaves every other field null. Until setters fill them in, isEntry()
     * returns false and getCheckAmountEqual() returns null.
     */
    public WriteOffBillAmountConfig(String billType) {
        this.billType = billType;
    }

    /**
     * Stores the arguments in the order given, with no checks. Many adjacent parameters are
     * Strings, so swapping two of them still compiles but puts values into the wrong fields.
     */
    public WriteOffBillAmountConfig(Long ruleId, String billType, String appId, String tabKey, String tabName, String writeOffBill, String sourceEntry, String sourceCurrency, String sourceAmount, String sourceDate,
                                    String sourceAccount, String writeOffField, String direction, Set<Long> orgIds, Date enableDate,
                                    Boolean checkAmountEqual, String billFilter, String bizFilter, String bizOrg) {
        this.ruleId = ruleId;
        this.billType = billType;
        this.appId = appId;
        this.tabKey = tabKey;
        this.tabName = tabName;
        this.writeOffBill = writeOffBill;
        this.sourceEntry = sourceEntry;
        this.sourceCurrency = sourceCurrency;
        this.sourceAmount = sourceAmount;
        this.sourceDate = sourceDate;
        this.sourceAccount = sourceAccount;
        this.writeOffField = writeOffField;
        this.direction = direction;
        // The orgIds set and enableDate are kept by reference, so later changes the caller makes
        // to either object are visible through this config.
        this.orgIds = orgIds;
        this.enableDate = enableDate;
        this.checkAmountEqual = checkAmountEqual;
        this.billFilter = billFilter;
        this.bizFilter = bizFilter;
        this.bizOrg = bizOrg;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }

    public String getWriteOffBill() {
        return writeOffBill;
    }

    public void setWriteOffBill(String writeOffBill) {
        this.writeOffBill = writeOffBill;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getSourceAmount() {
        return sourceAmount;
    }

    public void setSourceAmount(String sourceAmount) {
        this.sourceAmount = sourceAmount;
    }

    public String getWriteOffField() {
        return writeOffField;
    }

    public String getSourceCurrency() {
        return sourceCurrency;
    }

    public void setSourceCurrency(String sourceCurrency) {
        this.sourceCurrency = sourceCurrency;
    }

    public void setWriteOffField(String writeOffField) {
        this.writeOffField = writeOffField;
    }

    public String getSourceEntry() {
        return sourceEntry;
    }

    public void setSourceEntry(String sourceEntry) {
        this.sourceEntry = sourceEntry;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getSourceDate() {
        return sourceDate;
    }

    public void setSourceDate(String sourceDate) {
        this.sourceDate = sourceDate;
    }

    public String getSourceAccount() {
        return sourceAccount;
    }

    public void setSourceAccount(String sourceAccount) {
        this.sourceAccount = sourceAccount;
    }


    /**
     * 源单核销金额字段是否在单据体上
     */
    public boolean isEntry() {
        // Whitespace-only counts the same as null or empty, so such a sourceEntry returns false,
        // meaning the amount field is not taken from an entry.
        return StringUtils.isNotBlank(sourceEntry);
    }

    /**
     * 获取单据体主键id
     */
    public String getSourceEntryId() {
        // Appends the id suffix to the entry key; for example, sourceEntry "entry" gives
        // "entry.id". The result is meaningful only when isEntry() is true.
        return sourceEntry + ".id";
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Returns the held set itself, so a caller's changes to it alter this configuration.
     */
    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Date getEnableDate() {
        return enableDate;
    }

    public void setEnableDate(Date enableDate) {
        this.enableDate = enableDate;
    }

    /**
     * Returns a Boolean that may be null, so unboxing it straight to boolean would throw a
     * NullPointerException.
     */
    public Boolean getCheckAmountEqual() {
        return checkAmountEqual;
    }

    public void setCheckAmountEqual(Boolean checkAmountEqual) {
        this.checkAmountEqual = checkAmountEqual;
    }

    public String getBillFilter() {
        return billFilter;
    }

    public void setBillFilter(String billFilter) {
        this.billFilter = billFilter;
    }

    public String getBizFilter() {
        return bizFilter;
    }

    public void setBizFilter(String bizFilter) {
        this.bizFilter = bizFilter;
    }

    public String getBizOrg() {
        return bizOrg;
    }

    public void setBizOrg(String bizOrg) {
        this.bizOrg = bizOrg;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }
}
