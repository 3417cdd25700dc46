/*
 * Writes refund operation logs to the cas_refund_oplog entity, one header per affected bill, with
 * optional per-entry detail rows. A constructor captures the receipt bill, the operation name and
 * the refunded bills together with the entries being refunded and their amounts. saveLog must then
 * run after the refund operation: it reloads each bill to record entry amounts after the change
 * beside the values captured at construction. saveAutoRenoteLog and updateLogResult form a
 * separate path that creates header logs for a business bill and later rewrites their result
 * fields. Every save runs in its own new transaction, and failures are only logged, never thrown.
 */
package kd.fi.cas.log;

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
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.RefundHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 退款日志操作记录
 **/
public class RefundLogExecutor {
    private static final Log logger = LogFactory.getLog(RefundLogExecutor.class);
    /**
     * Receipt bill id, number and currency; buildLogBase copies these onto every header that
     * saveLog writes.
     */
    private Long revId;
    private String revBillNo;
    private Object currency;
    private String billEntity;
    /**
     * Bills whose refund is logged; saveLog writes one header per element, or a single bill-less
     * header when this is null or empty.
     */
    private DynamicObject[] bills;
    /**
     * Bill primary key to the entries touched by this refund, as loaded before the operation;
     * their e_refundamt becomes the "before" amount.
     */
    private final Map<Long, List<DynamicObject>> refundEntrys = new LinkedHashMap<>();
    /**
     * Entry id to the amount refunded now; not final because the agent-pay branch replaces the
     * whole map.
     */
    private Map<Long, BigDecimal> currentRefundAmt = new HashMap<>();
    private String operate;

    /**
     * Only the first revlist row is read, so refundData must carry at least one; zero-amount
     * relation rows are dropped before the bills are loaded.
     */
    public RefundLogExecutor(DynamicObject refundData, String operate) {
        DynamicObjectCollection revList = refundData.getDynamicObjectCollection("revlist");
        DynamicObject rev = revList.get(0);
        this.revId = rev.getLong("revid");
        this.revBillNo = rev.getString("billno");
        this.currency = rev.get("currency");
        this.operate = operate;
        this.billEntity = refundData.getString("relebilltype");
        boolean relewithinfo = refundData.getBoolean("relewithinfo");
        DynamicObjectCollection relaList = RefundHelper.filterNotZeroRelaList(refundData.getDynamicObjectCollection("relebilllist"));
        Set<Long> billIds = relaList.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", billIds);
        // Loaded here, before the refund runs, so the entry e_refundamt values in these objects
        // are the pre-operation amounts.
        this.bills = BusinessDataServiceHelper.load(this.billEntity, "id,org.id,billno,refundrevlist,isdiffcur,entry.id,entry.e_payableamt,entry.seq,entry.e_remainrefundamt,entry.e_refundamt", qFilter.toArray());
        if ("cas_paybill".equals(this.billEntity)) {
            for (DynamicObject payBill : bills) {

                // Amounts from every pay bill go into one map keyed by entry id, so entry ids must
                // not clash across bills.
                Pair<List<DynamicObject>, Map<Long, BigDecimal>> refundEntryAndAmt = RefundHelper.getRefundEntryAndAmt(payBill, relaList, relewithinfo);
                refundEntrys.put((Long) payBill.getPkValue(), refundEntryAndAmt.getKey());
                currentRefundAmt.putAll(refundEntryAndAmt.getValue());
            }
        } else if ("cas_agentpaybill".equals(this.billEntity)) {
            // Collectors.toMap throws IllegalStateException if two non-zero relation rows share an
            // entryid, which would abort construction.
            currentRefundAmt = relaList.stream().filter(r -> BigDecimal.ZERO.compareTo(r.getBigDecimal("currentrefundamt")) != 0)
                    .collect(Collectors.toMap(r -> r.getLong("entryid"), r -> r.getBigDecimal("currentrefundamt")));
            for (DynamicObject bill : bills) {
                DynamicObjectCollection entryList = bill.getDynamicObjectCollection("entry");
                // Keeps only the entries that have a non-zero amount this time; for any other
                // billEntity, refundEntrys stays empty and saveLog writes no detail rows.
                List<DynamicObject> refundEntryList = entryList.stream().filter(e -> currentRefundAmt.containsKey(e.getLong("id"))).collect(Collectors.toList());
                refundEntrys.put((Long) bill.getPkValue(), refundEntryList);
            }
        }

    }

