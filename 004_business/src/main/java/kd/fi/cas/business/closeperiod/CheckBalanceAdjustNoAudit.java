/*
 * Runs a period-close check that passes only when bank balance adjustment tables exist for every
 * eligible bank account of an organization and none of them is unaudited. check() first asks
 * ICheckBalanceAdjust extension plugins for an optional per-organization date range, then requires
 * bank reconciliation to be enabled (cas_rec_edc) and initialized (cas_rec_init) for the
 * organization. accountBanks() selects the accounts and also fills a bank-plus-currency map that
 * check() uses to name missing tables. The existence, count and audit checks then query tables
 * either by that date range or, without one, by the closing period. On several failures the result
 * carries a serialized filter for the cas_balanceadjust view instead of message text.
 */
package kd.fi.cas.business.closeperiod;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.closeperiod.abstracts.AbstractPreClosePeriodCheck;
import kd.fi.cas.business.helper.AcctBalanceHelper;
import kd.fi.cas.business.pojo.CasCheckContext;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.sdk.fi.cas.extpoint.journal.ICheckBalanceAdjust;
import kd.sdk.fi.cas.extpoint.model.CheckBalanceAdjust;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;

/**
 *
 * 余额调节表新增期末新的结账检查项
 */
public class CheckBalanceAdjustNoAudit extends AbstractPreClosePeriodCheck {
    private static final Log logger = LogFactory.getLog(CheckBalanceAdjustNoAudit.class);

    /**
     * Joined with the organization id in getCacheKey, so organization 100 gives the key
     * ADJUST_NO_AUDIT100.
     */
    private static final String CACHE_PREFIX = "ADJUST_NO_AUDIT";

    /**
     * Value of acctstatus that marks a closed account; accountBanks keeps such an account only if
     * its close date is not before the period start.
     */
    private static final String STATUS_CLOSE = "closed";

    /**
     * Enum-based holder for the lazily created shared check instance and the lock used to create
     * it.
     */
    private enum CheckBalanceAdjustHolder {
        INSTANCE;
        Object lock = new Object();
        CheckBalanceAdjustNoAudit noAudit = null;
    }

    /**
     * Double-checked creation: the unlocked read is the fast path, and the second read inside the
     * lock makes a caller that waited return the instance another caller just stored instead of
     * building another.
     */
    public static CheckBalanceAdjustNoAudit getInstance() {
        if (CheckBalanceAdjustHolder.INSTANCE.noAudit != null) {
            return CheckBalanceAdjustHolder.INSTANCE.noAudit;
        }
        synchronized (CheckBalanceAdjustHolder.INSTANCE.lock) {
            if (CheckBalanceAdjustHolder.INSTANCE.noAudit != null) {
                return CheckBalanceAdjustHolder.INSTANCE.noAudit;
            }
            CheckBalanceAdjustNoAudit noAudit = new CheckBalanceAdjustNoAudit();
            CheckBalanceAdjustHolder.INSTANCE.noAudit = noAudit;
            return CheckBalanceAdjustHolder.INSTANCE.noAudit;
        }
    }

    @Override
    public CasCheckContext createCasCheckContext(CheckContext checkContext) {
        // check() reads the organization and period ids from the cas context, so they are copied
        // from the framework context here.
        CasCheckContext casCheckContext = super.createCasCheckContext(checkContext);
        casCheckContext.setOrgId(checkContext.getOrgId());
        casCheckContext.setPeriodId(checkContext.getPeriodId());
        return casCheckContext;
    }

