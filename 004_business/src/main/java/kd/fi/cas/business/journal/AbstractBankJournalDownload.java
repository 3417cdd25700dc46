/*
 * Base for bank journal downloads. convert2BankJournal turns one source row into a journal after
 * cashier-init, parameter and date checks, and looks up the accounting period through a
 * per-instance cache. saveAndWriteBack saves a batch of journals and logs them for the balance
 * model. It then flags their source transaction details as downloaded and saves the journal
 * relations, using nested new transactions so that a later failure rolls back earlier steps.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

public abstract class AbstractBankJournalDownload implements IBankJournalDownload {

    private static final Log logger = LogFactory.getLog(AbstractBankJournalDownload.class);

    /**
     * Periods already fetched, grouped by org id. Lists only grow and are never cleared in this
     * class, so the cache lives as long as the instance.
     */
    private Map<Long, List<DynamicObject>> periodCache = new HashMap<>();

    /**
     * An empty array returns at once and leaves resultIds untouched. Otherwise the id of each
     * saved object is added in save order, but only after the transaction-detail update and
     * relation save have finished without an exception.
     */
    protected void saveAndWriteBack(DynamicObject[] bankJournals,
                                    List<Object> resultIds) throws Exception {
        if (bankJournals.length <= 0) {
            return;
        }
        JournalRelationBuilder journalRelationBuilder = new JournalRelationBuilder();
        // Outer new transaction around the journal save. Any exception inside marks it for
        // rollback and is rethrown to the caller.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                Object[] result = SaveServiceHelper.save(bankJournals);
                BalanceModelLogHelper.doBalanceModelLog(bankJournals, OperateType.ADD);
                // Separate new transaction for the flag update on the TMC route. An exception here
                // reaches the outer catch and rolls back the journal save too.
                try (TXHandle tmcTx = TX.requiresNew()) {
                    List<Object[]> transIds = new LinkedList<>();
                    for (DynamicObject journal : bankJournals) {
                        // Each journal supplies one parameter row, its sourcebillid, for the batch
                        // update, and is also registered with the relation builder.
                        transIds.add(new Object[]{journal.getLong("sourcebillid")});
                        journalRelationBuilder.addRelation(journal);
                    }
                    // Marks the transaction detail whose fid equals the journal's sourcebillid as
                    // already turned into a bank journal.
                    String sql = "update t_bei_transdetail set fisdownbankjournal=1 where fid = ?";
                    DB.executeBatch(DBRouteConst.TMC, sql, transIds);
                    // If saving relations fails, the flag-update transaction is marked for
                    // rollback before rethrowing, so flags are not left set for journals whose
                    // save is undone.
                    try (TXHandle rTx = TX.requiresNew()) {
                        journalRelationBuilder.save();
                    } catch (Exception e) {
                        tmcTx.markRollback();
                        throw e;
                    }

                } catch (Exception e) {
                    throw e;
                }

                // The save result is read in order as DynamicObjects, and each one's id is copied
                // out.
                for (int j = 0; j < result.length; j++) {
                    DynamicObject obj = ((DynamicObject) result[j]);
                    resultIds.add(obj.getLong("id"));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Returns null when the row lacks company or bizdate, or when checkSaveInfo rejects it. It
     * throws when no accounting period covers bizdate, and otherwise builds the journal. A null
     * return means skip this row, not failure.
     */
    protected  DynamicObject convert2BankJournal(Row data,
                                                       MainEntityType entityType,
                                                       Map<String, DynamicObject> casInitMap,
                                                       Date beginDate,
                                                       String batchNoTime,
                                                       Map<String, Map<String, Object>> systemParamsMap,
                                                       Map<String, String> extFieldMap) {
        // 验证：会计日期应该大于出纳启用最早一期期初期间开始日期
        // 异常类型：日期“2020-08-21”没有对应的会计期间，请先维护会计期间。
        Long orgId = data.getLong("company");
        Date bizDate = data.getDate("bizdate");
        Long account = data.getLong("accountbank");
        Long currency = data.getLong("currency");
        if (orgId == null || bizDate == null) {
            return null;
        }

        if (!checkSaveInfo(orgId, account, currency, bizDate, systemParamsMap)) {
            return null;
        }
        // Resolved through periodCache, so rows of the same org and period only query once.
        DynamicObject period = getPeriod(orgId, bizDate);
        if (period == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期“%s”没有对应的会计期间，请先维护会计期间。", "BankStatementDownloadService_0", "fi-cas-business", new Object[0]),
                    data.get("bizdate")));
        }
        // casInitMap is keyed by the org id as a string. A missing key passes a null init object
        // on to the builder.
        DynamicObject initCash = casInitMap.get(String.valueOf(orgId));
        // Builder steps run in this order, and the period found above is passed in instead of
        // being looked up again.
        DynamicObject bankJournal = new BankJournalDownloadBuilder(entityType, data, initCash)
                //设置资金组织及相关信息
                .setOrganizationInfo()
                //设置金额信息
                .setAmount()
                //设置期间
                .setPeriod(period)
                //设置日期信息
                .setDate()
                // 设置账号信息
                .setAccount()
                //设置业务类型
                .setBillInfo()
                //设置基础数据
                .setBasicInfo(batchNoTime)
                // 设置扩展字段
                .setExtField(extFieldMap)
                .build();
        return bankJournal;
    }

    /**
     * Returns false, with an info log, in three cases. The cashier is not initialised for the org.
     * bookDate falls before the current period begins and cs1044 is false. Or, only when cs095 is
     * false, the latest submitted or audited balance adjustment for this account and currency is
     * dated after bookDate.
     */
    private boolean checkSaveInfo(Long orgId, Long account, Long currency, Date bookDate, Map<String, Map<String, Object>> systemParamsMap) {
        Date currentPeriodBegin = null;
        if (!SystemStatusCtrolHelper.isInitEnable(orgId)) {
           logger.info("The cas_cashmgtinit is no data");
            return false;
        }
        DynamicObject systemStatusCtrol = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
        DynamicObject currentperiod = systemStatusCtrol.getDynamicObject("currentperiod");
        // 当前日可录入最早期间日期
        // 当前期间
        if (currentperiod != null) {
            // With no current period set, the start period's begin date is used as the earliest
            // allowed date instead.
            currentPeriodBegin = currentperiod.getDate("begindate");
        } else {
            currentPeriodBegin = systemStatusCtrol.getDate("startperiod.begindate");
        }
        Date balanceDate = null;
        // 收款未过结账日期,true:允许收款，false:不允许收款
        boolean parameterBoolean = (boolean) systemParamsMap.get(String.valueOf(orgId)).get("cs095");
        if (!parameterBoolean) {
            // Only the most recent adjustment counts, and only when its status is AUDIT or SUBMIT.
            // Other statuses leave balanceDate null and skip that check.
            DynamicObject balanceAdust = BalanceAdjustHelper.getLastBalanceAdjust(orgId, account, currency);
            // 调账日期
            if (balanceAdust != null && (BillStatusEnum.AUDIT.getValue().equals(balanceAdust.getString("billstatus")) ||
                    BillStatusEnum.SUBMIT.getValue().equals(balanceAdust.getString("billstatus")))) {
                balanceDate = balanceAdust.getDate("bizdate");
            }
        }
        // true:在账簿关闭后可修改会计期间.false:在账簿关闭后不可修改会计期间
        boolean isAllowChgDate = (boolean) systemParamsMap.get(String.valueOf(orgId)).get("cs1044");
        // If the current period begins on day 1 of a month and bookDate is in the prior month, the
        // row is rejected unless cs1044 allows it.
        if (bookDate.compareTo(currentPeriodBegin) < 0 && !isAllowChgDate) {
           logger.info("Accounting date less than the first data of cashier begin!");
            return false;
        }
        // Strictly later adjustment dates reject. An adjustment dated the same as bookDate passes.
        if (balanceDate != null && balanceDate.compareTo(bookDate) > 0) {
           logger.info("Business data more than account date!");
            return false;
        }

        return true;
    }

    /**
     * Scans the org's cached periods for one whose begin and end dates both include bizDate. On a
     * miss it asks PeriodHelper and caches a non-null result. If a period spans days 1 to 31, a
     * date on day 15 hits the cache, while a date in the next month queries and appends that
     * month.
     */
    private DynamicObject getPeriod(Long orgId, Date bizDate) {
        List<DynamicObject> periodList = periodCache.get(orgId);
        if (periodList != null) {
            for (DynamicObject period : periodList) {
                if (period == null) {
                    continue;
                }
                Date beginDate = period.getDate("begindate");
                Date endDate = period.getDate("enddate");
                if (bizDate.compareTo(beginDate) >= 0 && bizDate.compareTo(endDate) <= 0) {
                    return period;
                }
            }
        }
        DynamicObject period = PeriodHelper.getPeriodByDate(orgId, bizDate);
        // The org's list is created even when the lookup returns null. A null result is not
        // stored, so the same date queries again next time.
        if (periodList == null) {
            periodList = new ArrayList<>();
            periodCache.put(orgId, periodList);
        }
        if (period != null) {
            periodList.add(period);
        }
        return period;
    }
}
