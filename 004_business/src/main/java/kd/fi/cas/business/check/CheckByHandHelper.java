/*
 * Links bank statements with bank journals through manual check results, and removes those links
 * again. checkByHand locks the selected statement and journal ids through the mutex service, loads
 * both sets, and rejects the match on date, amount or already-checked grounds. It then hands the
 * rows to InsertCheckedResult, which in one transaction saves a cas_checkedresult with one entry
 * per row and sets fischeck to 1. reverseCheck goes the other way: it keeps back results whose
 * journals come from vouchers not reported as checked, or whose dates fall on or before the latest
 * balance adjustment, then deletes the rest and sets fischeck back to 0. Both paths read org, bank
 * account and currency from the params map, or from the form view when params is null, and they
 * only show tips or write the page cache when a view is given.
 */
package kd.fi.cas.business.check;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 手工勾对取消关联对账单和日记账
 */
public class CheckByHandHelper {

    private static final Log logger = LogFactory.getLog(CheckByHandHelper.class);

    /**
     * Reads org, bank account and currency from params when it is given, otherwise from the view's
     * model, so a null params needs a non-null view; the three values select the latest balance
     * adjustment through BalanceAdjustHelper.
     */
    public static DynamicObject getLastBalanceAdjust(IFormView view, Map<String, Object> params) {
        DynamicObject org = params == null ? getValue(view, "org") : (DynamicObject) params.get("org");
        DynamicObject accountBank = params == null ? getValue(view, "accountbank") : (DynamicObject) params.get("accountbank");
        DynamicObject currency = params == null ? getValue(view, "currency") : (DynamicObject) params.get("currency");
        return BalanceAdjustHelper.getLastBalanceAdust(org, accountBank, currency);
    }