    @Override
    public CheckResult check(CasCheckContext casCheckContext) {
        CheckResult checkResult = new CheckResult();
        checkResult.setIsSuccess(true);
        long orgId = casCheckContext.getOrgId();
        long periodId = casCheckContext.getPeriodId();
        // Internal-account display parameter of the am application for this organization. It is
        // passed both to the account filter and to every BalanceAdjustHelper query, so both sides
        // apply the same inclusion rule.
        boolean isShowInnerAccount = (boolean) SystemParamServiceHelper.getAppParameter(
                AppMetadataCache.getAppInfo("am").getId(),
                "08", orgId, "isshowinternalaccount");
        // 获取约定的参数
        CheckBalanceAdjust checkBalanceAdjust = expandCheckBalanceAdjust(orgId);
        // A null range means every later query and count is done by periodId instead of by dates.
        if (checkBalanceAdjust != null) {
            Date startDate = checkBalanceAdjust.getStartDate();
            Date endDate = checkBalanceAdjust.getEndDate();
            // A reversed range fails before any data is queried.
            if (startDate.after(endDate)) {
                checkResult.setIsSuccess(false);
                List<String> errorMsg = new ArrayList<>(10);
                String msg = String.format(ResManager.loadKDString(
                        "系统无法正确执行检查，原因是检查时间范围设置有误：设置的检查开始日期晚于结束日期，请修改检查时间范围。",
                        "CheckBalanceAdjustNoAudit_06", "fi-cas-business"));
                errorMsg.add(msg);
                checkResult.setMessages(errorMsg);
                return checkResult;
            }
        }
        // 校验银企联启用日期
        QFilter filter = new QFilter("org", "=", orgId);
        // No reconciliation-enable record for the organization sends control to the final else
        // branch, which fails with a not-enabled message.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cas_rec_edc", "id, recperiod",
                new QFilter[]{filter});
        DynamicObject period = PeriodHelper.getPeriodById(periodId);
        if (EmptyUtil.isNoEmpty(dynamicObject)) {
            // 校验启用日期是否已经启用
            Long recPeriod = dynamicObject.getLong("recperiod");
            DynamicObject recEdcPeriod = PeriodHelper.getPeriodById(recPeriod);
            // 当前结账期间早于银企联启用日期 不检查
            if (PeriodHelper.before(period, recEdcPeriod)) {
                return checkResult;
            }
            // 根据组织和启用日期获取银企联对账初始化记录
            filter.and(new QFilter("initperiod", "=", recPeriod));
            DynamicObject recInitObject = QueryServiceHelper.queryOne("cas_rec_init", "id, isfinishinit",
                    new QFilter[]{filter});
            // A missing initialization record or one with isfinishinit false fails with the
            // initialization message in the else branch below.
            if (!EmptyUtil.isEmpty(recInitObject) && recInitObject.getBoolean("isfinishinit")) {
                // 组织下生成余额调节表的银行账户
                Map<String, DynamicObject> bankMap = new HashMap<>(16);
                Set<DynamicObject> bankAccts = accountBanks(orgId, periodId, isShowInnerAccount, bankMap);
                // With no eligible accounts, nothing is required, so the check succeeds.
                if (bankAccts.size() == 0) {
                    return checkResult;
                }
                // The account ids limit every later table query to the accounts found eligible
                // here.
                Set<Long> bankIds = bankAccts.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
                // 获取已经生成的余额调节表
                DynamicObjectCollection existBalance = existBalance(orgId, periodId, checkBalanceAdjust,
                        isShowInnerAccount, bankIds);
                // Distinct organization-bank-currency combinations; zero means no account has any
                // table in the range or period.
                int countExist = existBalanceCount(existBalance);
                if (countExist == 0) { // 获取余额调节表的数量
                    // 提示存在未生成的余额调节表
                    checkResult.setIsSuccess(false);
                    List<String> errorMsg = new ArrayList<>(10);
                    // 如果约定日期了，为每个漏查的日期增加记录
                    if (checkBalanceAdjust != null) {
                        // One message is added for each account and each date that
                        // DateUtils.getDates returns, so 2 accounts and 3 dates give 6 messages.
                        List<Date> dates = DateUtils.getDates(checkBalanceAdjust.getStartDate(), checkBalanceAdjust.getEndDate());
                        for (DynamicObject account : bankAccts) {
                            for (Date date : dates) {
                                String msg = String.format(ResManager.loadKDString(
                                        "银行账号“%1$s”（币种：%2$s）还未生成%3$s余额调节表。",
                                        "CheckBalanceAdjustNoAudit_07", "fi-cas-business"),
                                        account.getString("bankaccountnumber"), account.getString("currencynumber"),
                                        DateUtils.formatString(date, "yyyy-MM-dd"));
                                errorMsg.add(msg);
                            }
                        }
                        checkResult.setMessages(errorMsg);
                    } else { // 没有约定日期 只统计银行账户和币别的条数
                        // Without a range, the message list stays empty and the result points to
                        // the balance adjustment view through setFormQuery.
                        logger.info("组织：【{}】当前期间下不存在余额调节表。", orgId);
                        setFormQuery(checkResult, orgId, periodId, checkBalanceAdjust);
                        checkResult.setMessages(errorMsg);
                    }
                    return checkResult;
                }
                // 根据结账的日期范围计算需要生成的余额调节表的数量：结账范围天数乘以银行账户数
                int dateNum = 0;
                int realCountBalance = 0;
                if (checkBalanceAdjust != null) {
                    dateNum = DateUtils.getDiffDays(checkBalanceAdjust.getStartDate(), checkBalanceAdjust.getEndDate());
                    realCountBalance = dateNum * bankAccts.size();
                }
                // 如果有约定的检查时间范围，则计算每个银行账户，每个币种， 每天的余额调节表数量之和是否一致
                if (checkBalanceAdjust != null) {
                    // With a range, the existing count is redone per organization, bank, currency
                    // and business date, so one account's tables on two dates count as 2.
                    countExist = existBalanceCountForExpend(existBalance);
                    if (countExist < realCountBalance) {
                        List<Date> dates = DateUtils.getDates(checkBalanceAdjust.getStartDate(), checkBalanceAdjust.getEndDate());
                        // 已经生成的银行+币种+日期
                        Set<String> setKey = existBalance.stream().map(o -> StringUtils.joinKeyString("-",
                                o.getLong("bankid"),
                                o.getLong("currencyid"),
                                DateUtils.getDataFormat(o.getDate("bizdate"), true).getTime())).collect(Collectors.toSet());
                        List<String> errorMsg = new ArrayList<>(10);
                        // Iterates the bank-plus-currency map, so each account and currency pair
                        // is checked against every date in the range.
                        for (Map.Entry<String, DynamicObject> bank : bankMap.entrySet()) {
                            // 银行+币种
                            String strKey = bank.getKey();
                            for (Date date : dates) {
                                // 提示用的日期，取当天开始时刻
                                Date d = DateUtils.getDataFormat(date, true);
                                // 将日期的组装结果也加入到key中
                                String dateKey = StringUtils.joinKeyString("-", strKey, date.getTime());
                                if (setKey.contains(dateKey)) {
                                    continue;
                                }
                                DynamicObject account = bank.getValue();
                                String msg = String.format(ResManager.loadKDString(
                                        "银行账号“%1$s”（币种：%2$s）还未生成%3$s余额调节表。",
                                        "CheckBalanceAdjustNoAudit_07", "fi-cas-business"),
                                        account.getString("bankaccountnumber"), account.getString("currencynumber"),
                                        DateUtils.formatString(d, "yyyy-MM-dd"));
                                errorMsg.add(msg);

                            }
                        }
                        // Any shortfall below the expected count fails, with one message per
                        // missing pair and date.
                        checkResult.setIsSuccess(false);
                        checkResult.setMessages(errorMsg);
                        return checkResult;
                    }

                }
                // 获取已经生成的余额调整的结果，检查是否有未审核的
                DynamicObjectCollection existNoAudit = selectNoAudit(orgId, periodId, checkBalanceAdjust, isShowInnerAccount, bankIds);
                // Any unaudited table fails the check. The message list stays empty, and the
                // result instead carries a view filter for tables whose billstatus is not "C".
                if (!existNoAudit.isEmpty()) {
                    // 存在未审核就提示
                    checkResult.setIsSuccess(false);
                    List<String> errorMsg = new ArrayList<>(4);
                    logger.info("组织：【{}】当前期间下的余额调节表存在未审核状态。", orgId);
                    setFormQuery(checkResult, orgId, periodId, checkBalanceAdjust);
                    checkResult.setMessages(errorMsg);
                    return checkResult;
                } else {
                    // The final step demands exact counts rather than just no shortfall, so a
                    // surplus also fails.
                    boolean noBalance = false;
                    if (checkBalanceAdjust != null) {
                        // Re-queries and recounts by bank, currency and date, then compares
                        // against days times accounts.
                        countExist = existBalanceCountForExpend(existBalance(orgId, periodId, checkBalanceAdjust, isShowInnerAccount, bankIds));
                        if (countExist != realCountBalance) {
                            noBalance = true;
                        }
                    } else {
                        // Without a range, distinct bank-currency combinations must equal the
                        // number of eligible accounts: 3 accounts but tables for only 2
                        // combinations fails.
                        if (countExist != bankAccts.size()) {
                            noBalance = true;
                        }
                    }
                    if (noBalance) {
                        checkResult.setIsSuccess(false);
                        List<String> errorMsg = new ArrayList<>(4);
                        // The required figure printed is bankAccts.size() in both modes; the text
                        // is logged, and the result carries the view filter.
                        String msg = String.format(ResManager.loadKDString(
                                "银行账户需要生成的余额调节表与实际生成的余额调节表数量不相等。需要生成数量%1$s，实际生成数量%2$s。",
                                "CheckBalanceAdjustNoAudit_08", "fi-cas-business"),
                                bankAccts.size(), countExist);
                        logger.info(msg);
                        setFormQuery(checkResult, orgId, periodId, checkBalanceAdjust);
                        checkResult.setMessages(errorMsg);
                        return checkResult;
                    }

                }
            } else {
                // Reconciliation is enabled, but initialization for the enable period is missing
                // or unfinished.
                checkResult.setIsSuccess(false);
                List<String> errorMsg = new ArrayList<>(10);
                DynamicObject org = OrgHelper.getOrgById(orgId);
                String msg = String.format(ResManager.loadKDString(
                        "组织（%1$s）已启用银企对账，但未完成对账启用期间的对账初始化。如仍需保留“余额调节表未审核”结账检查项，请前往“出纳>对账初始化”进行设置；如结账检查项配置有误，请将检查项失效。",
                        "CheckBalanceAdjustNoAudit_10", "fi-cas-business"),
                        org.getString("name"));
                errorMsg.add(msg);
                checkResult.setMessages(errorMsg);
                return checkResult;
            }

        } else {
            // Reconciliation is not enabled for the organization, which is also reported as a
            // failure.
            List<String> errorMsg = new ArrayList<>(10);
            DynamicObject org = OrgHelper.getOrgById(orgId);
            String msg = String.format(ResManager.loadKDString(
                    "组织（%1$s）未启用银企对账，期末结账时无需检查余额调节表是否生成以及是否已审核。如仍需保留“余额调节表未审核”结账检查项，请前往“出纳>对账启用设置、对账初始化”进行设置；如结账检查项配置有误，请将检查项失效。",
                    "CheckBalanceAdjustNoAudit_11", "fi-cas-business"),
                    org.getString("name"));
            errorMsg.add(msg);
            checkResult.setIsSuccess(false);
            checkResult.setMessages(errorMsg);
            return checkResult;
        }

