/*
 * Recomputes the entrustable amount on existing payment bills and on cas_agentpaybill bills as an
 * upgrade step, running the payment-bill pass first and then the agent-bill pass. Each pass counts
 * the qualifying source bills with plain SQL, then walks them in ascending id order in pages of
 * 3000, each page in its own new transaction. For every source bill in a page it finds the bills
 * that name it as their source and keeps the one with the highest id. It then writes that bill's
 * dpamt minus totalrefundedamt back onto the source bill with a batch SQL update. Any failure
 * stops the run and is reported through the returned UpgradeResult, while pages committed earlier
 * stay committed.
 */
package kd.fi.cas.business.upgrade.entrust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.util.EmptyUtil;

public class EntrustPayUpgrade implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(EntrustPayUpgrade.class);

    /**
     * Bill statuses excluded from the source-bill page queries; they match the literal lists in
     * both count queries, so the count and the pages select bills by the same status rule.
     */
    private static final String[] STATUS_ARR = new String[]{"A", "G", "H"};

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result starts at warning level and is marked unsuccessful only in the catch block
        // below.
        result.setEl("warning");
        result.setLog("kd.fi.cas.business.upgrade.entrust.EntrustPayUpgrade");
        try {
            result.setLog(ResManager.loadKDString("委托付款开始执行历史数据升级。", "EntrustPayUpgrade_1", "fi-cas-business", new Object[0]));
            // 处理付款单可委托金额
            updatePayBillEntrustAmt();
            // 处理cas_agentpaybill单据可委托金额
            updateAgentBillEntrustAmt();
            result.setLog(ResManager.loadKDString("委托付款历史数据升级完毕。", "EntrustPayUpgrade_2", "fi-cas-business", new Object[0]));
        } catch (Exception ex) {
            // Both passes share this one catch, so a failure in the payment-bill pass also skips
            // the agent-bill pass, and pages committed before the failure stay committed because
            // each ran in its own transaction.
            logger.error("entrust pay update history error", ex);
            result.setErrorInfo(ex.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 付款单，单据状态不为A、G、H且委托组织不为空
     */
    private static void updatePayBillEntrustAmt() {
        // The count only sizes the page loop; it joins the extension table because the entrusting
        // org id is read there, and a zero org id counts as unset.
        String sql = "SELECT COUNT(1) as cnt FROM T_CAS_PaymentBill t inner join T_CAS_PaymentBill_e e on t.fid =e.fid where t.fbillstatus not in ('A','G','H') and e.fentrustorgid != 0";
        DataSet countDataSet = DB.queryDataSet("EntrustPayUpgrade_queryPayBillEntrustCount", DBRouteConst.cas, sql);
        try {
            // An empty result set, or a count of zero or null, means there is nothing to upgrade,
            // so the method returns before opening any transaction.
            if (!countDataSet.hasNext()) {
                return;
            }

            Row countData = countDataSet.next();
            Long count = countData.getLong("cnt");
            if (count == null || count.equals(0L)) {
                return;
            }

            // 分批处理
            int pageSize = 3000;
            // Ceiling division, e.g. a count of 7001 gives 7001 / 3000 = 2 full pages plus a
            // remainder of 1001, so totalPage becomes 3.
            int totalPage = (int) (count / pageSize);
            if ((count % pageSize) > 0) {
                totalPage += 1;
            }
            // Keyset cursor: each page asks only for ids greater than the last id of the previous
            // page, so no bill is read twice and paging needs no offsets.
            long lastId = 0;
            for (int i = 0; i < totalPage; i++) {
                // Each page runs in its own new transaction. A failure rolls back only that page's
                // updates and stops the upgrade with an error.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        // Repeats the count's conditions through the ORM, adds a null check on the
                        // org, and takes at most pageSize bills in ascending id order so that the
                        // last row holds the largest id.
                        QFilter filter = new QFilter("billstatus", "not in", STATUS_ARR)
                                .and("entrustorg", "is not null", null)
                                .and("entrustorg", "!=", 0)
                                .and("id", ">", lastId);

                        DynamicObjectCollection sourcePayBills = QueryServiceHelper.query("EntrustPayUpgrade_queryPayBillEntrustData",
                                "cas_paybill", "id,entrustamt", filter.toArray(), "id asc", pageSize);
                        if (CollectionUtils.isEmpty(sourcePayBills)) {
                            break;
                        }
                        // The cursor advances before any lookup, so a page that finds no linked
                        // bills still moves forward when it continues.
                        lastId = sourcePayBills.get(sourcePayBills.size() - 1).getLong("id");

                        Set<Long> sourceIds = sourcePayBills.stream()
                                .map(sourceBill -> sourceBill.getLong("id"))
                                .collect(Collectors.toSet());

                        // 查询以这些付款单为来源的付款单
                        QFilter targetFilter = new QFilter("sourcebillid", "in", sourceIds)
                                .and("sourcebilltype", "=", "cas_paybill")
                                .and("billstatus", "not in", new String[]{"G", "H"})
                                .and("applyorg", "!=", 0);

                        // Finds payment bills whose source is one of this page's bills, skipping
                        // statuses G and H and bills with a zero apply org.
                        DynamicObjectCollection targetBills = QueryServiceHelper.query("cas_paybill",
                                "id,sourcebillid,billno,dpamt,totalrefundedamt", targetFilter.toArray());
                        // No linked bill in this page means nothing is written; the transaction
                        // closes with no work and the loop goes on to the next page.
                        if (CollectionUtils.isEmpty(targetBills)) {
                            continue;
                        }
                        // One entry per source id; when several linked bills share a source, the
                        // merge keeps the larger id, e.g. linked bills 10 and 15 for the same
                        // source leave bill 15.
                        Map<Long, DynamicObject> targetBillMap = targetBills.stream().collect(
                                Collectors.toMap(
                                        bill -> bill.getLong("sourcebillid"),
                                        bill -> bill,
                                        BinaryOperator.maxBy(Comparator.comparingLong(bill -> bill.getLong("id")))
                                )
                        );

                        // 更新付款单可委托金额
                        List<Object[]> paramList = new ArrayList<>(sourcePayBills.size());
                        for (DynamicObject sourcePayBill : sourcePayBills) {
                            DynamicObject targetBill = targetBillMap.get(sourcePayBill.getLong("id"));
                            // A source bill without a linked bill is skipped, so its existing
                            // entrustamt stays as it was.
                            if (targetBill == null) {
                                continue;
                            }
                            BigDecimal dpAmt = targetBill.getBigDecimal("dpamt");
                            BigDecimal totalRefundedAmt = targetBill.getBigDecimal("totalrefundedamt");
                            // The new entrustable amount is the linked bill's dpamt less its
                            // totalrefundedamt, e.g. 1000 minus 200 gives 800, bound to the source
                            // bill's fid.
                            Object[] param = new Object[]{
                                    dpAmt.subtract(totalRefundedAmt),
                                    sourcePayBill.getLong("id")
                            };
                            paramList.add(param);
                        }

                        // The batch update runs only when at least one bill in the page matched,
                        // and it runs inside the page transaction, so a rollback undoes it.
                        if (EmptyUtil.isNoEmpty(paramList)) {
                            String updateSql = "update T_CAS_PaymentBill set fentrustamt = ? where fid = ?";
                            DB.executeBatch(DBRouteConst.cas, updateSql, paramList);
                        }
                    } catch (Exception e) {
                        // The exception is logged and rethrown after the page is rolled back, so
                        // the upgrade result reports the failure.
                        tx.markRollback();
                        logger.error("entrust pay update pay bill error", e);
                        throw new RuntimeException(e.getMessage(), e);
                    }
                }
            }
        } finally {
            // Closes the count data set whether the method returns early, finishes all pages or
            // throws.
            if (countDataSet != null) {
                countDataSet.close();
            }
        }
    }

    /**
     * cas_agentpaybill单据，单据状态不为A、G、H且委托组织不为空
     */
    private void updateAgentBillEntrustAmt() {
        // Counts agent bills by delegating org straight from the main table; as in the
        // payment-bill pass, this count only sets how many pages the loop may run.
        String sql = "SELECT COUNT(1) as cnt FROM T_CAS_AgentPayBill where fbillstatus not in ('A','G','H') and fdelegorgid != 0";
        DataSet countDataSet = DB.queryDataSet("EntrustPayUpgrade_queryAgentBillEntrustCount", DBRouteConst.cas, sql);
        try {
            if (!countDataSet.hasNext()) {
                return;
            }

            Row countData = countDataSet.next();
            Long count = countData.getLong("cnt");
            if (count == null || count.equals(0L)) {
                return;
            }

            // 分批处理
            int pageSize = 3000;
            // The same ceiling division as the payment-bill pass, e.g. a count of exactly 3000
            // gives one page with no remainder.
            int totalPage = (int) (count / pageSize);
            if ((count % pageSize) > 0) {
                totalPage += 1;
            }
            long lastId = 0;
            for (int i = 0; i < totalPage; i++) {
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        // Takes up to pageSize agent bills past the cursor in ascending id order,
                        // also requiring a non-null, non-zero delegating org.
                        QFilter filter = new QFilter("billstatus", "not in", STATUS_ARR)
                                .and("delegorg", "is not null", null)
                                .and("delegorg", "!=", 0)
                                .and("id", ">", lastId);

                        DynamicObjectCollection sourceAgentBills = QueryServiceHelper.query("EntrustPayUpgrade_queryAgentBillEntrustData",
                                "cas_agentpaybill", "id,billno,entrustamt", filter.toArray(), "id asc", pageSize);
                        if (CollectionUtils.isEmpty(sourceAgentBills)) {
                            break;
                        }
                        // The cursor moves to this page's largest id before the lookup, so an
                        // empty lookup still lets the next page start past it.
                        lastId = sourceAgentBills.get(sourceAgentBills.size() - 1).getLong("id");

                        // Matching in this pass is by bill number rather than id, so the page's
                        // bill numbers are collected for the lookup.
                        Set<String> sourceBillNos = sourceAgentBills.stream()
                                .map(sourceBill -> sourceBill.getString("billno"))
                                .collect(Collectors.toSet());

                        // 按来源单据编号查询来源单据类型为repay的单据
                        QFilter targetFilter = new QFilter("sourcebillnumber", "in", sourceBillNos)
                                .and("sourcebilltype", "=", "repay")
                                .and("billstatus", "not in", new String[]{"G", "H"})
                                .and("applyorg", "!=", 0);

                        // Looks up agent bills with source type repay whose source number is one
                        // of this page's bill numbers, skipping statuses G and H and bills with a
                        // zero apply org.
                        DynamicObjectCollection targetBills = QueryServiceHelper.query("cas_agentpaybill",
                                "id,billno,sourcebillnumber,dpamt,totalrefundedamt", targetFilter.toArray());
                        if (CollectionUtils.isEmpty(targetBills)) {
                            continue;
                        }
                        // Keyed by source bill number; when several linked bills share a number,
                        // the one with the highest id is kept, as in the payment-bill pass.
                        Map<String, DynamicObject> targetBillMap = targetBills.stream().collect(Collectors.toMap(
                                bill -> bill.getString("sourcebillnumber"),
                                bill -> bill,
                                BinaryOperator.maxBy(Comparator.comparingLong(bill -> bill.getLong("id")))
                        ));

                        // 更新cas_agentpaybill单据可委托金额
                        List<Object[]> updateParamList = new ArrayList<>(sourceAgentBills.size());
                        for (DynamicObject sourceAgentBill : sourceAgentBills) {
                            // The page bill's own billno is the lookup key, which pairs it with
                            // the sourcebillnumber key used to build the map.
                            DynamicObject targetBill = targetBillMap.get(sourceAgentBill.getString("billno"));
                            if (targetBill == null) {
                                continue;
                            }
                            BigDecimal dpAmt = targetBill.getBigDecimal("dpamt");
                            BigDecimal totalRefundedAmt = targetBill.getBigDecimal("totalrefundedamt");
                            // The written value is the linked bill's dpamt minus its
                            // totalrefundedamt, bound to the agent bill's id.
                            Object[] param = new Object[]{
                                    dpAmt.subtract(totalRefundedAmt),
                                    sourceAgentBill.getLong("id")
                            };
                            updateParamList.add(param);
                        }

                        if (EmptyUtil.isNoEmpty(updateParamList)) {
                            // Unlike the payment-bill pass, this amount is written to the
                            // extension table, matched by fid.
                            String updateSql = "update T_CAS_AgentPayBill_e set fentrustamt = ? where fid = ?";
                            DB.executeBatch(DBRouteConst.cas, updateSql, updateParamList);
                        }
                    } catch (Exception e) {
                        // Marks the page transaction for rollback before rethrowing, so none of
                        // this page's updates persist and the caller's catch records the failure.
                        tx.markRollback();
                        logger.error("entrust pay update agent pay bill error", e);
                        throw new RuntimeException(e.getMessage(), e);
                    }
                }
            }
        } finally {
            // Releases the count data set on every exit path, including the early returns.
            if (countDataSet != null) {
                countDataSet.close();
            }
        }
    }

}