    /**
     * 反勾对 或者 取消关联银行账和日记账
     *
     * @param checkedBillIds 已勾对的勾对结果表id
     * @param isNeedCheck    是否需要校验余额调节表
     */
    public static Map<String, Set<Long>> reverseCheck(Set<Long> checkedBillIds, boolean isNeedCheck, IFormView view, Map<String, Object> params) {
        // Holds the result ids that were not reversed: under "Voucher" for those blocked by
        // voucher status and under "Balance" for those blocked by the balance adjustment date. An
        // empty map means every requested result was reversed.
        Map<String, Set<Long>> unReverseCheckMaps = new HashMap<>();
        Set<Long> unReverseCheckByBalanceIds = new HashSet<>(10);
        // The queries, the deletion and the flag resets share one transaction, so a failure rolls
        // back the deletion together with the fischeck updates.
        try (TXHandle h = TX.required("checkresult_reversecheck")) {
            try {
                // Selecting entry fields returns one row per entry, so a result with three entries
                // appears three times with the same id; the grouping further down rebuilds each
                // result from these rows.
                DynamicObjectCollection checkedResults = QueryServiceHelper.query("cas_checkedresult",
                        "id,entry.bizobject,entry.bizobjectid,entry.bizdate,entry.sourcebillnumber", new QFilter[]{new QFilter("id", "in", checkedBillIds)});
                Set<Long> stateIdset = new HashSet<>(16);
                Set<Long> journalIdset = new HashSet<>(16);
                Set<Long> journalIds = checkedResults.stream().filter(s -> "cas_bankjournal".equals(s.getString("entry.bizobject"))).map(s -> s.getLong("entry.bizobjectid")).collect(Collectors.toSet());
                // Only journals whose sourcebilltype is the voucher type are read, since only
                // their source voucher can block the reversal here.
                QFilter qFilter = new QFilter("sourcebilltype", "=", SourceBillTypeEnum.VOUCHER.getValue()).and("id", "in", journalIds);
                DynamicObjectCollection bankJournals = QueryServiceHelper.query("cas_bankjournal", "id,sourcebilltype,sourcebillid", qFilter.toArray());
                Set<Long> vourcherIds = bankJournals.stream().map(s -> s.getLong("sourcebillid")).collect(Collectors.toSet());
                Set<Long> checkedVourcherIds = (Set<Long>) DispatchServiceHelper.invokeBizService("fi", "gl", "VoucherStatusMService", "getCheckedVoucherIds", new Object[]{vourcherIds});
                // After removing the ids that VoucherStatusMService reports as checked,
                // vourcherIds holds the blocking vouchers. For example, vouchers {7, 8} with only
                // 7 checked leave {8}, so journals sourced from voucher 8 are kept, along with
                // every result that contains them.
                vourcherIds.removeAll(checkedVourcherIds);
                Set<Long> unReverseCheckJournalIds = bankJournals.stream().filter(s -> vourcherIds.contains(s.getLong("sourcebillid"))).map(s -> s.getLong("id")).collect(Collectors.toSet());
                // A result is blocked as a whole when any of its entries points at a blocked
                // journal; the source bill numbers of those entries are gathered for the message.
                Set<Long> unReverseCheckByVoucherIds = checkedResults.stream().filter(s -> unReverseCheckJournalIds.contains(s.getLong("entry.bizobjectid"))).map(s -> s.getLong("id")).collect(Collectors.toSet());
                Set<String> sourceBillNumbers = checkedResults.stream().filter(s -> unReverseCheckJournalIds.contains(s.getLong("entry.bizobjectid"))).map(s -> s.getString("entry.sourcebillnumber")).collect(Collectors.toSet());
                if(unReverseCheckByVoucherIds.size() > 0 ){
                    // This changes the caller's set, which at the end holds exactly the ids that
                    // are deleted here.
                    checkedBillIds.removeAll(unReverseCheckByVoucherIds);
                    unReverseCheckMaps.put("Voucher",unReverseCheckByVoucherIds);
                    if(EmptyUtil.isNoEmpty(sourceBillNumbers)){
                       // Set.toString gives "[A, B]"; cutting the first and last characters leaves
                       // "A, B", which is stored under sourceBillNumbers.
                       String  s  = sourceBillNumbers.toString();
                        if(EmptyUtil.isNotEmpty(s)&& s.length()>=1){
                            s = s.substring(1, s.length() -1);
                        }
                        if (view != null) {
                            view.getPageCache().put("sourceBillNumbers",s.toString());
                        }
                    }

                }

                // Groups the flat rows by result id so each result is judged on all of its entries
                // at once.
                Map<Long, Set<DynamicObject>> checkedResultGroup = checkedResults.stream().collect(Collectors.groupingBy(s -> s.getLong("id"), Collectors.toSet()));
                for (Map.Entry<Long, Set<DynamicObject>> data : checkedResultGroup.entrySet()) {
                    Long id = data.getKey();
                    // Results already blocked by voucher status are not judged again, and their
                    // statements and journals keep their check flag.
                    if (unReverseCheckByVoucherIds.size() > 0 && unReverseCheckByVoucherIds.contains(id)) {
                        continue;
                    }
                    Set<DynamicObject> entrys = data.getValue();

                    // The lookup does not depend on the loop, so every result is compared with the
                    // same balance adjustment.
                    DynamicObject balance = getLastBalanceAdjust(view, params);
                    Date stateDate = null;
                    Date journalDate = null;
                    Set<Long> stateIdsetTemp = new HashSet<>(16);
                    Set<Long> journalIdsetTemp = new HashSet<>(16);
                    // Tracks the latest journal date and the latest statement date separately and
                    // collects the ids of each side; these ids only join the reset sets once the
                    // result passes.
                    for (DynamicObject entry : entrys) {
                        if ("cas_bankjournal".equals(entry.getString("entry.bizobject"))) {
                            journalIdsetTemp.add(entry.getLong("entry.bizobjectid"));
                            Date tempDateJournal = entry.getDate("entry.bizdate");
                            if (tempDateJournal != null) {
                                journalDate = journalDate == null ? tempDateJournal : journalDate.before(tempDateJournal) ? tempDateJournal : journalDate;
                            }
                        } else if ("cas_bankstatement".equals(entry.getString("entry.bizobject"))) {
                            stateIdsetTemp.add(entry.getLong("entry.bizobjectid"));
                            Date tempDateState = entry.getDate("entry.bizdate");
                            if (tempDateState != null) {
                                stateDate = stateDate == null ? tempDateState : stateDate.before(tempDateState) ? tempDateState : stateDate;
                            }
                        }
                    }
                    // The date rule applies only when the caller asks for it and a balance
                    // adjustment exists; otherwise every remaining result reaches the reset below.
                    if (isNeedCheck && null != balance) {
                        Date bizDate = balance.getDate("bizdate");
                        if (view != null) {
                            // The adjustment's status is left in the page cache whenever this
                            // check runs, whether or not the result ends up blocked.
                            view.getPageCache().put("billstatus", balance.getString("billstatus"));
                        }
                        // A balance adjustment without a business date blocks nothing: the result
                        // is reversed and its statements and journals are reset.
                        if (null == bizDate) {
                            stateIdset.addAll(stateIdsetTemp);
                            journalIdset.addAll(journalIdsetTemp);
                            continue;
                        }
                        // A result is blocked when the latest date of every side it has is on or
                        // before the adjustment date. With the adjustment on day 15, statement day
                        // 10 and journal day 12 block, while a journal on day 20 lets it through.
                        // A result with neither date set is reversed.
                        if (stateDate != null && journalDate != null && stateDate.compareTo(bizDate) <= 0 && journalDate.compareTo(bizDate) <= 0
                                || (stateDate != null && stateDate.compareTo(bizDate) <= 0 && journalDate == null)
                                || (journalDate != null && journalDate.compareTo(bizDate) <= 0 && stateDate == null)) {
                            checkedBillIds.remove(id);
                            unReverseCheckByBalanceIds.add(id);
                            continue;
                        }
                    }
                    stateIdset.addAll(stateIdsetTemp);
                    journalIdset.addAll(journalIdsetTemp);
                }
                if(EmptyUtil.isNoEmpty(unReverseCheckByBalanceIds)){
                    unReverseCheckMaps.put("Balance",unReverseCheckByBalanceIds);
                }

                // When every requested result was blocked, nothing is deleted and only the blocked
                // ids are returned.
                if (checkedBillIds.size() == 0) {
                    return unReverseCheckMaps;
                }

                // 删除勾对结果
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cas_checkedresult"), checkedBillIds.toArray());

                // Flags are reset with direct SQL only for the ids of results that passed, and
                // only when there are any, so an empty IN list is never built.
                if (stateIdset.size() > 0) {
                    // 修改银行对账单标志位
                    String stateSql = "update t_cas_bankstatement set fischeck=0 where fid in " + StringUtils.setToString(stateIdset);
                    // The route key comes from the entity metadata, so the update runs against the
                    // database route of the bank statement entity.
                    DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankstatement").getDBRouteKey()), stateSql, new Object[0]);
                }
                if (journalIdset.size() > 0) {
                    // 修改银行日记账标志位
                    String journalSql = "update t_cas_bankjournal set fischeck=0 where fid in " + StringUtils.setToString(journalIdset);
                    DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankjournal").getDBRouteKey()), journalSql, new Object[0]);
                }
            } catch (Exception e) {
                // Marks the transaction for rollback before rethrowing, so the deletion and both
                // flag updates are undone together; the caller sees a KDException wrapping the
                // cause.
                h.markRollback();
                logger.error("反对账抛异常：", e);
                throw new KDException(e, BosErrorCode.systemError, new Object[0]);
            }
        }
        return unReverseCheckMaps;
    }

