/*
 * Lets a user split bank transaction-detail amounts across business bills for a many-to-many
 * manual match, then checks the split and submits it. On creation it queries the chosen
 * transaction details and bills, writes one grid row per (detail, bill) pair in detail-major order
 * plus a locked totals row, and caches the detail amounts and bill unmatched amounts in the page
 * cache. Edits to the receive amount column refresh the totals row and cache the per-row amounts,
 * and the autofill toolbar item fills those amounts by proportional allocation. On OK, beforeClick
 * checks the cached amounts and cancels when they fail. click then builds one match parameter per
 * pair with a nonzero amount, sends the list to a remote match service, saves a log, returns the
 * bill key to the parent and closes the view.
 */
package kd.fi.cas.formplugin.smartmatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * State shared between events lives in the page cache, not in fields, under the keys
 * haveEntryIdKey, detailAmtList, bizBillAmtList and receiveAmtList.
 */
public class PartAmtAllotPlugin extends AbstractListPlugin implements ItemClickListener{

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // transDetailType true means receiving, so credit amounts and the rec-side columns are
        // used. False selects debit amounts and the pay-side columns.
        Boolean recFlag = (Boolean) customParams.get("transDetailType");
        List<String> bizBillIds = ((JSONArray) customParams.get("bizBillId")).toJavaList(String.class);
        String bizBillKey = (String) customParams.get("bizBillKey");

        String detailAmtField = recFlag ? "creditamount" : "debitamount";
        DynamicObjectCollection transDetails = getTransDetailColl(recFlag);

        // Drops the first five characters of the list key, so "list_cas_agentpaybill" gives
        // "cas_agentpaybill".
        String bizEntity = bizBillKey.substring(5);
        Pair<List<String>, String> pair = ManualMatchPlugin.matchFieldMap.get(bizBillKey);
        String queryField = pair.getRight();

