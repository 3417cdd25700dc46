package kd.fi.cas.formplugin.smartmatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.dao.ManualMatchCheck;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Manual-match list plugin: checks selected business bills, collects unmatched amounts,
 * reads the selected rows and refreshes the lists after the match dialogs close.
 */
public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener, SetFilterListener, BeforeF7SelectListener {

    /**
     * Keyed by list control key, in insertion order. The right side is the comma-separated field
     * list queried for that list's selected rows.
     */
    public static final Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap<>(16);

    /**
     * Returns one message per failed rule, and a bill can fail several. An empty list means the
     * bill passes. The entry rules apply only when fieldInEntry is set.
     */
    private List<String> checkSelectBill(String billtype, DynamicObject busnessBill, boolean fieldInEntry) {
        List<String> errMsg = new ArrayList<>(2);
        if ((SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype)
                || SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billtype)
                || SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billtype)) && busnessBill.getBoolean("ismatchbyhead") && fieldInEntry) {
            errMsg.add(String.format(ResManager.loadKDString("单据“%s”已经按头匹配，不支持按分录匹配。", "ManualMatchPlugin_12",
                    "fi-cas-formplugin", new Object[0]), busnessBill.getString("billno")));
        }

        // Reads the state of the selected entry from the flattened query row. Anything other than
        // "normal" is rejected.
        if (fieldInEntry && (SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billtype)
                || SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billtype))
                && !("normal".equals(busnessBill.getString("entrys.state")))) {
            errMsg.add(String.format(ResManager.loadKDString("单据“%s”所选分录状态有误，请检查分录状态。", "ManualMatchPlugin_13",
                    "fi-cas-formplugin", new Object[0]), busnessBill.getString("billno")));
        }
        if (fieldInEntry && SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype)) {
            if (busnessBill.getBoolean("isencryption")) {
                errMsg.add(String.format(ResManager.loadKDString("单据（%s）所选分录金额加密，不支持按分录匹配。", "ManualMatchPlugin_14",
                        "fi-cas-formplugin", new Object[0]), busnessBill.getString("billno")));
            }
            if (busnessBill.getBoolean("isdiffcur")) {
                errMsg.add(String.format(ResManager.loadKDString("单据（%s）为异币种付款单据，不支持按分录匹配。", "ManualMatchPlugin_15",
                        "fi-cas-formplugin", new Object[0]), busnessBill.getString("billno")));
            }
        }
        return errMsg;
    }

    /**
     * Only lists with at least one selected row get a key, so the map is empty when nothing is
     * selected anywhere.
     */
    private Map<String, Integer> getBizBillSelectedCountMap() {
        Map<String, Integer> bizBillCnt = new HashMap<>(16);
        for (String listKey : matchFieldMap.keySet()) {
            BillList listBizBill = this.getControl(listKey);
            int size = listBizBill.getSelectedRows().getPrimaryKeyValues().length;
            if (size > 0) {
                bizBillCnt.put(listKey, size);
            }
        }
        return bizBillCnt;
    }

    /**
     * For the pay, rec, agent-pay and exchange lists, unMatchAmtField must hold two names joined
     * by "#": index 0 is the receipt side and index 1 the payment side. Without "#", split()[1]
     * throws ArrayIndexOutOfBoundsException.
     */
    private Map<String, BigDecimal> getUnMatchBizAmtList(DynamicObjectCollection bizBills, String bizBillListKey,
                                                         boolean recFlag, String unMatchAmtField,
                                                         boolean entrySelected, ManualMatchCheck checkInfo) {
        Map<String, BigDecimal> idToAmtMap = new HashMap<>(bizBills.size());
        String bizAmtFieldDir = null;
        for (DynamicObject bill : bizBills) {
            String id = bill.getString("id");
            String bizAmtField;
            if ("list_cas_paybill".equals(bizBillListKey)) {
                boolean relateOtherFlow = bill.getBoolean("relateotherflow");
                // A pay bill counts on the receipt side only if it relates to another flow.
                // Otherwise it is recorded with zero and does not affect the direction.
                if (!recFlag) {
                    bizAmtField = unMatchAmtField.split("#")[1];
                } else {
                    if (recFlag && relateOtherFlow) {
                        bizAmtField = unMatchAmtField.split("#")[0];
                    } else {
                        idToAmtMap.put(id, BigDecimal.ZERO);
                        continue;
                    }
                }
            } else if ("list_cas_recbill".equals(bizBillListKey)) {
                boolean relateOtherFlow = bill.getBoolean("relateotherflow");
                // This mirrors the pay-bill rule: a receipt bill counts on the payment side only
                // when relateotherflow is set.
                if (recFlag) {
                    bizAmtField = unMatchAmtField.split("#")[0];
                } else {
                    if (!recFlag && relateOtherFlow) {
                        bizAmtField = unMatchAmtField.split("#")[1];
                    } else {
                        idToAmtMap.put(id, BigDecimal.ZERO);
                        continue;
                    }
                }
            } else if ("list_cas_agentpaybill".equals(bizBillListKey)) {
                bizAmtField = entrySelected ? unMatchAmtField.split("#")[0] : unMatchAmtField.split("#")[1];
                if (entrySelected) {
                    String entryId = bill.getString("entry.id");
                    // The key becomes "billId,entryId", so entries of the same bill do not
                    // overwrite each other in the map.
                    id = id + "," + entryId;
                }
            } else if ("list_fca_transupbill".equals(bizBillListKey) || "list_fca_transdownbill".equals(bizBillListKey)) {
                // Transfer bills are always keyed per entry, and both use the first field name.
                bizAmtField = unMatchAmtField.split("#")[0];
                String entryId = bill.getString("entrys.id");
                id = id + "," + entryId;
            } else if ("list_cas_exchangebill".equals(bizBillListKey)) {
                bizAmtField = recFlag ? unMatchAmtField.split("#")[0] : unMatchAmtField.split("#")[1];
            } else {
                bizAmtField = unMatchAmtField;
            }
            // The direction follows the last row that was not skipped. If every row was skipped or
            // bizBills is empty, this stays null and pay/rec lists fall through to "pay".
            bizAmtFieldDir = bizAmtField;
            BigDecimal unMatchAmt = bill.getBigDecimal(bizAmtField);
            idToAmtMap.put(id, unMatchAmt);
        }

        /**
         * 根据业务单类型确定匹配方向
         */
        String direction = "";
        // Lists not named here leave the direction as the empty string.
        if ("list_cas_paybill".equals(bizBillListKey)
                || "list_cas_recbill".equals(bizBillListKey)) {
            direction = "unmatchamountrec".equals(bizAmtFieldDir) ? "rec" : "pay";
        } else if ("list_cas_exchangebill".equals(bizBillListKey)) {
            direction = "buyunmatchamount".equals(bizAmtFieldDir) ? "rec" : "pay";
        } else if ("list_cas_agentpaybill".equals(bizBillListKey)
                || "list_fca_transdownbill".equals(bizBillListKey)
                || "list_ifm_transhandlebill".equals(bizBillListKey)) {
            direction = "pay";
        } else if ("list_fca_transupbill".equals(bizBillListKey)) {
            direction = "rec";
        }
        checkInfo.setDirection(direction);
        return idToAmtMap;
    }

    private DynamicObjectCollection getBizBillSelectedData(String listKey, String dateField) {
        String queryField = matchFieldMap.get(listKey).getRight();
        if (dateField != null) {
            queryField = queryField + "," + dateField;
        }
        // Drops the "list_" prefix to get the entity id, e.g. "list_cas_paybill" becomes
        // "cas_paybill".
        String entityId = listKey.substring(5);
        BillList billList = this.getControl(listKey);
        Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
        QFilter queryFilter = new QFilter("id", "in", pkValues);
        Object[] entryPkValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
        if (Arrays.asList("list_cas_agentpaybill", "list_fca_transupbill", "list_fca_transdownbill").contains(listKey)) {
            // The entry filter is added only when the first entry key is non-null. Otherwise every
            // entry of the selected bills is returned.
            if (entryPkValues.length > 0 && entryPkValues[0] != null) {
                String entryId = "entry.id";
                if ("list_fca_transupbill".equals(listKey) || "list_fca_transdownbill".equals(listKey)) {
                    entryId = "entrys.id";
                }
                queryFilter.and(entryId, "in", entryPkValues);
            }
        }
        return QueryServiceHelper.query(entityId, queryField, new QFilter[]{queryFilter});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        // Regular matching returns a single list key as a string, while difference matching below
        // returns a list of keys.
        if ("partAmtAllotConfirm".equals(actionId) && StringUtils.isNotEmpty((String) args.getReturnData())) {
            // 手工匹配－常规匹配
            String refreshBizList = (String) args.getReturnData();
            //刷新明细和业务单
            successCallBackRefresh(refreshBizList);
            this.getView().showSuccessNotification(ResManager.loadKDString("手工匹配（常规匹配）成功。", "ManualMatchPlugin_16",
                    "fi-cas-formplugin", new Object[0]), 4000);
        } else if ("differMatchConfirm".equals(actionId) && EmptyUtil.isNoEmpty(args.getReturnData())) {
            // 手工匹配－差额匹配
            @SuppressWarnings("unchecked")
            List<String> refreshBizListStr = (List<String>) args.getReturnData();
            //刷新明细和业务单
            successCallBackRefresh(refreshBizListStr.toArray(new String[0]));
            this.getView().showSuccessNotification(ResManager.loadKDString("手工匹配（差额匹配）成功。", "ManualMatchPlugin_37",
                    "fi-cas-formplugin", new Object[0]), 4000);
        } else if ("automatch_callback".equals(actionId)) {
            //清除选中的明细单据
            BillList detailList = this.getControl("list_bei_transdetail_cas");
            // The selection is cleared before requerying, so stale selected rows do not carry over
            // into the refreshed list.
            detailList.clearSelection();
            //刷新明细
            queryBillListByQFilter("list_bei_transdetail_cas", null, null);
            //清空业务单据
            clearAllBizBillSelected();
            //查询业务单据
            queryBizBillList();
        }
    }

    private void successCallBackRefresh(String... bizListKey) {
        // 延迟后再刷新
        try {
            Thread.sleep(300L);
        } catch (InterruptedException ignored) {
        }
        // When present, this is a JSON array of detail ids, and the refreshed detail list is
        // limited to those ids. Otherwise it is queried with no extra filter.
        String transDetailNoQuery = this.getPageCache().get("transDetailNoQuery");
        QFilter detailAnd = null;
        if (StringUtils.isNotEmpty(transDetailNoQuery)) {
            @SuppressWarnings("unchecked")
            List<Long> transDetailId = JSON.parseObject(transDetailNoQuery, List.class);
            detailAnd = new QFilter("id", "in", transDetailId);
        }
        BillList detailList = this.getControl("list_bei_transdetail_cas");
        detailList.clearSelection();
        queryBillListByQFilter("list_bei_transdetail_cas", detailAnd, null);

        // This is a JSON map from list key to an id array. A list key with no entry is requeried
        // without an id filter.
        String bizBillNoQuery = this.getPageCache().get("bizBillNoQuery");
        Map<String, JSONArray> bizIdMap = new HashMap<>(5);
        if (StringUtils.isNotEmpty(bizBillNoQuery)) {
            bizIdMap = JSON.parseObject(bizBillNoQuery, Map.class);
        }
        for (String listKey : bizListKey) {
            JSONArray idArr = bizIdMap.get(listKey);
            QFilter bizAnd = null;
            if (idArr != null) {
                bizAnd = new QFilter("id", "in", idArr.toArray());
            }
            clearBizBillSelected(listKey);
            queryBillListByQFilter(listKey, bizAnd, null);
        }
        // Totals and cached multi-selections are reset after the lists are requeried, so they
        // cannot describe rows that are no longer selected.
        this.getModel().setValue("unmatchrecamtsum", "");
        this.getModel().setValue("unmatchpayamtsum", "");
        this.getView().getPageCache().remove("multipleSelectedDetail");
        this.getView().getPageCache().remove("multipleSelectedBizBill");
    }

}