    /**
     * 手工勾对
     *
     * @param checkType      手工对账类型，1为总额对账，2为差额对账
     */
    public static Boolean checkByHand(Set<Long> stateBillIds, Set<Long> journalBillIds, String checkType, IFormView view, Map<String, Object> params) {
        // Returns TRUE on the early exits that do nothing and when the match is saved, and FALSE
        // whenever a lock, date, amount or flag check stops it. Type "3" balances the rows of one
        // side against each other, so it allows the other set to be empty.
        logger.info("===========手工勾对开始===============");
        // Without a view or params there is no org, bank account or currency to work with, so
        // nothing is done.
        if (view == null && params == null) {
            return Boolean.TRUE;
        }
        // Types other than "3" need rows on both sides; an empty side ends the call with TRUE and
        // no result written.
        if (!"3".equals(checkType) && (stateBillIds.size() == 0 || journalBillIds.size() == 0)) {
            return Boolean.TRUE;
        }
        // 添加并发锁
        Map<String, Boolean> srcLockMap = null;
        Map<String, Boolean> tarLockMap = null;
        try {
            // Empty ids are dropped and the rest become string lock keys; batchRequest maps each
            // key to whether its lock was taken.
            List<String> srcStatementIds = stateBillIds.stream().filter(EmptyUtil::isNoEmpty)
                    .map(Objects::toString).collect(Collectors.toList());
            srcLockMap = MutexServiceHelper.batchRequest(srcStatementIds, "cas_checkresult", "check_lock_statement_key");
            // 提示
            Optional<String> srcLockFiledKey = srcLockMap.entrySet().stream()
                    .filter(e -> e.getValue() != null && !e.getValue())
                    .map(Map.Entry::getKey)
                    .findFirst();
            // The first statement whose lock could not be taken stops the match; the finally block
            // still releases the statement locks this call did take.
            if (srcLockFiledKey.isPresent()) {
                showLockFailedTips(view, srcLockFiledKey.get(), "check_lock_statement_key");
                return Boolean.FALSE;
            }

            List<String> tarJournalIds = journalBillIds.stream().filter(EmptyUtil::isNoEmpty)
                    .map(Objects::toString).collect(Collectors.toList());
            // Journal locks are only requested after every statement lock succeeded, and they use
            // their own operation key.
            tarLockMap = MutexServiceHelper.batchRequest(tarJournalIds, "cas_checkresult", "check_lock_journal_key");
            // 提示
            Optional<String> tarLockFiledKey = tarLockMap.entrySet().stream()
                    .filter(e -> e.getValue() != null && !e.getValue())
                    .map(Map.Entry::getKey)
                    .findFirst();
            if (tarLockFiledKey.isPresent()) {
                showLockFailedTips(view, tarLockFiledKey.get(), "check_lock_journal_key");
                return Boolean.FALSE;
            }
            // Rows are loaded only after both sets of locks are held, so the checks below read
            // them while this call holds their locks.
            DynamicObjectCollection stateColls = getDynamicObjectColls("cas_bankstatement", stateBillIds);
            DynamicObjectCollection journalColls = getDynamicObjectColls("cas_bankjournal", journalBillIds);

            // 手工勾对校验日期
            String validateMsg = validateBizDate(view, params, stateColls, journalColls);
            // 判断余额调节表日期 是否大于（已提交 或者 已审批）银行一方的业务日期
            long orgId;
            // The org id for the parameter lookup comes from the form's data entity when a view
            // exists, otherwise from the org in params.
            if (view != null){
                DynamicObject dataEntity = view.getModel().getDataEntity();
                 orgId = dataEntity.getDynamicObject("org").getLong("id");
            }else {
                DynamicObject org = (DynamicObject) params.get("org");
                 orgId = org.getLong("id");
            }

            // 判断是否勾选了系统参数：余额调节表日期大于银行一方的业务日期，允许手工勾对
            if (!checkAdjustByDate(orgId) && CasHelper.isNotEmpty(validateMsg)) {
                // The match is blocked only when the parameter is off and validateBizDate returned
                // a status. The tip calls the status submitted when it equals
                // BillStatusEnum.SUBMIT, and approved for any other value.
                if (view != null) {
                    view.showTipNotification(String.format(ResManager.loadKDString("余额调节表%s，不允许勾对", "CheckByHandHelper_4", "fi-cas-formplugin", new Object[0]),
                            BillStatusEnum.SUBMIT.getValue().equals(validateMsg) ?
                                    ResManager.loadKDString("已提交", "CheckByHandHelper_5", "fi-cas-formplugin", new Object[0]) :
                                    ResManager.loadKDString("已审批", "CheckByHandHelper_6", "fi-cas-formplugin", new Object[0])));
                }
                return Boolean.FALSE;
            }

            // 校验金额
            Map<String, BigDecimal> stateAmountMap = amountMap(stateColls);
            // Each side is summed separately into credit and debit totals; an empty side gives two
            // zeros.
            Map<String, BigDecimal> journalAmountMap = amountMap(journalColls);
            BigDecimal stateSumCredit = stateAmountMap.get("creditamount");
            BigDecimal stateSumdebit = stateAmountMap.get("debitamount");
            BigDecimal journalSumCredit = journalAmountMap.get("creditamount");
            BigDecimal journalSumdebit = journalAmountMap.get("debitamount");
            // Type "1" needs the statement credit to equal the journal debit and the statement
            // debit to equal the journal credit. Statement credit 100 and debit 0 match journal
            // debit 100 and credit 0, while a journal debit of 90 fails.
            if ("1".equals(checkType) && (stateSumCredit.compareTo(journalSumdebit) != 0 || stateSumdebit.compareTo(journalSumCredit) != 0)) {
                if (view != null) {
                    view.showTipNotification(ResManager.loadKDString("所选数据不满足金额相等，方向相反!", "CheckByHandHelper_0", "fi-cas-formplugin", new Object[0]));
                }
                return Boolean.FALSE;
            }
            // 差额与银行对账和银行日记账进行勾对，银日：金额=银收-银付，银对：金额=企收-企付
            BigDecimal journalSub = journalSumdebit.subtract(journalSumCredit);
            // Both differences are computed for every type but only compared for type "2".
            // Journals with debit 150 and credit 50 give 100, statements with credit 120 and debit
            // 20 give 100, so they match.
            BigDecimal statmSub = stateSumCredit.subtract(stateSumdebit);
            if ("2".equals(checkType) && journalSub.compareTo(statmSub) != 0) {
                if (view != null) {
                    logger.info("==========差额勾对，日记账：" + journalSub + ";对账单：" + statmSub);
                    view.showTipNotification(ResManager.loadKDString("所选数据不满足差额相等，方向相反!", "CheckByHandHelper_1", "fi-cas-formplugin", new Object[0]));
                }
                return Boolean.FALSE;
            }
            // 对总额校验
            if ("3".equals(checkType)) {
                // For type "3", only the statement side is balanced when statements were chosen,
                // otherwise only the journal side. Statements with credit 80 and debit 80 pass,
                // and the journal totals are then not compared.
                if (stateBillIds.size() > 0) {
                    if (stateSumCredit.compareTo(stateSumdebit) != 0) {
                        if (view != null) {
                            view.showTipNotification(ResManager.loadKDString("所选对账单数据不满足金额相等，方向相反!", "CheckByHandHelper_2", "fi-cas-formplugin", new Object[0]));
                        }
                        return Boolean.FALSE;
                    }
                } else {
                    if (journalSumCredit.compareTo(journalSumdebit) != 0) {
                        if (view != null) {
                            view.showTipNotification(ResManager.loadKDString("所选日记账数据不满足金额相等，方向相反!", "CheckByHandHelper_3", "fi-cas-formplugin", new Object[0]));
                        }
                        return Boolean.FALSE;
                    }
                }
            }

            // 手工勾对的数据不能含有由自动勾对带过来已勾对状态的银行对账单和银行日记账
            boolean stateIsCheck = stateColls.stream().anyMatch(s -> s.getBoolean("ischeck"));
            // A single checked row on either side rejects the whole selection; needRefresh is left
            // in the page cache for the form.
            if (stateIsCheck || journalColls.stream().anyMatch(j -> j.getBoolean("ischeck"))) {
                if (view != null) {
                    // CAS-N-638046=当前勾选的银行日记账或银行对账单数据已发生变化，请重新选择。
                    view.showTipNotification(ResManager.loadKDString("当前勾选的银行日记账或银行对账单数据已发生变化，请重新选择。", "CAS-N-638046", "fi-cas-business", new Object[0]));
                    view.getPageCache().put("needRefresh", "true");
                }
                return Boolean.FALSE;
            }

            // Only reached after every check passed; the save runs while both sets of locks are
            // still held.
            InsertCheckedResult(stateColls, journalColls, stateSumCredit, stateSumdebit, journalSumCredit, journalSumdebit, stateBillIds, journalBillIds, checkType, view, params);
        } finally {
            // Releases only the keys whose request returned true, so locks this call failed to
            // take are not released; a null map means the request was never made.
            if (srcLockMap != null && !srcLockMap.isEmpty()) {
                List<String> lockStatementIds = srcLockMap.entrySet().stream()
                        .filter(e -> e.getValue() != null && e.getValue())
                        .map(Map.Entry::getKey)
                        .distinct()
                        .collect(Collectors.toList());
                MutexServiceHelper.batchRelease(lockStatementIds, "cas_checkresult", "check_lock_statement_key");

            }
            // Journal locks are released the same way; tarLockMap stays null when a statement lock
            // failed, so this block is then skipped.
            if (tarLockMap != null && !tarLockMap.isEmpty()) {
                List<String> lockJournalIds = tarLockMap.entrySet().stream()
                        .filter(e -> e.getValue() != null && e.getValue())
                        .map(Map.Entry::getKey)
                        .distinct()
                        .collect(Collectors.toList());
                MutexServiceHelper.batchRelease(lockJournalIds, "cas_checkresult", "check_lock_journal_key");
            }
        }

        return Boolean.TRUE;
    }

