/*
 * Decides whether an organization may close its cash period, based on its bank reconciliation
 * state. check first looks in a shared distributed cache under the org id; when an entry exists,
 * it returns that stored outcome once and evicts it. Otherwise it loads the org's reconciliation
 * setup and fails at once if that setup exists but the initialization record for its
 * reconciliation period is absent or unfinished. Next it runs a BalanceCalculateService and
 * compares the adjusted journal and statement balances for each account and currency. Each
 * mismatch becomes a localized message naming the org, account number and currency, and any
 * message fails the result.
 */
package kd.fi.cas.business.closeperiod;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.closeperiod.abstracts.AbstractPreClosePeriodCheck;
import kd.fi.cas.business.closeperiod.plugin.CheckWithFinishInitPlugin;
import kd.fi.cas.business.pojo.CasCheckContext;
import kd.fi.cas.business.service.BalanceCalculateService;
import kd.fi.cas.helper.FinalCheckOutHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;

/**
 * Pre-close check that blocks period closing when bank reconciliation is enabled for the org but
 * not finished or not balanced. Shared as a single instance, so each call uses its own balance
 * service.
 */
public class FinishInitPreCheck extends AbstractPreClosePeriodCheck {

    /**
     * The logger is bound to the plugin class, so these entries appear under that class's log
     * name.
     */
    private static final Log logger = LogFactory.getLog(CheckWithFinishInitPlugin.class);
    /**
     * Distributed cache shared by the region name; check reads a per-org entry from it and evicts
     * it after reading.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("finalCheckOutRegion");
    private static final String CACHE_PREFIX = "cp_finish_init_";

    /**
     * Holder class: the JVM initializes it, and so creates the single instance, on the first
     * getInstance call.
     */
    static class Singleton{
        private static final FinishInitPreCheck instance = new FinishInitPreCheck();
    }

    public static AbstractPreClosePeriodCheck getInstance(){
        return FinishInitPreCheck.Singleton.instance;
    }


    @Override
    public CasCheckContext createCasCheckContext(CheckContext checkContext) {

        // Starts from the base context, then adds the org id that check reads and an error message
        // text for when the check result cannot be obtained.
        CasCheckContext casCheckContext = super.createCasCheckContext(checkContext);
        casCheckContext.setOrgId(checkContext.getOrgId());
        casCheckContext.setErrorMsg(ResManager.loadKDString("获取银企对账平衡检查结果失败，请稍后再试。","FinishInitPreCheck_01","fi-cas-business",new Object[0]));
        return casCheckContext;
    }

