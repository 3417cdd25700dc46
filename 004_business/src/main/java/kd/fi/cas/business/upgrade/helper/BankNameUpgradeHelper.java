/*
 * This helper fills a bank-name text column from stored bank ids, using three SQL statements
 * supplied by the caller. It reads a row count, loads every bank id and name from basedata into
 * memory, then streams the business rows into an entry-id to bank-id map. Whenever that map
 * reaches PAGE_SIZE rows, or the running row number equals the count, it runs one batch update in
 * a new transaction. A failed batch is rolled back and logged, and later batches still run.
 */
package kd.fi.cas.business.upgrade.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.util.EmptyUtil;

/**
 * 更新银行文本字段组装
 */
public class BankNameUpgradeHelper {
    //日志对象
    private static final Log LOGGER = LogFactory.getLog(BankNameUpgradeHelper.class);
    //批处理实体大小
    private static final int PAGE_SIZE = 100000;

    /**
     * 业务分页数据更新核心逻辑
     *
     * @param countSql     统计更新业务记录数，要求：countSql返回结果行数列名为：cnt
     * @param queryDataSql 查询需要更新的业务数据，要求：queryDataSql返回结果行数列名为：entryId（需要更新的实体id）、bankId（银行关联字段id）
     * @param updateSql    更新SQL，要求：updateSql语句中有两个入参按顺序为：收款银行（文本）、行id
     */
    public static void updateBankNameData(String countSql, String queryDataSql, String updateSql) {
        // The start time is logged here, and the same value is used for the total duration at the
        // end.
        long start = System.currentTimeMillis();
        LOGGER.info("[BankNameUpgradeHelper]核心更新逻辑开始：{} ms", start);

        // This query must return one row with a column named cnt. That value decides when the
        // final partial batch is flushed.
        DataSet countDataSet = DB.queryDataSet(BankNameUpgradeHelper.class.getSimpleName() + "_queryCount", DBRouteConst.cas, countSql);
        try {
            if (countDataSet.hasNext()) {
                //更新总数据量
                Long count = countDataSet.next().getLong("cnt");
                // If the count is empty, the method returns at the else branch without running the
                // data query and without the closing duration log.
                if (!EmptyUtil.isEmpty(count)) {
                    //查询待更新的业务数据
                    DataSet businessDataSet = DB.queryDataSet(BankNameUpgradeHelper.class.getSimpleName() + "_queryData", DBRouteConst.cas, queryDataSql);
                    // 单据行id及银行id集合
                    Map<Long, Long> entryIdAndBankIdMap = new HashMap<>(2 * PAGE_SIZE);
                    // 银行id及银行名称集合
                    Map<Long, String> bankIdAndNameMap = new HashMap<>(2 * PAGE_SIZE);
                    //查询基础类型的银行信息
                    DataSet bankDataSet = DB.queryDataSet(BankNameUpgradeHelper.class.getSimpleName() + "_queryBank", DBRoute.basedata, "select fid as id, fname as bankName from t_bd_bebank where 1 = 1");
                    // The whole bank table is loaded once before scanning, so every batch looks
                    // names up in memory rather than by query.
                    while (bankDataSet.hasNext()) {
                        Row bankRow = bankDataSet.next();
                        bankIdAndNameMap.put(bankRow.getLong("id"), bankRow.getString("bankName"));
                    }
                    int cnt = 0;
                    while (businessDataSet.hasNext()) {
                        cnt++;
                        Row row = businessDataSet.next();
                        // If an entry id repeats within a batch, the later bank id overwrites the
                        // earlier one.
                        entryIdAndBankIdMap.put(row.getLong("entryId"), row.getLong("bankId"));
                        // Flush rule, with PAGE_SIZE 100000 and a count of 250000: batches run at
                        // rows 100000, 200000 and 250000. Here int cnt is compared with the Long
                        // count after unboxing.
                        if (cnt % PAGE_SIZE != 0 && cnt != count) {
                            continue;
                        }
                        // 更新逻辑
                        long txStart = System.currentTimeMillis();
                        LOGGER.info("[BankNameUpgradeHelper]事务更新逻辑开始：{} ms", txStart);
                        // Each batch gets its own new transaction, so committed batches are
                        // unaffected when a later one rolls back.
                        try (TXHandle tx = TX.requiresNew()) {
                            try {
                                List<Object[]> batchParamList = new ArrayList<>(PAGE_SIZE);
                                //组装待更新的参数
                                entryIdAndBankIdMap.forEach((entryId, bankId) -> {
                                    String bankName = bankIdAndNameMap.get(bankId);
                                    // Entries whose bank id has no name in the map are skipped, so
                                    // their text column stays as it was.
                                    if (EmptyUtil.isNoEmpty(bankName)) {
                                        // The parameter order, name then entry id, must match the
                                        // placeholders in updateSql.
                                        batchParamList.add(new Object[]{bankName, entryId});
                                    }
                                });
                                if (EmptyUtil.isNoEmpty(batchParamList)) {
                                    //批量更新
                                    DB.executeBatch(DBRouteConst.cas, updateSql, batchParamList);
                                }
                            } catch (Exception ex) {
                                // The exception is not rethrown: this batch is undone and logged,
                                // and the loop moves on.
                                tx.markRollback();
                                LOGGER.error("[BankNameUpgradeHelper]更新收款银行文本字段异常。", ex);
                            } finally {
                                // Clearing in finally empties the reused map after every batch, so
                                // a failed batch's entries are not carried into the next flush.
                                entryIdAndBankIdMap.clear();
                            }
                        }
                        LOGGER.info("[BankNameUpgradeHelper]事务更新逻辑结束：{} ms", System.currentTimeMillis() - txStart);
                    }
                } else {
                    return;
                }
            }
        } finally {
            // Only the count dataset is closed here.
            if (countDataSet != null) {
                countDataSet.close();
            }
        }
        // This is reached when the count dataset had no row or the loop finished, but not on the
        // empty-count return.
        LOGGER.info("[BankNameUpgradeHelper]核心更新逻辑结束，总耗时：{} ms", System.currentTimeMillis() - start);
    }
}
