/*
 * Describes one bank-journal download request: which organizations and accounts, over which date
 * span, and afterwards which organizations were locked. Each setter returns this so a request can
 * be built in one chained expression, e.g. new
 * BankJournalDownload().setOrgIds(orgs).setBeginDate(b).setEndDate(e). Nothing checks that
 * beginDate is not after endDate, and lists are held by reference.
 */
package kd.fi.cas.pojo;

import java.util.Date;
import java.util.List;

/**
 * 银行日记账下载参数：组织、账户与日期范围，以及加锁成功的组织
 */
public class BankJournalDownload {
    /** 组织 */
    private List<Long> orgIds;
    /** 银行账户 */
    private List<Long> acctIds;
    /** 开始日期 */
    private Date beginDate;
    /** 结束日期 */
    private Date endDate;
    /** 加锁成功的组织 */
    private List<Long> lockSuccessOrgIds;

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public BankJournalDownload setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
        return this;
    }

    public List<Long> getAcctIds() {
        return acctIds;
    }

    public BankJournalDownload setAcctIds(List<Long> acctIds) {
        this.acctIds = acctIds;
        return this;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public BankJournalDownload setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BankJournalDownload setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public List<Long> getLockSuccessOrgIds() {
        return lockSuccessOrgIds;
    }

    /**
     * Stored apart from orgIds: setting the locked subset leaves orgIds as it was, so both the
     * requested and the locked organizations stay readable.
     */
    public BankJournalDownload setLockSuccessOrgIds(List<Long> lockSuccessOrgIds) {
        this.lockSuccessOrgIds = lockSuccessOrgIds;
        return this;
    }
}
