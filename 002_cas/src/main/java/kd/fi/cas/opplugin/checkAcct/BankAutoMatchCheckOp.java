/*
 * Runs automatic bank reconciliation inside the operation transaction. Each selected record's org,
 * currency, bank account and date range go to BankAutoMatchCheckHelper.autoMatchCal, which returns
 * groups of bank statement ids and bank journal ids to pair. Every id of every group is locked
 * through MutexServiceHelper first, and any group touching a refused id is skipped. Each remaining
 * group is reloaded, checked for balanced amounts and against the latest non-saved balance
 * adjustment, then built into a cas_checkedresult record with one entry row per statement and
 * journal line. Matched rows are flagged as checked by SQL and the records are saved; the granted
 * locks, kept in two instance sets, are released when the operation returns or rolls back.
 */
package kd.fi.cas.opplugin.checkAcct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.BankAutoMatchCheckHelper;
import kd.fi.cas.business.helper.CheckResult;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.checkAcct.BankCheckValidator;

/**
 * @Description 自动勾对操作插件
 */
public class BankAutoMatchCheckOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(BankAutoMatchCheckOp.class);
    /**
     * Rule fields read back in setRuleToMatchResult: the rule id, the entry's rule name and its
     * filter description tag. These query keys must stay equal to the keys read there.
     */
    private static final String[] staticMatchField = new String[]{"id", "entryentity.e_rulesname", "entryentity.e_datafilterdesc_real_TAG"};

    // 执行结束后释放的锁id
    private final Set<String> LOCK_SRC_STATEMENT_IDS = new HashSet<>(10);
    /**
     * Like the statement set, this holds only keys that batchRequest reported as granted. It is
     * filled in autoMatch and emptied by releaseLock.
     */
    private final Set<String> LOCK_TAR_JOURNAL_IDS = new HashSet<>(10);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Matching runs at the start of the operation transaction. Locks taken here stay held
        // until onReturnOperation or rollbackOperation releases them.
        autoMatch(e);
    }

    @Deprecated
    private void autoMatch(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Map<String, Object>> dataMap = new ArrayList<>(dataEntities.length);
        // Declared outside the loop. When neither date option pair is present they stay null, and
        // every record gets the same option-derived range.
        Date bizDate = null;
        Date bizDateend = null;
        for (int i = 0; i < dataEntities.length; ++i) {
            Map<String, Object> map = new HashMap();
            DynamicObject data = dataEntities[i];
            // A record without an id property, or with an empty one, is sent with id 0.
            long id = data.containsProperty("id") && EmptyUtil.isNoEmpty(data.getLong("id")) ? data.getLong("id") : 0L;
            long orgId = data.getLong("org.id");
            long currencyId = data.getLong("currency.id");
            long accountbankId = data.getLong("accountbank.id");
            Boolean isUnreach = Boolean.FALSE;
            // The bizdate/bizdateend options take priority over checkBeginDate/checkEndDate. Only
            // this branch reads the record's unreachdata flag; otherwise it stays false.
            if (this.getOption().containsVariable("bizdate") && this.getOption().containsVariable("bizdateend")) {
                bizDate = DateUtils.stringToDate(this.getOption().getVariableValue("bizdate"), "yyyy-MM-dd HH:mm:ss");
                bizDateend = DateUtils.stringToDate(this.getOption().getVariableValue("bizdateend"), "yyyy-MM-dd HH:mm:ss");
                isUnreach = data.getBoolean("unreachdata");
            } else if (this.getOption().containsVariable("checkBeginDate") && this.getOption().getVariableValue("checkBeginDate") != null && this.getOption().containsVariable("checkEndDate") && this.getOption().getVariableValue("checkEndDate") != null) {
                bizDate = DateUtils.stringToDate(this.getOption().getVariableValue("checkBeginDate"), "yyyy-MM-dd HH:mm:ss");
                bizDateend = DateUtils.stringToDate(this.getOption().getVariableValue("checkEndDate"), "yyyy-MM-dd HH:mm:ss");

            }
            map.put("id", id);
            map.put("org", orgId);
            map.put("currency", currencyId);
            map.put("accountbank", accountbankId);
            map.put("bizdate", bizDate);
            map.put("bizdateend", bizDateend);
            map.put("unreachdata", isUnreach);
            // A check_date option, when present, overrides the range and the unreachdata value set
            // above.
            this.resetMapForSchedule(map);
            dataMap.add(map);
        }

        // Each CheckResult holds compare results whose source ids are bank statement ids and whose
        // target ids are bank journal ids, which is how insertMatchResult loads them.
        List<CheckResult> results = BankAutoMatchCheckHelper.autoMatchCal(dataMap);
        List<DynamicObject> resultList = new ArrayList();
        List<Object> successPkIds = new ArrayList();
        List<OperateErrorInfo> operateErrors = new ArrayList();
        int billCount = 0;
        if (results != null && results.size() > 0) {

            Set<Object> srcAllIds = new HashSet();
            Set<Object> tagAllIds = new HashSet();
            // All ids are locked up front in two batches, one key per id string, before any group
            // is processed. A group is then skipped if any of its ids was refused.
            Set<String> srcLockIds = getLockIds(results, true);
            Set<String> tarLockIds = getLockIds(results, false);
            Map<String, Boolean> srcLockMap = MutexServiceHelper.batchRequest(new ArrayList<>(srcLockIds),
                    "cas_checkresult", "check_lock_statement_key");
            Map<String, Boolean> tarLockMap = MutexServiceHelper.batchRequest(new ArrayList<>(tarLockIds),
                    "cas_checkresult", "check_lock_journal_key");
            // Only ids whose lock value is true are recorded for release. A null value counts as
            // neither granted nor refused.
            Set<String> srcLockSuccessIds = srcLockMap.entrySet().stream().filter(s -> s.getValue() != null && s.getValue()).map(Map.Entry::getKey).collect(Collectors.toSet());
            Set<String> tarLockSuccessIds = tarLockMap.entrySet().stream().filter(t -> t.getValue() != null && t.getValue()).map(Map.Entry::getKey).collect(Collectors.toSet());
            this.LOCK_SRC_STATEMENT_IDS.addAll(srcLockSuccessIds);
            this.LOCK_TAR_JOURNAL_IDS.addAll(tarLockSuccessIds);
            Set<String> srcLockFailedIds = srcLockMap.entrySet().stream().filter(s -> s.getValue() != null && !s.getValue()).map(Map.Entry::getKey).collect(Collectors.toSet());
            Set<String> tarLockFailedIds = tarLockMap.entrySet().stream().filter(t -> t.getValue() != null && !t.getValue()).map(Map.Entry::getKey).collect(Collectors.toSet());
            // One batch number is shared by every check result saved in this run.
            String batchNo = DBServiceHelper.genStringId();
            for (CheckResult result : results) {
                List<CompareResult> rs = result.getCompareResults();
                Object ruleId = result.getRuleId();
                if (EmptyUtil.isEmpty(rs)) {
                    continue;
                }

                for (CompareResult cs : rs) {

                    // A group is dropped, not reported as an error, if any statement or journal id
                    // in it was refused a lock.
                    if (haveLockFailedId(srcLockFailedIds, cs.getSrcIdSet())) {
                        logger.info("auto check lock srcIds failed {}", cs);
                        continue;
                    }
                    if (haveLockFailedId(tarLockFailedIds, cs.getTarIdSet())) {
                        logger.info("auto check lock tarIds failed {}", cs);
                        continue;
                    }

                    // Counts every group that passed the lock checks, including groups that later
                    // fail validation in insertMatchResult.
                    ++billCount;
                    Set<Object> srcIds = new HashSet();
                    Set<Object> tagIds = new HashSet();
                    srcIds.addAll(cs.getSrcIdSet());
                    tagIds.addAll(cs.getTarIdSet());
                    Object entryRuleId = cs.getRuleId();
                    // The primary key is generated before the record is built, so the saved record
                    // and the success pk list use the same id.
                    Object pk = DB.genLongId(EntityMetadataCache.getDataEntityType("cas_checkedresult").getAlias());
                    MatchResult matchResult = this.insertMatchResult(srcIds, tagIds, ruleId, entryRuleId, pk, result, batchNo);
                    // An empty error message means the check result was built, and its ids are
                    // collected for the fischeck update. Failures are reported against the
                    // CheckResult id, not the compare group.
                    if (StringUtils.isEmpty(matchResult.getErrorMessage())) {
                        resultList.add(matchResult.getCheckRes());
                        successPkIds.add(matchResult.getCheckRes().getPkValue());
                        srcAllIds.addAll(cs.getSrcIdSet());
                        tagAllIds.addAll(cs.getTarIdSet());
                    } else {
                        operateErrors.add(this.convertErrors(result.getId(), matchResult));
                    }
                }
            }

            if (!resultList.isEmpty()) {
                // Flags are set before saving. Both steps run only when at least one result was
                // built, and a built result always loaded rows on both sides.
                this.updateIsCheck(srcAllIds, tagAllIds);
                SaveServiceHelper.save(resultList.toArray(new DynamicObject[0]));
            }
        }

        // Any error marks the whole operation unsuccessful. Results built for other groups are
        // still saved, and their ids are still reported as successful.
        if (!CollectionUtils.isEmpty(operateErrors)) {
            this.operationResult.setSuccess(false);
            this.operationResult.setAllErrorInfo(operateErrors);
            this.operationResult.setShowMessage(false);
        } else {
            this.operationResult.setSuccess(true);
        }

        this.operationResult.setSuccessPkIds(successPkIds);
        this.operationResult.setBillCount(billCount);
    }

    /**
     * Scheduled runs pass check_date. "0" sets only a start date, DateUtils' first day of month at
     * offset 0 from today, with no end. "1" sets only an end date, DateUtils' last day of month at
     * offset -1, and turns unreachdata on. Any other value clears both dates. Without check_date
     * the map is left as built.
     */
    private void resetMapForSchedule(Map<String, Object> map) {
        if (this.getOption().containsVariable("check_date")) {
            String checkDate = this.getOption().getVariableValue("check_date");
            if ("0".equals(checkDate)) {
                map.put("bizdate", DateUtils.getDataFormat(DateUtils.getFirstDateOfAnyMonth(new Date(), 0), Boolean.TRUE));
                map.put("bizdateend", null);
                map.put("unreachdata", Boolean.FALSE);
            } else if ("1".equals(checkDate)) {
                map.put("bizdate", null);
                map.put("bizdateend", DateUtils.getDataFormat(DateUtils.getLastDateOfAnyMonth(new Date(), -1), Boolean.FALSE));
                map.put("unreachdata", Boolean.TRUE);
            } else {
                map.put("bizdate", null);
                map.put("bizdateend", null);
                map.put("unreachdata", Boolean.FALSE);
            }
        }

    }

    /**
     * Wraps a failed match as an error-level entry keyed by the given pk.
     */
    private OperateErrorInfo convertErrors(Object pk, MatchResult matchResult) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setMessage(matchResult.getErrorMessage());
        operateErrorInfo.setPkValue(pk);
        return operateErrorInfo;
    }

    /**
     * 更新关联表是否已对账字段为true
     */
    private void updateIsCheck(Set<Object> srcAllIds, Set<Object> tagAllIds) {
        RequestContext.get().getUserId();

        // Marks every matched statement row as checked; StringUtils.setToString renders the id set
        // as the IN list.
        String stateSql = "update t_cas_bankstatement set fischeck=1 where fid in "
                + StringUtils.setToString(srcAllIds);

        // Each update uses the DB route key of its own entity.
        DB.execute(new DBRoute(
                        MetadataServiceHelper.getDataEntityType("cas_bankstatement").getDBRouteKey()),
                stateSql, new Object[0]);

        String journalSql = "update t_cas_bankjournal set fischeck=1 where fid in "
                + StringUtils.setToString(tagAllIds);

        DB.execute(new DBRoute(
                        MetadataServiceHelper.getDataEntityType("cas_bankjournal").getDBRouteKey()),
                journalSql, new Object[0]);
    }


    /**
     * Balanced when the combined debits of both sides equal the combined credits. Example: a
     * statement with debit 100 and a journal with credit 100 give 100 against 100, true. A
     * statement debit 100 with a journal debit 100 gives 200 against 0, false. compareTo ignores
     * scale, so 100.00 equals 100.
     */
    private boolean checkAmount(DynamicObjectCollection statms, DynamicObjectCollection journals) {
        BigDecimal debitAmount = BigDecimal.ZERO;
        BigDecimal creditAmount = BigDecimal.ZERO;
        for (DynamicObject statm : statms) {
            debitAmount = debitAmount.add(statm.getBigDecimal("debitamount"));
            creditAmount = creditAmount.add(statm.getBigDecimal("creditamount"));
        }
        for (DynamicObject journal : journals) {
            debitAmount = debitAmount.add(journal.getBigDecimal("debitamount"));
            creditAmount = creditAmount.add(journal.getBigDecimal("creditamount"));
        }
        if (debitAmount.compareTo(creditAmount) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Reloads the grouped rows, validates them and builds an unsaved cas_checkedresult. On any
     * failed check it returns a MatchResult holding only an error message. Ids must be decimal
     * strings: each is cast to String and parsed to long, so another element type or a non-numeric
     * string throws.
     */
    private MatchResult insertMatchResult(Set<Object> srcIds, Set<Object> tagIds, Object ruleId, Object entryRuleId, Object pk, CheckResult r, String batchNo) {

        Date bizData = r.getBizData();
        Date bizDataEnd = r.getBizDataEnd();
        boolean unReachData = r.getUnReachData();
        List<Long> srcIdsList = new ArrayList(10);
        Iterator idsIt = srcIds.iterator();

        String next;
        while (idsIt.hasNext()) {
            next = (String) idsIt.next();
            srcIdsList.add(Long.parseLong(next));
        }

        List<Long> tagIdsList = new ArrayList(10);
        idsIt = tagIds.iterator();

        while (idsIt.hasNext()) {
            next = (String) idsIt.next();
            tagIdsList.add(Long.parseLong(next));
        }

        QFilter[] srcFilter = new QFilter[]{new QFilter("id", "in", srcIdsList)};
        QFilter[] tagFilter = new QFilter[]{new QFilter("id", "in", tagIdsList)};
        DynamicObjectCollection statms = QueryServiceHelper.query("cas_bankstatement", this.getfields("cas_bankstatement"), srcFilter);
        DynamicObjectCollection journals = QueryServiceHelper.query("cas_bankjournal", this.getfields("cas_bankjournal"), tagFilter);
        MatchResult result = new MatchResult();
        // If either side loads no rows, the result is the message that no data in the period
        // matched the rules.
        if (EmptyUtil.isNoEmpty(statms) && EmptyUtil.isNoEmpty(journals)) {
            if (!this.checkAmount(statms, journals)) {
                String errorMessage = "";
                if (EmptyUtil.isNoEmpty(bizData) && EmptyUtil.isNoEmpty(bizDataEnd)) {
                    errorMessage = String.format(ResManager.loadKDString("无自动对账结果。%1$s - %2$s 期间内无符合自动对账规则的数据。", "BankAutoMatchCheckOp_3", "fi-cas-opplugin"), DateUtils.formatString(bizData, "yyyy-MM-dd"), DateUtils.formatString(bizDataEnd, "yyyy-MM-dd"));
                } else {
                    errorMessage = String.format(ResManager.loadKDString("无自动对账结果，对账日期范围内无符合自动对账规则的数据。", "BankAutoMatchCheckOp_5", "fi-cas-opplugin"));
                }

                result.setErrorMessage(errorMessage);
                return result;
            }

            // The first statement row supplies the org, bank account and currency for the balance
            // adjustment lookup and for the result header.
            DynamicObject statm = statms.get(0);
            DynamicObject balance = getLastBalanceAdjust(statm);
            if (balance != null) {
                Date bizDate = balance.getDate("bizdate");
                Date stateDate = null;
                Date journalDate = null;
                Iterator dateIt = statms.iterator();

                Date tempDateState;
                while (dateIt.hasNext()) {
                    DynamicObject stateColl = (DynamicObject) dateIt.next();
                    tempDateState = stateColl.getDate("bizdate");
                    // Tracks the latest statement bizdate.
                    stateDate = stateDate == null ? tempDateState : (stateDate.before(tempDateState) ? tempDateState : stateDate);
                }

                dateIt = journals.iterator();

                while (dateIt.hasNext()) {
                    DynamicObject journalColl = (DynamicObject) dateIt.next();
                    tempDateState = journalColl.getDate("bookdate");
                    // Tracks the latest journal bookdate.
                    journalDate = journalDate == null ? tempDateState : (journalDate.before(tempDateState) ? tempDateState : journalDate);
                }

                boolean isBoolean = SystemParameterHelper.getParameterBoolean(DynamicObjectHelper.getPk(statm, "org"), "cs095");
                // Unless org parameter cs095 is on, a group is rejected when its latest statement
                // date and its latest journal date both fall on or before the last non-saved
                // balance adjustment. Example: with an adjustment dated the 31st, a statement
                // maximum on the 20th and a journal maximum on the 25th, the match is refused. A
                // journal dated the following 1st lets it through.
                if (!isBoolean && bizDate != null && stateDate != null && journalDate != null && stateDate.compareTo(bizDate) <= 0 && journalDate.compareTo(bizDate) <= 0) {
                    String message = "";
                    // Unreach runs leave out the period text; their start date can be null.
                    if (!unReachData) {
                        message = String.format(ResManager.loadKDString("%1$s - %2$s 期间内", "BankAutoMatchCheckOp_2", "fi-cas-opplugin"), DateUtils.formatString(bizData, "yyyy-MM-dd"), DateUtils.formatString(bizDataEnd, "yyyy-MM-dd"));
                    }

                    result.setErrorMessage(String.format(ResManager.loadKDString("无自动对账结果。%s存在非暂存状态的余额调节表，无法勾对。", "BankAutoMatchCheckOp_4", "fi-cas-opplugin"), message));
                    return result;
                }
            }

            // The rule header filter and the entry filter together pick the rule row used by this
            // compare group.
            QFilter listFilter = new QFilter("id", "=", ruleId);
            QFilter entryFilter = new QFilter("entryentity.id", "=", entryRuleId);
            String[] matchField = staticMatchField;
            DynamicObjectCollection matchs = QueryServiceHelper.query("cas_reconciliationrule", String.join(",", matchField),
                    new QFilter[]{listFilter, entryFilter});
            DynamicObject checkResult = BusinessDataServiceHelper.newDynamicObject("cas_checkedresult");
            // Header fields come from the first statement row. Creator and modifier are both the
            // current user.
            checkResult.set("checktype", "byauto");
            checkResult.set("id", pk);
            checkResult.set("checkdate", new Date());
            checkResult.set("accountbank", statm.get("accountbank"));
            checkResult.set("currency", statm.get("currency"));
            checkResult.set("company", statm.get("org"));
            checkResult.set("creator", CasHelper.getCurrentUser());
            checkResult.set("modifier", CasHelper.getCurrentUser());
            checkResult.set("createtime", new Date());
            checkResult.set("batchno", batchNo);
            this.setRuleToMatchResult(checkResult, matchs);
            this.addEntryResult(checkResult, statms, journals);
            result.setCheckRes(checkResult);
            return result;
        } else {
            result.setErrorMessage(String.format(ResManager.loadKDString("无自动对账结果。%1$s - %2$s 期间内无符合自动对账规则的数据。", "BankAutoMatchCheckOp_3", "fi-cas-opplugin"), DateUtils.formatString(bizData, "yyyy-MM-dd"), DateUtils.formatString(bizDataEnd, "yyyy-MM-dd")));
            return result;
        }
    }

    /**
     * Returns the balance adjustment with the latest bizdate for the statement's org, bank account
     * and currency, or null if none exists. Saved-status bills and period 0 are excluded, and only
     * id, billstatus and bizdate are loaded.
     */
    public static DynamicObject getLastBalanceAdjust(DynamicObject statm) {
        QFilter filter = (new QFilter("org", "=", statm.get("org"))).and(new QFilter("bankaccount", "=", statm.get("accountbank"))).and(new QFilter("currency", "=", statm.get("currency"))).and("billstatus", "!=", BillStatusEnum.SAVE.getValue()).and("period", "!=", 0L);
        DynamicObjectCollection balances = QueryServiceHelper.query("cas_balanceadjust", "id,billstatus,bizdate", new QFilter[]{filter}, "bizdate desc", 1);
        if (balances != null && balances.size() > 0) {
            return balances.get(0);
        }
        return null;
    }

    /**
     * The id and name come from the first matched row, while the tags of all rows are
     * concatenated. With no rows, the rule fields stay unset.
     */
    private void setRuleToMatchResult(DynamicObject checkResult, DynamicObjectCollection matchs) {
        if (matchs != null && matchs.size() != 0) {
            StringBuilder ruleTag = new StringBuilder(128);
            matchs.forEach((match) -> {
                ruleTag.append(match.get("entryentity.e_datafilterdesc_real_TAG"));
            });
            checkResult.set("matchruleid", matchs.get(0).get("id"));
            checkResult.set("matchrulename", matchs.get(0).get("entryentity.e_rulesname"));
            checkResult.set("matchrule_tag", ruleTag);
        }
    }

    /**
     * Statement rows are added before journal rows, and each side sets its own amount and
     * direction on the header.
     */
    private void addEntryResult(DynamicObject checkResult, DynamicObjectCollection statms, DynamicObjectCollection journals) {

        this.setEntryValue(statms, checkResult, "cas_bankstatement");
        this.setEntryValue(journals, checkResult, "cas_bankjournal");
    }

    /**
     * Appends one entry row per loaded record, marks it checked, and copies the fields specific to
     * its side.
     */
    private void setEntryValue(DynamicObjectCollection colls, DynamicObject checkResult, String bizObject) {
        BigDecimal amount = BigDecimal.ZERO;
        String direction = null;
        DynamicObjectCollection entry = checkResult.getDynamicObjectCollection("entry");

        for (DynamicObject coll : colls) {
            DynamicObject row = entry.addNew();
            row.set("org", coll.get("org"));
            // Statements are dated by bizdate, journals by bookdate.
            row.set("bizdate", coll.getDate("cas_bankstatement".equals(bizObject) ? "bizdate" : "bookdate"));
            row.set("debitamount", coll.getBigDecimal("debitamount"));
            row.set("creditamount", coll.getBigDecimal("creditamount"));
            row.set("bizobject", bizObject);
            row.set("bizobjectid", coll.get("id"));
            row.set("oppunit", coll.getString("oppunit"));
            row.set("description", coll.getString("description"));
            row.set("settlementnumber", coll.getString("settlementnumber"));
            row.set("settlementtype", coll.get("settlementtype"));
            row.set("ischeck", "1");
            row.set("vouchernumber", "cas_bankstatement".equals(bizObject) ? coll.getString("vouchernumber") : "");
            // The amount adds each row's debit when it is nonzero, else its credit. The direction
            // reflects the last row only. Example: a row with debit 100 followed by a row with
            // credit 50 gives amount 150 and direction credit.
            amount = amount.add(coll.getBigDecimal("debitamount").compareTo(BigDecimal.ZERO) != 0 ? coll.getBigDecimal("debitamount") : coll.getBigDecimal("creditamount"));
            direction = coll.getBigDecimal("debitamount").compareTo(BigDecimal.ZERO) != 0 ? "debit" : "credit";

            if ("cas_bankjournal".equals(bizObject)) {
                row.set("pddate", coll.get("pddate"));
                row.set("avddate", coll.get("avddate"));
                row.set("sysdate", coll.get("createtime"));
                row.set("oppacctnumber", coll.get("oppacctnumber"));
                row.set("sourcebillnumber", coll.get("sourcebillnumber"));
                // The journal source is stored with "0" prefixed to its value.
                row.set("source", "0" + coll.get("source"));
                row.set("cashier", coll.get("cashier"));
                row.set("bankcheckflag_tag", coll.getString("bankcheckflag_tag"));
                row.set("bankcheckflag", coll.getString("bankcheckflag"));
                // Entry extension properties are copied by name. getfields adds the same names to
                // the journal query, so both calls must yield the same list.
                Set<String> props = EntityPropertyHelper.setPropsByEntityExt(row);
                if (props.size() > 0) {
                    props.forEach((p) -> {
                        row.set(p, coll.get(p));
                    });
                }
            } else {
                row.set("bankcheckflag", coll.getString("bankcheckflag"));
                row.set("oppacctnumber", coll.get("oppaccountnumber"));
                row.set("balanceamt", coll.get("balanceamt"));
                row.set("tradenumber", coll.get("tradenumber"));
                row.set("bankvouvherno", coll.get("bankvouvherno"));
                row.set("source", coll.get("source"));
            }
        }

        // With no rows, the amount stays zero and the direction stays null.
        if ("cas_bankstatement".equals(bizObject)) {
            checkResult.set("stateamount", amount);
            checkResult.set("statedirection", direction);
        } else {
            checkResult.set("journalamount", amount);
            checkResult.set("journaldirection", direction);
        }
    }

    /**
     * Field list for reloading rows. It must cover every key that setEntryValue reads for that
     * entity.
     */
    private String getfields(String entityName) {
        String fields = "id,org,accountbank,currency,bizdate,debitamount,creditamount,oppunit,description,settlementnumber,settlementtype,ischeck,source";
        if ("cas_bankjournal".equals(entityName)) {
            // Extension fields are taken from an empty entry row of cas_checkedresult, the same
            // way setEntryValue finds them on each new row.
            EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType("cas_checkedresult").findProperty("entry");
            DynamicObject entryObject = new DynamicObject(prop.getDynamicCollectionItemPropertyType());
            Set<String> props = EntityPropertyHelper.setPropsByEntityExt(entryObject);
            if (props.size() > 0) {
                fields = fields + "," + String.join(",", props);
            }

            fields = fields + ",avddate,pddate,feepayer,createtime,oppacctnumber,sourcebillnumber,cashier,bookdate,bankcheckflag,bankcheckflag_tag";
        } else if ("cas_bankstatement".equals(entityName)) {
            fields = fields + ",ratesdate,bankvouvherno,tradenumber,oppaccountnumber,balanceamt,vouchernumber,bankcheckflag";
        }

        return fields;
    }

    /**
     * Loads the header fields that autoMatch reads from the data entities.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("accountbank");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("bizdateend");
        e.getFieldKeys().add("org");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registers BankCheckValidator for the operation's records.
        e.addValidator(new BankCheckValidator());
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // 成功完成操作后释放锁
        this.releaseLock();
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Rollback releases the same locks, so a failed transaction does not keep the ids locked.
        this.releaseLock();
    }

    /**
     * Clearing each set after releasing it makes a second call a no-op, for example when both
     * return and rollback run.
     */
    private void releaseLock() {
        if (!LOCK_SRC_STATEMENT_IDS.isEmpty()) {
            MutexServiceHelper.batchRelease(new ArrayList<>(this.LOCK_SRC_STATEMENT_IDS),
                    "cas_checkresult", "check_lock_statement_key");
            LOCK_SRC_STATEMENT_IDS.clear();
        }
        if (!LOCK_TAR_JOURNAL_IDS.isEmpty()) {
            MutexServiceHelper.batchRelease(new ArrayList<>(this.LOCK_TAR_JOURNAL_IDS),
                    "cas_checkresult", "check_lock_journal_key");
            LOCK_TAR_JOURNAL_IDS.clear();
        }
    }

    /**
     * Ids are compared by their string form because the lock keys are built with toString. Empty
     * input on either side means no conflict.
     */
    private boolean haveLockFailedId(Set<String> lockFailedIds, Set<Object> ids) {
        if (EmptyUtil.isEmpty(lockFailedIds) || EmptyUtil.isEmpty(ids)) {
            return false;
        }

        Set<String> isStrSet = ids.stream().map(Objects::toString).collect(Collectors.toSet());

        for (String lockFailedId : lockFailedIds) {
            if (isStrSet.contains(lockFailedId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the string form of every source id or every target id across all results.
     * Duplicates collapse into one lock key.
     */
    private Set<String> getLockIds(List<CheckResult> results, boolean isSrc) {
        Set<String> idStrSet = new HashSet<>(10);
        for (CheckResult result : results) {
            List<CompareResult> rs = result.getCompareResults();
            if (EmptyUtil.isEmpty(rs)) {
                continue;
            }
            for (CompareResult r : rs) {
                if (isSrc) {
                    if (EmptyUtil.isNoEmpty(r.getSrcIdSet())) {
                        Set<String> srcIds = r.getSrcIdSet().stream().map(Objects::toString).collect(Collectors.toSet());
                        idStrSet.addAll(srcIds);
                    }
                } else {
                    if (EmptyUtil.isNoEmpty(r.getTarIdSet())) {
                        Set<String> tarIds = r.getTarIdSet().stream().map(Objects::toString).collect(Collectors.toSet());
                        idStrSet.addAll(tarIds);
                    }
                }
            }
        }
        return idStrSet;
    }

}
