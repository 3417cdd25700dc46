/*
 * Provides static queries, filters and checks for bank account records: mainly the bd_accountbanks
 * entity, with am_accountbank supplying interface, entry and settlement-type details. Most methods
 * build QFilter conditions and run them through BusinessDataServiceHelper or QueryServiceHelper.
 * Use-organisation lookups instead read the assignment tables t_bd_accountbanks_u and
 * t_am_unassign_org_u with raw SQL, through DB.query on the route of bd_accountbanks. Permission
 * checks pair the platform assignment filter from getAccountBankFilterByOrg with a rule on
 * acctstatus. Balance-adjustment checks compare a journal or statement date with the latest
 * adjustment from BalanceAdjustHelper and return a localized message, or an empty string when the
 * action may proceed. The two list-page helpers share a page-cache marker and must run in order.
 */
package kd.fi.cas.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.pojo.book.BookCheckResult;
import kd.fi.cas.pojo.book.BookInfo;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 银行账号辅助类
 *
 */
public class AccountBankHelper {

    /**
     * Logs the intermediate id sets of isEntrustCanUseAccounts and validateAccountAuthByOrgs as
     * JSON, so the entrusted-account decision can be traced step by step.
     */
    private static final Log log = LogFactory.getLog(AccountBankHelper.class);

    /**
     * Statuses accepted by getUsableFilter_new: unlike getUsableFilter, accounts in changing
     * status also count as usable. Every filter built from it shares this one array, so its
     * contents must not be changed.
     */
    private static String[] temp_new =  {"normal", "closing", "changing"};

    /**
     * Used in two roles: as a custom list parameter marking a jump from the account-management
     * list, and as the page-cache key whose presence stops the transfer initialisation from
     * running again on the same page.
     */
    public static final String FROM_ACCOUNT_TRADE = "fromAccountTrade";

    /**
     * Custom parameter whose mere presence tells initOrgForAccountManagerTransfer that the org
     * parameter holds a JSON set of ids rather than a single id.
     */
    public static final String FROM_ACCOUNT_ASSIGN_CANCEL = "fromAccountAssignCancel";

    /**
     * Property path to the ids inside an account's settlementtype multi-select field;
     * addSettleTypeFilter uses it both in the filter and in the sort clause.
     */
    public static final String SETTLEMENTTYPE_ID_PROP= "settlementtype.fbasedataid.id";

    /**
     * 根据主键ID，获得银行账户对象
     *
     * @param id
     * @return
     */
    public static DynamicObject getAccountBankById(long id) {
        // 从缓存获取指定主键的银行账户对象
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_accountbanks");
    }

    /**
     * 根据主键ID集合，批量获取银行账户对象
     *
     * @param ids
     * @return
     */
    public static Map<Object,DynamicObject> getAccountBankByIds(Set<Long> ids) {
        // Ids are matched with IN, so order does not matter; the returned map is keyed by primary
        // key.
        QFilter[] filters = new QFilter[]{new QFilter("id", QCP.in, ids)};
        return BusinessDataServiceHelper.loadFromCache("bd_accountbanks",filters);
    }

    /**
     * 获取当前公司可用的银行账号PK集合<br>
     * 如：收款，根据收款单公司和可用的银行账号筛选
     *
     * @param orgIds
     * @return
     */
    public static List<Long> getUseableAccountPks(Collection<Long> orgIds) {
        // Pairs the platform assignment filter for all given orgs with the normal/closing status
        // filter, so only assigned accounts in those two states are returned.
        QFilter[] filters = getUsableAccountFilter(orgIds);
        // Only the id property is loaded, and each primary key is cast to Long, which assumes the
        // entity uses long keys.
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id", filters);
        List<Long> accountPks = new ArrayList<>(accounts.length);
        for (DynamicObject account : accounts) {
            accountPks.add((Long) account.getPkValue());
        }
        return accountPks;
    }

    /**
     * 判断当前组织是否可以使用银行账户
     *
     * @param orgId
     * @param acctBankId
     * @return
     */
    public static boolean canUseAccount(long orgId, long acctBankId) {
        // Only acctstatus is used from this row; permission is decided separately by
        // validateAccountAuthByOrg, which runs its own query.
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks","company,acctstatus",new QFilter("id", QCP.equals, acctBankId).toArray());
        // Usable means assigned to the org and in normal, freeze or closing status. Unlike
        // checkAccount, a frozen account passes here, while closed, changing and any other status
        // fail.
        return validateAccountAuthByOrg(orgId,acctBankId)&&("normal".equals(account.getString("acctstatus")) || "freeze".equals(account.getString("acctstatus")) || "closing".equals(account.getString("acctstatus")));
    }

