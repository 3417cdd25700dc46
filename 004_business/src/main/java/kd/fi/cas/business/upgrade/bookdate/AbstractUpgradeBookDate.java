/*
 * Fills in the book date on bill header rows, and on agent-payment entry rows, in three passes
 * over the table named by a subclass: first from linked bank and cash journal rows, then from each
 * organization's journal start-up data applied to the business date, then from the business date
 * itself. Each pass counts its candidates with a subclass query and reads pages of up to 2000 rows
 * by passing the last id read as the query's only parameter. Each page is written in its own new
 * transaction. One RpcResult is shared by all passes and returned as JSON. Subclasses supply the
 * table, the six queries and the agent-bill flag, and the queries decide which rows each pass
 * selects.
 */
package kd.fi.cas.business.upgrade.bookdate;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.dao.RpcResult;
import kd.fi.cas.enums.RpcResultStatusCode;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 抽象基类：分页升级单据的记账日期，依次取日记账的记账日期、按组织日记账启用信息计算的日期、业务日期
 */
public abstract class AbstractUpgradeBookDate {

    private static final Log LOGGER = LogFactory.getLog(AbstractUpgradeBookDate.class);

    /**
     * Rows read per page, and so the most rows written in one transaction. It also sizes the id
     * set and the batch lists.
     */
    private static final int PAGE_SIZE = 2000;

    /**
     * 升级账单的记账日期
     */
    public String upgradeBookDate() {
        // The three passes share this result. A failing page sets ERROR and overwrites the
        // message, so after a run it holds the last failure's text while earlier pages stay
        // committed.
        RpcResult result = new RpcResult();
        // 1. 流水表的记账日期赋值给账单
        upgradeByJournal(result, null);
        // 2. 按组织的日记账启用信息，由业务日期计算记账日期
        upgradeByPeriod(result, null);
        // 3. 业务日期赋值给记账日期
        upgradeByBusinessDate(result, null);
        return JSON.toJSONString(result);
    }


    /**
     * 升级指定账单的记账日期
     *
     * @param idSet 账单id集合
     */
    public String upgradeBookDateByIds(Set<Long> idSet) {
        // The journal pass runs even when idSet is null or empty, and the subclass query decides
        // what that means. The period and business-date passes are skipped unless ids are given.
        RpcResult result = new RpcResult();
        // 1. 账单的记账日期先看流水表是否关联了记账日期，有，则赋值给账单
        upgradeByJournal(result, idSet);
        // 2. 按组织的日记账启用信息，由业务日期计算记账日期
        if (EmptyUtil.isNoEmpty(idSet)) {
            upgradeByPeriod(result, idSet);
        }
        // 3. 业务日期赋值给记账日期
        if(EmptyUtil.isNoEmpty(idSet)){
            upgradeByBusinessDate(result, idSet);
        }
        return JSON.toJSONString(result);
    }


