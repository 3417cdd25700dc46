/*
 * A list plugin that keeps each bill's "got electronic receipt" flag current. Clicking
 * "syncreceiptstatus" puts a marker in the page cache and refreshes the list. The replacement data
 * provider sees that marker, asks the bei service which bill ids have receipts, and writes 1 or 0
 * to fisgetreceipt in its own transaction. The same result also drives the isgetreceipt value on
 * the returned rows. When the user's filters include a condition on isgetreceipt, every bill
 * matching the other filters is updated first, so the paged query then filters on fresh values.
 * Running a filter search clears the marker, and the column then shows false for every row.
 */
package kd.fi.cas.formplugin.receipt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.QFilterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 搜索回单匹配标志的单据列表插件
 */
public class ReceiptColumnGetDataPlugin extends AbstractListPlugin {

    //获取电子回单选中的单据
    private static final String CACHE_KEY_GETRECEIPT_SELECTIDS = "getreceiptselectids";
    //获取电子回单字段
    private static final String ISGETRECEIPT_PROP = "isgetreceipt";
    //批量查询电子回单最大条数
    private static final int BATCH_SIZE = 2000;

    private static final Log logger = LogFactory.getLog(ReceiptColumnGetDataPlugin.class);

    /**
     * Clearing the marker sends the next load down the plain path, where isgetreceipt is shown as
     * false.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        //主动搜索要置空标记
        getPageCache().put(CACHE_KEY_GETRECEIPT_SELECTIDS, null);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        if ("syncreceiptstatus".equals(operationKey)) {
            BillList billList = (BillList) getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            // Without a selection the cache keeps its current value, but the list is still
            // refreshed. getData only checks that the cached value is non-empty; it never reads
            // the ids back.
            if (!rows.isEmpty()) {
                Object[] ids = rows.getPrimaryKeyValues();
                if (EmptyUtil.isNoEmpty(ids)) {
                    //将选中单据更新为批量查询电子回单表格
                    getPageCache().put(CACHE_KEY_GETRECEIPT_SELECTIDS, SerializeUtils.toJsonString(ids));
                }
            }
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Swaps in the provider below so every list load goes through its receipt logic.
        args.setListDataProvider(new ReceiptColumnGetDataListDataProvider());
    }

    class ReceiptColumnGetDataListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            IPageCache pageCache = ReceiptColumnGetDataPlugin.this.getPageCache();
            List<ListField> listFields = getListFields();
            List<String> fieldNames = listFields.stream().map(ListField::getFieldName).collect(Collectors.toList());
            // Both the cache marker and a visible isgetreceipt column are needed before any
            // service call or database update happens.
            if (EmptyUtil.isNoEmpty(pageCache.get(CACHE_KEY_GETRECEIPT_SELECTIDS)) && fieldNames.contains(ISGETRECEIPT_PROP)) {
                QFilter receiptQFilter = getReceiptFilter();
                // With no isgetreceipt condition, only the rows on the current page are checked
                // and updated.
                if (null == receiptQFilter) {
                    DynamicObjectCollection rows = super.getData(start, limit);
                    if (rows == null || rows.size() == 0) {
                        return rows;
                    }
                    List<Long> receipts = modifyData(rows);
                    for (DynamicObject row : rows) {
                        // receipts holds the ids the service reported as having at least one
                        // receipt; every other row on the page is set to false.
                        if (EmptyUtil.isNoEmpty(receipts) && receipts.contains(row.getLong("id"))) {
                            row.set(ISGETRECEIPT_PROP, true);
                        } else {
                            row.set(ISGETRECEIPT_PROP, false);
                        }
                    }
                    return rows;
                }
                // The receipt condition is removed so the id query covers every bill matching the
                // other filters, whatever its stored flag.
                QFilterHelper.removeFilter(getQFilters(), Collections.singleton(ISGETRECEIPT_PROP));
                DataSet data = null;
                try {
                    ORM orm = ORM.create();
                    String entityName = getEntityType().getName();
                    data = orm.queryDataSet(ReceiptColumnGetDataPlugin.class.getName(), entityName, "id", getQFilters().toArray(new QFilter[0]));
                    modifyDataSet(data);
                } catch (Exception e) {
                    logger.error(e);
                    throw new KDException(BosErrorCode.systemError, e);
                } finally {
                    // The DataSet is closed even when the update throws, which releases the query
                    // resources.
                    if (data != null) {
                        data.close();
                    }
                }
                // The condition is added back, so the paged query filters on the fisgetreceipt
                // values just written.
                getQFilters().add(receiptQFilter);
                return super.getData(start, limit);
            } else {
                // Without the marker, a visible isgetreceipt column is overwritten with false for
                // every row, whatever value the database holds.
                DynamicObjectCollection rows = super.getData(start, limit);
                if (fieldNames.contains(ISGETRECEIPT_PROP)) {
                    for (DynamicObject row : rows) {
                        row.set(ISGETRECEIPT_PROP, false);
                    }
                }
                return rows;
            }

        }

        /**
         * Reads every id in the DataSet; duplicate ids are removed when the list becomes a set.
         */
        private void modifyDataSet(DataSet data) {
            List<Long> pkList = new ArrayList<>(16);
            for (Row row : data) {
                pkList.add(row.getLong("id"));
            }
            updateByPks(new HashSet<>(pkList));
        }

        private List<Long> modifyData(DynamicObjectCollection rows) {
            if (EmptyUtil.isEmpty(rows)) {
                return null;
            }
            Set<Long> pkSet = rows.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            return updateByPks(pkSet);
        }