    /**
     * 校验组织是否有银行账号使用权限，校验银行账号是否是已销户或冻结状态
     *
     * @param org
     * @param accountBank
     * @return
     */
    public static String checkAccount(DynamicObject org, DynamicObject accountBank) {
        // Returns null when the account passes, otherwise a localized message. The permission
        // check runs first, so an unassigned org gets the permission message even when the account
        // is also closed.
        long orgId = org.getLong("id");
        long acctBankId = accountBank.getLong("id");
        if (!validateAccountAuthByOrg(orgId, acctBankId)) {
            return ResManager.loadKDString("组织没有账户的使用权限。", "AccountBankHelper_9", "fi-cas-common", new Object[0]);
        }
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "company,acctstatus", new QFilter("id", QCP.equals, acctBankId).toArray());
        // Only freeze and closed block submission here; closing and changing accounts pass.
        if ("freeze".equals(account.getString("acctstatus")) || "closed".equals(account.getString("acctstatus"))) {
            return ResManager.loadKDString("账户已销户或冻结状态不能提交银企付款。", "AccountBankHelper_10", "fi-cas-common", new Object[0]);
        }
        return null;
    }

    /**
     * 校验组织是否有银行账号使用权限，校验银行账号是否是已销户或冻结状态
     *
     * @return
     */
    public static String batchCanUseAccount(Map<Long, Set<Long>> checkMap) {
        // Each map entry is one org with the account ids it wants to use. The first failing entry
        // ends the loop, so at most one message comes back and later orgs are not checked.
        for (Map.Entry<Long, Set<Long>> entry : checkMap.entrySet()) {
            Long orgId = entry.getKey();
            Set<Long> acctBankIdList = entry.getValue();
            // The id set is intersected with the org's assignment filter, so any id that is not
            // assigned to the org, or has no record, drops out of the loaded result.
            QFilter qFilter = new QFilter("id", QCP.in, acctBankIdList);
            qFilter.and(AccountBankHelper.getAccountBankFilterByOrg(orgId));
            DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", "id,acctstatus",
                    new QFilter[] { qFilter });
            // Comparing counts detects a missing assignment without knowing which id failed. For
            // example, org 1 asking for {10, 11} with only 10 assigned loads one record against a
            // set of two, so the permission message is returned.
            boolean flag = accountBanks.length == acctBankIdList.size() ? Boolean.TRUE : Boolean.FALSE;
            if (flag) {
                // 校验银行账户状态
                for (DynamicObject account : accountBanks) {
                    String acctStatus = account.getString("acctstatus");
                    if ("closed".equals(acctStatus)) {
                        return ResManager.loadKDString( "已销户状态的付款账户不能提交付款。", "AccountBankHelper_11", "fi-cas-common", new Object[0]);
                    }
                    if ("freeze".equals(acctStatus)) {
                        return ResManager.loadKDString("冻结状态的付款账户不能提交付款。", "AccountBankHelper_12", "fi-cas-common", new Object[0]);
                    }
                }
            } else {
                return  ResManager.loadKDString("组织没有账户的使用权限。", "AccountBankHelper_9", "fi-cas-common", new Object[0]);
            }
        }
        return null;
    }

    /**
     * 批量校验组织对银行账户的使用权限及账户状态
     * @param checkMap
     * @return
     */
    public static Map<Long,Boolean> batchCanUseAccountMap(Map<Long, Set<Long>> checkMap) {
        // Unlike batchCanUseAccount, this records one Boolean per org instead of stopping at the
        // first failure, so every org in the map gets an entry.
        Map<Long,Boolean>  checkResult = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> entry : checkMap.entrySet()) {
            Long orgId = entry.getKey();
            Set<Long> acctBankIdList = entry.getValue();
            QFilter qFilter = new QFilter("id", QCP.in, acctBankIdList);
            qFilter.and(AccountBankHelper.getAccountBankFilterByOrg(orgId));
            DynamicObjectCollection accountBanks = QueryServiceHelper.query("bd_accountbanks", "id,acctstatus",
                    new QFilter[]{qFilter});
            // Same count comparison as batchCanUseAccount: any requested id not assigned to the
            // org makes the whole org false.
            boolean flag = accountBanks.size() == acctBankIdList.size();
            if (flag) {
                Boolean check = Boolean.TRUE;
                // 校验银行账户状态
                for (DynamicObject account : accountBanks) {
                    String acctstatus = account.getString("acctstatus");
                   // Accepted statuses are normal, closing, freeze and changing; the first account
                   // in any other status, such as closed, marks the org false and ends its loop.
                   if(!("normal".equals(acctstatus)
                           || "closing".equals(acctstatus)
                           || "freeze".equals(acctstatus)
                           || "changing".equals(acctstatus))){
                       check = Boolean.FALSE;
                       break;
                   }
                }
                checkResult.put(orgId,check);
            } else {
                checkResult.put(orgId,Boolean.FALSE );
            }
        }
        return checkResult;
    }
    /**
     * 批量校验单据组织对付款账户的使用权限及账户状态
     * @param dynamicObjects
     * @return
     */
    public static Map<DynamicObject,Boolean> batchCanUseAccountMap(List<DynamicObject> dynamicObjects) {
        // Keys of the result are the bill objects themselves, so callers look results up with the
        // same instances they passed in.
        Map<DynamicObject,Boolean>  checkResult = new HashMap<>(2);
        // Bills without a payeracctbank are dropped here and so get no entry in the result; each
        // remaining bill maps to its payer account id.
        Map<DynamicObject, Long> objToAccId = dynamicObjects.stream().filter(o-> o.getDynamicObject("payeracctbank") !=null).collect(Collectors.toMap(Function.identity(),
                o-> o.getDynamicObject("payeracctbank").getLong("id")));

        for (Map.Entry<DynamicObject,Long> entry : objToAccId.entrySet()) {
            DynamicObject obj = entry.getKey();
            // The bill's org must be filled, since its id is read without a check.
            Long orgId = entry.getKey().getDynamicObject("org").getLong("id");
            Long acctBankId = entry.getValue();
            // One query per bill: the single account is matched against the bill org's assignment
            // filter, so exactly one hit means the org may use it and zero means it may not.
            QFilter qFilter = new QFilter("id", QCP.equals, acctBankId);
            qFilter.and(AccountBankHelper.getAccountBankFilterByOrg(orgId));
            DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", "id,acctstatus",
                    new QFilter[]{qFilter});
            boolean flag = accountBanks.length==1;
            if (flag) {
                Boolean check = Boolean.TRUE;
                // 校验银行账户状态
                for (DynamicObject account : accountBanks) {
                    // Same accepted statuses as the map-based overload: normal, closing, freeze
                    // and changing.
                    if(!("normal".equals(account.getString("acctstatus"))
                            || "closing".equals(account.getString("acctstatus"))
                            || "freeze".equals(account.getString("acctstatus"))
                            || "changing".equals(account.getString("acctstatus")))){
                        check = Boolean.FALSE;
                        break;
                    }
                }
                checkResult.put(obj,check);
            } else {
                checkResult.put(obj,Boolean.FALSE );
            }
        }
        return checkResult;
    }
    /**
     * 判断当前组织是否可以使用银行转账委托-代理付款单汇总 银行账户 ，必须使用外部组织可用做明细的内部组织的账户
     *
     * @param orgId
     * @param acctBankId
     * @return
     */
    public static boolean isEntrustCanUseAccount(long orgId, long acctBankId) {
        // A closed account fails at once; any other status only needs permission through one of
        // the two routes below.
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "company,acctstatus", new QFilter("id", QCP.equals, acctBankId).toArray());
        if(!"closed".equals(account.getString("acctstatus"))){
            // First route: the account is assigned directly to the org.
            boolean canUse=  validateAccountAuthByOrg(orgId,acctBankId);
            if(canUse){
                return true;
            }
            // Second route: find the org relation whose fromorg is this org and whose relation
            // type has number accounting2capital and is preset, then check the account against
            // that relation's toorg.
            QFilter fromOrgFilter = new QFilter("fromorg", QCP.equals, orgId);
            QFilter numberFilter = new QFilter("typerelation.number", QCP.equals, "accounting2capital");
            QFilter isPreSetFilter = new QFilter("typerelation.ispreset", QCP.equals, "1");
            QFilter[] qFilters = fromOrgFilter.and(numberFilter).and(isPreSetFilter).toArray();
            DynamicObject orgRelation = BusinessDataServiceHelper.loadSingle("bos_org_orgrelation", "toorg", qFilters);
            // Without such a relation the method falls through and returns false.
            if(Objects.nonNull(orgRelation)){
                DynamicObject toOrg = orgRelation.getDynamicObject("toorg");
                return validateAccountAuthByOrg((Long)toOrg.getPkValue(),acctBankId);
            }
        }
        return false;
    }
    /**
     * 根据银行账号，查询币别ID
     *
     * @param acctBankId
     * @return
     */
    @SdkDeprecated
    public static Set<Long> getCurrencyPks(long acctBankId) {
        // Wraps the single id in a list and delegates to the entity-name overload on
        // bd_accountbanks.
        return getCurrencyPks("bd_accountbanks", Collections.singletonList(acctBankId));
    }

    /**
     * 根据银行账号，查询币别ID
     *
     * @param acctBankIds
     * @return
     */
    public static Set<Long> getCurrencyPks(List<Long> acctBankIds) {
        // Delegates to the entity-name overload with bd_accountbanks; only enabled currencies are
        // returned.
        return getCurrencyPks("bd_accountbanks", acctBankIds);
    }

    /**
     * 根据组织，查询其银行账号的可用币别ID
     *
     * @param orgIdList
     * @return
     */
    public static Set<Long> getCurrencyPksByOrg(List<Long> orgIdList) {
        // Accounts are picked by their company field, not by the assignment filter, and only
        // enabled currencies are kept; a currency shared by several accounts appears once in the
        // set.
        Set<Long> currencyIdSet = new HashSet<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("AccountBankHelperQueryCurrency",
                "bd_accountbanks",
                "id,currency.fbasedataid.id,currency.fbasedataid.enable",
                new QFilter[]{getOrgFilter(orgIdList), new QFilter("currency.fbasedataid.enable", QCP.equals, '1')},
                "")) {

            // The DataSet is read row by row and closed by the try-with-resources block even if
            // reading fails.
            while (ds.hasNext()) {
                currencyIdSet.add(ds.next().getLong("currency.fbasedataid.id"));
            }
        }

        return currencyIdSet;
    }
    /**
     * 获取银行账号的可用币别id
     * @param acctEntityName
     * @param acctIds
     * @return
     */
    public static Map<Object,List<Long>> getBatchCurrencyPks(String acctEntityName ,List<Long> acctIds){
        // Null or empty input returns an empty map without any query.
        if(null == acctIds || acctIds.size() == 0){
            return new HashMap<>();
        }
        // The query yields one row per account and enabled currency, so an account with three
        // enabled currencies gives three rows.
        DynamicObjectCollection queryAcctColl = QueryServiceHelper.query(acctEntityName, "id,currency.fbasedataid.id,currency.fbasedataid.enable",
                new QFilter[]{new QFilter("id",QCP.in,acctIds),new QFilter("currency.fbasedataid.enable", QCP.equals, '1')}, null);
        // Rows are grouped by the raw id value, hence the Object key type. For example, rows (7,
        // 1) and (7, 2) become 7 -> [1, 2]; accounts without an enabled currency have no rows and
        // no key.
        Map<Object, List<Long>> acctIdCurrencyMap = queryAcctColl.stream().collect(Collectors.groupingBy(o -> o.get("id"),
                Collectors.mapping(o -> o.getLong("currency.fbasedataid.id"), Collectors.toList())));
        return acctIdCurrencyMap;
    }
    /**
     * 根据表名，查询账户表中的币别ID字段id
     *
     * @param acctEntityName
     * @param acctIds
     * @return
     */
    public static Set<Long> getCurrencyPks(String acctEntityName, List<Long> acctIds) {
        // Works like getBatchCurrencyPks but merges the currencies of all given accounts into one
        // set, so which account a currency came from is not kept.
        DynamicObjectCollection queryAcctColl = QueryServiceHelper.query(acctEntityName, "id,currency.fbasedataid.id",
                new QFilter[]{new QFilter("id", QCP.in, acctIds),
                        new QFilter("currency.fbasedataid.enable", QCP.equals, '1')}, null);
        Set<Long> currencyIdSet = new HashSet<>(queryAcctColl.size());
        for (int i = 0; i < queryAcctColl.size(); i++) {
            DynamicObject acctObj = queryAcctColl.get(i);
            currencyIdSet.add(acctObj.getLong("currency.fbasedataid.id"));
        }
        return currencyIdSet;
    }

    /**
     * 通过银行账户获取所属银行的银行id的集合
     *
     * @param orgIdList
     * @return
     */
    public static Set<Long> getBanksByOrg(List<Long> orgIdList) {
        // Accounts are chosen by their company field; each adds its bank id, and a bank shared by
        // several accounts appears once.
        DynamicObjectCollection queryAcctColl = QueryServiceHelper.query("bd_accountbanks", "id,bank.id",
                new QFilter[]{getOrgFilter(orgIdList)}, null);
        Set<Long> bankIdSet = new HashSet<>(queryAcctColl.size());
        for (DynamicObject acctObj : queryAcctColl) {
            bankIdSet.add(acctObj.getLong("bank.id"));
        }
        return bankIdSet;
    }

    /**
     * 获取当前组织下<b>默认的付款银行账号</b>
     *
     * @param orgId
     * @return
     */
    public static DynamicObject getDefaultPayAccount(Long orgId) {
        // Delegates with the isdefaultpay flag field.
        return getDefaultAccount(orgId, "isdefaultpay");
    }

    /**
     * 获取当前组织下默认的<b>收款银行账号</b>
     *
     * @param orgId
     * @return
     */
    public static DynamicObject getDefaultRecAccount(Long orgId) {
        // Delegates with the isdefaultrec flag field.
        return getDefaultAccount(orgId, "isdefaultrec");
    }

    public static DynamicObject getDefaultAccount(Long orgId, String fieldName) {
        // Filters on the creating org rather than the assignment, on normal/closing status, and on
        // the given flag field being 1; fieldName must name a boolean field of bd_accountbanks, as
        // isdefaultpay and isdefaultrec do.
        QFilter[] usableAccountFilter = new QFilter[]{getCreateOrgFilter(orgId.longValue()), getUsableFilter(), new QFilter(fieldName, QCP.equals, "1")};
        // The first query loads only the id; the cached load then returns the full account object.
        // When nothing matches, null is returned unchanged.
        DynamicObject account = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id", usableAccountFilter);
        if (account != null) {
            account = BusinessDataServiceHelper.loadSingleFromCache(account.getPkValue(), "bd_accountbanks");
        }
        return account;
    }

    public static DynamicObject getAccountByNumber(String accountNumber) {
        // Matches the account number exactly, with no org or status condition.
        QFilter[] filters = new QFilter[]{new QFilter("bankaccountnumber", QCP.equals, accountNumber)};
        return BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", filters);
    }

    public static DynamicObject[] getAccountByNumbers(Set<String> accountNumbers) {
        QFilter[] filters = new QFilter[]{new QFilter("bankaccountnumber", QCP.in, accountNumbers)};
        // Only id, name, bankaccountnumber, iselecpayment and openorg are loaded on the returned
        // objects.
        return BusinessDataServiceHelper.load("bd_accountbanks", "id,name,bankaccountnumber,iselecpayment,openorg", filters);
    }

    /**
     * 获取当前账号可使用的公司
     *
     * @param accountId
     * @return
     */
    public static List<Long> getUseCompanies(long accountId) {
        // The account has a single company field, so the returned list always holds exactly one
        // id.
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "company", new QFilter("id", QCP.equals, accountId).toArray());
        return Collections.singletonList(account.getLong("company"));
    }

    public static QFilter[] getUnclosedAccountFilter(long orgId) {
        // Excludes only closed; every other status, including freeze and changing, passes together
        // with the assignment filter.
        return new QFilter[]{getAccountBankFilterByOrg(orgId), new QFilter("acctstatus", QCP.not_in, BankAcctStatusEnum.CLOSED.getValue())};
    }

    public static QFilter[] getUsableAccountFilter(long orgId) {
        // Pairs the org's assignment filter with the normal/closing status filter.
        return new QFilter[]{getAccountBankFilterByOrg(orgId), getUsableFilter()};
    }
    /**
     * Differs from getUsableAccountFilter only in also accepting accounts in changing status.
     */
    public static QFilter[] getUsableAccountFilter_new(long orgId) {
        return new QFilter[]{getAccountBankFilterByOrg(orgId), getUsableFilter_new()};
    }

    /**
     * Collection form of the same filter pair, using the base-data assignment filter for several
     * orgs at once.
     */
    public static QFilter[] getUsableAccountFilter(Collection<Long> orgIds) {
        return new QFilter[]{getAccountBankFilterByOrg(orgIds), getUsableFilter()};
    }

    @SdkDeprecated
    public static QFilter getUsableFilter() {
        // Only normal and closing count as usable here; freeze, changing and closed are excluded.
        String[] temp = {"normal", "closing"};
        return new QFilter("acctstatus", QCP.in, temp);
    }

    public static QFilter getUsableFilter_new() {
        return new QFilter("acctstatus", QCP.in, temp_new);
    }

    /**
     * Matches on the company field only, with no status or assignment condition.
     */
    public static QFilter[] getAccountFilter(Collection<Long> orgIds) {
        return new QFilter[]{getOrgFilter(orgIds)};
    }

    /**
     * 根据创建组织过滤账号
     *
     * @param orgIds 组织列表
     * @return 过滤器列表
     */
    public static QFilter[] getAccountFilterForOwn(Collection<Long> orgIds) {
        // Matches accounts whose createorg is one of the given orgs, with no status condition.
        return new QFilter[]{getCreateOrgFilter(orgIds)};
    }

    /**
     * Uses the account's company field, which is separate from both createorg and the assignment
     * tables.
     */
    private static QFilter getOrgFilter(Collection<Long> orgIds) {
        return new QFilter("company", QCP.in, orgIds);
    }

    /**
     * 根据创建组织过滤账号
     *
     * @param orgIds 组织列表
     * @return 过滤器列表
     */
    private static QFilter getCreateOrgFilter(Collection<Long> orgIds) {
        return new QFilter("createorg", QCP.in, orgIds);
    }

    private static QFilter getCreateOrgFilter(long orgId) {
        return new QFilter("createorg", QCP.equals, orgId);
    }

    /**
     * 掩码显示银行账号
     */
    public static String getBankNumberEncryptDisplay(String value) {
        // value must be non-null. Strings shorter than 9 characters are fully masked, e.g. 8
        // characters give 8 asterisks, so a short number shows no digits.
        if (value.length() < 9) {
            return String.join("", Collections.nCopies(value.length(), "*"));
        }
        // Longer strings keep the first and last four characters with exactly four asterisks
        // between, whatever the length: the 13-character 1234567890123 becomes 1234****0123, so
        // the output is always 12 characters.
        String preStr = value.substring(0, 4);
        String endStr = value.substring(value.length() - 4, value.length());
        return String.format("%s%s%s", preStr, String.join("", Collections.nCopies(4, "*")), endStr);
    }

    public static boolean isClosed(long acctBankId) {
        // Only the status is read; any status other than closed, including freeze, returns false.
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "id,acctstatus",
                                                            new QFilter("id", QCP.equals, acctBankId).toArray());
        return "closed".equals(account.getString("acctstatus"));
    }

    public static Map<Long, Boolean> isBatchClosed(Set<Long> acctBankId) {
        // One query for all ids; ids with no record get no entry, so a missing key is not the same
        // as false.
        DynamicObjectCollection accBankCol = QueryServiceHelper.query("bd_accountbanks", "id,acctstatus",
                new QFilter("id", QCP.in, acctBankId).toArray());
        Map<Long, Boolean> accBankMap = new HashMap<>();
        for (DynamicObject accBank : accBankCol) {
            accBankMap.put(accBank.getLong("id"), "closed".equals(accBank.getString("acctstatus")));
        }
        return accBankMap;
    }

    /**
     * 根据组织，银行卡号查询银行账号记录
     * @param org
     * @param accountNumber
     * @param payee
     * @param payeeType
     * @return
     */
    public static DynamicObject getAccountByNumber(DynamicObject org, String accountNumber, Long payee, String payeeType) {
        // Supplier and customer payees are replaced by their internal org when BaseDataHelper
        // finds one; otherwise the original payee id is kept. Company payees are used as is, and
        // any other type returns null without a query.
        if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType) || AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType)) {
            //供应商、客户取其对应的内部组织作为收款人
            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(org, payee, payeeType);
            if (internalOrg != null) {
                payee = internalOrg.getLong("id");
            }
        } else if (!AsstActTypeEnum.COMPANY.getValue().equals(payeeType)) {
            return null;
        }
        // A null or zero payee leaves no org to check, so no account is looked up.
        if (payee == null || payee.intValue() == 0)
            return null;
        // The account must carry this exact number, be assigned to the payee org and be in normal
        // or closing status.
        QFilter acctNumFilter = new QFilter("bankaccountnumber", "=", accountNumber);
        QFilter accountAuthAssignFilter = AccountBankHelper.getAccountBankFilterByOrg(payee);
        QFilter[] filters = {acctNumFilter, accountAuthAssignFilter, AccountBankHelper.getUsableFilter()};
        return BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", filters);
    }

    public static QFilter getCurrencyFilter(DynamicObject currency) {
        // Returns null for a null currency, so the result cannot go into a filter array unchecked;
        // isAcctBankContainCurrency guards against that case first.
        if (currency != null) {
            return new QFilter("currency.fbasedataid.id", QCP.equals, currency.getPkValue());
        }
        return null;
    }


    /**
     * 判断银行账户中是否包含币别
     * @param entityName
     * @param entityPk
     * @param currency
     * @return
     */
    public static boolean isAcctBankContainCurrency(String entityName , Object entityPk ,DynamicObject currency){
        // Any empty argument yields false before a null currency filter could be built.
        if(CasHelper.isEmpty(entityName) || CasHelper.isEmpty(entityPk) || CasHelper.isEmpty(currency)){
            return false;
        }
        QFilter idFilter = new QFilter("id",QCP.equals,entityPk);
        // True when the record exists and lists the currency among its currency multi-select
        // values.
        return  QueryServiceHelper.exists(entityName,new QFilter[]{idFilter,getCurrencyFilter(currency)});
    }


    /**
     * 余额调节表是否生成判断试选项控制 <br>
     * @param journal 银行日记账
     * @param isBook true为登账，false为取消登账
     * @param parameterBoolean cs095
     * @return
     */
    public static String checkBalanceAdjust(DynamicObject journal, boolean isBook , boolean parameterBoolean,Map<String , DynamicObject> balanceResultMap) {
        // Only cas_bankjournal records are checked; any other entity type passes with an empty
        // string.
        if(StringUtils.equals("cas_bankjournal" ,journal.getDynamicObjectType().getName())){
            //校验登账日期之后是否已生成已提交或已审核的余额调节表
            Long  org = DynamicObjectHelper.getPk(journal, "org");
            Long  accountbank = DynamicObjectHelper.getPk(journal,"accountbank");
            Long currency = DynamicObjectHelper.getPk(journal,"currency");
            // Key format org_accountbank_currency, e.g. 100_200_1, matching the keys of
            // balanceResultMap that the caller fills in advance.
            String keyStr = org+"_"+accountbank+"_"+currency;
            Date  bookDate = journal.getDate("bookdate");
            DynamicObject balanceAdust ;
            // With both account and currency ids present, the prefetched map supplies the latest
            // adjustment and no query is made; a missing key means none exists and the journal
            // passes.
            if(null != accountbank && null != currency){
                balanceAdust = balanceResultMap.get(keyStr);
            }else {
                 // The query path is taken only when an id is missing; it returns early when there
                 // is no book date or cs095 is true, because the date test below could not fail in
                 // those cases.
                 if(bookDate == null || parameterBoolean){
                     return "";
                 }
                 balanceAdust = BalanceAdjustHelper.getLastBalanceAdjust(org,accountbank,currency);
            }

            if(balanceAdust != null ){
                Date balanceAdjustBizDate = balanceAdust.getDate("bizdate");
                String billStatus = balanceAdust.getString("billstatus");
                // Blocks only when cs095 is false and the book date is on or before the
                // adjustment's business date. Both dates are formatted as yyyyMMdd, so string
                // order equals day order and time of day is ignored.
                if(bookDate != null && balanceAdjustBizDate!= null && !parameterBoolean  && (DateUtils.formatString(bookDate,"yyyyMMdd").compareTo(DateUtils.formatString(balanceAdjustBizDate,"yyyyMMdd"))<=0)){
                    String actionName = isBook ? ResManager.loadKDString("登账", "AccountBankHelper_7", "fi-cas-common", new Object[0]) : ResManager.loadKDString("取消登账", "AccountBankHelper_6", "fi-cas-common", new Object[0]);
                    // The message is built from the book date, a status label (the submitted label
                    // when billstatus equals the SUBMIT value, otherwise the approved label), the
                    // adjustment bill number and the action name chosen from isBook.
                    return String.format(ResManager.loadKDString("登账日期[%1$s]已生成%2$s状态的余额调节表[%3$s], 不允许%4$s", "AccountBankHelper_3", "fi-cas-common", new Object[0]), DateUtils.formatString(bookDate, "yyyy-MM-dd"), BillStatusEnum.SUBMIT.getValue().equals(billStatus)?ResManager.loadKDString("已提交", "AccountBankHelper_4", "fi-cas-common", new Object[0]):ResManager.loadKDString("已审批", "AccountBankHelper_5", "fi-cas-common", new Object[0]),  balanceAdust.getString("billno"), actionName);
                }
            }
        }
        return "";

    }

    /**
     * Single-journal variant that always queries the latest adjustment and reads cs095 for the
     * journal's org itself, so each call does both lookups instead of using prefetched data.
     */
    public static String checkBalanceAdjust(DynamicObject journal, boolean isBook ) {
        if(StringUtils.equals("cas_bankjournal" ,journal.getDynamicObjectType().getName())) {
            Long org = DynamicObjectHelper.getPk(journal, "org");
            Long accountbank = DynamicObjectHelper.getPk(journal, "accountbank");
            Long currency = DynamicObjectHelper.getPk(journal, "currency");

            DynamicObject balanceAdust = BalanceAdjustHelper.getLastBalanceAdjust(org, accountbank, currency);
            if (balanceAdust != null) {
                Date balanceAdjustBizDate = balanceAdust.getDate("bizdate");
                String billStatus = balanceAdust.getString("billstatus");
                Date bookDate = journal.getDate("bookdate");
                boolean parameterBoolean = SystemParameterHelper.getParameterBoolean(org, "cs095");
                // Same blocking rule as the overload above; yyyy-MM-dd strings order the same way
                // as yyyyMMdd.
                if (bookDate != null && balanceAdjustBizDate != null && !parameterBoolean && (DateUtils.formatString(bookDate,"yyyy-MM-dd").compareTo(DateUtils.formatString(balanceAdjustBizDate,"yyyy-MM-dd")) <= 0)) {
                    String actionName = isBook ? ResManager.loadKDString("登账", "AccountBankHelper_7", "fi-cas-common", new Object[0]) : ResManager.loadKDString("取消登账", "AccountBankHelper_6", "fi-cas-common", new Object[0]);
                    return String.format(ResManager.loadKDString("登账日期[%1$s]已生成%2$s状态的余额调节表[%3$s], 不允许%4$s", "AccountBankHelper_3", "fi-cas-common", new Object[0]), DateUtils.formatString(bookDate, "yyyy-MM-dd"), BillStatusEnum.SUBMIT.getValue().equals(billStatus) ? ResManager.loadKDString("已提交", "AccountBankHelper_4", "fi-cas-common", new Object[0]) : ResManager.loadKDString("已审批", "AccountBankHelper_5", "fi-cas-common", new Object[0]), balanceAdust.getString("billno"), actionName);
                }
            }
        }
        return "";

    }

    /**
     * 余额调节表是否生成判断试选项控制 <br>
     * @param bookInfos
     * @param isBook true为登账，false为取消登账
     * @return
     */
    public static List<BookCheckResult> checkBalanceAdjust(List<BookInfo> bookInfos , boolean isBook  ) {
        // Null or empty input returns an empty result without any query.
        if(bookInfos == null || bookInfos.size()==0){
            return new ArrayList<>();
        }
        List<BookCheckResult> returns = new ArrayList<>(bookInfos.size());
        List<DynamicObject> bankjournalsAll = new ArrayList<>();
        bookInfos.forEach(o->{
            bankjournalsAll.addAll(o.getBookObjs());
        });
        // Only cas_bankjournal objects feed the prefetch; their orgs, accounts and currencies are
        // gathered into three separate sets and passed to BalanceAdjustHelper in one call.
        List<DynamicObject> bankjournals = bankjournalsAll.stream().filter(e ->StringUtils.equals("cas_bankjournal" ,e.getDynamicObjectType().getName())).collect(Collectors.toList());
        Set<Long> orgs = bankjournals.stream().map(o -> DynamicObjectHelper.getPk(o, "org")).collect(Collectors.toSet());
        Set<Long> accountbanks = bankjournals.stream().map(o -> DynamicObjectHelper.getPk(o, "accountbank")).collect(Collectors.toSet());
        Set<Long> currencys = bankjournals.stream().map(o -> DynamicObjectHelper.getPk(o, "currency")).collect(Collectors.toSet());
        Map<String, DynamicObject> balanceAdusts = BalanceAdjustHelper.getLastBalanceAdjust(orgs, accountbanks, currencys);
        // With no adjustments found at all, every book info passes and nothing is removed.
        if (balanceAdusts == null || balanceAdusts.size()<=0) {
            return returns;
        }

        // An explicit iterator is used because a failing BookInfo is removed from the caller's
        // list: afterwards bookInfos holds only the entries that passed, and the returned list
        // holds one result per removed entry.
        for (Iterator<BookInfo> iterator = bookInfos.iterator(); iterator.hasNext(); ) {
            BookInfo bookInfo = iterator.next();
            List<DynamicObject> bookObjs = bookInfo.getBookObjs();
            for (DynamicObject bankjournal : bookObjs) {
                // Every book object of the entry is looked up by its org, account and currency key
                // built by BalanceAdjustHelper.getKeyStr; an object with no adjustment under that
                // key is skipped.
                String keyStr = BalanceAdjustHelper.getKeyStr(bankjournal.getLong("org"), bankjournal.getLong("accountbank"), bankjournal.getLong("currency"));
                DynamicObject balanceAdust = balanceAdusts.get(keyStr);
                if (balanceAdust == null) {
                    continue;
                }
                Long org = DynamicObjectHelper.getPk(bankjournal, "org");
                Date balanceAdjustBizDate = balanceAdust.getDate("bizdate");
                String billStatus = balanceAdust.getString("billstatus");
                Date bookDate = bankjournal.getDate("bookdate");
                // cs095 is read per journal from that journal's org, so journals of different orgs
                // can follow different settings in one call.
                boolean parameterBoolean = SystemParameterHelper.getParameterBoolean(org, "cs095");
                if (bookDate != null && balanceAdjustBizDate != null && !parameterBoolean && (DateUtils.formatString(bookDate, "yyyy-MM-dd").compareTo(DateUtils.formatString(balanceAdjustBizDate, "yyyy-MM-dd")) <= 0)) {
                    String actionName = isBook ? ResManager.loadKDString("登账", "AccountBankHelper_7", "fi-cas-common", new Object[0]) : ResManager.loadKDString("取消登账", "AccountBankHelper_6", "fi-cas-common", new Object[0]);
                    String info = String.format(ResManager.loadKDString("登账日期[%1$s]已生成%2$s状态的余额调节表[%3$s], 不允许%4$s", "AccountBankHelper_3", "fi-cas-common", new Object[0]), DateUtils.formatString(bookDate, "yyyy-MM-dd"), BillStatusEnum.SUBMIT.getValue().equals(billStatus) ? ResManager.loadKDString("已提交", "AccountBankHelper_4", "fi-cas-common", new Object[0]) : ResManager.loadKDString("已审批", "AccountBankHelper_5", "fi-cas-common", new Object[0]), balanceAdust.getString("billno"), actionName);
                    BookCheckResult result = new BookCheckResult();
                    result.setBizId(bookInfo.getBizId());
                    result.setBizBillNo(bookInfo.getBizBillNo());
                    result.setInfo(info);
                    returns.add(result);
                    iterator.remove();
                    // 该业务单据已移除，不再校验其余日记账
                    break;
                }
            }
        }
        return returns;

    }


    /**
     * 银行对账单，余额调节表生成判断 <br>
     * 银行对账单 新增 修改 删除时校验<br>
     * @param org
     * @param accountbank
     * @param currency
     * @param bookDate
     * @return
     */
    public static String  checkBalanceAdjustOfStatement(Long org , Long accountbank ,Long currency ,Date bookDate ,boolean isAdd ,boolean isUpdate){
        //cas_cashmgtinit 当前期间开始日期之前的不允许执行操作
        DynamicObject initOne = QueryServiceHelper.queryOne("cas_cashmgtinit", "id, org, currentperiod.begindate begindate",
                new QFilter("org", "=", org).toArray());
        // A missing cash-initialisation record, or one without a current-period begin date, stops
        // the check with the not-initialised message.
        if(EmptyUtil.isEmpty((initOne)) || EmptyUtil.isEmpty(initOne.getDate("begindate"))){
            return ResManager.loadKDString("未出纳初始化", "AccountBankHelper_13", "fi-cas-common", new Object[0]);
        }
        // cs096 true lets statements dated before the current period's begin date through.
        boolean cs096Boolean = SystemParameterHelper.getParameterBoolean(org, "cs096");
        // Dates are compared as yyyy-MM-dd strings, so only a statement dated strictly before the
        // begin day fails; the begin day itself passes this step.
        if (bookDate != null &&(DateUtils.formatString(bookDate,"yyyy-MM-dd").compareTo(DateUtils.formatString(initOne.getDate("begindate"),"yyyy-MM-dd"))<0) && !cs096Boolean) {
            // isAdd selects the add-specific message; updates and deletes share the general one.
            return  isAdd ? ResManager.loadKDString("对账单所在期间已结账，不允许新增该期间对账单。", "AccountBankHelper_14", "fi-cas-common", new Object[0])
                    : ResManager.loadKDString("对账单所在期间已结账，不允许进行当前操作。","AccountBankHelper_15", "fi-cas-common", new Object[0]);
        }
        // Next, the statement date is checked against the latest balance adjustment for the same
        // org, account and currency, unless cs095 is true.
        DynamicObject balanceAdust = BalanceAdjustHelper.getLastBalanceAdjust(org, accountbank, currency);
        if (balanceAdust != null) {
            Date balanceAdjustBizDate = balanceAdust.getDate("bizdate");
            String billStatus = balanceAdust.getString("billstatus");
            boolean cs095Boolean = SystemParameterHelper.getParameterBoolean(org, "cs095");
            if (bookDate != null && balanceAdjustBizDate!= null && (DateUtils.formatString(bookDate,"yyyy-MM-dd").compareTo(DateUtils.formatString(balanceAdjustBizDate,"yyyy-MM-dd"))<=0) && !cs095Boolean) {
                // The action text depends on the two flags: isAdd wins over isUpdate, and with
                // both false the delete text is used.
                String actionName = isAdd ? ResManager.loadKDString("在此之前新增银行对账单", "AccountBankHelper_0", "fi-cas-common", new Object[0]) :isUpdate? ResManager.loadKDString("修改在此之前的银行对账单", "AccountBankHelper_16", "fi-cas-common", new Object[0]): ResManager.loadKDString("删除在此之前的银行对账单", "AccountBankHelper_1", "fi-cas-common", new Object[0]);
                // Unlike the journal messages, the first placeholder is the adjustment's business
                // date, not the statement date.
                return String.format(ResManager.loadKDString("%1$s已生成%2$s状态的余额调节表[%3$s], 不允许%4$s", "AccountBankHelper_2", "fi-cas-common", new Object[0]), DateUtils.formatString(balanceAdjustBizDate,"yyyy-MM-dd"),BillStatusEnum.SUBMIT.getValue().equals(billStatus)?ResManager.loadKDString("已提交", "CheckByHandHelper_5", "fi-cas-formplugin", new Object[0]):ResManager.loadKDString("已审批", "CheckByHandHelper_6", "fi-cas-formplugin", new Object[0]), balanceAdust.getString("billno"), actionName);
            }
        }
        return "";
    }

    /**
     * 根据组织获取账户过滤条件
     *
     * @param orgID
     * @return
     */
    @SdkDeprecated
    public static QFilter getAccountBankFilterByOrg(Long orgID) {
        // Delegates to the platform lookup-list filter for bd_accountbanks for this org, with no
        // extra property argument.
        return BaseDataServiceHelper.getLookUpListFilter("bd_accountbanks", orgID, (String)null);
    }

    /**
     * @param orgIDs
     * @return QFilter
     * @Description 传入组织id，根据权限分配，返回所有可用银行账号信息 <br>
     **/
    @SdkDeprecated
    public static QFilter getAccountBankFilterByOrg(Collection<Long> orgIDs) {
        // Passes true as the last argument of getBaseDataFilter; the overload below lets callers
        // choose that flag. The org ids are copied into a new list first.
        return  BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", new ArrayList<>(orgIDs), true);
    }

    public static QFilter getAccountBankFilterByOrg(Collection<Long> orgIDs,boolean isRemoveDup) {
        return BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", new ArrayList<>(orgIDs), isRemoveDup);
    }

    /**
     * 判断账户在该组织是否有分配权限。
     * @param orgId 组织id
     * @param acctBankId 银行账户id
     */
    public static boolean validateAccountAuthByOrg(long orgId, long acctBankId) {
        // Builds the org's assignment filter and narrows it to the one account id; any loaded
        // record means the org holds the permission.
        QFilter qFilter = AccountBankHelper.getAccountBankFilterByOrg(orgId);
        qFilter.and(new QFilter("id",QCP.equals, acctBankId));
        DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", "id",
                new QFilter[]{qFilter});
        return accountBanks.length > 0 ? Boolean.TRUE : Boolean.FALSE;
    }
    /**
     * 根据创建组织获取账户过滤条件
     *
     * @param orgId
     * @return
     */
    public static QFilter[] getCreateOrgAccountFilter(long orgId) {
        // Wraps the single org in a list so the createorg IN filter is used, paired with the
        // normal/closing status filter.
        return new QFilter[]{getCreateOrgFilter(Collections.singletonList(orgId)), getUsableFilter()};
    }

    /**
     * 根据创建组织获取账户过滤条件
     *
     * @param orgIds
     * @return
     */
    public static QFilter[] getCreateOrgAccountFilter(Collection<Long> orgIds) {
        return new QFilter[]{getCreateOrgFilter(orgIds), getUsableFilter()};
    }

    public static boolean isAuthorityAccount(DynamicObject accountBank, DynamicObject org) {
        // Permission here means ownership: true only when the org created the account, without
        // regard to assignment to other orgs. The account's createorg must be loaded.
        if(accountBank == null || org == null){
            return false;
        }
        if(org.getLong("id") == accountBank.getDynamicObject("createorg").getLong("id")){
            return true;
        }
        return false;
    }

    public static boolean isAuthorityAccount(DynamicObject accountBank, Long orgId) {
        if(accountBank == null){
            return false;
        }
        // orgId must be non-null; the primitive id is boxed, so Long.equals compares the values.
        if(orgId.equals(accountBank.getDynamicObject("createorg").getLong("id"))){
            return true;
        }
        return false;
    }

    /**
     * @return 账号使用组织
     * @Description 根据银行账号id，获取账号分配组织信息 <br>
     **/
    @SdkDeprecated
    public static Set<Long> getUserAuthorityOrgs(Long accountBankId) {
        // 从中间表获取账号使用组织信息
        StringBuilder sql = new StringBuilder();
        // The id is bound as a parameter; only the assignment table is read, so orgs from the
        // unassignment history are not included (getUseAuthorityOrg reads both).
        sql.append("select fuseorgid from ").append("t_bd_accountbanks_u").append(" where fdataid= ?");
        // The entity metadata supplies the DB route key, so the raw SQL runs on the database that
        // holds bd_accountbanks.
        final BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType("bd_accountbanks");

        ResultSetHandler<Set<Long>> action = new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> list = new HashSet<>(10);
                while (rs.next()) {
                    list.add(rs.getLong("fuseorgid"));
                }
                return list;
            }
        };
        Set<Long> result = DB.query(DBRoute.of(dt.getDBRouteKey()), sql.toString(),
                new Object[]{accountBankId}, action);
        return result;
    }

    /**
     * @return 账号使用组织
     * @Description 根据银行账号id，获取账号分配组织信息 <br>
     **/
    public static Map<Long, Set<Long>> getUserAuthorityOrgsByAccIds(Set<Long> accountBankId) {
        // Delegates with a null org set.
        return getUserAuthorityOrgsByAccIds(accountBankId, null);
    }

    public static Map<Long, Set<Long>> getUserAuthorityOrgsByAccIds(Set<Long> accountBankId, Set<Long> orgIds) {
        // 从中间表获取账号使用组织信息
        StringJoiner stringJoiner = new StringJoiner(",");
        // Ids are joined with commas into the IN clause, e.g. {10, 11} gives fdataid in (10,11).
        for (Long accountBank : accountBankId) {
            stringJoiner.add(String.valueOf(accountBank));
        }
        String ksql = "select fuseorgid,fdataid from " + "t_bd_accountbanks_u"
                + "  where fdataid in (" + stringJoiner + ")";
        final BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType("bd_accountbanks");

        ResultSetHandler<Map<Long, Set<Long>>> action = new ResultSetHandler<Map<Long, Set<Long>>>() {
            @Override
            public Map<Long, Set<Long>> handle(ResultSet rs) throws Exception {
                Map<Long, Set<Long>> mapOfAccAndOrg = new HashMap<>();
                while (rs.next()) {
                    Long dataid = rs.getLong("fdataid");
                    Long useorgid = rs.getLong("fuseorgid");
                    // Rows are grouped per account id; an account with no assignment rows gets no
                    // key in the map.
                    Set<Long> orgIdSet = mapOfAccAndOrg.computeIfAbsent(dataid, k -> new HashSet<>());
                    orgIdSet.add(useorgid);
                }
                return mapOfAccAndOrg;
            }
        };
        return DB.query(DBRoute.of(dt.getDBRouteKey()), ksql, action);
    }

    /**
     * @return 账号使用组织
     * @Description 根据银行账号id，获取账号分配组织信息 <br>
     **/
    public static Set<Long> getUserOrgsByAccIds(Object[] accountBankId) {
        // 从中间表获取账号使用组织信息
        StringJoiner stringJoiner = new StringJoiner(",");
        // Accepts any id objects, each written with String.valueOf into the IN list.
        for (Object accountBank : accountBankId) {
            stringJoiner.add(String.valueOf(accountBank));
        }
        String ksql = "select fuseorgid,fdataid from " + "t_bd_accountbanks_u"
                + "  where fdataid in (" + stringJoiner + ")";
        final BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType("bd_accountbanks");

        ResultSetHandler<Set<Long>> action = new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                // Use orgs of all given accounts are merged into one set, so which account an org
                // came from is not kept.
                Set<Long> list = new HashSet<>(10);
                while (rs.next()) {
                    list.add(rs.getLong("fuseorgid"));
                }
                return list;
            }
        };
        return DB.query(DBRoute.of(dt.getDBRouteKey()), ksql, action);
    }

    /**
     * @return 账号使用组织
     * @Description 根据银行账号id，获取账号分配组织信息 <br>
     **/
    public static Map<Long, Set<Long>> getUseOrgsByAccIds(Object[] accountBankId) {
        // 从中间表获取账号使用组织信息
        StringJoiner stringJoiner = new StringJoiner(",");
        for (Object accountBank : accountBankId) {
            stringJoiner.add(String.valueOf(accountBank));
        }
        String ksql = "select fuseorgid,fdataid from " + "t_bd_accountbanks_u"
                + "  where fdataid in (" + stringJoiner + ")";
        final BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType("bd_accountbanks");

        ResultSetHandler<Map<Long, Set<Long>>> action = new ResultSetHandler<Map<Long, Set<Long>>>() {
            @Override
            public Map<Long, Set<Long>> handle(ResultSet rs) throws Exception {
                Map<Long, Set<Long>> map = new HashMap<>(16);
                while (rs.next()) {
                    Long accountId = rs.getLong("fdataid");
                    Long orgId = rs.getLong("fuseorgid");

                    // Same grouping as getUserAuthorityOrgsByAccIds, done by hand: the first row
                    // of an account creates its set.
                    Set<Long> orgIds = map.get(accountId);
                    if (orgIds == null) {
                        orgIds = new HashSet<>(16);
                        map.put(accountId, orgIds);
                    }
                    orgIds.add(orgId);
                }
                return map;
            }
        };
        return DB.query(DBRoute.of(dt.getDBRouteKey()), ksql, action);
    }


    /**
     * @Description 根据账户创建组织获取银行账户信息
     **/
    public static DynamicObject[] getAccountBanksByCreateOrg(Long orgID) {
        // Accounts created by the org in normal or closing status, with only the listed properties
        // loaded.
        QFilter[] qFilter = AccountBankHelper.getCreateOrgAccountFilter(orgID);
        return BusinessDataServiceHelper.load("bd_accountbanks", "id,company,openorg,createorg,bankaccountnumber", qFilter);
    }

    /**
     * @Description 获取虚拟账户信息
     **/
    public static Set<Long> getVirtualBankIds(Set<Long> acctBankIds) {
        // Returns the subset of the given ids whose isvirtual flag is set; ids without a record
        // drop out.
        QFilter qFilter = new QFilter("id", QCP.in, acctBankIds);
        QFilter qVirtual = new QFilter("isvirtual", QCP.equals, "1");
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{qFilter, qVirtual});
        Set<Long> isVirtualBankIds = new HashSet<>(accounts.size());
        for (DynamicObject account : accounts) {
            Long id = account.getLong("id");
            isVirtualBankIds.add(id);
        }
        return isVirtualBankIds;
    }

    /**
     * Result keys come in two forms: the plain account id mapped to false when the account fails
     * outright, and accountId_orgId mapped to true for each org that may use it.
     */
    public static Map<String,Boolean> isEntrustCanUseAccounts(Set<Long> orgIds,Set<Long> acctBankIds,Map<Long, Set<Long>> accBankIdAndOrgIdMap) {
        Map<String,Boolean> accBankBoolMap = new HashMap<>();
        // First step: closed accounts and ids without a record fall out of this query and are then
        // marked false under the plain account id.
        QFilter qFilter = new QFilter("id", QCP.in, acctBankIds);
        QFilter notClosedFilter = new QFilter("acctstatus", QCP.not_equals, "closed");
        QFilter accountFilter=  qFilter.and(notClosedFilter);
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountbanks", "id,company,acctstatus", accountFilter.toArray());
        Set<Long> theNextacctBankIds = accounts.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        log.info(" acctstatus  theNextacctBankIds is:{}" ,SerializationUtils.toJsonString(theNextacctBankIds));
        for(Long bankId :acctBankIds){
            if(!theNextacctBankIds.contains(bankId)){
                accBankBoolMap.put(String.valueOf(bankId),false);
            }
        }
        if(theNextacctBankIds.size()>0){
            // Second step, direct assignment: accounts assigned to a requested org get
            // accountId_orgId true; accounts with no use org, or with any use org outside the
            // requested set, come back in theLastSet for the relation route.
            Set<Long>  theLastSet =  validateAccountAuthByOrgs( orgIds,theNextacctBankIds ,accBankBoolMap ,Boolean.FALSE,new HashMap<>());
            log.info(" acctstatus  theLastSet is:{}" ,SerializationUtils.toJsonString(theLastSet));
            log.info(" acctstatus  orgIds after validateAccountAuthByOrgs is:{}" ,SerializationUtils.toJsonString(orgIds));
            // Third step, only for accounts left over: map each requested org to the toorg of its
            // preset accounting2capital relation, then check these accounts against the toorgs.
            if(theLastSet.size()>0){
                Map<Long, DynamicObject> orgIdAndToorgMap = new HashMap<>();
                Map<Long,Long> orgIdAndFromOrgIdMap= new HashMap<>();
                QFilter fromOrgFilter = new QFilter("fromorg", QCP.in, orgIds);
                QFilter numberFilter = new QFilter("typerelation.number", QCP.equals, "accounting2capital");
                QFilter isPreSetFilter = new QFilter("typerelation.ispreset", QCP.equals, "1");
                QFilter[] qFilters = fromOrgFilter.and(numberFilter).and(isPreSetFilter).toArray();
                getToorgData(orgIdAndToorgMap, orgIdAndFromOrgIdMap, qFilters);
               if(orgIdAndFromOrgIdMap.size()>0){
                   Set<Long> toorgPkSet = orgIdAndFromOrgIdMap.keySet();
                   // In this final pass a match through a toorg is recorded both under the
                   // requesting fromorg and under the toorg id, and accounts with no use org at
                   // all become false.
                   Set<Long> resultSet = validateAccountAuthByOrgs(toorgPkSet, theLastSet, accBankBoolMap,Boolean.TRUE,orgIdAndFromOrgIdMap);
                   log.info("resultSet size is:{}",resultSet.size());
               }else{
                   // Without any relation none of the remaining accounts can be reached, so each
                   // gets a plain false key; a key already set to true for a direct org stays in
                   // the map beside it.
                   for(Long accBankId: theLastSet){
                       accBankBoolMap.put(String.valueOf(accBankId), false);
                   }
               }
            }
        }
        return accBankBoolMap;
    }

    private static void getToorgData(Map<Long, DynamicObject> orgIdAndToorgMap, Map<Long, Long> orgIdAndFromOrgIdMap, QFilter[] qFilters) {
        // Relations are loaded from cache and grouped by fromorg id; only the first relation of
        // each fromorg is kept.
        Map<Object, DynamicObject> orgRelations = BusinessDataServiceHelper.loadFromCache("bos_org_orgrelation", "toorg,fromorg", qFilters);
        Map<Long, List<DynamicObject>> orgIdSet = orgRelations.values().stream().collect(Collectors.groupingBy(e -> e.getDynamicObject("fromorg").getLong("id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : orgIdSet.entrySet()) {
            DynamicObject data = entry.getValue().get(0);
            orgIdAndToorgMap.put(entry.getKey(), data);
            // The second map is keyed by toorg and points back to fromorg, so if two fromorgs
            // share a toorg, the one handled later overwrites the earlier.
            orgIdAndFromOrgIdMap.put(data.getDynamicObject("toorg").getLong("id"),entry.getKey());
        }
    }

    /**
     * 判断账户在该组织是否有分配权限。
     * @param orgIds 组织id
     * @param acctBankIds 银行账户id
     */
    public static Set<Long> validateAccountAuthByOrgs(Set<Long> orgIds,Set<Long> acctBankIds ,Map<String,Boolean> accBankBoolMap,Boolean isLasTime ,Map<Long,Long> orgIdAndFromOrgIdMap) {
        // isLasTime false is the first pass, where failures are collected in the returned set.
        // isLasTime true is the relation pass, where nothing is added to the set and accounts
        // without any use org are marked false.
        Set<Long>  theLastSet= new HashSet<>();
        //批量查询银行账户的使用组织数据
        Map<Long, Set<Long>> billAndDetailBenaMap = AccountBankHelper.getUserAuthorityOrgsByAccIds(acctBankIds, orgIds);
        log.info(" acctstatus  billAndDetailBenaMap is:{}" ,SerializationUtils.toJsonString(billAndDetailBenaMap));      //循环判断银行账户信息权限
        for(Long accountBankId : acctBankIds){
            Set<Long> datas = billAndDetailBenaMap.get(accountBankId);
            if(null != datas){
                for(Long orgId :datas){
                    // In the relation pass a use org that is a mapped toorg also grants the
                    // account to its fromorg; e.g. account 5 used by org 30, with 30 mapped from
                    // 20, gives key 5_20 true.
                    if(isLasTime && orgIdAndFromOrgIdMap != null && orgIdAndFromOrgIdMap.size()> 0){
                        Long fromOrg = orgIdAndFromOrgIdMap.get(orgId);
                        if(fromOrg != null){
                            String keyStr = accountBankId+"_"+fromOrg;
                            accBankBoolMap.put(keyStr,true);
                        }
                    }
                    // A use org in the passed set gives accountId_orgId true. In the first pass an
                    // account with any other use org is queued as well, even when another of its
                    // use orgs already matched.
                    if(orgIds.contains(orgId)){
                        String keyStr = accountBankId+"_"+orgId;
                        accBankBoolMap.put(keyStr,true);
                    }else {
                        if(!isLasTime){
                            theLastSet.add(accountBankId);}
                    }
                }
            }else{
                if(!isLasTime){
                    theLastSet.add(accountBankId);
                } else {
                    accBankBoolMap.put(String.valueOf(accountBankId), false);
                }
            }
        }
        log.info("返回信息theLastSet:{}" ,SerializationUtils.toJsonString(theLastSet));
        return theLastSet;

    }
    /**
     * 提交前校验
     * @param id
     * @return
     */
    public static String commitBeiValidate(Long id){
        // A null or zero id passes with null, so bills without an account get no message.
        if(Objects.isNull(id) || id.compareTo(0L)==0){
            return null;
        }
        // Reads the am_accountbank record from cache; a missing record also passes with null.
        DynamicObject account= BusinessDataServiceHelper.loadSingleFromCache(id, "am_accountbank");
        if(EmptyUtil.isEmpty(account)){
            return null;
        }
        //开户行类别为财务公司的账户直接通过校验
        if("3".equals(account.getString("finorgtype"))){
            return null;
        }
        String bankFunc = account.getString("bebankfunc");
        // bebankfunc is text holding function codes; containing pay together with a set
        // issetbankinterface flag passes, and any other account gets the message.
        if (StringUtils.isNotEmpty(bankFunc) && bankFunc.contains("pay") && account.getBoolean("issetbankinterface")) {
            return null;
        }
        return ResManager.loadKDString("账户开通银企接口且勾选了支付功能或者账户开户行类别为财务公司才能提交银企。",
                                       "AccountBankHelper_8", "fi-cas-common", new Object[0]);
    }
    /**
     * 银行账号管理列表界面转账跳转过来带过来的参数
     * @param listShowParameter
     * @param commonFilterColumns
     * @param pageCache
     */
    public static void initOrgForAccountManagerTransfer(ListShowParameter listShowParameter, List<FilterColumn> commonFilterColumns , IPageCache pageCache) {
        Map<String, Object> customParams = listShowParameter.getCustomParams();
        // Runs only when the page cache has no marker yet and the list was opened with the
        // FROM_ACCOUNT_TRADE parameter. It sets no marker itself, so it must be called before
        // initForAccountManagerTransfer, which sets the marker and removes the parameter.
        if(pageCache.get(FROM_ACCOUNT_TRADE) == null && customParams!= null && customParams.containsKey(FROM_ACCOUNT_TRADE)){
            for(FilterColumn filterColumn : commonFilterColumns){
                // Every filter column is cast to CommonFilterColumn, so the list must contain only
                // that type.
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String  fieldName = commonFilterColumn.getFieldName();
                if("org.id".equals(fieldName) && customParams.containsKey("org")) {
                    if(customParams.containsKey(FROM_ACCOUNT_ASSIGN_CANCEL)){
                        // With the assign-cancel flag, the org parameter is a JSON array parsed
                        // into a set of id strings, all of which become defaults; otherwise its
                        // text is used as the single default.
                        Set<String> orgIds = (Set<String>) SerializationUtils.fromJsonString(customParams.get("org").toString(), HashSet.class);
                        commonFilterColumn.setDefaultValues(orgIds.toArray(new Object[0]));
                    }else {
                        commonFilterColumn.setDefaultValues(new Object[]{customParams.get("org").toString()});
                    }
                }
            }
        }
    }

    /**
     * 银行账号管理列表界面转账跳转过来带过来的参数
     * @param listShowParameter
     * @param commonFilterColumns
     * @param pageCache
     */
    public static void initForAccountManagerTransfer(ListShowParameter listShowParameter, List<FilterColumn> commonFilterColumns , IPageCache pageCache) {
        Map<String, Object> customParams = listShowParameter.getCustomParams();
        if(pageCache.get(FROM_ACCOUNT_TRADE) == null && customParams!= null && customParams.containsKey(FROM_ACCOUNT_TRADE)){
            // The marker set here and the parameter removed below make the defaults apply only on
            // the first call for this page.
            pageCache.put(FROM_ACCOUNT_TRADE,"1");
            for(FilterColumn filterColumn : commonFilterColumns){
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String  fieldName = commonFilterColumn.getFieldName();
                // A switch on a null String throws, so every column needs a field name; columns
                // with other names are left untouched.
                switch (fieldName){
                    case "bizdate" :
                        if(customParams.containsKey("bizdate")){
                            // bizdate is cast to String, so the parameter must be passed as text.
                            commonFilterColumn.setDefaultValue((String)customParams.get("bizdate"));
                        }
                        break;
                    // Both account column names take the same accountbank parameter.
                    case "accountbank.id" :
                    case "bankaccount.id" :
                        if(customParams.containsKey("accountbank")){
                            commonFilterColumn.setDefaultValue(customParams.get("accountbank").toString());                        }
                        break;
                    // The period.name column receives the periodId parameter value.
                    case "period.name" :
                        if(customParams.containsKey("periodId")){
                            commonFilterColumn.setDefaultValue(customParams.get("periodId").toString());
                        }
                        break;
                }
            }
            customParams.remove(FROM_ACCOUNT_TRADE);
        }
    }

    public static QFilter getUseAuthAccountBankFilterByOrg(Collection<Long> orgIDs) {
        // Accounts the orgs may use now by assignment, or that appear for those orgs in the
        // unassignment history table.
        return getAccountBankFilterByOrg(orgIDs).or(getAccountBankHistoryUseOrgFilter(orgIDs));
    }

    public static QFilter getAccountBankHistoryUseOrgFilter(Collection<Long> orgIDs) {
        StringJoiner orgIdJoiner = new StringJoiner(",");
        orgIDs.stream().map(String::valueOf).forEach(orgIdJoiner::add);
        // The subquery selects account ids from t_am_unassign_org_u whose fuseorgid is in the
        // joined org list, e.g. orgs {1, 2} give fuseorgid in (1,2).
        return QFilter.sqlExpress("id","in",
                "select faccountid from t_am_unassign_org_u where fuseorgid in (" + orgIdJoiner + ")");
    }

    public static Set<Long> getUseAuthorityOrg(Long accountBankId) {
        // 从中间表获取账号使用组织信息
        StringBuilder sql = new StringBuilder();
        // union all keeps duplicates from both tables; the HashSet below collapses them.
        sql.append("select fuseorgid from ").append("t_bd_accountbanks_u").append(" where fdataid = ? ");
        sql.append("union all ");
        sql.append("select fuseorgid from ").append("t_am_unassign_org_u").append(" where faccountid = ? ");
        final BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType("bd_accountbanks");

        ResultSetHandler<Set<Long>> action = new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> list = new HashSet<>(10);
                while (rs.next()) {
                    list.add(rs.getLong("fuseorgid"));
                }
                return list;
            }
        };
        // The id is bound twice, once for each select of the union.
        Set<Long> result = DB.query(DBRoute.of(dt.getDBRouteKey()), sql.toString(),
                new Object[]{accountBankId, accountBankId}, action);
        return result;
    }

    /**
     * @return 账号使用组织
     * @Description 根据银行账号id，获取账号分配组织信息 <br>
     **/
    public static Map<Long, Set<Long>> getUseAuthorityOrgByAccIds(Object[] accountBankId) {
        // 从中间表获取账号使用组织信息
        StringJoiner stringJoiner = new StringJoiner(",");
        Arrays.stream(accountBankId).map(String::valueOf).forEach(stringJoiner::add);
        // The second select renames faccountid to fdataid so one handler reads rows from both
        // tables.
        String ksql = "select fuseorgid,fdataid from " + "t_bd_accountbanks_u"
                + " where fdataid in (" + stringJoiner + ") " +
                "union all " +
                "select fuseorgid,faccountid as fdataid from " + "t_am_unassign_org_u"
                + " where faccountid in (" + stringJoiner + ") ";
        final BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType("bd_accountbanks");

        ResultSetHandler<Map<Long, Set<Long>>> action = new ResultSetHandler<Map<Long, Set<Long>>>() {
            @Override
            public Map<Long, Set<Long>> handle(ResultSet rs) throws Exception {
                Map<Long, Set<Long>> map = new HashMap<>(16);
                while (rs.next()) {
                    Long accountId = rs.getLong("fdataid");
                    Long orgId = rs.getLong("fuseorgid");

                    Set<Long> orgIds = map.get(accountId);

                    if (EmptyUtil.isEmpty(orgIds)) {
                        orgIds = new HashSet<>(16);
                        map.put(accountId, orgIds);
                    }
                    orgIds.add(orgId);
                }
                return map;
            }
        };
        return DB.query(DBRoute.of(dt.getDBRouteKey()), ksql, action);
    }

    /**
     * 批量获取银行账户 与 银行账户下的 银行付款对接下的 预计开户日期<br>
     * 条件 银行账户有开通银企接口 &银行付款对接下的 勾选了 启用
     *
     * @param accountBanks
     * @param bankFunction
     * @return
     */
    public static Map<Long,Date> getAcctBankWithPredictDate(Set<Long> accountBanks,String bankFunction){
        // The query runs on am_accountbank; entry is its row collection, so one result row comes
        // per matching entry.
        String props = "id,issetbankinterface,entry,entry.e_predictopendate" ;
        // An account qualifies only with issetbankinterface set and an entry that is enabled and
        // has the requested bankFunction.
        QFilter filter_p = new QFilter("id",QCP.in,accountBanks)
                .and("issetbankinterface","=","1")
                .and("entry.e_enable","=","1")
                .and("entry.e_bankfunction","=",bankFunction);

        Map<Long,Date> acctBank_predictDate = new HashMap<>(accountBanks.size());

        DynamicObjectCollection objects = QueryServiceHelper.query("am_accountbank", props, filter_p.toArray());
        for(DynamicObject accountObj : objects){
            Date predictDate = accountObj.getDate("entry.e_predictopendate");
            // Entries without a predicted open date are skipped; if several matching entries of
            // one account have dates, the one read last overwrites the others.
            if(null != predictDate){
                // The date is passed through DateUtils.getDataFormat with true before it is
                // stored.
                predictDate = DateUtils.getDataFormat(predictDate,true);
                acctBank_predictDate.put(accountObj.getLong("id"),predictDate);
            }
        }
        return acctBank_predictDate;
    }

    /**
     * 批量获取银行账户 与 银行账户下的 银行付款对接下的 预计开户日期<br>
     * 条件 银行账户有开通银企接口 &银行付款对接下的 勾选了 启用
     *
     * @param accountBanks
     * @param bankFunction
     * @return
     */
    public static Map<String,Date> getAcctBankWithPredictDateS(Set<String> accountBanks,String bankFunction){
        // Same lookup as getAcctBankWithPredictDate, but matched and keyed by account number
        // instead of id.
        String props = "id,issetbankinterface,entry,entry.e_predictopendate,bankaccountnumber" ;
        QFilter filter_p = new QFilter("bankaccountnumber",QCP.in,accountBanks)
                .and("issetbankinterface","=","1")
                .and("entry.e_enable","=","1")
                .and("entry.e_bankfunction","=",bankFunction);

        Map<String, Date> acctBank_predictDate = new HashMap<>(accountBanks.size());

        DynamicObjectCollection objects = QueryServiceHelper.query("am_accountbank", props, filter_p.toArray());
        for(DynamicObject accountObj : objects){
            Date predictDate = accountObj.getDate("entry.e_predictopendate");
            if(null != predictDate){
                predictDate = DateUtils.getDataFormat(predictDate,true);
                acctBank_predictDate.put(accountObj.getString("bankaccountnumber"),predictDate);
            }
        }
        return acctBank_predictDate;
    }

    /**
     * 在账号过滤条件中添加结算类型过滤条件。<br>
     * @param parameter
     * @param settleType
     */
    public static void addSettleTypeFilter(ListFilterParameter parameter, DynamicObject settleType){
        if(parameter != null && settleType != null) {
            Long settTypeId = settleType.getLong("id");
            // An empty settlement type id adds neither filter nor sort.
            if(EmptyUtil.isNoEmpty(settTypeId)) {
                //账号的结算类型与指定结算类型相同或为空
                QFilter settleTypeFilter = new QFilter(AccountBankHelper.SETTLEMENTTYPE_ID_PROP, QCP.equals,
                    settTypeId).or(QFilter.isNull(AccountBankHelper.SETTLEMENTTYPE_ID_PROP));
                parameter.getQFilters().add(settleTypeFilter);
                //按结算类型倒序，放在原排序之前
                String orderBy = null;
                // The settlement-type sort goes first, e.g. an existing order number asc becomes
                // settlementtype.fbasedataid.id desc,number asc.
                if (EmptyUtil.isEmpty(parameter.getOrderBy())) {
                    orderBy = AccountBankHelper.SETTLEMENTTYPE_ID_PROP + " desc";
                } else {
                    orderBy = AccountBankHelper.SETTLEMENTTYPE_ID_PROP + " desc" + "," + parameter.getOrderBy();
                }
                parameter.setOrderBy(orderBy);
            }
        }
    }

    /**
     * 判断账户是否支持 结算类型
     * @param accountBank
     * @param settleType
     * @return
     */
    public static boolean inSettleType(DynamicObject accountBank,DynamicObject settleType){
        // A null account is false; a null settle type, or an account without settlement types, is
        // true, since an empty list means any type is supported.
        if(accountBank==null) return false;
        boolean result = true;
        if(settleType!=null){
            DynamicObjectCollection settlementypes = accountBank.getDynamicObjectCollection("settlementtype");
            if(settlementypes != null && !settlementypes.isEmpty()){
                Set<Long> acctSettleTypeIds = settlementypes.stream().map(settlementype -> settlementype.getDynamicObject("fbasedataid"). getLong("id")).collect(Collectors.toSet());
                long settleTypeId = settleType.getLong("id");
                result = acctSettleTypeIds.contains(settleTypeId);
            }
        }
        return result;
    }

    /**
     * 查询银行账户支持的结算方式 <br>
     * @param acctbankIds
     * @return
     */
    public static Map<Long,Set<Long>> queryAcctBankSettTypesMap(Set<Long> acctbankIds){
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // Null or empty input returns an empty map with no query.
        if(acctbankIds!=null && !acctbankIds.isEmpty()){
            QFilter qFilter = new QFilter("id", QCP.in, acctbankIds);
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryBankAcctSettTypeMap", "am_accountbank", "id,settlementtype.fbasedataid.id", qFilter.toArray(), null)){
                for (Row row : ds) {
                    // The DataSet yields one row per account and settlement type, grouped here per
                    // account id; it is closed when the loop ends.
                    Set<Long> settTypeIdSet = result.computeIfAbsent(row.getLong("id"),k-> new HashSet<>(16));
                    settTypeIdSet.add(row.getLong("settlementtype.fbasedataid.id"));
                }
            }
        }
        return result;
    }

    /**
     * 增加银行账户_结算方式的过滤 <br>
     * 若acctBank没有维护结算方式，说明账号支持全部的结算方式/任意的结算方式。
     * @param parameter
     * @param acctBank
     */
    public static void addSettleTypeFilterByAcctBank(ListFilterParameter parameter,DynamicObject acctBank){
        if(parameter != null && acctBank != null) {
            DynamicObjectCollection settlementypes = acctBank.getDynamicObjectCollection("settlementtype");
            // With no settlement types on the account, no filter is set and every type stays
            // selectable; otherwise the list is limited to the account's type ids through
            // setFilter.
            if(settlementypes != null && !settlementypes.isEmpty()) {
                Set<Long> idSet = new HashSet<>(16);
                for(DynamicObject settlementype : settlementypes) {
                    idSet.add(((DynamicObject) settlementype.get("fbasedataid")).getLong("id"));
                }
                QFilter settleIdQf = new QFilter("id", QCP.in, idSet);
                parameter.setFilter(settleIdQf);
            }
        }
    }
}