    /**
     * For the internal-finance transfer bill only the header data is prepared; refundEntrys stays
     * empty, and saveLog skips entry detail for this entity anyway.
     */
    public RefundLogExecutor(Long revId, Long ifmId, String operateForIfm) {
        DynamicObject revBill = BusinessDataServiceHelper.loadSingle(revId, "cas_recbill", "id,billno,currency.id");
        this.revId = revId;
        this.revBillNo = revBill.getString("billno");
        this.currency = revBill.get("currency");
        this.operate = operateForIfm;
        this.billEntity = "ifm_transhandlebill";
        DynamicObject ifmBill = BusinessDataServiceHelper.loadSingle(ifmId, "ifm_transhandlebill", "id,org.id,billno");
        this.bills = new DynamicObject[]{ifmBill};
    }

    /**
     * Pay bills are checked first; agent-pay bills are queried only when the receipt has no
     * refunded pay bill.
     */
    public RefundLogExecutor(Long revId) {
        DynamicObject revBill = BusinessDataServiceHelper.loadSingle(revId, "cas_recbill", "id,billno,currency.id");
        this.revId = revId;
        this.revBillNo = revBill.getString("billno");
        this.currency = revBill.get("currency");
        this.operate = "cancelRefundRenote";
        // 查询该收款单已退款的付款单
        DynamicObject[] payBills = RefundHelper.queryHadRefundBills(revId, "cas_paybill");
        if (ArrayUtils.isNotEmpty(payBills)) {
            this.billEntity = "cas_paybill";
            this.bills = payBills;
            buildBillFields(revId);
            return;
        }
        // 查询该收款单已退款的代发单
        DynamicObject[] agentBills = RefundHelper.queryHadRefundBills(revId, "cas_agentpaybill");
        if (ArrayUtils.isNotEmpty(agentBills)) {
            this.billEntity = "cas_agentpaybill";
            this.bills = agentBills;
            buildBillFields(revId);
        }
    }

    /**
     * Leaves the receipt fields and bills unset, so saveLog on this instance writes one header
     * whose receipt data is null.
     */
    public RefundLogExecutor(String billEntity, String operate) {
        this.operate = operate;
        this.billEntity = billEntity;
    }

    public RefundLogExecutor() {
    }

    /**
     * 保存退款操作日志
     *
     * @return 当前日志对象id
     */
    public Long[] saveAutoRenoteLog(OperationResult result, DynamicObject[] revBills, DynamicObject businessBill) {
        // requiresNew keeps these log rows apart from the caller's transaction.
        try (TXHandle tx = TX.requiresNew()) {
            String failResultMsg = CasHelper.getFailResultMsg(result);
            DynamicObject[] logArr;

            if (revBills != null && revBills.length > 0) {
                // 每张收款单各记一条日志
                logArr = new DynamicObject[revBills.length];
                for (int i = 0; i < revBills.length; i++) {
                    // Each receipt bill gets its own header; for example, three receipt bills
                    // yield three logs and three returned ids.
                    DynamicObject log = buildHeadLog(result, businessBill, revBills[i], failResultMsg);

                    logArr[i] = log;
                }
            } else {
                // 无收款单时只记一条日志
                DynamicObject log = buildHeadLog(result, businessBill, null, failResultMsg);

                logArr = new DynamicObject[]{log};
            }

            SaveServiceHelper.save(logArr);
            // 返回当前日志表eid
            return Arrays.stream(logArr).map(l -> (Long) l.getPkValue()).toArray(Long[]::new);
        } catch (Exception e) {
            logger.error("RefundLogExecutor saveAutoRenoteLog error", e);
        }
        // Reached only after an exception, so callers get an empty array rather than an error and
        // must handle it.
        return new Long[]{};
    }