        /**
         * Sets larger than BATCH_SIZE are split. For example, 4500 ids become batches of 2000,
         * 2000 and 500, each with one service call and one batch update; exactly 2000 ids go in a
         * single call.
         */
        private List<Long> updateByPks(Set<Long> pkSet) {
            List<Long> receipts = new ArrayList<>(pkSet.size());
            if (pkSet.size() > BATCH_SIZE) {
                List<List<Long>> splits = splitList(new ArrayList<>(pkSet));
                for (List<Long> splitList : splits) {
                    Set<Long> batchPk = new HashSet<>(splitList);
                    Object result = dispatchBeiFindReceipt(batchPk);
                    receipts.addAll(updateReceipts(result, batchPk));
                }
            } else {
                Object result = dispatchBeiFindReceipt(pkSet);
                receipts.addAll(updateReceipts(result, pkSet));
            }
            return receipts;
        }

        /**
         * The result is treated as a map from bill id to receipt ids, and a bill counts as having
         * a receipt only when its set is non-empty. A null result, which happens when the service
         * call failed, writes nothing and returns an empty list.
         */
        private List<Long> updateReceipts(Object result, Set<Long> pkSet) {
            List<Long> receipts = new ArrayList<>(pkSet.size());
            if (result != null) {
                Map<Long, Set<Long>> receiptMap = (Map<Long, Set<Long>>) result;
                List<Object[]> receiptList = new ArrayList<>(pkSet.size());
                for (Long pk : pkSet) {
                    if (receiptMap.containsKey(pk) && !receiptMap.get(pk).isEmpty()) {
                        receipts.add(pk);
                        receiptList.add(new Object[]{1, pk});
                    } else {
                        receiptList.add(new Object[]{0, pk});
                    }
                }
                // Each parameter array is {flag, pk}, which matches the order of the two
                // placeholders.
                String updateSql = "update " + getTableName() + " set fisgetreceipt = ? where fid = ?";
                // The update runs in a new transaction, so a rollback here does not affect the
                // caller's transaction. The returned list comes from the service answer, whether
                // or not this write succeeds.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        if (EmptyUtil.isNoEmpty(receiptList)) {
                            DB.executeBatch(DBRouteConst.cas, updateSql, receiptList);
                        }
                    } catch (Exception e) {
                        tx.markRollback();
                        logger.error("updateReceipts error", e);
                    }
                }
            }
            return receipts;
        }

        /**
         * Receiving-bill types map to T_CAS_ReceivingBill_e and agent-pay bills map to
         * T_CAS_AgentPayBill_e; any other entity writes to T_CAS_PaymentBill.
         */
        private String getTableName() {
            String billType = getEntityType().getName();
            String tableName = "T_CAS_PaymentBill";
            if (SourceBillTypeEnum.RECBILL.getValue().equals(billType) || "cas_recbill_ifm".equals(billType)) {
                tableName = "T_CAS_ReceivingBill_e";
            }else if(SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billType)){
                tableName = "T_CAS_AgentPayBill_e";
            }
            return tableName;
        }

        private List<List<Long>> splitList(List<Long> list) {
            List<List<Long>> batches = new ArrayList<>(16);
            if (list != null) {
                int size = list.size(); // 获取列表的大小
                // Rounds the division up; for example, (4500 + 1999) / 2000 = 3 batches.
                int batchCount = (size + BATCH_SIZE - 1) / BATCH_SIZE; // 计算批次数量
                for (int i = 0; i < batchCount; i++) {
                    int start = i * BATCH_SIZE; // 计算当前批次的起始索引
                    int end = Math.min(start + BATCH_SIZE, size); // 计算当前批次的结束索引
                    // subList returns views of the list passed in, which updateByPks creates fresh
                    // for each call.
                    batches.add(list.subList(start, end)); // 将当前批次添加到批次列表中
                }
                return batches;
            }
            return batches;
        }

        /**
         * Sends the entity name and id set to the bei "findReceiptIdByids" service. Any exception
         * is logged and turned into a null result, and the call time is logged only on success.
         */
        private Object dispatchBeiFindReceipt(Set<Long> pkSet) {
            Object result = null;
            try {
                long startTimeMillis = System.currentTimeMillis();
                String entityName = getEntityType().getName();
                result = DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt", "findReceiptIdByids", new Object[]{entityName, pkSet});
                logger.info("beiQueryReceiptService successful. costTime: " + (System.currentTimeMillis() - startTimeMillis));
            } catch (Exception e) {
                logger.error("beiQueryReceiptService Exception: ", e);

            }
            return result;
        }

        /**
         * Looks for a condition on isgetreceipt, either at the top level or inside a composite
         * filter's nests. When several match, the last one wins; with no match the method returns
         * null.
         */
        private QFilter getReceiptFilter() {
            List<QFilter> filterList = getQFilters();
            QFilter receiptFilter = null;
            if (EmptyUtil.isNoEmpty(filterList)) {
                for (QFilter filter : filterList) {
                    if (ISGETRECEIPT_PROP.equals(filter.getProperty())) {
                        receiptFilter = filter;
                    } else {
                        List<QFilter.QFilterNest> qFilterNestList = filter.getNests(true);
                        List<QFilter> singleFilterList = new LinkedList<>();
                        for (QFilter.QFilterNest qFilterNest : qFilterNestList) {
                            singleFilterList.add(qFilterNest.getFilter());
                        }
                        if (!qFilterNestList.isEmpty()) {
                            // The first nest's parent is put at the front of the list so that it
                            // is checked along with the nested filters.
                            singleFilterList.add(0, qFilterNestList.get(0).getParent());
                        }
                        for (QFilter singleFilter : singleFilterList) {
                            if (ISGETRECEIPT_PROP.equals(singleFilter.getProperty())) {
                                receiptFilter = singleFilter;
                            }
                        }
                    }
                }
            }
            return receiptFilter;
        }
    }

}