        List<Long> idList = new ArrayList<>(bizBillIds.size());
        List<Long> entryIdList = new ArrayList<>(bizBillIds.size());
        // Only the first id decides whether every id has the form "billId,entryId". An empty id
        // list makes get(0) throw. The flag is cached so click can rebuild a query of the same
        // shape.
        Boolean haveEntryId = bizBillIds.get(0).contains(",");
        getPageCache().put("haveEntryIdKey",haveEntryId.toString());
        for (String bizBillId : bizBillIds) {
            if (haveEntryId) {
                String[] idStr  = bizBillId.split(",");
                idList.add(Long.valueOf(idStr[0]));
                entryIdList.add(Long.valueOf(idStr[1]));
            } else {
                idList.add(Long.valueOf(bizBillId));
            }
        }
        QFilter idFilter = new QFilter("id", "in", idList);
        String entryName = "";
        //代付单是否存在表头单据的情况
        boolean entrySelected = false;
        // Agent pay bills get an entry filter only when entry ids were passed. Transfer up and
        // down bills always get one, even when entryIdList is empty.
        if ("list_cas_agentpaybill".equals(bizBillKey) && entryIdList.size() > 0) {
            entryName = "entry.";
            idFilter.and(entryName + "id", "in", entryIdList);
            entrySelected = true;
        } else if ("list_fca_transupbill".equals(bizBillKey) || "list_fca_transdownbill".equals(bizBillKey)) {
            entryName = "entrys.";
            idFilter.and(entryName + "id", "in", entryIdList);
        }
        String bizBillAmtField = ManualMatchPlugin.getRecFlowBizAmtField(bizBillKey, pair.getLeft().get(0), recFlag, haveEntryId);
        DynamicObjectCollection bizBillColl = QueryServiceHelper.query(bizEntity, queryField, new QFilter[]{idFilter}, bizBillAmtField + " asc");
        List<DynamicObject> bizBillList ;
        // With header-level agent pay bills the query returns one row per entry, so grouping by id
        // and keeping the first row leaves one row per bill.
        if("list_cas_agentpaybill".equals(bizBillKey) && !entrySelected){
            Map<Long, List<DynamicObject>> idAgentBillMap = bizBillColl.stream().collect(Collectors.groupingBy(b -> b.getLong("id")));
            bizBillList = idAgentBillMap.values().stream().map(l -> l.get(0)).collect(Collectors.toList());
        }else{
            bizBillList = new ArrayList<>(bizBillColl);
        }
        String billAmtField = recFlag ? "unmatchamtrec" : "unmatchamtpay";
        //业务单据币别字段
        String currencyField = ManualMatchPlugin.billListFieldMap.get(bizBillKey).get(2);
        if ("list_cas_exchangebill".equals(bizBillKey)) {
            currencyField = recFlag ? "buyingcurrency" : "sellingcurrency";
        }
        IDataModel model = getModel();
        final int detailSize = transDetails.size();
        final int bizBillSize = bizBillList.size();
        // The grid needs one row per detail-bill pair. The totals row is later written at index
        // recAmtSize, just after these rows.
        final int recAmtSize = detailSize * bizBillSize;
        //银行流水与业务单据的数量
        model.appendEntryRow("entryentity", 0, recAmtSize);
        int rowIndex = 0;
        List<BigDecimal> detailAmtList = new ArrayList<>(detailSize);
        //模拟业务单据只初始化一次
        boolean bizBillAdd = true;
        List<BigDecimal> bizBillAmtList = new ArrayList<>(bizBillSize);
        Object detailCurrency = null;
        Object bizbillCurrency = null;
        // Row i*bizBillSize + j pairs detail i with bill j. With 2 details and 3 bills, rows 0-2
        // belong to detail 1, rows 3-5 to detail 2, and row 6 holds the totals.
        for (int i = 0; i < detailSize; i++) {
            DynamicObject detail = transDetails.get(i);
            // Detail seq, number, currency and amount are written only on the first row of each
            // detail block. The ids and bill fields below are written on every row.
            model.setValue("detailseq", String.valueOf(i + 1), rowIndex);
            model.setValue("detailno", detail.getString("billno"), rowIndex);
            detailCurrency = detail.get("currency");
            model.setValue("detailcurrency", detailCurrency, rowIndex);
            BigDecimal detailAmt = detail.getBigDecimal(detailAmtField);
            model.setValue(detailAmtField, detailAmt, rowIndex);
            detailAmtList.add(detailAmt);
            for (int j = 0; j < bizBillSize; j++) {
                DynamicObject bizBill = bizBillList.get(j);
                model.setValue("detailid", detail.getLong("id"), rowIndex);
                model.setValue("billid", bizBill.getLong("id"), rowIndex);
                model.setValue("billno", bizBill.getString("billno"), rowIndex);
                // -2 marks a row with no bill entry. The totals row uses 0 or -1 instead.
                Integer billSeq = StringUtils.isNotEmpty(entryName) ? (Integer) bizBill.get(entryName + "seq") : -2;
                model.setValue("billseq", billSeq, rowIndex);
                bizbillCurrency = bizBill.get(currencyField);
                model.setValue("bizbillcurrency", bizbillCurrency, rowIndex);
                Long billEntryId = StringUtils.isNotEmpty(entryName) ? bizBill.getLong(entryName + "id") : null;
                model.setValue("billentryid", billEntryId, rowIndex);
                BigDecimal unMatchAmt = bizBill.getBigDecimal(bizBillAmtField);
                model.setValue(billAmtField, unMatchAmt, rowIndex);
                // Bill amounts are gathered only during the first detail's pass, so the list holds
                // exactly one unmatched amount per bill, in grid column order.
                if (bizBillAdd) {
                    bizBillAmtList.add(unMatchAmt);
                }
                rowIndex++;
            }
            bizBillAdd = false;
        }