    /**
     * 将银行、现金日记账的记账日期回写到单据，代付款单同时回写分录的记账日期
     */
    protected void upgradeByJournal(RpcResult result, Set<Long> idSet) {
        // The count query must return a single column named cnt. Without a row, or with a null
        // count, the pass ends before any page is read.
        try (DataSet countDataSet = DB.queryDataSet(metaTable() + "_queryCountByJournal", DBRouteConst.cas, sqlCountByJournal(idSet))) {
            if (!countDataSet.hasNext()) {
                return;
            }
            Long count = countDataSet.next().getLong("cnt");
            if (EmptyUtil.isEmpty(count)) {
                return;
            }
            // Pages are the ceiling of count / PAGE_SIZE. For example, cnt 4500 gives 4500 / 2000
            // = 2, and the remainder 500 adds one more page, so 3 pages.
            int totalPage = (int) (count / PAGE_SIZE);
            if ((count % PAGE_SIZE) > 0) {
                totalPage = totalPage + 1;
            }
            // minId is the paging cursor. It starts at 0 and is bound as the only parameter of the
            // page query, so paging moves forward only if the subclass SQL uses it as a lower
            // bound on id and returns rows in id order.
            Long minId = 0L;
            for (int i = 0; i < totalPage; i++) {
                // A new transaction per page, so marking a rollback undoes only that page's
                // updates. The loop then goes on to the next page.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        Object[] param = new Object[]{minId};
                        // limit caps the page at PAGE_SIZE rows even if the subclass query returns
                        // more.
                        DataSet billDataSet = DB.queryDataSet(metaTable() + "_queryDataByJournal", DBRouteConst.cas,
                                sqlUpgradeByJournal(idSet), param).limit(0, PAGE_SIZE);
                        Set<Long> payBillIds = new HashSet<>(PAGE_SIZE);
                        while (billDataSet.hasNext()) {
                            Row row = billDataSet.next();
                            // The last id read becomes the next page's lower bound.
                            minId = row.getLong("id");
                            payBillIds.add(row.getLong("id"));
                        }
                        // An empty page writes nothing, but it still uses one of the counted
                        // iterations.
                        if (payBillIds.size() == 0) {
                            continue;
                        }
                        // The page's bill ids are joined into a comma list and written straight
                        // into the IN clauses below. The page size bounds this list at 2000 ids.
                        String idString = payBillIds.stream().map(id -> id + "").collect(Collectors.joining(","));
                        // 如果是代付款单
                        Set<Long> payBillEntryIds = new HashSet<>(PAGE_SIZE);
                        // For agent bills, the entry ids under the page's bills are gathered as
                        // well, because journal rows may point at an entry rather than at the
                        // bill.
                        if (isAgentBill()) {
                            DataSet agentBillEntryDataSet = DB.queryDataSet(metaTable() + "_entryTable", DBRouteConst.cas,
                                    "SELECT fentryid as id FROM t_cas_agentpaybillentry WHERE fid IN (" + idString + ")");
                            Set<Long> agentEntryIds = BookDateUpHelper.getIdSet(agentBillEntryDataSet);
                            if (EmptyUtil.isNoEmpty(agentEntryIds)) {
                                payBillEntryIds.addAll(agentEntryIds);
                            }
                        }
                        // 查询银行日记账中关联了付款单信息的数据
                        String sql = "SELECT fid AS id, fbookdate AS bookdate, fsourcebillid AS sourcebillid, fsourcebillentryid AS sourcebillentryid  FROM t_cas_bankjournal "
                                + "WHERE fsourcebillid IN (" + idString + ") ";
                        // The OR branch is added only when entry ids exist, so non-agent bills
                        // match journal rows by source bill id alone.
                        if (!payBillEntryIds.isEmpty()) {
                            String entryIdString = payBillEntryIds.stream().map(id -> id + "").collect(Collectors.joining(","));
                            sql += " OR fsourcebillentryid IN (" + entryIdString + ")";
                        }
                        DataSet JournalBankDataSet = DB.queryDataSet("journal_queryBank", DBRouteConst.cas, sql);
                        // 现金日记账中关联了付款单的数据
                        String sqlCash = "SELECT fid AS id, fbookdate AS bookdate, fsourcebillid AS sourcebillid, fsourcebillentryid AS sourcebillentryid  FROM t_cas_cashjournal "
                                + "WHERE fsourcebillid IN (" + idString + ") ";
                        if (!payBillEntryIds.isEmpty()) {
                            String entryIdString = payBillEntryIds.stream().map(id -> id + "").collect(Collectors.joining(","));
                            sqlCash += " OR fsourcebillentryid IN (" + entryIdString + ")";
                        }
                        DataSet JournalCashDataSet = DB.queryDataSet("journal_queryBankCash", DBRouteConst.cas, sqlCash);
                        List<BillInfo> billInfoContainEntry = new ArrayList<>(16);
                        List<BillInfo> billInfoList = new ArrayList<>(16);
                        // The helper's map is read by two keys: whole-bill records under
                        // billInfoList and entry-level records under billInfoContainEntry. A null
                        // map or a missing key leaves the matching list empty.
                        Map<String, List<BillInfo>> journalMap = BookDateUpHelper.deaBillInfoByJournal(JournalBankDataSet);
                        if (journalMap != null) {
                            if (journalMap.containsKey("billInfoList") && EmptyUtil.isNoEmpty(journalMap.get("billInfoList"))) {
                                billInfoList = journalMap.get("billInfoList");
                            }
                            if (journalMap.containsKey("billInfoContainEntry") && EmptyUtil.isNoEmpty(journalMap.get("billInfoContainEntry"))) {
                                billInfoContainEntry = journalMap.get("billInfoContainEntry");
                            }
                        }
                        // Cash journal records are appended after the bank ones, so a bill found
                        // in both journals gets two header updates.
                        Map<String, List<BillInfo>> cashJournalMap = BookDateUpHelper.deaBillInfoByJournal(JournalCashDataSet);
                        if (cashJournalMap != null) {
                            if (cashJournalMap.containsKey("billInfoList") && EmptyUtil.isNoEmpty(cashJournalMap.get("billInfoList"))) {
                                billInfoList.addAll(cashJournalMap.get("billInfoList"));
                            }
                            if (cashJournalMap.containsKey("billInfoContainEntry") && EmptyUtil.isNoEmpty(cashJournalMap.get("billInfoContainEntry"))) {
                                billInfoContainEntry.addAll(cashJournalMap.get("billInfoContainEntry"));
                            }
                        }
                        List<Object[]> batchBillInfoList = new ArrayList<>(PAGE_SIZE);
                        List<Object[]> batchBillEntryInfoList = new ArrayList<>(PAGE_SIZE);
                        List<Object[]> batchAllEntryInfoList = new ArrayList<>(PAGE_SIZE);
                        if (!billInfoList.isEmpty()) {
                            for (BillInfo billInfo : billInfoList) {
                                // Each record's book date becomes a Timestamp for the batch
                                // parameter. The pair order is book date, then bill id, matching
                                // the SET ... WHERE order of the header update.
                                Timestamp tBookDate = new Timestamp(billInfo.getBookDate().getTime());
                                batchBillInfoList.add(new Object[]{tBookDate, billInfo.getBillId()});
                                Map<Long, Date> entryData = billInfo.getEntryData();
                                // A whole-bill record with no entry map also queues an update of
                                // every entry row under that bill id.
                                if (entryData == null) {
                                    batchAllEntryInfoList.add(new Object[]{tBookDate, billInfo.getBillId()});
                                }
                            }
                        }
                        if (!billInfoContainEntry.isEmpty()) {
                            for (BillInfo billEntry : billInfoContainEntry) {
                                Timestamp tBookDate = new Timestamp(billEntry.getBookDate().getTime());
                                // Entry-level records still update the bill header, and then each
                                // mapped entry gets its own date.
                                batchBillInfoList.add(new Object[]{tBookDate, billEntry.getBillId()});
                                Map<Long, Date> entryMap = billEntry.getEntryData();
                                if (entryMap != null && !entryMap.isEmpty()) {
                                    for (Map.Entry<Long, Date> entry : entryMap.entrySet()) {
                                        // 拼接成新的数据集合
                                        Date value = entry.getValue();
                                        Timestamp timeBookDate = new Timestamp(value.getTime());
                                        //分录只有febookdate字段，没有fbookdate字段
                                        batchBillEntryInfoList.add(new Object[]{timeBookDate, entry.getKey()});
                                    }
                                }
                            }
                        }
                        if (EmptyUtil.isNoEmpty(batchBillInfoList)) {
                            // The header book date is overwritten whether or not it was already
                            // set.
                            String updateSql = "UPDATE " + metaTable() + " SET fbookdate = ? WHERE fid = ?";
                            DB.executeBatch(DBRouteConst.cas, updateSql, batchBillInfoList);
                        }
                        if (EmptyUtil.isNoEmpty(batchBillEntryInfoList)) {
                            // Entry rows are matched by entry id, and only those with an empty
                            // entry book date are filled, so an existing entry date is kept.
                            String updateEntrySql = "UPDATE t_cas_agentpaybillentry_e SET febookdate = ? WHERE fentryid = ? AND febookdate is null";
                            DB.executeBatch(DBRouteConst.cas, updateEntrySql, batchBillEntryInfoList);
                        }
                        if (EmptyUtil.isNoEmpty(batchAllEntryInfoList)) {
                            // The same fill-only-if-null rule applies here, but rows are matched
                            // by the parent bill id, so every entry of the bill can be filled.
                            String updateEntrySql = "UPDATE t_cas_agentpaybillentry_e SET febookdate = ? WHERE fid = ? AND febookdate is null";
                            DB.executeBatch(DBRouteConst.cas, updateEntrySql, batchAllEntryInfoList);
                        }
                    } catch (Exception ex) {
                        // The error is recorded and the page rolled back, but the exception is not
                        // rethrown, so later pages and passes still run.
                        result.setStatusCode(RpcResultStatusCode.ERROR);
                        result.setMessage(ex.getMessage());
                        tx.markRollback();
                        LOGGER.error("[AbstractUpgradeBookDate]更新表[" + metaTable() + "]将银行日记账单记账日期升级到单据的记账日期，异常：", ex);
                    }
                }
            }
        }
    }

    /**
     * 按组织的日记账启用信息，由业务日期计算记账日期并回写到单据，代付款单同时回写分录
     */
    protected void upgradeByPeriod(RpcResult result, Set<Long> idSet) {
        // The same counting and paging scheme as the journal pass. Here the page query must return
        // the columns id, org and bizdate.
        try (DataSet countDataSet = DB.queryDataSet(metaTable() + "_queryCountByPeriod", DBRouteConst.cas, sqlCountByPeriod(idSet))) {
            if (!countDataSet.hasNext()) {
                return;
            }
            Long count = countDataSet.next().getLong("cnt");
            if (EmptyUtil.isEmpty(count)) {
                return;
            }
            int totalPage = (int) (count / PAGE_SIZE);
            if ((count % PAGE_SIZE) > 0) {
                totalPage = totalPage + 1;
            }
            Long minId = 0L;
            for (int i = 0; i < totalPage; i++) {
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        Object[] param = new Object[]{minId};
                        DataSet billDataSet = DB.queryDataSet(metaTable() + "_queryDataByPeriod", DBRouteConst.cas,
                                sqlUpgradeByPeriod(idSet), param).limit(0, PAGE_SIZE);
                        // The page is read twice, first to find its organizations and the next
                        // cursor, then to compute dates, so each pass iterates its own copy.
                        DataSet billCopy = billDataSet.copy();
                        Set<Long> orgIds = new HashSet<>(16);
                        while (billCopy.hasNext()) {
                            Row row = billCopy.next();
                            // The cursor advances on every row, including rows later skipped for a
                            // missing business date.
                            minId = row.getLong("id");
                            orgIds.add(row.getLong("org"));
                        }
                        if (orgIds.isEmpty()) {
                            continue;
                        }
                        // 每个组织的日记账启用信息
                        Map<Long, DynamicObject> cashInitMap = InitCashHelper.getCashInitByOrgs(orgIds);
                        List<Object[]> batchBillInfoList = new ArrayList<>(PAGE_SIZE);
                        List<Object[]> batchBillEntryInfoList = new ArrayList<>(PAGE_SIZE);
                        DataSet billUpdateCopy = billDataSet.copy();
                        while (billUpdateCopy.hasNext()) {
                            Row row = billUpdateCopy.next();
                            Long billId = row.getLong("id");
                            Date bizDate = row.getDate("bizdate");
                            // Rows without a business date are left unchanged in this pass.
                            if (bizDate == null) {
                                continue;
                            }
                            Long orgId = row.getLong("org");
                            // An organization with no entry in the map passes null start-up data
                            // to the date calculation.
                            DynamicObject cashInit = cashInitMap.get(orgId);
                            Date bookDate = BookDateHelper.getBookDate(cashInit, bizDate);
                            Timestamp timeBookDate = new Timestamp(bookDate.getTime());
                            batchBillInfoList.add(new Object[]{timeBookDate, billId});
                            if (isAgentBill()) {
                                // For agent bills, the entry rows are keyed by the bill id, which
                                // matches the fid filter of the entry update below.
                                batchBillEntryInfoList.add(new Object[]{timeBookDate, billId});
                            }
                        }
                        if (EmptyUtil.isNoEmpty(batchBillInfoList)) {
                            String updateSql = "UPDATE " + metaTable() + " SET fbookdate = ? WHERE fid = ?";
                            DB.executeBatch(DBRouteConst.cas, updateSql, batchBillInfoList);
                        }
                        if (EmptyUtil.isNoEmpty(batchBillEntryInfoList)) {
                            // As in the journal pass, only entry rows whose book date is still
                            // null are filled.
                            String updateEntrySql = "UPDATE t_cas_agentpaybillentry_e SET febookdate = ? WHERE fid = ? AND febookdate is null";
                            DB.executeBatch(DBRouteConst.cas, updateEntrySql, batchBillEntryInfoList);
                        }
                    } catch (Exception ex) {
                        result.setStatusCode(RpcResultStatusCode.ERROR);
                        result.setMessage(ex.getMessage());
                        tx.markRollback();
                        LOGGER.error("[AbstractUpgradeBookDate]更新表[" + metaTable() + "]对比业务和期间当前时间，升级到记账日期，异常：", ex);
                    }
                }
            }
        }
    }

    /**
     * 将业务日期赋值给记账日期
     */
    protected void upgradeByBusinessDate(RpcResult result, Set<Long> idSet) {
        // The same paging scheme again. The page query must return id and bizdate.
        try (DataSet countDataSet = DB.queryDataSet(metaTable() + "_queryCountByBusinessDate", DBRouteConst.cas, sqlCountByBusinessDate(idSet))) {
            if (!countDataSet.hasNext()) {
                return;
            }
            Long count = countDataSet.next().getLong("cnt");
            if (EmptyUtil.isEmpty(count)) {
                return;
            }
            int totalPage = (int) (count / PAGE_SIZE);
            if ((count % PAGE_SIZE) > 0) {
                totalPage = totalPage + 1;
            }
            Long minId = 0L;
            for (int i = 0; i < totalPage; i++) {
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        // One bound parameter, the cursor minId, as in the other passes.
                        Object[] param = new Object[]{minId};
                        DataSet billDataSet = DB.queryDataSet(metaTable() + "_queryDataByBusinessDate", DBRouteConst.cas,
                                sqlUpgradeByBusinessDate(idSet), param).limit(0, PAGE_SIZE);
                        List<Object[]> batchBillInfoList = new ArrayList<>(PAGE_SIZE);
                        List<Object[]> batchBillEntryInfoList = new ArrayList<>(PAGE_SIZE);
                        while (billDataSet.hasNext()) {
                            Row row = billDataSet.next();
                            // The cursor is taken before the null check, so rows without a
                            // business date still move paging forward.
                            minId = row.getLong("id");
                            Long billId = row.getLong("id");
                            Date bizDate = row.getDate("bizdate");
                            if (bizDate == null) {
                                continue;
                            }
                            // The business date is copied unchanged into the header book date.
                            Timestamp timeBizDate = new Timestamp(bizDate.getTime());
                            batchBillInfoList.add(new Object[]{timeBizDate, billId});
                            if (isAgentBill()) {
                                // For agent bills, every entry of the bill with an empty book date
                                // gets the same business date.
                                batchBillEntryInfoList.add(new Object[]{timeBizDate, billId});
                            }
                        }
                        if (EmptyUtil.isNoEmpty(batchBillInfoList)) {
                            String updateSql = "UPDATE " + metaTable() + " SET fbookdate = ? WHERE fid = ?";
                            DB.executeBatch(DBRouteConst.cas, updateSql, batchBillInfoList);
                        }
                        if (EmptyUtil.isNoEmpty(batchBillEntryInfoList)) {
                            String updateEntrySql = "UPDATE t_cas_agentpaybillentry_e SET febookdate = ? WHERE fid = ? AND febookdate is null";
                            DB.executeBatch(DBRouteConst.cas, updateEntrySql, batchBillEntryInfoList);
                        }
                    } catch (Exception ex) {
                        result.setStatusCode(RpcResultStatusCode.ERROR);
                        result.setMessage(ex.getMessage());
                        tx.markRollback();
                        LOGGER.error("[AbstractUpgradeBookDate]更新表[" + metaTable() + "]将业务日期升级到记账日期，异常：", ex);
                    }
                }
            }
        }
    }


    /**
     * 单据表名
     */
    protected abstract String metaTable();

    /**
     * 依据银行、现金日记账表确定的执行记账日期升级的待处理记录数
     */
    protected abstract String sqlCountByJournal(Set<Long> idSet);

    /**
     * 依据银行、现金日记账表进行记账日期升级
     */
    protected abstract String sqlUpgradeByJournal(Set<Long> idSet);

    /**
     * 依据日记账启用信息执行记账日期升级的待处理记录数
     */
    protected abstract String sqlCountByPeriod(Set<Long> idSet);

    /**
     * Page query for the period pass. It binds minId as its single parameter and returns id, org
     * and bizdate for each bill.
     */
    protected abstract String sqlUpgradeByPeriod(Set<Long> idSet);

    /**
     * 执行记账日期升级的待处理记录数
     */
    protected abstract String sqlCountByBusinessDate(Set<Long> idSet);

    /**
     * Page query for the business-date pass. It binds minId as its single parameter and returns id
     * and bizdate.
     */
    protected abstract String sqlUpgradeByBusinessDate(Set<Long> idSet);

    /**
     * 是否为代付款单
     */
    protected abstract boolean isAgentBill();


    /**
     * Holds a journal-derived book date for one bill. A null entry map marks a whole-bill date,
     * and a filled map gives a date for each entry id.
     */
    static class BillInfo {

        /**
         * 单据id
         */
        private Long billId;
        /**
         * 记账日期
         */
        private Date bookDate;

        /**
         * 记录分录与日期的映射
         */
        private Map<Long, Date> entryData;

        /**
         * Sets only the bill id. The book date and entry map stay null until they are set.
         */
        public BillInfo(Long billId) {
            this.billId = billId;
        }

        /**
         * Stores the given map reference as is, so later changes to that map show through
         * getEntryData.
         */
        public BillInfo(Long billId, Date bookDate, Map<Long, Date> entryData) {
            this.billId = billId;
            this.bookDate = bookDate;
            this.entryData = entryData;
        }

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }

        public Date getBookDate() {
            return bookDate;
        }

        public void setBookDate(Date bookDate) {
            this.bookDate = bookDate;
        }

        public Map<Long, Date> getEntryData() {
            return entryData;
        }

        public void setEntryData(Map<Long, Date> entryData) {
            this.entryData = entryData;
        }

        /**
         * Equality uses the bill id alone and ignores the dates, so records for the same bill
         * compare equal even if their dates differ.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof BillInfo)) {
                return false;
            }
            BillInfo billInfo = (BillInfo) o;
            return billId.equals(billInfo.billId);
        }

        /**
         * The hash is built from the bill id only, which keeps it consistent with equals for
         * hash-based collections.
         */
        @Override
        public int hashCode() {
            return Objects.hash(billId);
        }
    }

}