    @Override
    public CheckResult check(CasCheckContext casCheckContext) {
        CheckResult checkResult = new CheckResult();
        // Success is the default; every failing branch below flips it and attaches messages.
        checkResult.setIsSuccess(true);

        Long orgId = casCheckContext.getOrgId();

        // 缓存中已有该组织的检查结果时直接使用，并清除缓存
        if(cache.contains(orgId+"")){
            // A cached entry is consumed once: it is removed before use, so the next call for the
            // same org queries again. A null or empty message means the cached outcome was a pass.
            String msg = (String)cache.get(orgId+"");
            logger.info("[FinishInitCheck]orgid：{}，checkResult：{}",orgId, msg);
            cache.remove(orgId+"");
            if (EmptyUtil.isNoEmpty(msg)){
                checkResult.setIsSuccess(false);
                List<String> errorMsg = new ArrayList<>(1);
                errorMsg.add(msg);
                checkResult.setMessages(errorMsg);
            }

            return checkResult;
        }
        // 银行存款 判断银企是否对账平衡
        QFilter filter = new QFilter("org","=", orgId);
        // A reconciliation setup record for the org means reconciliation is enabled; without one,
        // the init-finish check is skipped and the org is never added to the balance list.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cas_rec_edc","id, recperiod",new QFilter[]{filter});

        QFilter checkOutFilter = new QFilter("org","=", orgId);
        // Only final-checkout records whose status is 1, 2 or 4 are considered; the record found
        // is handed on to the helper and the balance service.
        checkOutFilter.and("checkoutstatus", "in", Arrays.asList("1","2", "4"));
        DynamicObject finalCheckout = BusinessDataServiceHelper.loadSingle("cas_finalcheckout",new QFilter[]{checkOutFilter});

        // These feed the balance service; they hold at most this one org and stay empty when no
        // setup record exists.
        List<Long> orgIdList =  new ArrayList<>(10);
        Map<Long, DynamicObject> orgDyObjMap = new HashMap<>(16);
        if(EmptyUtil.isNoEmpty(dynamicObject)){
            // The helper decides from the final-checkout record whether a balance adjustment must
            // be computed; only then is the org queued for calculation.
            Boolean checkBalance= FinalCheckOutHelper.getInstance().toCreateBalanceAdjust(finalCheckout,true);
            if(checkBalance){
                orgIdList.add(orgId);
                orgDyObjMap.put(orgId, finalCheckout);
            }
            DynamicObject recPeriod = dynamicObject.getDynamicObject("recperiod");
            // Adds the current reconciliation period to the org filter, so the init record looked
            // up next belongs to that period.
            filter.and(new QFilter("initperiod", "=", recPeriod.getPkValue()));
            // 是否启用完成对账初始化
            DynamicObject recInitObject = BusinessDataServiceHelper.loadSingle("cas_rec_init","id, isfinishinit",new QFilter[]{filter});
            // A missing init record counts the same as an unfinished one and ends the check before
            // any balance calculation runs.
            if(EmptyUtil.isEmpty(recInitObject) || !recInitObject.getBoolean("isfinishinit")) {
                // 未启用完成对账初始化
                checkResult.setIsSuccess(false);
                List<String> errorMsg = new ArrayList<>(1);
                errorMsg.add(ResManager.loadKDString("当前结账期间已启用银企对账并且银企对账平衡后才允许结账，请先完成对账初始化再结账。",
                        "CheckWithFinishInitPlugin_0", "fi-cas-business", new Object[0]));
                checkResult.setMessages(errorMsg);
                return checkResult;
            }
        }

        // Each call uses its own service, so concurrent checks on the singleton keep their own
        // org lists.
        BalanceCalculateService balanceCalculateService = new BalanceCalculateService();
        balanceCalculateService.setOrgList(orgIdList);
        balanceCalculateService.setOrgDynamic(orgDyObjMap);
        // calc returns adjustment rows, each carrying org, bank account, currency and the two
        // adjusted balances compared below.
        List<DynamicObject> adjustList = balanceCalculateService.calc();
        List<String> errorMsg = new ArrayList<>(1);
        // Calculation errors take precedence: when any exist, only those reported for this org are
        // kept and the balance comparison is skipped, so errors reported only for other orgs leave
        // the check passing.
        if(!balanceCalculateService.getErrorMsgs().isEmpty()) {
            List<String> errorList = balanceCalculateService.getErrorMsgs().get(orgId);
            if (EmptyUtil.isNoEmpty(errorList)) {
                errorMsg.addAll(errorList);
            }
        }else{
            Set<Long> removeAdjustOrgIds = new HashSet<>(adjustList.size());
            // Org and account ids are gathered first so names and account details come from one
            // batch query each, not one per row.
            Set<Long> orgIdSet = adjustList.stream().filter(dy->EmptyUtil.isNoEmpty(dy.getDynamicObject("org"))).map(dy->dy.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
            Set<Long> accountIdSet = adjustList.stream().filter(dy->EmptyUtil.isNoEmpty(dy.getLong("bankaccount_id"))).map(dy->dy.getLong("bankaccount_id")).collect(Collectors.toSet());
            Map<Long, DynamicObject> idAndOrgMap = new HashMap<>(16);
            if(EmptyUtil.isNoEmpty(orgIdSet)){
                DynamicObjectCollection orgList = QueryServiceHelper.query("bos_org", "id,name", new QFilter("id", "in", orgIdSet).toArray());
                orgList.forEach(org -> {DynamicObject object = idAndOrgMap.put(org.getLong("id"), org);});
            }

            Map<Object,DynamicObject> accountMap = new HashMap<>(16);
            if(EmptyUtil.isNoEmpty(accountIdSet)){
                // The map is keyed by the account ids from the rows; a row whose account is absent
                // here is skipped at the mismatch step.
                accountMap = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id,bankaccountnumber,currency", new QFilter("id", "in", accountIdSet).toArray());
            }
            for (int i = 0; i < adjustList.size(); i++) {
                BigDecimal adjustJournalAmt = adjustList.get(i).getBigDecimal("adjustjournalamt");
                BigDecimal adjustStatementAmt = adjustList.get(i).getBigDecimal("adjuststatementamt");
                Long adjustOrgId = adjustList.get(i).getDynamicObject("org").getLong("id");
                // compareTo ignores scale, so a zero such as 0.00 becomes plain 0; this only
                // changes the logged form, since the mismatch test also uses compareTo.
                if(adjustStatementAmt.compareTo(new BigDecimal("0"))==0){
                    adjustStatementAmt = new BigDecimal("0");
                }
                if(adjustJournalAmt.compareTo(new BigDecimal("0"))==0){
                    adjustJournalAmt = new BigDecimal("0");
                }
                logger.info("[FinishInitCheck]adjustJournalAmt：{}， adjustStatementAmt：{}", adjustJournalAmt, adjustStatementAmt);
                // Balanced means equal by value: 100.50 and 100.5 pass, while 100.50 and 100.40
                // produce a message.
                if(adjustJournalAmt.compareTo(adjustStatementAmt)!=0){
                    String curMes = "";
                    Long bankAccountId = adjustList.get(i).getLong("bankaccount_id");
                    DynamicObject bankAccount = accountMap.get(bankAccountId);
                    if(EmptyUtil.isEmpty(bankAccount)){
                        continue;
                    }
                    // 获取币种名称
                    Long currency = adjustList.get(i).getLong("currency_id");
                    DynamicObjectCollection currencyCol = bankAccount.getDynamicObjectCollection("currency");
                    // Finds the display name of the row's currency among the account's currency
                    // entries; with no match, the message shows an empty currency.
                    for(DynamicObject cur: currencyCol){
                        Long currencyId = cur.getDynamicObject("fbasedataid").getLong("id");
                        if(currency.compareTo(currencyId)==0){
                            curMes = cur.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue();
                        }
                    }
                    // A missing org leaves the name blank in the message instead of failing.
                    DynamicObject org = idAndOrgMap.get(adjustOrgId);
                    // 处理不平的组织账户币种
                    String msg = String.format(ResManager.loadKDString("组织：%1$s、账户：%2$s、币种：%3$s对应的余额调节表调整后余额不平，不能结账。","CheckWithFinishInitPlugin_1",
                            "fi-cas-business",new Object[0]),EmptyUtil.isNoEmpty(org)?org.getString("name"):"", bankAccount.getString("bankaccountnumber"),curMes);
                    errorMsg.add(msg);
                    logger.info("[FinishInitCheck]daily：{}，statement：{}", adjustJournalAmt, adjustStatementAmt);
                    // Once an org has a mismatch, its id is recorded and removeAdjust drops all of
                    // that org's rows from adjustList.
                    removeAdjustOrgIds.add(adjustOrgId);
                    removeAdjust(adjustList, removeAdjustOrgIds);
                }
            }
        }
        // Any collected message, whether from the service or from a mismatch, fails the result.
        if (!errorMsg.isEmpty()){
            checkResult.setIsSuccess(false);
            checkResult.setMessages(errorMsg);
            return checkResult;
        }
        return checkResult;
    }

    /**
     * Gathers every row whose org id is in the set, then takes them all out in one removeAll call.
     */
    private void removeAdjust(List<DynamicObject> adjustList,Set<Long> removeAdjustOrgIds){
        // An empty set leaves the list untouched.
        if(removeAdjustOrgIds.size()==0){
            return;
        }
        Set<DynamicObject> removeAdjust = new HashSet<>(removeAdjustOrgIds.size());
        for (int i = 0; i < adjustList.size(); i++) {
            DynamicObject adjust = adjustList.get(i);
            Long orgId = adjustList.get(i).getDynamicObject("org").getLong("id");
            if(removeAdjustOrgIds.contains(orgId)){
                removeAdjust.add(adjust);
            }
        }
        if(removeAdjust.size()>0){
            adjustList.removeAll(removeAdjust);
        }
    }

    @Override
    public String getCacheKey(CasCheckContext casCheckContext) {
        // Prefix plus org id, e.g. org 100 gives cp_finish_init_100; the period is not part of it,
        // so one key covers every period of an org.
        return CACHE_PREFIX + casCheckContext.getOrgId();
    }
}