    /**
     * 提示锁定失败提示信息
     */
    private static void showLockFailedTips(IFormView view, String lockFailedKey, String lockOp) {
        // Without a view there is nowhere to show the tip, so nothing is looked up.
        if (view != null) {
            String userName = "";
            // The lock info carries the holder's user id, which is turned into a user name for the
            // message; if no info or no user is found, the name stays empty.
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(lockFailedKey, "cas_checkresult", lockOp);
            if (lockInfo != null && !lockInfo.isEmpty()) {
                Long userid = Long.valueOf(lockInfo.get("userid"));
                DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name", new QFilter("id", "=", userid).toArray());
                if (user != null) {
                    userName = user.getString("name");
                }
            }
            // CAS-W-445137=%1$s正在对当前勾选的银行日记账或银行对账单进行勾对，请稍后再试。
            String msg = ResManager.loadKDString("%1$s正在对当前勾选的银行日记账或银行对账单进行勾对，请稍后再试。", "CAS-W-445137", "fi-cas-business", new Object[0]);
            view.showTipNotification(String.format(msg, userName));
        }
    }

    /**
     * Returns the billstatus of the latest balance adjustment when the latest statement bizdate
     * and the latest journal bookdate are on or before its bizdate, using the same rule as
     * reverseCheck. Returns an empty string when there is no adjustment, no adjustment date, or a
     * side whose latest date is later.
     */
    private static String validateBizDate(IFormView view, Map<String, Object> params, DynamicObjectCollection stateColls, DynamicObjectCollection journalColls) {
        DynamicObject balance = getLastBalanceAdjust(view, params);
        if (balance != null) {
            Date bizDate = balance.getDate("bizdate");
            Date stateDate = null;
            Date journalDate = null;
            for (DynamicObject stateColl : stateColls) {
                Date tempDateState = stateColl.getDate("bizdate");
                // Keeps the later of the two dates on each step, so after the loop stateDate is
                // the latest statement bizdate.
                stateDate = stateDate == null ? tempDateState : stateDate.before(tempDateState) ? tempDateState : stateDate;
            }
            for (DynamicObject journalColl : journalColls) {
                // Journals are dated by bookdate, which getField adds to the journal query.
                Date tempDateJournal = journalColl.getDate("bookdate");
                journalDate = journalDate == null ? tempDateJournal : journalDate.before(tempDateJournal) ? tempDateJournal : journalDate;
            }
            // A null bizDate blocks nothing, so no comparison is made in that case.
            if (bizDate != null && (stateDate != null && journalDate != null && stateDate.compareTo(bizDate) <= 0 && journalDate.compareTo(bizDate) <= 0
                    || (stateDate != null && stateDate.compareTo(bizDate) <= 0 && journalDate == null)
                    || (journalDate != null && journalDate.compareTo(bizDate) <= 0 && stateDate == null))) {
                return balance.getString("billstatus");
            }
        }
        return "";
    }

