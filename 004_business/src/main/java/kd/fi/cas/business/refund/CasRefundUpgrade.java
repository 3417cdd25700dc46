/*
 * Recomputes refund figures on existing payment bills in status F or I, and on agent pay bills
 * that have successful entries, as an upgrade step run before SQL execution. Each updater reads
 * the min and max bill id, walks that id range in slices, and handles each slice in its own new
 * transaction. For each bill it sums the entries' amounts and refunded amounts, writes each
 * entry's remaining refundable amount, and writes header totals plus local-currency figures built
 * by buildBillParams. Slices already committed stay committed if a later slice fails.
 */
package kd.fi.cas.business.refund;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.AgentPayBillHelper;

/**
 * @Description 出纳多次退款退票历史数据升级
 */
public class CasRefundUpgrade implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(CasRefundUpgrade.class);

    /**
     * 设置升级结果
     *
     * @param ver
     * @param iteration
     * @param dbKey
     * @param sqlFileName
     * @return
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result starts at level warning and is marked unsuccessful only in the catch below,
        // with the exception message as its error info.
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog(CasRefundUpgrade.class.getName());
        try {
            result.setLog(ResManager.loadKDString("开始执行出纳多次退款退票历史数据升级。", "CasRefundUpgrade_1", "fi-cas-business", new Object[0]));
            // Payment bills run first, so an exception there skips the agent bill update entirely.
            updatePayBill();
            updateAgentBill();
            result.setLog(ResManager.loadKDString("执行出纳多次退款退票历史数据升级完毕。", "CasRefundUpgrade_2", "fi-cas-business", new Object[0]));
        } catch (Exception e) {
            logger.error("refund update history error", e);
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 获取允许退款的付款单id最大最小值,并批量进行退款信息更新
     */
    private static void updatePayBill() {
        // 获取最大最小value之间的数据,分批操作事务
        String sql = "SELECT MIN(fid) as minid,MAX(fid) as maxid FROM T_CAS_PaymentBill where fbillstatus in ('F','I')";
        // When no bill matches, MIN and MAX come back as one row of nulls rather than no row,
        // which the null check below handles.
        try (final DataSet minMaxSet = DB.queryDataSet("queryPayIdMinMax", DBRouteConst.cas, sql)) {
            if (!minMaxSet.hasNext()) {
                return;
            }
            Row minMaxRow = minMaxSet.next();
            Long minid = minMaxRow.getLong("minid");
            Long maxid = minMaxRow.getLong("maxid");
            if (minid == null || maxid == null) {
                return;
            }
            // id区间分成约1000批处理
            long size = (maxid - minid) / 1000;
            if (size == 0) {
                size = 1;
            }
            for (long start = minid; start <= maxid; start += size + 1) {
                long end = start + size;
                // Clamps the last slice so it never reaches past maxid.
                if (end > maxid) {
                    end = maxid;
                }
                // A new transaction per slice keeps each commit small. An exception inside skips
                // the commit and propagates out of the loop, which ends the whole update.
                TXHandle tx = TX.requiresNew();
                try {
                    // 查询出可退款部分
                    String sqlNeedUpdateIds = "SELECT a.fid,a.fexchangerate,e.fpayquotation FROM T_CAS_PaymentBill a inner join T_CAS_PaymentBill_e e on a.fid = e.fid where a.fbillstatus in ('F','I') and a.fid >= ? and a.fid <= ?";
                    Object[] param = new Object[]{start, end};
                    try (DataSet canRefundPayBills = DB.queryDataSet("queryCanRefundPayBills", DBRouteConst.cas, sqlNeedUpdateIds, param)) {
                        List<Object[]> headParamList;
                        // Both lists gather rows for every bill in the slice and are written in
                        // two batch statements after the loop.
                        List<Object[]> entryParamList = new ArrayList<>(1000);
                        headParamList = new ArrayList<>(1000);
                        while (canRefundPayBills.hasNext()) {
                            Row row = canRefundPayBills.next();
                            Long id = row.getLong("fid");
                            String sqlCanRefundEntry = "select fentryid,fpayableamount,frefundamt from T_CAS_PaymentBillEntry where fid = ?";
                            // Runs one entry query per bill, and the result is closed by hand at
                            // the end of each bill's iteration.
                            DataSet canRefundEntrys = DB.queryDataSet("queryCanRefundEntrys", DBRouteConst.cas, sqlCanRefundEntry, new Object[]{id});
                            BigDecimal payableamountSum = BigDecimal.ZERO;
                            BigDecimal refundamtSum = BigDecimal.ZERO;
                            while (canRefundEntrys.hasNext()) {
                                Row entryRow = canRefundEntrys.next();
                                Long entryId = entryRow.getLong("fentryid");
                                BigDecimal payableamount = entryRow.getBigDecimal("fpayableamount");
                                BigDecimal refundamt = entryRow.getBigDecimal("frefundamt");
                                // Gives the remaining refundable amount per entry: for example,
                                // payable 100 and refunded 30 give 70. Both columns are expected
                                // to be non-null here.
                                BigDecimal feRemainRefundAmt = payableamount.subtract(refundamt);
                                payableamountSum = payableamountSum.add(payableamount);
                                refundamtSum = refundamtSum.add(refundamt);
                                entryParamList.add(new Object[]{feRemainRefundAmt, entryId});
                            }
                            // The value is passed as a string, and buildBillParams compares it
                            // with "0" to choose between multiplying and dividing.
                            String paySum = row.getString("fpayquotation");
                            Object[] parms = buildBillParams(row, payableamountSum, refundamtSum, id, paySum);
                            headParamList.add(parms);
                            canRefundEntrys.close();
                        }
                        // Skips the batch call when the slice held no bills.
                        if (!headParamList.isEmpty()) {
                            String sqlBillModify = "update T_CAS_PaymentBill set ftotalrefundedamt = ?,ftotalremainrefundamt = ?,flocalrefundedamt = ?,flocalremainrefundamt = ? where fid = ?";
                            DB.executeBatch(DBRouteConst.cas, sqlBillModify, headParamList);
                        }
                        if (!entryParamList.isEmpty()) {
                            String sqlEntryModify = "update T_CAS_PaymentBillEntry set feremainrefundamt = ? where fentryid = ?";
                            DB.executeBatch(DBRouteConst.cas, sqlEntryModify, entryParamList);
                        }
                    }

                    tx.commit();
                } finally {
                    tx.close();
                }
            }
        }
    }

    /**
     * 获取允许退款的代发单id最大最小值,并批量进行退款信息更新
     */
    private static void updateAgentBill() {
        // 获取最大最小value之间的数据,分批操作事务
        String sql = "SELECT MIN(fid) as minid,MAX(fid) as maxid FROM T_CAS_AgentPayBillEntry where fissuccess = '1'";
        // The range comes from the bill ids on successful entries, so the slices cover only bills
        // that have at least one such entry.
        try (final DataSet minMaxSet = DB.queryDataSet("queryAgentIdMinMax", DBRouteConst.cas, sql)) {
            if (!minMaxSet.hasNext()) {
                return;
            }
            Row minMaxRow = minMaxSet.next();
            Long maxid = minMaxRow.getLong("maxid");
            Long minid = minMaxRow.getLong("minid");
            if (minid == null || maxid == null) {
                return;
            }
            // id区间分成约1000批处理
            long size = (maxid - minid) / 1000;
            if (size == 0) {
                size = 1;
            }
            for (long start = minid; start <= maxid; start += size + 1) {
                long end = start + size;
                if (end > maxid) {
                    end = maxid;
                }
                TXHandle tx = TX.requiresNew();
                try {
                    // Grouping by bill keeps one row per bill even when several successful entries
                    // join to it.
                    final String sqlQueryAgentBill = "SELECT a.fid as fid,a.fexchangerate as fexchangerate FROM T_CAS_AgentPayBill a inner join T_CAS_AgentPayBillEntry e on a.fid = e.fid where a.fid >= ? and a.fid <= ? and e.fissuccess = '1' group by a.fid,a.fexchangerate";
                    try (DataSet agentBillSet = DB.queryDataSet("queryNeedUpdateAgentBills", DBRouteConst.cas, sqlQueryAgentBill, new Object[]{start, end})) {
                        List<Object[]> parmsHeadList = new ArrayList<>(1000);
                        List<Object[]> parmsEntryList = new ArrayList<>(1000);
                        while (agentBillSet.hasNext()) {
                            Row agentBillRow = agentBillSet.next();
                            Long id = agentBillRow.getLong("fid");
                            String sqlNeedUpdateEntry = "select fid,fentryid,famount,frefundamt from T_CAS_AgentPayBillEntry where fissuccess = '1' and fid = ?";
                            // Only successful entries count toward the bill sums and get a new
                            // remaining amount.
                            DataSet agentEntryDataSet = DB.queryDataSet("queryNeedUpdateAgentEntrys", DBRouteConst.cas, sqlNeedUpdateEntry, new Object[]{id});
                            BigDecimal amtSum = BigDecimal.ZERO;
                            BigDecimal refundamtSum = BigDecimal.ZERO;
                            while (agentEntryDataSet.hasNext()) {
                                Row entryRow = agentEntryDataSet.next();
                                Long entryId = entryRow.getLong("fentryid");
                                // famount is stored as a string and goes through
                                // AgentPayBillHelper.decodeAmount before any arithmetic, unlike
                                // frefundamt, which is read directly as a decimal.
                                BigDecimal amt = AgentPayBillHelper.decodeAmount(entryRow.getString("famount"));
                                BigDecimal refundamt = entryRow.getBigDecimal("frefundamt");
                                final BigDecimal remainRefundAmt = amt.subtract(refundamt);
                                amtSum = amtSum.add(amt);
                                refundamtSum = refundamtSum.add(refundamt);
                                // 初始化分录更新参数
                                final Object[] parmsEntry = new Object[]{remainRefundAmt, entryId};
                                parmsEntryList.add(parmsEntry);
                            }
                            // 初始化单据更新参数
                            final DynamicObject dyObj = BusinessDataServiceHelper.loadSingle(id, "cas_agentpaybill", "payquotation");
                            Object[] parms = buildBillParams(agentBillRow, amtSum, refundamtSum, id, dyObj.getString("payquotation"));
                            parmsHeadList.add(parms);
                            agentEntryDataSet.close();
                        }
                        // 批量更新单据
                        if (!parmsHeadList.isEmpty()) {
                            // Header rows are written first and entry rows second, both inside the
                            // slice's transaction.
                            String sqlBillModify = "update T_CAS_AgentPayBill set ftotalrefundedamt = ?,ftotalremainrefundamt = ?,flocalrefundedamt = ?,flocalremainrefundamt = ? where fid = ?";
                            DB.executeBatch(DBRouteConst.cas, sqlBillModify, parmsHeadList);
                        }
                        // 批量更新分录
                        if (!parmsEntryList.isEmpty()) {
                            String sqlEntryModify = "update T_CAS_AgentPayBillEntry set feremainrefundamt = ? where fentryid = ?";
                            DB.executeBatch(DBRouteConst.cas, sqlEntryModify, parmsEntryList);
                        }
                    }
                    tx.commit();
                } finally {
                    tx.close();
                }
            }
        }
    }

    /**
     * 构建退款信息更新参数
     *
     * @param agentBillRow
     * @param entryEnRefundAmt
     * @param entryEnReundenAmt
     * @param id
     * @param payquotation
     * @return
     */
    private static Object[] buildBillParams(Row agentBillRow, BigDecimal entryEnRefundAmt, BigDecimal entryEnReundenAmt,
                                            Long id, String payquotation) {
        // 获取汇率
        BigDecimal changeRate = agentBillRow.getBigDecimal("fexchangerate");
        // A missing or zero rate falls back to 1, so the division below never divides by zero and
        // the local amounts then equal the totals.
        if (changeRate == null || changeRate.compareTo(BigDecimal.ZERO) == 0) {
            changeRate = BigDecimal.ONE;
        }
        // The remaining total is the summed amount minus the summed refunds, for example 100 − 30
        // = 70.
        final BigDecimal totalRemainRefundAmt = entryEnRefundAmt.subtract(entryEnReundenAmt);
        // 初始化更新参数
        BigDecimal localreundenAmt;
        BigDecimal localremainReundenAmt;
        // payquotation 为 "0" 时乘以汇率
        if ("0".equals(payquotation)) {
            // With rate 7, refunded 30 and remaining 70 become 210 and 490.
            localreundenAmt = entryEnReundenAmt.multiply(changeRate);
            localremainReundenAmt = totalRemainRefundAmt.multiply(changeRate);
        } else {
            // 否则除以汇率
            localreundenAmt = entryEnReundenAmt.divide(changeRate, 10, RoundingMode.DOWN);
            // Otherwise, with rate 7, 30 becomes 4.2857142857 and 70 becomes 10.0000000000, kept
            // to ten decimal places and truncated toward zero.
            localremainReundenAmt = totalRemainRefundAmt.divide(changeRate, 10, RoundingMode.DOWN);
        }
        // The order matches the placeholders of both header update statements: refunded total,
        // remaining total, their local amounts, then the bill id.
        return new Object[]{entryEnReundenAmt, totalRemainRefundAmt, localreundenAmt, localremainReundenAmt, id};
    }

    /**
     * A mutable holder for an entry id together with its amount and refunded amount.
     */
    public static class AgentEntryData {

        private Long entryId;

        private BigDecimal amount;

        private BigDecimal refundAmt;

        public AgentEntryData(Long entryId, BigDecimal amount, BigDecimal refundAmt) {
            this.entryId = entryId;
            this.amount = amount;
            this.refundAmt = refundAmt;
        }

        public Long getEntryId() {
            return entryId;
        }

        public void setEntryId(Long entryId) {
            this.entryId = entryId;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public BigDecimal getRefundAmt() {
            return refundAmt;
        }

        public void setRefundAmt(BigDecimal refundAmt) {
            this.refundAmt = refundAmt;
        }
    }

}