        // Reached only when every check above passed.
        return checkResult;
    }

    /**
     * Counts distinct organization-bank-currency keys, so rows (1,10,7,day1) and (1,10,7,day2)
     * count as 1.
     */
    private int existBalanceCount(DynamicObjectCollection existBalance) {
        // 获取实际的余额调节表条数：获取已经生成的银行账户和币别的条数
        Set<String> setBalance = new HashSet<>(16);
        for (DynamicObject balance : existBalance) {
            long oId = balance.getLong("orgid");
            long bId = balance.getLong("bankid");
            long cId = balance.getLong("currencyid");
            String setId = StringUtils.joinKeyString("-", oId, bId, cId);
            setBalance.add(setId);
        }
        return setBalance.size();
    }

    /**
     * Adds the business date's millis to the key, so the same two rows count as 2.
     */
    private int existBalanceCountForExpend(DynamicObjectCollection existBalance) {
        // 获取实际的余额调节表条数：获取已经生成的银行账户、币别和日期的条数
        Set<String> setBalance = new HashSet<>(16);
        for (DynamicObject balance : existBalance) {
            long oId = balance.getLong("orgid");
            long bId = balance.getLong("bankid");
            long cId = balance.getLong("currencyid");
            Date date = balance.getDate("bizdate");
            String setId = StringUtils.joinKeyString("-", oId, bId, cId, date.getTime());
            setBalance.add(setId);
        }
        return setBalance.size();
    }

    /**
     * Uses the date-range overload when a plugin range exists, otherwise the period overload,
     * matching how existBalance selects.
     */
    private DynamicObjectCollection selectNoAudit(long orgId, long periodId, CheckBalanceAdjust checkBalanceAdjust,
                                                  boolean isShowInnerAccount, Set<Long> bankIds) {
        DynamicObjectCollection existNoAudit;
        if (checkBalanceAdjust != null) {
            existNoAudit = BalanceAdjustHelper.selectNoAudit(orgId, checkBalanceAdjust.getStartDate(), checkBalanceAdjust.getEndDate(), isShowInnerAccount, bankIds);
        } else {
            existNoAudit = BalanceAdjustHelper.selectNoAudit(orgId, periodId, isShowInnerAccount, bankIds);

        }
        return existNoAudit;
    }

    /**
     * Same range-or-period choice as selectNoAudit, so the counts and the audit lookup cover the
     * same tables.
     */
    private DynamicObjectCollection existBalance(long orgId, long periodId, CheckBalanceAdjust checkBalanceAdjust,
                                                 boolean isShowInnerAccount, Set<Long> bankIds) {
        // 获取组织下已经生成的余额调节表
        DynamicObjectCollection existBalance;
        if (checkBalanceAdjust != null) {
            existBalance = BalanceAdjustHelper.existBalance(orgId, checkBalanceAdjust.getStartDate(), checkBalanceAdjust.getEndDate(), isShowInnerAccount, bankIds);

        } else {
            existBalance = BalanceAdjustHelper.existBalance(orgId, periodId, isShowInnerAccount, bankIds);
        }
        return existBalance;
    }

    // 获取检查的时间范围
    private CheckBalanceAdjust expandCheckBalanceAdjust(long orgId) {
        // 获取开放的时间范围
        PluginProxy<ICheckBalanceAdjust> pluginProxy = PluginProxy.create(ICheckBalanceAdjust.class,
                "kd.sdk.fi.cas.extpoint.journal.ICheckBalanceAdjust");
        // callReplace gathers one list per replacing plugin; only the first list is used.
        List<List<CheckBalanceAdjust>> checkBalanceAdjusts = pluginProxy.callReplace(plugin -> plugin.checkBalanceAdjustDate());
        if (EmptyUtil.isEmpty(checkBalanceAdjusts)) {
            return null;
        }
        // 存在取第一个
        if (EmptyUtil.isEmpty(checkBalanceAdjusts.get(0))) {
            return null;
        }
        List<CheckBalanceAdjust> balanceAdjusts = checkBalanceAdjusts.get(0);
        if (balanceAdjusts.isEmpty()) {
            return null;
        }
        // Indexed by organization id; on duplicate ids the merge function keeps the first entry.
        Map<Long, CheckBalanceAdjust> orgDates = balanceAdjusts.stream().collect(Collectors.toMap(k -> k.getOrgId(), v -> v, (o1, o2) -> o1));
        if (orgDates.isEmpty()) {
            return null;
        }
        CheckBalanceAdjust checkBalanceAdjust = orgDates.get(orgId);
        if (checkBalanceAdjust == null || checkBalanceAdjust.getEndDate() == null || checkBalanceAdjust.getStartDate() == null) {
            return null;
        }
        // The start date is normalized with the true flag (start of day) and the end date with the
        // false flag. The setters write the normalized dates back onto the plugin-supplied object.
        Date startDate = DateUtils.getDataFormat(checkBalanceAdjust.getStartDate(), true);
        Date endDate = DateUtils.getDataFormat(checkBalanceAdjust.getEndDate(), false);
        checkBalanceAdjust.setStartDate(startDate);
        checkBalanceAdjust.setEndDate(endDate);
        return checkBalanceAdjust;
    }

    /**
     * Returns eligible non-virtual accounts created by the organization, and fills bankMap with
     * the same rows keyed by bank and currency.
     */
    private Set<DynamicObject> accountBanks(long orgId, long periodId, boolean isShowInnerAccount,
                                            Map<String, DynamicObject> bankMap) {
        QFilter[] acctFilters = new QFilter[]{
                new QFilter("createorg", "=", orgId),
                new QFilter("isvirtual", "=", "0")
        };
        // Currency id and number come through the currency.fbasedataid path, and the bankMap key
        // pairs each account id with that currency id.
        DynamicObjectCollection accountBanks = QueryServiceHelper.query(
                "bd_accountbanks",
                "id,createorg,company,number, bankaccountnumber, acctstatus, closedate,  opendate,currency.fbasedataid.id as currencyid, finorgtype, currency.fbasedataid.number as currencynumber",
                acctFilters);
        DynamicObject currentPeriod = PeriodHelper.getPeriodById(periodId);
        Set<DynamicObject> bankAccts = new HashSet<>(accountBanks.size());
        for (DynamicObject accountBank : accountBanks) {
            // Closed accounts count only if they closed during or after the period; a closed
            // account with no close date is skipped.
            if (STATUS_CLOSE.equals(accountBank.getString("acctstatus"))) {
                Date closeDate = accountBank.getDate("closedate");
                // 销户日期为空的不取
                if (closeDate == null || EmptyUtil.isEmpty(closeDate)) {
                    continue;
                }
                // 销户日期小于当前期间的开始日期的不取
                Date periodBeginDate = currentPeriod.getDate("begindate");
                if (closeDate.getTime() < periodBeginDate.getTime()) {
                    continue;
                }
            }
            // 开户日期大于当前期间的结束日期的不取
            Date openDate = accountBank.getDate("opendate");
            Date periodEndDate = currentPeriod.getDate("enddate");
            // Accounts opened after the period ends are skipped, whatever their status.
            if (openDate.getTime() > periodEndDate.getTime()) {
                continue;
            }
            // 是否影响检查
            if (!AcctBalanceHelper.innerAccCreateAdjust(isShowInnerAccount, accountBank)) {
                continue;
            }
            bankAccts.add(accountBank);
            // 增加银行+币种 为主键的值
            Long bankId = accountBank.getLong("id");
            Long currencyId = accountBank.getLong("currencyid");
            // A later row with the same bank and currency key replaces the earlier one in bankMap.
            String strKey = StringUtils.joinKeyString("-", bankId, currencyId);
            bankMap.put(strKey, accountBank);
        }
        return bankAccts;
    }

    @Override
    public String getCacheKey(CasCheckContext checkContext) {
        // Keyed by organization only, so the same key is produced for every period of one
        // organization.
        return CACHE_PREFIX + checkContext.getOrgId();
    }

    /**
     * Stores a serialized filter and the cas_balanceadjust view id on the result, so the failure
     * opens the relevant tables. Range mode filters bizdate inclusively between the normalized
     * dates; period mode filters by period. Both exclude billstatus "C".
     */
    private void setFormQuery(CheckResult checkResult, long orgId, long periodId,
                              CheckBalanceAdjust checkBalanceAdjust) {
        QFilter filter;
        if (checkBalanceAdjust != null) {
            filter = new QFilter("org", "=", orgId)
                    .and(new QFilter("bizdate", ">=", checkBalanceAdjust.getStartDate()))
                    .and(new QFilter("bizdate", "<=", checkBalanceAdjust.getEndDate()))
                    .and(new QFilter("billstatus", "!=", "C"));
        } else {
            filter = new QFilter("org", "=", orgId).and(new QFilter("period", "=", periodId))
                    .and(new QFilter("billstatus", "!=", "C"));
        }
        checkResult.setOnlineQueryParams(filter.toSerializedString());
        checkResult.setOnlineViewId("cas_balanceadjust");
    }
}
