/*
 * Downloads bank journals on a schedule. It loads the given bank accounts with their companies and
 * groups the account ids by company. It then calls BankJournalDownloadService once per company
 * over a single date window ending today. The ids each call returns go into one list, which is
 * logged and returned.
 */
package kd.fi.cas.business.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.journal.BankJournalDownloadService;
import kd.fi.cas.pojo.BankJournalDownload;
import kd.fi.cas.util.DateUtils;

/**
 * 银行日记账定时下载：按账户所属公司分组，下载执行周期内的交易明细为银行日记账
 */
public class BankJournalDownloadSchedule {

    private static final Log logger = LogFactory.getLog(BankJournalDownloadSchedule.class);

    /**
     * This holder class creates the single instance on the first getInstance call; class
     * initialization makes that creation thread-safe.
     */
    static class Singleton {
        private static final BankJournalDownloadSchedule instance = new BankJournalDownloadSchedule();
    }

    public static BankJournalDownloadSchedule getInstance() {
        return Singleton.instance;
    }

    /**
     * @param accountBankIds 银行账户id
     * @param period         执行周期(天)：下载当日及之前 period 天的交易明细
     * @return 生成的银行日记账id
     */
    public List<Object> download(List<Long> accountBankIds, int period) throws Exception {
        Date endDate = DateUtils.getCurrentDate();
        // The window start comes from DateUtils.getLastDay(endDate, period), and every company is
        // downloaded over this same window.
        Date beginDate = DateUtils.getLastDay(endDate, period);
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id,company",
                new QFilter[]{new QFilter("id", "in", accountBankIds)});
        // A LinkedHashMap keeps companies in the order their first account appears in the loaded
        // array, so downloads run in that order.
        Map<Long, List<Long>> companyAccounts = new LinkedHashMap<>();
        for (DynamicObject account : accounts) {
            DynamicObject company = account.getDynamicObject("company");
            // Accounts with no company get no download, but they still count in the logged number
            // of accounts.
            if (company != null) {
                companyAccounts.computeIfAbsent(company.getLong("id"), k -> new ArrayList<>()).add(account.getLong("id"));
            }
        }
        List<Object> ids = new ArrayList<>();
        for (Map.Entry<Long, List<Long>> entry : companyAccounts.entrySet()) {
            // Each call covers exactly one company. For example, accounts 11 and 12 of company 5
            // give orgIds [5] and acctIds [11, 12].
            List<Long> orgIds = new ArrayList<>(1);
            orgIds.add(entry.getKey());
            BankJournalDownload bjd = new BankJournalDownload().setOrgIds(orgIds).setAcctIds(entry.getValue())
                    .setBeginDate(beginDate).setEndDate(endDate);
            // An exception from any company's download leaves the method, and the ids gathered so
            // far are not returned.
            ids.addAll(BankJournalDownloadService.getInstance().download(bjd));
        }
        logger.info(String.format("BankJournalDownloadSchedule::size of accounts:%s, size of results:%s", accounts.length, ids.size()));
        return ids;
    }
}