    /**
     * Builds one cas_checkedresult whose entries copy every journal row and then every statement
     * row. It saves the result, sets fischeck to 1 on the chosen ids and records the
     * statement-journal link, all in one transaction.
     */
    private static void InsertCheckedResult(DynamicObjectCollection stateColls, DynamicObjectCollection journalColls, BigDecimal stateSumCredit, BigDecimal stateSumdebit, BigDecimal journalSumCredit, BigDecimal journalSumdebit, Set<Long> stateBillIds, Set<Long> journalBillIds, String checkType, IFormView view, Map<String, Object> params) {
        try (TXHandle h = TX.required("checkresult_manualcheck")) {
            // 保存总额对账结果
            DynamicObject checkedResult = BusinessDataServiceHelper.newDynamicObject("cas_checkedresult");
            // When params is null the header values come from the view's model, so one of the two
            // must be present, as checkByHand ensures.
            DynamicObjectHelper.setValue(checkedResult, "accountbank", params == null ? view.getModel().getValue("accountbank") : params.get("accountbank"));
            DynamicObjectHelper.setValue(checkedResult, "currency", params == null ? view.getModel().getValue("currency") : params.get("currency"));
            DynamicObjectHelper.setValue(checkedResult, "checkType", "byhand");
            DynamicObjectHelper.setValue(checkedResult, "company", params == null ? view.getModel().getValue("org") : params.get("org"));
            // 银企方向，既有借方又有贷方，所有使用贷方标志，且两笔相对
            boolean journalDirection = journalSumCredit.compareTo(BigDecimal.ZERO) != 0;
            boolean stateDirection = stateSumCredit.compareTo(BigDecimal.ZERO) != 0;
            DynamicObjectHelper.setValue(checkedResult, "stateAmount", stateDirection ? stateSumCredit : stateSumdebit);
            DynamicObjectHelper.setValue(checkedResult, "journalAmount", journalDirection ? journalSumCredit : journalSumdebit);
            DynamicObjectHelper.setValue(checkedResult, "stateDirection", stateDirection ? "credit" : "debit");
            DynamicObjectHelper.setValue(checkedResult, "journalDirection", journalDirection ? "credit" : "debit");
            DynamicObjectHelper.setValue(checkedResult, "checkdate", new Date());
            DynamicObjectHelper.setValue(checkedResult, "matchruleid", 0);
            // 生成批号
            DynamicObjectHelper.setValue(checkedResult, "batchno", DBServiceHelper.genStringId());
            //日记账分录的处理
            int journalSize = journalColls.size();
            for (int i = 0; i < journalSize; i++) {
                DynamicObject obj = journalColls.get(i);
                // The entry row type is resolved from metadata on each pass, so every entry object
                // matches the result's entry collection.
                EntryProp prop = (EntryProp) EntityMetadataCache
                        .getDataEntityType(checkedResult.getDataEntityType().getName()).findProperty("entry");
                DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
                DynamicObject entryObject = new DynamicObject(dt);
                // Journal entries take bizdate from bookdate, bankcheckflag from bankcheckflag_tag
                // and sysdate from createtime, and their source gets a "0" prefix. reverseCheck
                // later compares the bizdate stored here.
                entryObject.set("bizdate", obj.getDate("bookdate"));
                entryObject.set("bizobjectid", obj.getLong("id"));
                entryObject.set("creditamount", obj.getBigDecimal("creditamount"));
                entryObject.set("debitamount", obj.getBigDecimal("debitamount"));
                entryObject.set("bizobject", "cas_bankjournal");
                entryObject.set("org", obj.getLong("org"));
                entryObject.set("oppunit", obj.get("oppunit"));
                entryObject.set("description", obj.get("description"));
                entryObject.set("bankcheckflag", obj.get("bankcheckflag_tag"));
                entryObject.set("settlementnumber", obj.get("settlementnumber"));
                entryObject.set("pddate", obj.get("pddate"));
                entryObject.set("avddate", obj.get("avddate"));
                entryObject.set("sysdate", obj.get("createtime"));
                entryObject.set("settlementtype", obj.get("settlementtype"));
                entryObject.set("oppacctnumber", obj.get("oppacctnumber"));
                entryObject.set("sourcebillnumber", obj.get("sourcebillnumber"));
                entryObject.set("ischeck", "1");
                entryObject.set("source", "0" + obj.get("source"));
                entryObject.set("cashier", obj.get("cashier"));
                // 支持分录字段扩展
                Set<String> props = EntityPropertyHelper.setPropsByEntityExt(entryObject);
                if (props.size() > 0) {
                    props.forEach(p -> entryObject.set(p, obj.get(p)));
                }
                checkedResult.getDynamicObjectCollection("entry").add(entryObject);
            }
            int stateSize = stateColls.size();
            for (int i = 0; i < stateSize; i++) {
                DynamicObject obj = stateColls.get(i);
                EntryProp prop = (EntryProp) EntityMetadataCache
                        .getDataEntityType(checkedResult.getDataEntityType().getName()).findProperty("entry");
                DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
                DynamicObject entryObject = new DynamicObject(dt);
                // Statement entries keep their own bizdate and read oppacctnumber from
                // oppaccountnumber; unlike journals, no extension fields are copied.
                entryObject.set("bizdate", obj.getDate("bizdate"));
                entryObject.set("bizobjectid", obj.getLong("id"));
                entryObject.set("creditamount", obj.getBigDecimal("creditamount"));
                entryObject.set("debitamount", obj.getBigDecimal("debitamount"));
                entryObject.set("bizobject", "cas_bankstatement");
                entryObject.set("org", obj.getLong("org"));
                entryObject.set("oppunit", obj.get("oppunit"));
                entryObject.set("description", obj.get("description"));
                entryObject.set("bankcheckflag", obj.get("bankcheckflag"));
                entryObject.set("settlementnumber", obj.get("settlementnumber"));
                entryObject.set("vouchernumber", obj.get("vouchernumber"));
                entryObject.set("settlementtype", obj.get("settlementtype"));
                entryObject.set("oppacctnumber", obj.get("oppaccountnumber"));
                entryObject.set("balanceamt", obj.get("balanceamt"));
                entryObject.set("tradenumber", obj.get("tradenumber"));
                entryObject.set("bankvouvherno", obj.get("bankvouvherno"));
                entryObject.set("bankdetailno", obj.get("bankdetailno"));
                entryObject.set("ischeck", "1");
                entryObject.set("source", obj.get("source"));
                checkedResult.getDynamicObjectCollection("entry").add(entryObject);
            }
            try {
                // The result is saved first and the flags are set after it; an exception in any of
                // these steps marks the transaction for rollback, so the saved result is undone
                // too.
                SaveServiceHelper.save(new DynamicObject[]{checkedResult});
                // Flag updates skip empty id sets, which type "3" allows on one side.
                if (stateBillIds != null && stateBillIds.size() > 0) {
                    // 修改银行对账单标志位
                    String stateSql = "update t_cas_bankstatement set fischeck=1 where fid in " + StringUtils.setToString(stateBillIds);
                    DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankstatement").getDBRouteKey()), stateSql, new Object[0]);
                }
                if (journalBillIds != null && journalBillIds.size() > 0) {
                    // 修改银行日记账标志位
                    String journalSql = "update t_cas_bankjournal set fischeck=1 where fid in " + StringUtils.setToString(journalBillIds);
                    DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankjournal").getDBRouteKey()), journalSql, new Object[0]);
                }

                //  手工勾对插入银行日记账、银行对账单、结算记录关联关系表
                if (stateBillIds != null && journalBillIds != null) {
                    // The link is written whenever both sets are non-null, even if one of them is
                    // empty under type "3".
                    HandLinkBillHelper.bankStatementWritBankJournal(stateBillIds, journalBillIds);
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error("手工对账抛异常：", e);
                throw new KDException(e, BosErrorCode.systemError, new Object[0]);
            }
        }
    }

    /**
     * Loads the columns that the checks and the entry copying need; journals also load
     * bankcheckflag_tag, and getField appends the entity-specific columns.
     */
    private static DynamicObjectCollection getDynamicObjectColls(String entityName, Set<Long> billIds) {
        QFilter journalBillFilter = new QFilter("id", "in", billIds);
        DynamicObjectCollection colls = null;
        if ("cas_bankjournal".equals(entityName)) {
            colls = QueryServiceHelper.query(entityName, "id,org,accountbank,currency,bizdate," +
                            "creditamount,debitamount,oppunit,description,bankcheckflag,bankcheckflag_tag,settlementnumber,settlementtype,ischeck,source" + getField(entityName),
                    journalBillFilter.toArray());
        } else {
            colls = QueryServiceHelper.query(entityName, "id,org,accountbank,currency,bizdate," +
                            "creditamount,debitamount,oppunit,description,bankcheckflag,settlementnumber,settlementtype,ischeck,source" + getField(entityName),
                    journalBillFilter.toArray());
        }
        return colls;
    }

    /**
     * Returns a suffix starting with a comma so it can be appended directly to the base column
     * list; any other entity name gets an empty suffix.
     */
    private static String getField(String entityName) {
        if ("cas_bankjournal".equals(entityName)) {
            String field = ",avddate,pddate,feepayer,createtime,oppacctnumber,sourcebillnumber,cashier,bookdate";
            // 查询勾对结果表分录的自定义字段
            EntryProp prop = (EntryProp) EntityMetadataCache
                    .getDataEntityType("cas_checkedresult").findProperty("entry");
            // A blank entry object is built only to ask EntityPropertyHelper for the extension
            // field names of the checked-result entry.
            DynamicObject entryObject = new DynamicObject(prop.getDynamicCollectionItemPropertyType());
            Set<String> props = EntityPropertyHelper.setPropsByEntityExt(entryObject);
            if (props.size() > 0) {
                field += "," + String.join(",", props);
            }
            return field;
        } else if ("cas_bankstatement".equals(entityName)) {
            return ",ratesdate,bankvouvherno,bankdetailno,tradenumber,oppaccountnumber,balanceamt,vouchernumber";
        }
        return "";
    }

    /**
     * Sums credit and debit over all rows; with no rows both totals are zero, and checkByHand
     * compares them like any other amount.
     */
    private static Map<String, BigDecimal> amountMap(DynamicObjectCollection colls) {
        Map<String, BigDecimal> map = new HashMap<>();
        BigDecimal sumCredit = BigDecimal.ZERO;
        BigDecimal sumdebit = BigDecimal.ZERO;
        for (int i = 0; i < colls.size(); i++) {
            DynamicObject journal = colls.get(i);
            sumCredit = sumCredit.add(journal.getBigDecimal("creditamount"));
            sumdebit = sumdebit.add(journal.getBigDecimal("debitamount"));
        }
        map.put("creditamount", sumCredit);
        map.put("debitamount", sumdebit);
        return map;
    }

    /**
     * Needs a non-null view, and the model value, when set, must be a DynamicObject.
     */
    private static DynamicObject getValue(IFormView view, String key) {
        Object value = view.getModel().getValue(key);
        if (value != null) {
            return (DynamicObject) value;
        }
        return null;

    }

    /**
     * 判断是否勾选了系统参数：余额调节表日期大于银行一方的业务日期，允许手工勾对
     */
    public static boolean checkAdjustByDate(Long orgId) {
        // Reads the boolean system parameter cs095 for the org; when it is true, checkByHand does
        // not block a match on the balance adjustment date.
        return SystemParameterHelper.getParameterBoolean(orgId, "cs095");

    }
}