    /**
     * 更新日志结果信息
     *
     * @param logId  日志eid
     * @param result 下游单据操作结果
     */
    public void updateLogResult(Long logId, OperationResult result) {
        try (TXHandle tx = TX.requiresNew()) {
            // Builds an object carrying only the id and the two result fields instead of loading
            // the stored log.
            DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("cas_refund_oplog"), logId);

            String failResultMsg = CasHelper.getFailResultMsg(result);
            // Result codes used across the log: "0" for success, "1" for failure.
            log.set("opresult", result.isSuccess() ? "0" : "1");
            // Trimmed to its first 2048 characters; StringUtils.substring returns null for a null
            // message instead of throwing.
            log.set("errorlog", StringUtils.substring(failResultMsg, 0, 2048));
            // 保存信息
            SaveServiceHelper.update(log);
        } catch (Exception e) {
            logger.error("RefundLogExecutor updateLogResult error", e);
        }
    }

    /**
     * Fills a header from the business bill, which must provide currency and billno; revBill may
     * be null, and then the receipt fields stay unset.
     */
    private DynamicObject buildHeadLog(OperationResult result, DynamicObject businessBill, DynamicObject revBill, String failResultMsg) {
        MainEntityType logEntityType = EntityMetadataCache.getDataEntityType("cas_refund_oplog");
        DynamicObject logObj = new DynamicObject(logEntityType, DBServiceHelper.genGlobalLongId());

        // 保存表头内容
        logObj.set("billentity", billEntity);
        logObj.set("operatetype", operate);
        logObj.set("opresult", result.isSuccess() ? "0" : "1");
        logObj.set("errorlog", StringUtils.substring(failResultMsg, 0, 2048));
        logObj.set("opdatetime", new Date());
        logObj.set("creater", UserServiceHelper.getCurrentUserId());
        logObj.set("traceid", RequestContext.get().getTraceId());
        logObj.set("currency", businessBill.get("currency"));
        // Uses company as the organisation when the bill type has that property, otherwise falls
        // back to org.
        if (businessBill.containsProperty("company")) {
            logObj.set("org", businessBill.getString("company"));
        } else {
            logObj.set("org", businessBill.get("org"));
        }
        logObj.set("refundbillno", businessBill.get("billno"));
        logObj.set("refundbillid", businessBill.getPkValue());
        if (revBill != null) {
            logObj.set("revbillno", revBill.getString("billno"));
            logObj.set("revid", revBill.getLong("id"));
        }
        return logObj;
    }

    /**
     * 保存日志
     *
     * @param result 操作结果
     */
    public void saveLog(OperationResult result) {
        boolean success = result.isSuccess();
        // Stays empty on success, so successful logs store an empty error text.
        String errorInfo = "";
        try (TXHandle tx = TX.requiresNew()) {
            if (!success) {
                StringBuilder message = new StringBuilder(StringUtils.defaultString(result.getMessage(), ""));

                List<IOperateInfo> operateInfoList = result.getAllErrorOrValidateInfo();
                if (CollectionUtils.isNotEmpty(operateInfoList)) {
                    for (IOperateInfo info : operateInfoList) {
                        // Each error or validation message goes on its own CRLF-separated line
                        // after the main message.
                        message.append("\r\n").append(info.getMessage());
                    }
                }
                errorInfo = message.toString();
            }
            errorInfo = StringUtils.substring(errorInfo, 0, 2048);
            MainEntityType logEntityType = EntityMetadataCache.getDataEntityType("cas_refund_oplog");
            // One timestamp is shared by every header written in this call.
            Date now = new Date();
            if (ArrayUtils.isEmpty(bills)) {
                // 保存操作日志
                DynamicObject logObj = buildLogBase(logEntityType, success, errorInfo, now);
                SaveServiceHelper.save(new DynamicObject[]{logObj});
            } else {
                List<DynamicObject> logList = new ArrayList<>(bills.length);
                for (DynamicObject bill : bills) {
                    // 保存操作日志
                    DynamicObject logObj = buildLogBase(logEntityType, success, errorInfo, now);
                    // Organisation and refund bill fields are set only here, because buildLogBase
                    // fills just the data common to all bills.
                    logObj.set("org", bill.get("org"));
                    logObj.set("refundbillno", bill.get("billno"));
                    logObj.set("refundbillid", bill.getPkValue());
                    if (!"ifm_transhandlebill".equals(billEntity)) {
                        //保存操作影响分录
                        DynamicObject newBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), this.billEntity, "id,entry.id,entry.e_refundamt");
                        Map<Long, DynamicObject> newBillEntryMap = newBill.getDynamicObjectCollection("entry").stream().collect(Collectors.toMap(e -> (Long) e.getPkValue(), e -> e));

                        // Lists only the entries captured at construction; a bill with none gets a
                        // header and no detail rows.
                        List<DynamicObject> refundEntryList = refundEntrys.get(bill.getPkValue());
                        if (CollectionUtils.isNotEmpty(refundEntryList)) {
                            DynamicCollectionProperty logEntryPro = (DynamicCollectionProperty) logEntityType.getProperty("entryentity");
                            DynamicObjectType logEntryType = logEntryPro.getDynamicCollectionItemPropertyType();
                            // The collection takes logObj as its parent, so the detail rows attach
                            // to this header when it is set below.
                            DynamicObjectCollection logEntryList = new DynamicObjectCollection(logEntryType, logObj);
                            for (DynamicObject refundEntry : refundEntryList) {
                                Long refundEntryId = (Long) refundEntry.getPkValue();

                                DynamicObject logEntry = new DynamicObject(logEntryType, DBServiceHelper.genGlobalLongId());
                                logEntry.set("lineno", refundEntry.get("seq"));
                                logEntry.set("rentryid", refundEntryId);
                                // Entries with no recorded amount log zero; for example, an entry
                                // refunded 40 now logs 40, its constructor-time e_refundamt as
                                // before and the reloaded value as after.
                                logEntry.set("amount", currentRefundAmt.getOrDefault(refundEntryId, BigDecimal.ZERO));
                                logEntry.set("beforerefundamt", refundEntry.get("e_refundamt"));

                                DynamicObject newBillEntry = newBillEntryMap.get(refundEntryId);
                                // An entry missing from the reloaded bill leaves afterrefundamt
                                // unset rather than failing.
                                if (newBillEntry != null) {
                                    logEntry.set("afterrefundamt", newBillEntry.get("e_refundamt"));
                                }

                                logEntryList.add(logEntry);
                            }
                            logObj.set("entryentity", logEntryList);
                        }
                    }
                    logList.add(logObj);
                }

                SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            // Failures are swallowed, so a logging error never breaks the refund that called it.
            logger.error("RefundLogExecutor save log error", e);
        }
    }

    /**
     * Builds one header from the instance fields; callers add bill-specific fields.
     */
    private DynamicObject buildLogBase(MainEntityType logEntityType, boolean success, String errorInfo, Date now) {
        DynamicObject logObj = new DynamicObject(logEntityType, DBServiceHelper.genGlobalLongId());
        logObj.set("billentity", billEntity);
        logObj.set("revbillno", revBillNo);
        logObj.set("revid", revId);
        logObj.set("operatetype", operate);
        logObj.set("opresult", success ? "0" : "1");
        logObj.set("errorlog", errorInfo);
        logObj.set("currency", currency);
        logObj.set("opdatetime", now);
        logObj.set("creater", UserServiceHelper.getCurrentUserId());
        logObj.set("traceid", RequestContext.get().getTraceId());
        return logObj;
    }

    /**
     * Used by the cancel constructor: for each bill it reads the refundrevlist rows that belong to
     * this receipt to rebuild the entries and amounts being reversed.
     */
    private void buildBillFields(Long revId) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection refundRevList = bill.getDynamicObjectCollection("refundrevlist");

            Set<Long> entryIds = new HashSet<>(refundRevList.size());
            for (DynamicObject refundRev : refundRevList) {
                if (revId.equals(refundRev.getLong("revid"))) {
                    long pentryid = refundRev.getLong("pentryid");
                    // If two rows share a pentryid, the later row's amount overwrites the earlier
                    // one.
                    currentRefundAmt.put(pentryid, refundRev.getBigDecimal("refundamt"));
                    entryIds.add(pentryid);
                }
            }
            DynamicObjectCollection entryList = bill.getDynamicObjectCollection("entry");
            // Keeps the bill's entries whose ids match those rows, giving saveLog the same
            // entry-per-bill shape as the other constructors.
            List<DynamicObject> refundEntryList = entryList.stream().filter(e -> entryIds.contains((Long) e.getPkValue())).collect(Collectors.toList());
            refundEntrys.put((Long) bill.getPkValue(), refundEntryList);
        }
    }
}
