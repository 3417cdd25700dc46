/*
 * Copies the sub-bill range from draft bills onto payment bill entries whose range is blank or
 * null. Entries are read on the cas route and draft bills on the separate tmc route, and the two
 * are matched in memory by draft bill id. The referenced ids are collected, deduplicated and split
 * into chunks of at most BATCH_SIZE. Each chunk is looked up and written back with one batch
 * UPDATE keyed by draft bill id. No transaction is opened here, so chunks already written stay
 * written if a later one fails.
 */
package kd.fi.cas.business.upgrade.paybill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.TmcBusinessBaseHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description: 付款单分录子票包区间字段历史数据升级
 */
public class PayBillSubBillRangeUpgradeService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(PayBillSubBillRangeUpgradeService.class);

    /**
     * Upper bound on how many draft bill ids go into one IN list and one batch update.
     */
    private final static Integer BATCH_SIZE = 1000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(final String ver, final String iteration, final String dbKey, final String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("开始执行付款单子票包区间字段历史数据升级。",
                    "PayBillSubBillRangeUpgradeService_1", "fi-cas-business"));
            updatePaySubBillRange();
            result.setLog(ResManager.loadKDString("付款单子票包区间字段历史数据升级完毕。",
                    "PayBillSubBillRangeUpgradeService_2", "fi-cas-business"));
        } catch (Exception e) {
            LOGGER.error("[PayBillSubBillRangeUpgradeService]付款单子票包区间字段历史数据升级异常。", e);
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    private void updatePaySubBillRange() {
        // The count feeds the log line and the initial list capacity; the update itself is driven
        // by the second query.
        String countSql = "select count(1) as cnt from t_cas_paybillentry where fsubbillrange = ' ' or fsubbillrange is null";
        Integer count = 0;
        try (DataSet countData = DB.queryDataSet("queryPayBillSubBillRangeCount", DBRouteConst.cas, countSql)){
            if (countData.hasNext()) {
                Row row = countData.next();
                count = row.getInteger("cnt");
            }
        }
        LOGGER.info("[PayBillSubBillRangeUpgradeService]待更新的数据量：{}", count);

        // 查询出所有还未更新区间的付款单子票包单号id
        String sql = "select fdraftbillinfo from t_cas_paybillentry where fsubbillrange = ' ' or fsubbillrange is null";
        List<Long> param = null;
        try (DataSet subBillRangeData = DB.queryDataSet("queryPayBillSubBillRange", DBRouteConst.cas, sql)){
            // param stays null when no entry needs a range, and then nothing is updated.
            if (null != subBillRangeData && !subBillRangeData.isEmpty()) {
                param = new ArrayList<>(count);
                for (Row row : subBillRangeData) {
                    param.add(row.getLong("fdraftbillinfo"));
                }
            }
        }

        if (null != param) {
            // 去重
            param = new ArrayList<>(new HashSet<>(param));
            // 超过BATCH_SIZE拆分执行
            if (param.size() > BATCH_SIZE) {
                // For example, 2500 distinct ids become chunks of 1000, 1000 and 500, each handled
                // by its own lookup and update.
                List<List<Long>> batchList = batchList(param);
                for (List<Long> paramList : batchList) {
                    doUpdateSubBillRangeData(paramList.size(), paramList);
                }
            } else {
                // 不超过BATCH_SIZE一次执行
                doUpdateSubBillRangeData(param.size(), param);
            }
        }
    }

    private void doUpdateSubBillRangeData(Integer count, List<Long> param) {
        List<Object[]> updateParam = new ArrayList<>(count);

        // 根据id查询子票包包区间字段
        try (DataSet draftBillDs = getDraftBillDatas(param)){
            if (null != draftBillDs && !draftBillDs.isEmpty()) {
                for (Row row : draftBillDs) {
                    // Each row gives the draft bill's range and its id, matching the two
                    // placeholders of the update below.
                    updateParam.add(new Object[]{row.getString("fsubbillrange"), row.getLong("fid")});
                }
            }
        }

        // 批量更新付款单子票包区间
        if (EmptyUtil.isNoEmpty(updateParam)) {
            // The update is keyed by fdraftbillinfo, so every entry that references the same draft
            // bill receives that bill's range, whatever its value.
            String updateSql = "update t_cas_paybillentry set fsubbillrange = ? where fdraftbillinfo = ?";
            DB.executeBatch(DBRouteConst.cas, updateSql,updateParam);
        }
    }

    private List<List<Long>> batchList(List<Long> list){
        List<List<Long>> batches = new ArrayList<>(list.size());
        if (list == null){
            return batches;
        }
        int size = list.size();
        // Ceiling division; the sublists are views over the deduplicated list, not copies.
        int batchCount = (size + BATCH_SIZE - 1) / BATCH_SIZE;

        for(int i = 0; i < batchCount; i++) {
            int start = i * BATCH_SIZE;
            int end = Math.min(start + BATCH_SIZE, size);
            batches.add(list.subList(start, end));
        }
        return batches;
    }

    private DataSet getDraftBillDatas(List<Long> batchParam) {
        // The helper joins the ids into the IN list text, and chunking keeps that list at
        // BATCH_SIZE ids or fewer.
        String sql = "select fid,fsubbillrange from t_cdm_draftbill where fid in (" + TmcBusinessBaseHelper.idListToString(batchParam) + ")";
        return DB.queryDataSet("queryDraftBillDatas", new DBRoute("tmc"), sql);
    }
}
