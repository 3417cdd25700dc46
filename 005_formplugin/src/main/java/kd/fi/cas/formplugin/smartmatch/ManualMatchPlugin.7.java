package kd.fi.cas.formplugin.smartmatch;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.dao.ManualMatchCheck;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.helper.ManualWriteOffHelper;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener,
        SetFilterListener, BeforeF7SelectListener {

    /**
     * The ceiling on selected details × selected bills, where each selected entry counts as one
     * bill. The error texts repeat the number.
     */
    public static final Long maxSizeHandMatch = 500000L;

    /**
     * 主要业务单据列表与金额字段映射
     */
    public final static Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap<>(16);


    /**
     * 将所选交易明细与业务单据转换为智能匹配参数
     */
    public List<AutoMatchInfoParam> equalAmtConfirmToAcct(boolean recFlag, DynamicObject[] details,
                                                          List<Map<String, Object>> bizBills, String receredWay,
                                                          String direction) {
        // Distinct "billid,billentryid,tracetype" keys. String.join writes a missing entry id or
        // trace type as "null", and repeated rows count once.
        Set<String> CheckCollect = bizBills.stream().map(o -> String.join(",", o.get("billid").toString(), o.get("billentryid") != null ? o.get("billentryid").toString() : null, (String) o.get("tracetype"))).collect(Collectors.toSet());
        // One operation number is shared by every param this call produces.
        String thisOpnumber = DB.genGlobalLongId() + "";
        String tDataEntityType;
        // Reverse matching swaps the target entity: a receipt-side call writes to bei_intelpay,
        // and the other way round.
        boolean reverse = ReceredWayEnum.REVERSEMATCH.getValue().equals(receredWay);
        if (reverse) {
            tDataEntityType = recFlag ? "bei_intelpay" : "bei_intelrec";
        } else {
            tDataEntityType = recFlag ? "bei_intelrec" : "bei_intelpay";
        }
        // The limit is on the product of selected details and distinct bill keys, and exactly
        // 500000 is already rejected. For example, 1000 details × 500 bills = 500000 throws. Keep
        // this in step with maxSizeHandMatch and the message text.
        if (details.length * CheckCollect.size() >= maxSizeHandMatch) {
            throw new KDBizException(ResManager.loadKDString("手工匹配多对多（含一对多，多对一）所选交易明细和业务单据的数量积不可超过500000（其中分录记一条），请调整修改。",
                    "PartAmtAllotPlugin_5", "fi-cas-formplugin", new Object[]{}));
        }
        //反向匹配时，用此标志标识业务单据金额的正负方向
        AtomicBoolean reverseAmtDirect = new AtomicBoolean(true);

        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(details.length * CheckCollect.size());
        if (details.length <= 1 && !reverse) {
            //当一笔资金明细对一对多的业务单据时，业务单据的金额就是传给智能匹配参数的金额
            List<Map<String, Object>> entryEntityList = bizBills.stream().filter(dynObj -> {
                String billtype = (String) dynObj.get("billtype");
                if (billtype == null || billtype.length() < 1) {
                    return false;
                }
                if ((long) dynObj.get("billid") <= 0) {
                    return false;
                }
                if (BigDecimal.ZERO.compareTo((BigDecimal) dynObj.get("matchamount")) == 0) {
                    return false;
                }
                return true;
            }).collect(Collectors.toList());
            String bankcheckflag = details[0].getString("bankcheckflag");
            Date traceDate = details[0].getDate("bizdate");
            entryEntityList.forEach(entryEntity -> {
                tAutoMatchInfoList.add(new AutoMatchInfoParam(tDataEntityType, details[0].getString("billno"),
                        (long) details[0].getLong("id"), (String) entryEntity.get("billtype"), (String) entryEntity.get("billno"),
                        (Long) entryEntity.get("billid"), (Long) entryEntity.get("billentryid"), details[0].getLong("currency"),
                        (String) entryEntity.get("tracetype"), (BigDecimal) entryEntity.get("matchamount"), bankcheckflag,
                        traceDate, thisOpnumber, direction));
            });
        } else if (CheckCollect.size() <= 1 && !reverse) {
            //当多笔资金明细对一张业务单据时，资金明细的金额就是传给智能匹配参数的金额
            if (CheckCollect.size() == 1 && bizBills.get(0).get("billno") != null) {
                // Only the first row is used. Its key is the only distinct key, but it may appear
                // on several rows. With no billno, or an empty bizBills, nothing is added and the
                // list comes back empty.
                String billtype = (String) bizBills.get(0).get("billtype");
                String billno = (String) bizBills.get(0).get("billno");
                Long billid = (long) bizBills.get(0).get("billid");
                Long billEntryId = (Long) bizBills.get(0).get("billentryid");
                String tracetype = (String) bizBills.get(0).get("tracetype");
                // Every param gets the latest bizdate among the selected details. Each amount
                // still comes from its own detail.
                Date traceDate = Arrays.stream(details).map(o -> o.getDate("bizdate")).reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElse(null);
                String amountProp = recFlag ? "creditamount" : "debitamount";
                Arrays.stream(details).forEach(detail -> {
                    tAutoMatchInfoList.add(new AutoMatchInfoParam(tDataEntityType, detail.getString("billno"),
                            detail.getLong("id"), billtype, billno, billid, billEntryId, detail.getLong("currency"),
                            tracetype, detail.getBigDecimal(amountProp), detail.getString("bankcheckflag"), traceDate,
                            thisOpnumber, direction));
                });
            }
        } else {
            String amountProp;
            // Reverse mode reads the opposite side's amount field.
            if (reverse) {
                amountProp = recFlag ? "debitamount" : "creditamount";
            } else {
                amountProp = recFlag ? "creditamount" : "debitamount";
            }

            // Keyed by detail id, so a duplicate id makes toMap throw. In reverse mode a negative
            // amount is made positive before allocation.
            Map<String, BigDecimal> detailAmtMap = Arrays.stream(details).collect(Collectors.toMap(d -> d.getString("id"), d -> {
                BigDecimal tmpAmt = d.getBigDecimal(amountProp);
                if (reverse && tmpAmt.compareTo(BigDecimal.ZERO) < 0) {
                    tmpAmt = BigDecimal.ZERO.subtract(tmpAmt);
                }
                return tmpAmt;
            }));

            // The key is "billid,billentryid" without tracetype. A bill with no entry gives
            // "123,null". Two rows with the same key make toMap throw IllegalStateException, even
            // where CheckCollect kept them apart.
            Map<String, BigDecimal> bizBillAmtMap = bizBills.stream().collect(Collectors.toMap(b -> String.join(",", b.get("billid").toString(), b.get("billentryid") != null ? b.get("billentryid").toString() : null), b -> {
                BigDecimal tmpAmt = (BigDecimal) b.get("matchamount");
                if (reverse && tmpAmt.compareTo(BigDecimal.ZERO) < 0) {
                    tmpAmt = BigDecimal.ZERO.subtract(tmpAmt);
                    if (reverseAmtDirect.get()) {
                        //先记录此时的资金匹配金额是正是负
                        reverseAmtDirect.set(false);
                    }
                }
                return tmpAmt;
            }));

            Map<String, BigDecimal> idToRecMatchAmt = PartAmtAllotPlugin.getRecMatchAmtMap(detailAmtMap, bizBillAmtMap);
            for (Map<String, Object> bizBill : bizBills) {
                for (DynamicObject detail : details) {
                    // This key must follow "detailId,billid,billentryid", with the same "null"
                    // text as above, or the lookup into idToRecMatchAmt finds nothing.
                    String idStr = String.join(",", detail.getString("id"), bizBill.get("billid").toString(),
                            bizBill.get("billentryid") != null ? bizBill.get("billentryid").toString() : null);
                    BigDecimal matchAmount = idToRecMatchAmt.get(idStr);
                    // One flag covers the whole batch. If any bill amount was negative, every
                    // allocated amount is negated, including pairs whose own bill amount was
                    // positive.
                    if (reverse && !reverseAmtDirect.get()) {
                        //再根据此时的资金匹配金额是正是负的标志，对资金匹配金额取相反数
                        //如果全为正，则不会进入if语句
                        matchAmount = BigDecimal.ZERO.subtract(matchAmount);
                    }
                    // Zero allocations are not sent to matching.
                    if (BigDecimal.ZERO.compareTo(matchAmount) != 0) {
                        tAutoMatchInfoList.add(new AutoMatchInfoParam(tDataEntityType, detail.getString("billno"),
                                detail.getLong("id"), (String) bizBill.get("billtype"), (String) bizBill.get("billno"),
                                (Long) bizBill.get("billid"), (Long) bizBill.get("billentryid"), detail.getLong("currency"),
                                (String) bizBill.get("tracetype"), matchAmount, detail.getString("bankcheckflag"),
                                detail.getDate("bizdate"), thisOpnumber, direction));
                    }
                }
            }

        }
        return tAutoMatchInfoList;
    }

    public void differAmtConfirmToAcct(DynamicObjectCollection transDetails,
                                       Map<String, DynamicObjectCollection> allSelectBills, AbstractOperate operate) {
        // Here the product uses the number of bill lists in the map, not the number of bills
        // inside them.
        if (transDetails.size() * allSelectBills.size() >= ManualMatchPlugin.maxSizeHandMatch) {
            throw new KDBizException(ResManager.loadKDString("手工匹配多对多（含一对多，多对一）所选交易明细和业务单据的数量积不可超过500000（其中分录记一条），请调整修改。",
                    "PartAmtAllotPlugin_5", "fi-cas-formplugin", new Object[]{}));
        }
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(transDetails.size() * allSelectBills.size());
        // A key is added once for every transaction detail, so it repeats when several details are
        // selected. The list becomes the refreshBizList option at the end.
        List<String> bizBIllKeyList = new ArrayList<>(10);
        String thisOpnumber = DB.genGlobalLongId() + "";
        Set<Object> autoRecPayBizBillIdSet = new HashSet<>(16);
        boolean autoConfirm = (boolean) getModel().getValue("matchautoconfirm");
        for (DynamicObject transDetail : transDetails) {
            // Credit present means receipt. This only sets the differ-match source; the param's
            // own entity type is chosen from the list key below.
            String differMatchEntityType = EmptyUtil.isNoEmpty(transDetail.getBigDecimal("creditamount"))
                    ? "bei_intelrec" :
                    "bei_intelpay";

            for (Map.Entry<String, DynamicObjectCollection> entry : allSelectBills.entrySet()) {
                String bizBillListKey = entry.getKey();
                bizBIllKeyList.add(bizBillListKey);
                DynamicObjectCollection bizBills = entry.getValue();
                if (autoConfirm) {
                    // The ids are collected only when auto-confirm is ticked, and are passed to
                    // the service for confirmation.
                    autoRecPayBizBillIdSet.addAll(bizBills.stream().map(v -> v.get("id")).collect(Collectors.toSet()));
                }
                // Every key in allSelectBills has to be in matchFieldMap, or getLeft fails here.
                String unMatchAmtField = matchFieldMap.get(bizBillListKey).getLeft().get(0);
                BillList bizBillList = (BillList) getControl(bizBillListKey);
                ListSelectedRowCollection bizBillSelectedRows = bizBillList.getSelectedRows();
                Object[] entryPKValues = bizBillSelectedRows.getEntryPrimaryKeyValues();
                boolean entrySelected = (entryPKValues[0]) != null;
                Map<String, BigDecimal> recUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, true, unMatchAmtField, entrySelected);
                Map<String, BigDecimal> payUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, false, unMatchAmtField, entrySelected);
                for (DynamicObject bizBill : bizBills) {
                    // Drops the "list_" prefix: "list_cas_paybill" becomes "cas_paybill".
                    String bizBillType = bizBillListKey.substring(5);
                    long entryId = 0;
                    // Only these three lists carry entry ids. The agent pay bill uses entry.id and
                    // the other two use entrys.id. All other lists send 0.
                    if ("list_cas_agentpaybill".equals(bizBillListKey) || "list_fca_transupbill".equals(bizBillListKey) || "list_fca_transdownbill".equals(bizBillListKey)) {
                        String entryIdField = "list_cas_agentpaybill".equals(bizBillListKey) ? "entry.id" :
                                "entrys.id";
                        entryId = bizBill.getLong(entryIdField);
                    }
                    String traceType = "";
                    BigDecimal recUnMatchAmt = recUnMatchAmtMap.get(bizBill.getString("id"));
                    BigDecimal payUnMatchAmt = payUnMatchAmtMap.get(bizBill.getString("id"));
                    // Lists not named below, the exchange bill among them, stay bei_intelpay.
                    String tDataEntityType = "bei_intelpay";
                    if (Arrays.asList("list_cas_paybill", "list_ifm_transhandlebill", "list_cas_agentpaybill", "list_fca_transdownbill").contains(bizBillListKey)) {
                        tDataEntityType = "bei_intelpay";
                    } else if (Arrays.asList("list_cas_recbill", "list_fca_transupbill").contains(bizBillListKey)) {
                        tDataEntityType = "bei_intelrec";
                    }
                    if ("list_cas_exchangebill".equals(bizBillListKey)) {
                        // An exchange bill with an unmatched receipt amount is a buy; otherwise it
                        // is a sell.
                        traceType = EmptyUtil.isNoEmpty(recUnMatchAmt) ? "buy" : "sell";
                    }
                    // The receipt amount takes precedence. The pay amount is used only when the
                    // receipt amount is empty.
                    BigDecimal amount = EmptyUtil.isNoEmpty(recUnMatchAmt) ? recUnMatchAmt : payUnMatchAmt;
                    AutoMatchInfoParam autoMatchInfoParam = new AutoMatchInfoParam(
                            tDataEntityType,
                            transDetail.getString("billno"),
                            transDetail.getLong("id"),
                            bizBillType,
                            (String) bizBill.get("billno"),
                            bizBill.getLong("id"),
                            entryId, transDetail.getLong("currency"),
                            traceType,
                            amount,
                            transDetail.getString("bankcheckflag"),
                            transDetail.getDate("bizdate"),
                            thisOpnumber,
                            ""
                    );
                    autoMatchInfoParam.setDifferMatchSourceEntity(differMatchEntityType);
                    tAutoMatchInfoList.add(autoMatchInfoParam);
                }
            }
        }
        // 差错匹配确认
        DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute", new Object[]{tAutoMatchInfoList, ReceredWayEnum.DIFFERMATCH.getValue(), null, true, autoRecPayBizBillIdSet });
        // 差错写入日志
        CasFlowConfirmLogHelper.saveDifferMatchLog(tAutoMatchInfoList);
        operate.getOption().setVariableValue("refreshBizList", JSON.toJSONString(bizBIllKeyList));
    }

    /**
     * This flattens bills into the map shape that equalAmtConfirmToAcct reads: billid, billno,
     * billtype, billentryid, tracetype and matchamount.
     */
    public static List<Map<String, Object>> bizBillToSameDynObj(DynamicObjectCollection bizBills, String listKey,
                                                                Map<String, BigDecimal> idToUnMatchAmtMap, boolean recFlag, boolean entrySelected) {
        List<Map<String, Object>> resultList = new ArrayList<>(bizBills.size());
        for (DynamicObject bizBill : bizBills) {
            Map<String, Object> dynObj = new HashMap<>(16);
            Long id = bizBill.getLong("id");
            dynObj.put("billid", id);
            dynObj.put("billno", bizBill.getString("billno"));
            dynObj.put("billtype", listKey.substring(5));
            String idStr = id.toString();
            if ("list_cas_agentpaybill".equals(listKey) || "list_fca_transupbill".equals(listKey) || "list_fca_transdownbill".equals(listKey)) {
                if (entrySelected) {
                    String entryIdField = "list_cas_agentpaybill".equals(listKey) ? "entry.id" :
                            "entrys.id";
                    Long entryId = bizBill.getLong(entryIdField);
                    dynObj.put("billentryid", entryId);
                    // With an entry selected, idStr becomes "id,entryId". It must match the keys
                    // of idToUnMatchAmtMap. Without an entry selected, billentryid is left out, so
                    // later keys carry "null".
                    idStr = idStr + "," + entryId;
                }
            } else if ("list_cas_exchangebill".equals(listKey)) {
                String traceType = recFlag ? "buy" : "sell";
                dynObj.put("tracetype", traceType);
            }
            // With a null map, matchamount is never set. equalAmtConfirmToAcct compares that
            // value, so such rows can't be used for it.
            if (idToUnMatchAmtMap != null) {
                BigDecimal matchAmt = idToUnMatchAmtMap.get(idStr);
                dynObj.put("matchamount", matchAmt);
            }
            resultList.add(dynObj);
        }

        return resultList;
    }


    /**
     * Checks run in this order: details selected, not already notified for claim, not written off,
     * count limit, at least one bill selected. Each failure shows a message and returns a check
     * marked failed. The count limit throws instead.
     */
    private ManualMatchCheck selectValidate() {
        ManualMatchCheck selectCheck = new ManualMatchCheck(false);

        BillList detailList = (BillList) getControl("list_bei_transdetail_cas");
        ListSelectedRowCollection detailSelectedRows = detailList.getSelectedRows();

        if (detailSelectedRows == null || detailSelectedRows.isEmpty()) {
            getView()
                    .showTipNotification(ResManager.loadKDString("请在交易明细和业务单据两个列表中分别选择需要匹配的数据。",
                            "ManualMatchPlugin_7", "fi-cas-formplugin", new Object[]{}));
            selectCheck.setCheckFail(true);
            return selectCheck;
        }

        DynamicObjectCollection transDetailList = QueryServiceHelper.query("bei_transdetail_cas",
                "id,billno,writeoffstatus,claimnoticebillno"
                , new QFilter[]{new QFilter("id", "in", detailSelectedRows.getPrimaryKeyValues())});
        // 校验已通知认领
        Set<String> hadNoticeDetailNoSet = ManualMatchHelper.getHadClaimNoticeDetailNoSet(transDetailList.toArray(new DynamicObject[0]));
        if (EmptyUtil.isNoEmpty(hadNoticeDetailNoSet)) {
            String msg = ResManager.loadKDString("以下交易明细已进行通知认领，请重新选择。", "ManualMatchPlugin_44",
                    "fi-cas-formplugin", new Object[]{});
            // The numbers are shown one per line. The "hadNoticeConfirm" id tells the confirm
            // callback where the reply came from.
            getView().showConfirm(msg, String.join("\r\n", hadNoticeDetailNoSet),
                    MessageBoxOptions.OK, ConfirmTypes.Default,
                    new ConfirmCallBackListener("hadNoticeConfirm", this));
            selectCheck.setCheckFail(true);
            return selectCheck;
        }

        // 校验选择范围内是否有已被核销的交易明细
        List<String> detailNos = ManualWriteOffHelper.getWriteOffedTransDetail(transDetailList.toArray(new DynamicObject[0]));
        if (!detailNos.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("交易明细（交易明细单据编号：%1$s）已核销，请重新选择。", "ManualMatchPlugin_43",
                    "fi-cas-formplugin", new Object[]{String.join(",", detailNos)}));
            selectCheck.setCheckFail(true);
            return selectCheck;
        }
        //校验交易明细列表与业务列表勾选总计数量
        Map<String, Integer> bizBillIdMap = getBizBillSelectedCountMap();
        // This runs before the empty-bill check. With no bills the product is 0, so it never
        // throws.
        checkMaxCountSelected(detailSelectedRows.getPrimaryKeyValues());
        //未选中业务单据时提示重新选择
        int bizBillSizeSum = bizBillIdMap.values().stream().reduce(Integer::sum).orElse(0);
        if (bizBillSizeSum == 0) {
            getView()
                    .showTipNotification(ResManager.loadKDString("请在交易明细和业务单据两个列表中分别选择需要匹配的数据。",
                            "ManualMatchPlugin_7", "fi-cas-formplugin", new Object[]{}));
            selectCheck.setCheckFail(true);
            return selectCheck;
        }
        selectCheck.setBizBillIdMap(bizBillIdMap);
        selectCheck.setDetailSelectedRows(detailSelectedRows);
        return selectCheck;
    }

    /**
     * Does nothing when no detail keys are passed in.
     */
    public void checkMaxCountSelected(Object[] primaryKeyValues) {
        if (EmptyUtil.isNoEmpty(primaryKeyValues)) {
            long detailSize = primaryKeyValues.length;
            long bizBillCnt = 0L;
            Set<String> matchFieldMapKeys = matchFieldMap.keySet();
            for (String listKey : matchFieldMapKeys) {
                BillList listBizBill = getControl(listKey);
                Object[] primaryKey = listBizBill.getSelectedRows().getPrimaryKeyValues();
                Object[] entryPrimaryKey = listBizBill.getSelectedRows().getEntryPrimaryKeyValues();
                // Selected entries are counted in preference to bill headers, so a bill with three
                // selected entries counts as three.
                if (EmptyUtil.isNoEmpty(entryPrimaryKey)) {
                    bizBillCnt = bizBillCnt + entryPrimaryKey.length;
                } else if (EmptyUtil.isNoEmpty(primaryKey)) {
                    bizBillCnt = bizBillCnt + primaryKey.length;

                }
            }
            // Both factors are long, so the product can't overflow int here.
            if (detailSize * bizBillCnt >= maxSizeHandMatch) {
                throw new KDBizException(ResManager.loadKDString("手工匹配多对多（含一对多，多对一）所选交易明细和业务单据的数量积不可超过500000（其中分录记一条），请调整修改。",
                        "PartAmtAllotPlugin_5", "fi-cas-formplugin", new Object[]{}));
            }
        }
    }
}