        //计算合计行
        BigDecimal detailAmtSum = detailAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal bizBillAmtSum = bizBillAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        model.setValue("detailseq", ResManager.loadKDString("合计", "PartAmtAllotPlugin_0", "fi-cas-formplugin", new Object[0]), rowIndex);
        model.setValue(detailAmtField, detailAmtSum, rowIndex);
        model.setValue("detailcurrency", detailCurrency, rowIndex);
        model.setValue(billAmtField, bizBillAmtSum, rowIndex);
        model.setValue("bizbillcurrency", bizbillCurrency, rowIndex);
        model.setValue("billseq", (StringUtils.isNotEmpty(entryName) ? 0 : -1), rowIndex);
        
        EntryGrid entryGrid = this.getControl("entryentity");
        //不允许修改合计行数据
        entryGrid.setRowLock(true, new int[]{rowIndex});
        // beforeClick and itemClick read these lists back. Their order has to match the grid
        // layout, or the index arithmetic in checkRecAmt and getRecMatchAmtList pairs the wrong
        // amounts.
        this.getPageCache().put("detailAmtList", JSON.toJSONString(detailAmtList));
        this.getPageCache().put("bizBillAmtList", JSON.toJSONString(bizBillAmtList));
    }

    /**
     * Queries the transaction details named in the transDetailId parameter, sorted ascending by
     * the amount field for the direction. It runs on creation and again on OK. The second time,
     * rows are matched by id key rather than by position.
     */
    private DynamicObjectCollection getTransDetailColl(Boolean recFlag) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Long> transDetailIds = ((JSONArray) (customParams.get("transDetailId"))).toJavaList(Long.class);
        String detailAmtField = recFlag ? "creditamount" : "debitamount";
        return QueryServiceHelper.query("bei_transdetail_cas",
                "id,billno,bizdate,currency,bankcheckflag,creditamount,debitamount",
                new QFilter[]{new QFilter("id", "in", transDetailIds)}, detailAmtField + " asc");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        final String key = control.getKey();
        if ("btnok".equals(key)) {
            //判断所有行的本次接收金额是否填写
            List<BigDecimal> detailAmtList = getJsonToJava("detailAmtList");
            final int detailSize = detailAmtList.size();
            List<BigDecimal> bizBillAmtList = getJsonToJava("bizBillAmtList");
            final int bizBillSize = bizBillAmtList.size();
            final int recAmtSize = detailSize * bizBillSize;
            // receiveAmtList is written only by propertyChanged when a pair row changes. If the
            // cache entry is absent or its size differs from details × bills, the user is told to
            // fill every row.
            List<BigDecimal> receiveAmtList = getJsonToJava("receiveAmtList");
            if (receiveAmtList == null || (receiveAmtList != null && receiveAmtList.size() != recAmtSize)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写所有行的本次接收金额。", "PartAmtAllotPlugin_1", "fi-cas-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //银行流水的本次接收金额合计是否等于其金额，业务单据的本次接收金额合计是否大于其未匹配金额
            Set<String> errorMsgSet = new TreeSet<>(Collections.reverseOrder());
            // Checks each detail's row sum first, then each bill's column sum, collecting all
            // messages before showing them.
            this.checkRecAmt(Boolean.TRUE, detailAmtList, bizBillAmtList, receiveAmtList,errorMsgSet);
            this.checkRecAmt(Boolean.FALSE, detailAmtList, bizBillAmtList, receiveAmtList,errorMsgSet);
            if (!errorMsgSet.isEmpty()) {
                String errorMsg = String.join("\r\n",errorMsgSet);
                this.getView().showTipNotification(errorMsg);
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String bizBillKey = (String) customParams.get("bizBillKey");
            Pair<QFilter, Map<String, BigDecimal>> pair = this.getIdToRecMatchAmtMap(bizBillKey);
            String bizEntity = bizBillKey.substring(5);
            String queryField = ManualMatchPlugin.matchFieldMap.get(bizBillKey).getRight();
            String haveEntryIdStr = this.getPageCache().get("haveEntryIdKey");
            boolean entrySelected = Boolean.parseBoolean(haveEntryIdStr);
            if ("list_cas_agentpaybill".equals(bizBillKey) && !entrySelected) {
                //排除单据带有【entry】的字段
                Set<String> queryFieldSet = Stream.of(queryField.split(",")).map(String::trim).filter(f -> !f.startsWith("entry.")).collect(Collectors.toSet());
                queryField = String.join(",", queryFieldSet);
            }
            QFilter idFilter = pair.getLeft();
            DynamicObjectCollection bizBills = QueryServiceHelper.query(bizEntity, queryField, new QFilter[]{idFilter});
            Boolean recFlag = (Boolean) customParams.get("transDetailType");
            // Converts the bills into maps that unequalAmtConfirmToAcct reads through the keys
            // billid, billentryid, billno, billtype and tracetype.
            List<Map<String, Object>> dynObjList = ManualMatchPlugin.bizBillToSameDynObj(bizBills, bizBillKey, null, recFlag, entrySelected);
            DynamicObjectCollection transDetails = getTransDetailColl(recFlag);
            Map<String, BigDecimal> idToRecAmtMap = pair.getRight();
            this.unequalAmtConfirmToAcct(recFlag, transDetails.toArray(new DynamicObject[0]), dynObjList, idToRecAmtMap);
            this.getView().returnDataToParent(bizBillKey);
            this.getView().close();
        }
    }

    /**
     * key:银行流水id,业务单据id,业务单据分录id
     */
    private Pair<QFilter, Map<String, BigDecimal>> getIdToRecMatchAmtMap(String bizBillKey) {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        Map<String, BigDecimal> idToRecAmtMap = new HashMap<>(entryEntity.size());
        List<Long> idList = new ArrayList<>();
        List<Long> entryIdList = new ArrayList<>();
        for (DynamicObject entry : entryEntity) {
            Long detailId = entry.getLong("detailid");
            if (detailId == 0L) {
                continue;
            }
            Long billId = entry.getLong("billid");
            idList.add(billId);
            Long entryId = entry.getLong("billentryid");
            String entryIdStr = null;
            if (entryId != 0L) {
                entryIdList.add(entryId);
                entryIdStr = entryId.toString();
            }
            String idKey = String.join(",", detailId.toString(), billId.toString(), entryIdStr);
            BigDecimal recAmt = entry.getBigDecimal("receiveamt");
            idToRecAmtMap.put(idKey, recAmt);
        }
        QFilter idFilter = new QFilter("id", "in", idList);
        if ("list_cas_agentpaybill".equals(bizBillKey) && entryIdList.size() > 0) {
            idFilter.and("entry.id", "in", entryIdList);
        }
        if (("list_fca_transupbill".equals(bizBillKey) || "list_fca_transdownbill".equals(bizBillKey)) && entryIdList.size() > 0) {
            idFilter.and("entrys.id", "in", entryIdList);
        }
        return Pair.of(idFilter, idToRecAmtMap);
    }

    /**
     * Builds one match parameter per detail-bill pair whose entered amount is nonzero. The map key
     * is built the same way as in getIdToRecMatchAmtMap, including the "null" entry part, so the
     * lookup finds the grid value. Every parameter shares one operation number.
     */
    private void unequalAmtConfirmToAcct(boolean recFlag, DynamicObject[] details, List<Map<String, Object>> bizBills, Map<String, BigDecimal> idToRecMatchAmt) {
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(details.length * bizBills.size());
        String tDataEntityType = recFlag ? "bei_intelrec" : "bei_intelpay";
        String thisOpnumber = DB.genGlobalLongId() + "";
        String direction = recFlag ? "rec" : "pay";
        for (Map<String, Object> bizBill : bizBills) {

            for (DynamicObject detail : details) {
                String idStr = String.join(",", detail.getString("id"), bizBill.get("billid").toString(), bizBill.get("billentryid") != null ? bizBill.get("billentryid").toString() : null);
                BigDecimal matchAmount = idToRecMatchAmt.get(idStr);
                if (BigDecimal.ZERO.compareTo(matchAmount) != 0) {
                    tAutoMatchInfoList.add(new AutoMatchInfoParam(
                            tDataEntityType,
                            detail.getString("billno"),
                            detail.getLong("id"),
                            (String) bizBill.get("billtype"),
                            (String) bizBill.get("billno"),
                            (Long) bizBill.get("billid"),
                            (Long) bizBill.get("billentryid"),
                            detail.getLong("currency"),
                            (String) bizBill.get("tracetype"),
                            matchAmount,
                            detail.getString("bankcheckflag"),
                            detail.getDate("bizdate"),
                            thisOpnumber,
                            direction
                    ));
                }
            }
        }
        // All parameters go in one call to the remote AutoMatchHelperService, marked as a hand
        // match, and the same list is then saved to the match log.
        DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute", new Object[]{tAutoMatchInfoList, ReceredWayEnum.HANDMATCH.getValue(), null, true, null});
        CasFlowConfirmLogHelper.saveMatchLog(tAutoMatchInfoList, ReceredWayEnum.HANDMATCH.getValue());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("autofill".equals(itemKey)) {
            List<BigDecimal> detailAmtList = getJsonToJava("detailAmtList");
            List<BigDecimal> bizBillAmtList = getJsonToJava("bizBillAmtList");
            List<BigDecimal> recAmtList = this.getRecMatchAmtList(detailAmtList, bizBillAmtList);
            IDataModel model = this.getModel();
            for (int i = 0; i < recAmtList.size(); i++) {
                //业务单据的本次接收金额
                model.setValue("receiveamt", recAmtList.get(i), i);
            }
        }
    }

    /**
     * Returns null when the cache key was never set. beforeClick treats that as no edits made.
     */
    private List<BigDecimal> getJsonToJava(final String cacheKey) {
        String listStr = this.getPageCache().get(cacheKey);
        return JSON.parseObject(listStr, new TypeReference<List<BigDecimal>>() {
        });
    }

    /**
     * With detailFlag true, sums row i*len + j over every bill j for each detail i and requires an
     * exact match with the detail amount, using compareTo so scale is ignored. With detailFlag
     * false, sums rows j*len + i over every detail j for each bill i and reports bills whose sum
     * is larger in absolute value. With 3 bills, bill index 1 sums rows 1 and 4.
     */
    private void checkRecAmt(boolean detailFlag, final List<BigDecimal> detailAmtList, final List<BigDecimal> bizBillAmtList, final List<BigDecimal> receiveAmtList,Set<String> errorMsg) {
        int len = bizBillAmtList.size();
        int number = detailFlag ? bizBillAmtList.size() : detailAmtList.size();
        List<BigDecimal> amtList = detailFlag ? detailAmtList : bizBillAmtList;
        int count = amtList.size();
        DynamicObjectCollection entryEntity = detailFlag ? null : this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("entryentity");
        for (int i = 0; i < count; i++) {
            List<BigDecimal> recAmtList = new ArrayList<>(number);
            for (int j = 0; j < number; j++) {
                int index = detailFlag ? i * len + j : j * len + i;
                BigDecimal detailRecAmt = receiveAmtList.get(index);
                recAmtList.add(detailRecAmt);
            }
            BigDecimal amt = amtList.get(i);
            BigDecimal curRecAmt = recAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            //银行流水的本次接收金额合计须等于其金额，业务单据的本次接收金额合计不大于其未匹配金额
            if (detailFlag && (amt.compareTo(curRecAmt) != 0)) {
                errorMsg.add(ResManager.loadKDString("本次接收金额合计必须等于交易明细金额合计，请检查修改。", "PartAmtAllotPlugin_2", "fi-cas-formplugin", new Object[0]));
            } else if (!detailFlag && (Math.abs(amt.doubleValue()) < Math.abs(curRecAmt.doubleValue()))) {
                // Row i is the first detail paired with bill i, so its billno names the bill being
                // checked.
                String billNo = null ==  entryEntity ? "" : entryEntity.get(i).getString("billno");
                String msg = String.format(ResManager.loadKDString("业务单据“%1$s”本次接收金额合计“%2$s”已经超过其未匹配金额合计“%3$s”，请检查修改。", "PartAmtAllotPlugin_3", "fi-cas-formplugin", new Object[0]),
                        billNo, curRecAmt.setScale(2), amt.setScale(2));
                errorMsg.add(msg);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("receiveamt".equals(key)) {
            IDataModel model = this.getModel();
            // The last row is the totals row, so every row below this index is a pair row.
            int maxRowIndex = model.getEntryRowCount("entryentity") - 1;
            ChangeData[] changeData = e.getChangeSet();
            int rowIndex = changeData[0].getRowIndex();
            if (rowIndex < maxRowIndex) {
                List<BigDecimal> recAmtList = new ArrayList<>(maxRowIndex);
                for (int i = 0; i < maxRowIndex; i++) {
                    BigDecimal value = (BigDecimal) model.getValue(key, i);
                    recAmtList.add(value);
                }
                BigDecimal recAmtSum = recAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                model.setValue("receiveamt", recAmtSum, maxRowIndex);
                this.getPageCache().put("receiveAmtList", JSON.toJSONString(recAmtList));
            }
        }
    }

    /**
     * 计算银行流水对应业务单据的本次接收金额
     */
    public static List<BigDecimal> getRecMatchAmtList(List<BigDecimal> detailAmtList, List<BigDecimal> bizBillAmtList) {
        BigDecimal detailAmtSum = detailAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal bizBillAmtSum = bizBillAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // 业务单据未匹配金额 - 交易明细金额 > 0
        boolean amtValueDiff = bizBillAmtSum.compareTo(detailAmtSum) > 0;
        int detailAmtSize = detailAmtList.size();
        int bizBillAmtSize = bizBillAmtList.size();
        if (detailAmtSize * bizBillAmtSize >= ManualMatchPlugin.maxSizeHandMatch) {
            throw new KDBizException(ResManager.loadKDString("手工匹配多对多（含一对多，多对一）所选交易明细和业务单据的数量积不可超过500000（其中分录记一条），请调整修改。","PartAmtAllotPlugin_5", "fi-cas-formplugin", new Object[0]));
        }
        // 先算上一个值，再依据上一个值得出下一个
        List<BigDecimal> recAmtList = new ArrayList<>(detailAmtSize * bizBillAmtSize);
        for (int i = 0; i < detailAmtSize; i++) {
            // 银行流水多于1个且为最后一个，且 业务单据之和 - 交易明细之和 <= 0
            if (detailAmtSize != 1 && i >= detailAmtSize - 1 && !amtValueDiff) {
                List<BigDecimal> prefixAmtList = new ArrayList<>(bizBillAmtSize);
                for (int j = 0; j < bizBillAmtSize; j++) {
                    if (j < bizBillAmtSize - 1) {
                        // 本次接收金额 = 业务单据未匹配金额-Sum（上面的本次接收金额）
                        BigDecimal bizBillUnMatchAmt = bizBillAmtList.get(j);
                        // 该列上面各行的本次接收金额
                        List<BigDecimal> tmpPrefixAmtList = new ArrayList<>(bizBillAmtSize);
                        // Reads column j from every earlier detail row, at index n*bizBillAmtSize
                        // + j.
                        for (int n = 0; n < detailAmtSize - 1; n++) {
                            int index = n * bizBillAmtSize + j;
                            BigDecimal prefixAmt = recAmtList.get(index);
                            tmpPrefixAmtList.add(prefixAmt);
                        }
                        BigDecimal bizBillPrefixAmt = tmpPrefixAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        BigDecimal recAmt = bizBillUnMatchAmt.subtract(bizBillPrefixAmt);
                        prefixAmtList.add(recAmt);
                    } else {
                        // 前N列的累加和
                        BigDecimal prefixAmtSum = prefixAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        BigDecimal endBizBillAmt = detailAmtList.get(i).subtract(prefixAmtSum);
                        prefixAmtList.add(endBizBillAmt);
                    }
                }
                recAmtList.addAll(prefixAmtList);
            } else {
                List<BigDecimal> prefixAmtList = new ArrayList<>(bizBillAmtSize);
                for (int j = 0; j < bizBillAmtSize; j++) {
                    // 按比例分摊:本次接收金额 = 交易明细金额 X 业务单据未匹配金额 ÷ 业务单据未匹配金额合计，四舍五入2位小数
                    if (j < bizBillAmtSize - 1) {
                        // Details [30,70] with bills [40,60] give 30×40/100 = 12.00 for the first
                        // cell.
                        BigDecimal result = detailAmtList.get(i).multiply(bizBillAmtList.get(j)).divide(bizBillAmtSum, 2, RoundingMode.HALF_UP);
                        prefixAmtList.add(result);
                    } else {
                        // 前N列的累加和
                        BigDecimal prefixAmtSum = prefixAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        BigDecimal endBizBillAmt = detailAmtList.get(i).subtract(prefixAmtSum);
                        prefixAmtList.add(endBizBillAmt);
                    }
                }
                recAmtList.addAll(prefixAmtList);
            }
        }
        return recAmtList;
    }

    /**
     * Sorts both maps ascending by amount, allocates with getRecMatchAmtList, then walks the
     * sorted maps in the same detail-major order to key each amount as "detailKey,billKey". Unlike
     * the three-part keys of the grid, these keys have two parts.
     */
    public static Map<String, BigDecimal> getRecMatchAmtMap(Map<String, BigDecimal> detailAmtMap, Map<String, BigDecimal> bizBillAmtMap) {
        Map<String, BigDecimal> detailMap = sortMapByValue(detailAmtMap);
        Map<String, BigDecimal> bizBillMap = sortMapByValue(bizBillAmtMap);
        List<BigDecimal> detailAmt = new ArrayList<>(detailMap.values());
        List<BigDecimal> bizBillAmt = new ArrayList<>(bizBillMap.values());
        List<BigDecimal> recMatchAmtList = getRecMatchAmtList(detailAmt, bizBillAmt);
        int index = 0;
        Map<String, BigDecimal> result = new HashMap<>(16);
        for (Map.Entry<String, BigDecimal> detail : detailMap.entrySet()) {
            for (Map.Entry<String, BigDecimal> bizBill : bizBillMap.entrySet()) {
                String idStr = String.join(",", detail.getKey(), bizBill.getKey());
                result.put(idStr, recMatchAmtList.get(index));
                index++;
            }
        }
        return result;
    }

    /**
     * 按照map的值对其排序，这里是升序
     */
    private static Map<String, BigDecimal> sortMapByValue(Map<String, BigDecimal> map) {
        //  用一个列表来接受Map中的键值对
        List<Map.Entry<String, BigDecimal>> list = new ArrayList<>(map.entrySet());
        //  按值升序排序
        list.sort(Comparator.comparing(Map.Entry::getValue));
        // The LinkedHashMap keeps the sorted order for callers that iterate it. List.sort is
        // stable, so equal amounts keep the input map's iteration order.
        Map<String, BigDecimal> sortedMap = new LinkedHashMap<>(16);
        //  遍历列表，并将键值对放入sortedMap中
        for (Map.Entry<String, BigDecimal> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }


}
