/*
 * Builds and saves fund-flow confirmation log bills ("cas_flowconfirmlog") when bank transaction
 * details ("bei_transdetail") are claimed through manual entry, automatic or rule matching, net
 * pairing or difference pairing. Each save method loads the transaction rows it needs and creates
 * a log header that fillCommonInfo stamps. It then adds entry lines: fillDetailInfo writes
 * transaction lines, and fillBizEnterInfo or fillBizAutoMatchInfo writes business bill lines,
 * whose amounts the caller may overwrite afterwards. updateSameTransMatchLog later appends one
 * more transaction line to a log already saved under an operation number. Every method that saves
 * catches any exception and only logs it, so failures never reach the caller.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AutoMatchBillTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.MatchRelEnum;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 资金流水确认日志记录Helper
 *
 */
public class CasFlowConfirmLogHelper {

    /**
     * Shared by every saver to record the exceptions they swallow.
     */
    private static final Log logger = LogFactory.getLog(CasFlowConfirmLogHelper.class);

    /**
     * 日志记录入库
     *
     * @param enterInfo 录入流水明细数据id与录入信息
     */
    public static void saveEnterLog(HashMap<Long, HashMap<String, Object>> enterInfo) {
        // Everything runs inside this try: an empty query result or a missing map entry throws,
        // the catch logs it, and no log from this call is saved.
        try {
            // Sized for the non-merge case, which builds one log per map entry; the merge case
            // adds only one.
            List<DynamicObject> confirmLogs = new ArrayList<>(enterInfo.size());
            // One query loads every detail named by the map keys, with just the fields the fill
            // methods and amount sums read.
            DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail", "id,company,currency,accountbank,bizdate,billno,creditamount,debitamount",
                    new QFilter("id", "in", enterInfo.keySet()).toArray());
            // The ruleWay values decide the branch: if any entry is a manual merge, the whole
            // batch becomes a single merged log.
            Set<Object> ruleWaySet = enterInfo.values().stream().map(e -> e.get("ruleWay")).collect(Collectors.toSet());
            if (ruleWaySet.contains(ReceredWayEnum.HANDMERGE.getValue())) {
                DynamicObject confirmLog = BusinessDataServiceHelper.newDynamicObject("cas_flowconfirmlog");
                // The first queried row stands for the whole merge, and its map entry alone
                // supplies the operation number and the bill fields of the single bill line.
                DynamicObject firstDetail = transDetails.get(0);
                HashMap<String, Object> enterInfoMap = enterInfo.get(firstDetail.getLong("id"));
                // 录入主表记录
                fillCommonInfo(confirmLog, firstDetail);
                // 手工合单录入
                confirmLog.set("billno", enterInfoMap.get("opnumber"));
                confirmLog.set("optype", ReceredWayEnum.HANDMERGE.getValue());
                // The same entry collection holds transaction lines and business bill lines; the
                // bizobject value set by the fill methods tells them apart.
                DynamicObjectCollection entryEntity = confirmLog.getDynamicObjectCollection("entryentity");
                // 录入子表数据
                // 流水信息
                for (DynamicObject transDetail : transDetails) {
                    // One transaction line for every queried detail, in query order.
                    DynamicObject detailEntry = entryEntity.addNew();
                    fillDetailInfo(detailEntry, transDetail);
                }
                // 录入单据信息
                DynamicObject bizBillEntry = entryEntity.addNew();
                // This first copies one detail's amounts onto the bill line; the two sums below
                // then replace them.
                fillBizEnterInfo(bizBillEntry, firstDetail, enterInfoMap);
                // 合单所有的流水金额汇总到这张录入单据上
                bizBillEntry.set("recamount", transDetails.stream()
                        .map(e -> e.getBigDecimal("creditamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add));
                // For example, merged details crediting 100 and 50 and debiting 0 each give the
                // bill line recamount 150 and payamount 0.
                bizBillEntry.set("payamount", transDetails.stream()
                        .map(e -> e.getBigDecimal("debitamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add));
                confirmLogs.add(confirmLog);
            } else {
                // Without a merge, each map entry gets its own log holding exactly one transaction
                // line and one bill line.
                for (Map.Entry<Long, HashMap<String, Object>> entryInfo : enterInfo.entrySet()) {
                    DynamicObject confirmLog = BusinessDataServiceHelper.newDynamicObject("cas_flowconfirmlog");
                    Long detailId = entryInfo.getKey();
                    HashMap<String, Object> enterInfoMap = entryInfo.getValue();
                    // The detail is matched by id. If that id did not come back from the query,
                    // the first row is used, so the log carries another detail's data.
                    DynamicObject transDetail = transDetails.stream().filter(e -> e.getLong("id") == detailId).findFirst().orElseGet(() -> transDetails.get(0));
                    // 录入主表记录
                    fillCommonInfo(confirmLog, transDetail);
                    confirmLog.set("billno", enterInfoMap.get("opnumber"));
                    // Unlike the merge branch, the operation type comes from each entry's own
                    // ruleWay, and the rule name is recorded as well.
                    confirmLog.set("optype", enterInfoMap.get("ruleWay"));
                    confirmLog.set("matchrule", enterInfoMap.get("ruleName"));
                    DynamicObjectCollection entryEntity = confirmLog.getDynamicObjectCollection("entryentity");
                    // 录入子表数据
                    // 流水信息
                    DynamicObject detailEntry = entryEntity.addNew();
                    fillDetailInfo(detailEntry, transDetail);
                    // 录入单据信息
                    DynamicObject bizBillEntry = entryEntity.addNew();
                    // Here the bill line keeps the detail's own credit and debit amounts, with no
                    // summing.
                    fillBizEnterInfo(bizBillEntry, transDetail, enterInfoMap);
                    confirmLogs.add(confirmLog);
                }
            }
            // All logs are built first and then written in one save call.
            SaveServiceHelper.save(confirmLogs.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            logger.error("generate flow confirm log error：", e);
        }
    }

    /**
     * 自动匹配和规则匹配记录入库
     *
     * @param autoMatchParams 匹配结果信息
     * @param opType          匹配方式：自动匹配和规则匹配
     */
    public static void saveMatchLog(List<AutoMatchInfoParam> autoMatchParams, String opType) {
        // An empty list returns before any query is run.
        if (autoMatchParams.size() == 0) {
            return;
        }
        try {
            List<DynamicObject> confirmLogs = new ArrayList<>(autoMatchParams.size());
            // Deduplicated detail ids, so a detail matched by several params is queried once.
            Set<Long> detailIds = autoMatchParams.stream().map(AutoMatchInfoParam::getTransDetailId).collect(Collectors.toSet());
            DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail", "id,company,currency,accountbank,bizdate,billno,creditamount,debitamount",
                    new QFilter("id", "in", detailIds).toArray());
            // The ids are unique, so each grouped list holds one row; a detail the query did not
            // return has no key here.
            Map<Long, List<DynamicObject>> idToDetailMap = transDetails.stream().collect(Collectors.groupingBy(c -> c.getLong("id")));

            // 多对一：按照单据ID分组，一张单据可匹配多条流水
            Map<Long, List<AutoMatchInfoParam>> manyToOneInfoMap = autoMatchParams.stream().filter(param ->
                    MatchRelEnum.MANY_TO_ONE.getValue().equals(param.getMatchRelation())).collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillId));

            // One log per business bill, listing every transaction detail matched to that bill.
            for (Map.Entry<Long, List<AutoMatchInfoParam>> entry : manyToOneInfoMap.entrySet()) {
                List<AutoMatchInfoParam> matchInfoList = entry.getValue();
                DynamicObject confirmLog = BusinessDataServiceHelper.newDynamicObject("cas_flowconfirmlog");
                DynamicObjectCollection entryEntity = confirmLog.getDynamicObjectCollection("entryentity");
                // This stays null only when the query returned no rows, and fillCommonInfo then
                // leaves the header's account and currency unset.
                DynamicObject firstDetail = null;
                // 一张单据对多条流水明细时，直接取集合第一个匹配信息作为主信息
                AutoMatchInfoParam firstParam = matchInfoList.get(0);
                if (!transDetails.isEmpty()) {
                    firstDetail = transDetails.stream()
                            .filter(detail -> detail.getLong("id") == firstParam.getTransDetailId())
                            .findFirst().orElseGet(() -> transDetails.get(0));
                }
                fillCommonInfo(confirmLog, firstDetail);
                confirmLog.set("billno", firstParam.getThisOpnumber());
                confirmLog.set("optype", opType);
                // The header takes its operation number and rule from the first param of the group
                // only.
                confirmLog.set("matchrule", firstParam.getMatchRule());
                // 录入子表数据
                // 流水信息
                for (AutoMatchInfoParam matchParam : matchInfoList) {
                    // Each param adds its own transaction line, so a detail that appears in two
                    // params is listed twice.
                    DynamicObject detailEntry = entryEntity.addNew();
                    DynamicObject transDetail = transDetails.stream()
                            .filter(detail -> detail.getLong("id") == matchParam.getTransDetailId())
                            .findFirst().orElseGet(() -> transDetails.get(0));
                    fillDetailInfo(detailEntry, transDetail);
                }

                // 录入单据信息
                DynamicObject bizBillEntry = entryEntity.addNew();
                // The first param's detail must be in the query result; if it is not, get(0) is
                // called on null, the catch logs the error and nothing is saved.
                DynamicObject detail = idToDetailMap.get(firstParam.getTransDetailId()).get(0);
                fillBizAutoMatchInfo(bizBillEntry, detail, firstParam);
                // 所有匹配金额汇总到这张单据上
                BigDecimal totalAmt = matchInfoList.stream().map(AutoMatchInfoParam::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                // The first param's direction places the total for the whole group. Params of 30
                // and 70 with direction "rec" give recamount 100; any other direction, null
                // included, puts the total in payamount.
                if ("rec".equals(firstParam.getDirection())) {
                    bizBillEntry.set("recamount", totalAmt);
                } else {
                    bizBillEntry.set("payamount", totalAmt);
                }

                confirmLogs.add(confirmLog);
            }
            // 一对多或未指定匹配关系：按照流水ID分组，一条流水可匹配多张业务单据
            Map<Long, List<AutoMatchInfoParam>> detailIdToInfoMap = autoMatchParams.stream().filter(param ->
                    MatchRelEnum.ONE_TO_MANY.getValue().equals(param.getMatchRelation())
                            || EmptyUtil.isEmpty(param.getMatchRelation())
            ).collect(Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));

            // One log per transaction detail, with one bill line for each bill matched to it. A
            // param whose relation is set but is neither one-to-many nor many-to-one is in neither
            // grouping and is not logged.
            for (Map.Entry<Long, List<AutoMatchInfoParam>> entry : detailIdToInfoMap.entrySet()) {
                Long detailId = entry.getKey();
                List<AutoMatchInfoParam> matchInfoList = entry.getValue();
                DynamicObject confirmLog = BusinessDataServiceHelper.newDynamicObject("cas_flowconfirmlog");
                DynamicObjectCollection entryEntity = confirmLog.getDynamicObjectCollection("entryentity");
                DynamicObject firstDetail = null;
                if (!transDetails.isEmpty()) {
                    // Assumes that the detail id was returned by the query; the map has no entry
                    // for an id that was not.
                    firstDetail = idToDetailMap.get(detailId).get(0);
                }
                fillCommonInfo(confirmLog, firstDetail);

                // As with many-to-one, the first param supplies the operation number and the rule.
                AutoMatchInfoParam firstParam = matchInfoList.get(0);
                confirmLog.set("billno", firstParam.getThisOpnumber());
                confirmLog.set("optype", opType);
                confirmLog.set("matchrule", firstParam.getMatchRule());
                // 流水信息
                DynamicObject detailEntry = entryEntity.addNew();
                // In practice this finds the same row as firstDetail; the first-row fallback only
                // matters if the id is absent.
                DynamicObject transDetail = transDetails.stream()
                        .filter(detail -> detail.getLong("id") == detailId)
                        .findFirst().orElseGet(() -> transDetails.get(0));
                fillDetailInfo(detailEntry, transDetail);
                // 录入单据信息
                for (AutoMatchInfoParam matchParam : matchInfoList) {
                    // Each bill line keeps its own amount. For example, one detail matched to two
                    // bills for 40 and 60 gives two bill lines of 40 and 60 under one transaction
                    // line, with no total.
                    DynamicObject bizBillEntry = entryEntity.addNew();
                    DynamicObject detail = idToDetailMap.get(detailId).get(0);
                    fillBizAutoMatchInfo(bizBillEntry, detail, matchParam);
                    if ("rec".equals(matchParam.getDirection())) {
                        bizBillEntry.set("recamount", matchParam.getAmount());
                    } else {
                        bizBillEntry.set("payamount", matchParam.getAmount());
                    }
                }
                confirmLogs.add(confirmLog);
            }

            // Many-to-one and one-to-many logs are saved together in one call.
            SaveServiceHelper.save(confirmLogs.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            logger.error("generate flow confirm log error：", e);
        }
    }

    /**
     * 自动净额配对入库
     *
     * @param autoMatchParams 匹配结果信息
     */
    public static void saveSingleMatchLog(List<AutoMatchInfoParam> autoMatchParams) {
        // An empty list returns before any query is run.
        if (autoMatchParams.size() == 0) {
            return;
        }
        try {
            // The set of distinct bill types decides whether the pairing is transaction against
            // transaction or bill against bill.
            Set<String> billTypeSet = autoMatchParams.stream().map(AutoMatchInfoParam::getRecedBillType).collect(Collectors.toSet());
            // Net pairing always produces exactly one log for the whole list.
            DynamicObject confirmLog = BusinessDataServiceHelper.newDynamicObject("cas_flowconfirmlog");
            DynamicObjectCollection entryEntity = confirmLog.getDynamicObjectCollection("entryentity");
            // 标识类型为流水和流水则为同一组，则录入流水作为主业务单据，否则当前为业务单据和业务单据
            if (billTypeSet.size() == 1 && billTypeSet.contains("bei_transdetail")) {
                // 流水与流水一对多
                Set<Long> detailIds = autoMatchParams.stream().map(AutoMatchInfoParam::getRecedBillId).collect(Collectors.toSet());
                // In this branch recedBillId carries transaction detail ids, so those ids are what
                // the query uses.
                DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail",
                        "id,company,currency,accountbank,bizdate,billno,creditamount,debitamount",
                        new QFilter("id", "in", detailIds).toArray());
                // The first param supplies the operation number; the operation type is fixed to
                // single match.
                AutoMatchInfoParam firstParam = autoMatchParams.get(0);
                confirmLog.set("billno", firstParam.getThisOpnumber());
                confirmLog.set("optype", ReceredWayEnum.SINGLEMATCH.getValue());
                // 以其中一条流水明细为主信息头补全
                fillCommonInfo(confirmLog, transDetails.get(0));
                // Sequence numbers start at 1 and follow the iteration order of the id set, not
                // the order of the param list.
                int i = 1;
                for (Long detailId : detailIds) {
                    DynamicObject detailEntry = entryEntity.addNew();
                    detailEntry.set("seq", i++);
                    // Falls back to the first queried row if an id did not come back from the
                    // query.
                    DynamicObject transDetail = transDetails.stream().filter(detail -> detailId == detail.getLong("id"))
                            .findFirst().orElseGet(() -> transDetails.get(0));
                    fillDetailInfo(detailEntry, transDetail);
                }
            } else {
                // 业务单据与业务单据
                AutoMatchInfoParam firstParam = autoMatchParams.get(0);
                // The header is stamped with no transaction detail, so account and currency stay
                // empty until the bill lookup below sets them.
                confirmLog.set("billno", firstParam.getThisOpnumber());
                confirmLog.set("optype", ReceredWayEnum.SINGLEMATCH.getValue());
                fillCommonInfo(confirmLog, null);
                // Only the first param's bill is read. getSelectFieldStr aliases its columns to
                // accountbank, currency and org where it can, so the reads below use the same
                // names across types.
                DynamicObject bizBill = QueryServiceHelper.queryOne(firstParam.getRecedBillType(), getSelectFieldStr(firstParam),
                        new QFilter("id", "=", firstParam.getRecedBillId()).toArray());
                if (bizBill != null) {
                    // For an exchange bill, trace type "buy" takes the buying currency and
                    // account; any other value takes the selling side.
                    if ("cas_exchangebill".equals(firstParam.getRecedBillType())) {
                        String traceType = firstParam.getTraceType();
                        String currField = "buy".equals(traceType) ? "buyingcurrency" : "sellingcurrency";
                        String accountField = "buy".equals(traceType) ? "buyingaccount" : "sellingaccount";
                        confirmLog.set("currency", bizBill.getLong(currField));
                        confirmLog.set("accountbank", bizBill.getLong(accountField));
                    } else {
                        confirmLog.set("accountbank", bizBill.getLong("accountbank"));
                        confirmLog.set("currency", bizBill.getLong("currency"));
                    }
                }
                // Each param becomes one bill line, numbered from 1 in list order.
                int i = 1;
                for (AutoMatchInfoParam autoMatchParam : autoMatchParams) {
                    DynamicObject bizBillEntry = entryEntity.addNew();
                    bizBillEntry.set("seq", i++);
                    // No transaction detail is passed, so org and business date are filled just
                    // below from the bill and the param.
                    fillBizAutoMatchInfo(bizBillEntry, null, autoMatchParam);
                    String sourceEntity = autoMatchParam.getSourceEntity();
                    BigDecimal amount = autoMatchParam.getAmount();
                    // Only a source entity of "bei_intelrec" counts as received; every other
                    // source goes to payamount.
                    if ("bei_intelrec".equals(sourceEntity)) {
                        bizBillEntry.set("recamount", amount);
                    } else {
                        bizBillEntry.set("payamount", amount);
                    }
                    if (bizBill != null) {
                        // Every line takes the org of the first param's bill, not of its own bill.
                        bizBillEntry.set("org", bizBill.getLong("org"));
                    }
                    bizBillEntry.set("bizdate", autoMatchParam.getBizDate());
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{confirmLog});
        } catch (Exception e) {
            logger.error("generate flow confirm log error：", e);
        }
    }

    /**
     * 差额配对日志记录入库
     *
     * @param autoMatchInfoParams 差额配对入参
     */
    public static void saveDifferMatchLog(List<AutoMatchInfoParam> autoMatchInfoParams) {
        if (autoMatchInfoParams.size() == 0) {
            return;
        }
        try {
            // One log holds all transaction lines first, followed by all bill lines.
            DynamicObject confirmLog = BusinessDataServiceHelper.newDynamicObject("cas_flowconfirmlog");
            DynamicObjectCollection entryEntity = confirmLog.getDynamicObjectCollection("entryentity");
            AutoMatchInfoParam firstParam = autoMatchInfoParams.get(0);
            confirmLog.set("billno", firstParam.getThisOpnumber());
            confirmLog.set("optype", ReceredWayEnum.DIFFERMATCH.getValue());
            // The transaction ids are deduplicated before the query, so each detail is listed
            // once.
            Set<Long> detailIds = autoMatchInfoParams.stream().map(AutoMatchInfoParam::getTransDetailId).collect(Collectors.toSet());
            DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail",
                    "id,company,currency,accountbank,bizdate,billno,creditamount,debitamount",
                    new QFilter("id", "in", detailIds).toArray());
            // The header's account and currency come from whichever row the query returns first.
            fillCommonInfo(confirmLog, transDetails.get(0));
            // The sequence counter runs on across both loops. For example, two details and three
            // bills get seq 1 to 2 and then 3 to 5.
            int i = 1;
            for (Long detailId : detailIds) {
                DynamicObject detailEntry = entryEntity.addNew();
                detailEntry.set("seq", i++);
                DynamicObject transDetail = transDetails.stream().filter(detail -> detailId == detail.getLong("id"))
                        .findFirst().orElseGet(() -> transDetails.get(0));
                fillDetailInfo(detailEntry, transDetail);
            }

            // Distinct bill ids: each bill gets one line, built from the first param that carries
            // that id.
            Set<Long> bizBillIds = autoMatchInfoParams.stream().map(AutoMatchInfoParam::getRecedBillId).collect(Collectors.toSet());
            for (Long bizBillId : bizBillIds) {
                DynamicObject bizBillEntry = entryEntity.addNew();
                bizBillEntry.set("seq", i++);
                AutoMatchInfoParam autoMatchInfoParam = autoMatchInfoParams.stream().filter(param -> param.getRecedBillId().equals(bizBillId))
                        .findFirst().orElseGet(() -> autoMatchInfoParams.get(0));
                // The org and date come from the first detail, and the date is then replaced by
                // the param's business date on the next line.
                fillBizAutoMatchInfo(bizBillEntry, transDetails.get(0), autoMatchInfoParam);

                bizBillEntry.set("bizdate", autoMatchInfoParam.getBizDate());
                String recedBillType = autoMatchInfoParam.getRecedBillType();
                // These three bill types are payment types, so their amount goes to payamount;
                // every other type goes to recamount.
                boolean isPay = StringUtils.equalsAny(recedBillType, "cas_paybill", "cas_agentpaybill", "ifm_transhandlebill");
                if ("cas_exchangebill".equals(recedBillType)) {
                    // 汇兑单据根据买卖方向判断，卖对应付
                    String traceType = autoMatchInfoParam.getTraceType();
                    // For an exchange bill only "sell" counts as payment; "buy" or an empty trace
                    // type puts the amount in recamount.
                    isPay = "sell".equals(traceType);
                }
                if (isPay) {
                    bizBillEntry.set("payamount", autoMatchInfoParam.getAmount());
                } else {
                    bizBillEntry.set("recamount", autoMatchInfoParam.getAmount());
                }
            }

            SaveServiceHelper.save(new DynamicObject[]{confirmLog});
        } catch (Exception e) {
            logger.error("generate flow confirm log error：", e);
        }
    }

    /**
     * 将其它重复的流水追加到同一次认领操作的确认日志中
     *
     * @param opNumber      日志的操作序号
     * @param otherDetail   其它重复的流水对象
     * @param thisDetailId  已记录在日志中的流水ID
     */
    public static void updateSameTransMatchLog(String opNumber, DynamicObject otherDetail, Long thisDetailId) {
        try {
            // Only logs written by rule matching, manual entry or manual merge are considered.
            QFilter opTypeFilter = new QFilter("optype", "in",
                    new String[]{ReceredWayEnum.RULE.getValue(), ReceredWayEnum.HAND.getValue(), ReceredWayEnum.HANDMERGE.getValue()});
            // Restricts the search to the log whose entry lines already include the given
            // transaction.
            QFilter thisDetailFilter = new QFilter("entryentity.bizbillid", "=", thisDetailId);
            // The entry fields are loaded with the header so that saving writes the existing lines
            // back together with the new one.
            DynamicObject confirmLog = BusinessDataServiceHelper.loadSingle("cas_flowconfirmlog",
                    "id,entryentity,entryentity.bizobject,entryentity.billtype,entryentity.org,entryentity.bizdate,entryentity.bizbillno,entryentity.bizbillid,"
                            + "entryentity.detailnum,entryentity.detailid,entryentity.recamount,entryentity.payamount",
                    new QFilter[]{new QFilter("billno", "=", opNumber), opTypeFilter, thisDetailFilter});
            // If no log matches all three filters, nothing is changed.
            if (EmptyUtil.isNoEmpty(confirmLog)) {
                DynamicObjectCollection entryEntity = confirmLog.getDynamicObjectCollection("entryentity");
                // The other detail is appended as a transaction line; its seq is not set here.
                DynamicObject newEntry = entryEntity.addNew();
                fillDetailInfo(newEntry, otherDetail);
                SaveServiceHelper.save(new DynamicObject[]{confirmLog});
            }
        } catch (Exception e) {
            logger.error("updateSameTransMatchLog error", e);
        }
    }


    /**
     * 资金流水确认日志录入主表信息
     *
     * @param confirmLog  资金流水匹配日志数据bill
     * @param transDetail 资金流水明细
     */
    private static void fillCommonInfo(DynamicObject confirmLog, DynamicObject transDetail) {
        // The log is created already audited and stamped with the current time, the current user
        // and the request id from the request context.
        confirmLog.set("billstatus", BillStatusEnum.AUDIT.getValue());
        confirmLog.set("optime", Calendar.getInstance().getTime());
        confirmLog.set("creator", RequestContext.get().getCurrUserId());
        confirmLog.set("traceid", RequestContext.get().getRequestId());
        // A null detail leaves account and currency for the caller to set, as the
        // bill-against-bill pairing does.
        if (transDetail != null) {
            confirmLog.set("accountbank", transDetail.getLong("accountbank"));
            confirmLog.set("currency", transDetail.getLong("currency"));
        }
    }

    /**
     * 资金流水确认日志录入流水信息
     * 录入日志详情流水entry信息
     *
     * @param detailEntry 流水信息
     * @param transDetail 资金流水明细
     */
    private static void fillDetailInfo(DynamicObject detailEntry, DynamicObject transDetail) {
        // The fixed bizobject marks this as a transaction line. Credit maps to recamount and debit
        // to payamount.
        detailEntry.set("bizobject", "bei_transdetail");
        detailEntry.set("org", transDetail.get("company"));
        detailEntry.set("bizdate", transDetail.getDate("bizdate"));
        detailEntry.set("bizbillid", transDetail.getLong("id"));
        detailEntry.set("bizbillno", transDetail.getString("billno"));
        detailEntry.set("recamount", transDetail.getBigDecimal("creditamount"));
        detailEntry.set("payamount", transDetail.getBigDecimal("debitamount"));
    }

    /**
     * 资金流水确认日志录入业务单据信息
     * 录入日志详情单据entry信息
     *
     * @param bizBillEntry 业务单据信息
     * @param transDetail  资金流水明细
     * @param enterInfoMap 录入工作台透传信息
     */
    private static void fillBizEnterInfo(DynamicObject bizBillEntry, DynamicObject transDetail, HashMap<String, Object> enterInfoMap) {
        // The bill identity comes from the entry map's recedbilltype, recedbillnumber and
        // recedbillid keys; org, date and both amounts come from the transaction detail.
        bizBillEntry.set("bizobject", enterInfoMap.get("recedbilltype"));
        bizBillEntry.set("bizbillno", enterInfoMap.get("recedbillnumber"));
        bizBillEntry.set("bizbillid", enterInfoMap.get("recedbillid"));
        bizBillEntry.set("org", transDetail.get("company"));
        bizBillEntry.set("bizdate", transDetail.getDate("bizdate"));
        bizBillEntry.set("recamount", transDetail.getBigDecimal("creditamount"));
        bizBillEntry.set("payamount", transDetail.getBigDecimal("debitamount"));
    }

    /**
     * 资金流水确认日志录入业务单据信息
     * 自动匹配 规则匹配日志详情单据entry信息
     *
     * @param bizBillEntry    业务单据信息
     * @param transDetail     资金流水明细
     * @param autoMatchParams 匹配结果信息
     */
    private static void fillBizAutoMatchInfo(DynamicObject bizBillEntry, DynamicObject transDetail, AutoMatchInfoParam autoMatchParams) {
        // The prefix test covers "cas_paybill" and any type whose name begins with it, and all of
        // them share the payment-bill business object value.
        if (autoMatchParams.getRecedBillType().startsWith("cas_paybill")) {
            bizBillEntry.set("bizobject", SourceBillTypeEnum.PAYBILL.getValue());
            // 付款单将动态对象字符串类型的单据类型转换为枚举值
            if ("cas_paybill".equals(autoMatchParams.getRecedBillType())) {
                // The plain payment bill's billtype id is mapped by getPayBillType; if the query
                // finds no row, get(0) throws and the caller's catch handles it.
                DynamicObjectCollection payBill = QueryServiceHelper.query("cas_paybill", "id,billtype", new QFilter[]{new QFilter("id", "=", autoMatchParams.getRecedBillId())});
                long billTypeId = payBill.get(0).getLong("billtype");
                String payBillType = getPayBillType(billTypeId);
                bizBillEntry.set("billtype", payBillType);
            } else {
                // Other types with the payment-bill prefix keep their own name as the bill type.
                bizBillEntry.set("billtype", autoMatchParams.getRecedBillType());
            }
        } else {
            bizBillEntry.set("bizobject", autoMatchParams.getRecedBillType());
            // Exchange bills get a bill type of the entity name plus "_" and a direction. With no
            // direction, trace type "buy" gives the "_rec" suffix and anything else gives "_pay".
            // Other non-payment types get no bill type.
            if (AutoMatchBillTypeEnum.EXCHANGEBILL.getBillEntity().equals(autoMatchParams.getRecedBillType())) {
                String direction = autoMatchParams.getDirection();
                if (StringUtils.isEmpty(direction)) {
                    // 无匹配方向时根据买卖方向判断，买对应收，卖对应付
                    String traceType = autoMatchParams.getTraceType();
                    direction = "buy".equals(traceType) ? "rec" : "pay";
                }
                bizBillEntry.set("billtype", autoMatchParams.getRecedBillType() + "_" + direction);
            }
        }
        bizBillEntry.set("bizbillno", autoMatchParams.getRecedBillNumber());
        bizBillEntry.set("bizbillid", autoMatchParams.getRecedBillId());
        bizBillEntry.set("detailid", autoMatchParams.getRecedBillEntryId());
        String recedBillType = autoMatchParams.getRecedBillType();
        // The entry sequence is looked up only for these three types, and only when an entry id is
        // present.
        if (autoMatchParams.getRecedBillEntryId() != null && StringUtils.equalsAny(recedBillType,
                "cas_agentpaybill", "fca_transupbill", "fca_transdownbill")) {
            String entityName = "";
            String selectField = "";
            String entryField = "";
            if ("cas_agentpaybill".equals(recedBillType)) {
                entityName = "cas_agentpaybill";
                selectField = "entry, entry.seq seq";
                entryField = "entry";
            } else if ("fca_transupbill".equals(recedBillType)) {
                entityName = "fca_transupbill";
                selectField = "entrys, entrys.seq seq";
                entryField = "entrys";
            } else if ("fca_transdownbill".equals(recedBillType)) {
                entityName = "fca_transdownbill";
                selectField = "entrys, entrys.seq seq";
                entryField = "entrys";
            }
            // Filters on the entry field by entry id and reads that entry's sequence through the
            // "seq" alias.
            DynamicObject entry = QueryServiceHelper.queryOne(entityName, selectField,
                    new QFilter(entryField, "=", autoMatchParams.getRecedBillEntryId()).toArray());
            // 查不到分录时不设置分录序号
            if (entry != null) {
                bizBillEntry.set("detailnum", entry.get("seq"));
            }
        }
        // A null detail leaves org and business date for the caller to fill.
        if (transDetail != null) {
            bizBillEntry.set("org", transDetail.get("company"));
            bizBillEntry.set("bizdate", transDetail.getDate("bizdate"));
        }
    }

    /**
     * 根据付款单单据类型与业务对象类型映射
     *
     * @param billTypeId 付款单单据类型ID
     * @return 业务对象类型
     */
    public static String getPayBillType(Long billTypeId) {
        // Compares the id against each known payment bill type constant in turn; a null or unknown
        // id falls through to "cas_paybill_otr".
        if (BillTypeConstants.PAYBILL_SYN.equals(billTypeId)) {
            return SourceBillTypeEnum.PAYBILL_SYNONYM.getValue();
        } else if (BillTypeConstants.PAYBILL_CASH.equals(billTypeId)) {
            return SourceBillTypeEnum.PAYCASHBILL.getValue();
        } else if (BillTypeConstants.PAYBILL_SPAN.equals(billTypeId)) {
            return SourceBillTypeEnum.PAYBILL_SPAN.getValue();
        } else if (BillTypeConstants.PAYBILL_DCEP.equals(billTypeId)) {
            return SourceBillTypeEnum.PAYBILL_DCEP.getValue();
        } else if (BillTypeConstants.PAYBILL_PUR.equals(billTypeId)) {
            return "cas_paybill_pur";
        }
        return "cas_paybill_otr";
    }

    /**
     * 业务单据所需字段处理
     *
     * @param autoMatchInfoParam 匹配结果信息
     * @return 查询参数
     */
    private static String getSelectFieldStr(AutoMatchInfoParam autoMatchInfoParam) {
        // The aliases let payeracctbank be read as accountbank and company as org, so callers read
        // the same names for every type. An unlisted type gets an empty field string.
        String recedBillType = autoMatchInfoParam.getRecedBillType();
        String selectFieldStr = "";
        switch (recedBillType) {
            case "cas_paybill":
            case "cas_agentpaybill":
            case "ifm_transhandlebill": {
                selectFieldStr = "payeracctbank accountbank,currency,org";
                break;
            }
            case "fca_transupbill":
            case "fca_transdownbill": {
                selectFieldStr = "accountbank,currency,company org";
                break;
            }
            case "cas_recbill": {
                selectFieldStr = "accountbank,currency,org";
                break;
            }
            case "cas_exchangebill": {
                selectFieldStr = "buyingcurrency,buyingaccount,sellingcurrency,sellingaccount,org";
                break;
            }
            default:
                break;
        }
        return selectFieldStr;
    }
}
