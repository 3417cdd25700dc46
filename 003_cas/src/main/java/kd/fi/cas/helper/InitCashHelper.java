/*
 * Supports cash management initialization: display text for bank and cash accounts, turning
 * imported rows' org numbers into ids, and loading cas_cashmgtinit and cas_rec_init records. The
 * display helpers reload a full record by id when the passed object lacks its number. For imports,
 * getOrgIds turns row org numbers into ids, and getCashInit loads the init records for those ids
 * keyed by org number. getCashInitByOrgs and getCashInitByOrg read through the business data
 * cache, while getCashInit loads directly.
 */
package kd.fi.cas.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *
 * 库存现金初始化业务辅助类
 *
 */
public class InitCashHelper {

    /** 列表初始化容量 */
    private static final Integer INIT_CAPACITY = 4;
    /**
     * Private constructor, because the class holds only static helpers.
     */
    private InitCashHelper() {}

    /**
     * 获取银行账户显示文本（账号、名称）
     * @param accountBank
     * @return
     */
    public static String getAccountBankDisplay(DynamicObject accountBank) {
        if(accountBank == null){
            return "";
        }
        // A null or whitespace bankaccountnumber marks the object as incomplete, so the bank
        // account is reloaded by its id. Both branches format the number, a newline, then the
        // name, e.g. "001\nBasic".
        if(accountBank.getString("bankaccountnumber") == null || accountBank.getString("bankaccountnumber").trim().equals("")){
            accountBank = AccountBankHelper.getAccountBankById(accountBank.getLong("id"));
            return accountBank.getString("bankaccountnumber") + "\n" + accountBank.getString("name");
        }else{
            return accountBank.getString("bankaccountnumber") + "\n" + accountBank.getString("name");
        }

    }


    /**
     * 获取现金账户显示文本（编码、名称）
     * @param accountCash
     * @return
     */
    public static String getAccountCashDisplay(DynamicObject accountCash) {
        if(accountCash == null){
            return "";
        }
        // Follows the same rule as the bank display: a blank number triggers a reload of the cash
        // account by id before the number-newline-name text is built.
        if(accountCash.getString("number") == null || accountCash.getString("number").trim().equals("")){
            accountCash = AccountCashHelper.getAccountCashById(accountCash.getLong("id"));
            return accountCash.getString("number") + "\n" + accountCash.getString("name");
        }else{
            return accountCash.getString("number") + "\n" + accountCash.getString("name");
        }
    }

    /**
     * 获取组织id列表
     * @param rowdatas
     * @return
     */
    public static List<Long> getOrgIds(List<ImportBillData> rowdatas) {
        // Each row must carry an org map. Its number is collected even when null, and rows are not
        // skipped.
        List<String> orgNumbers = new ArrayList(rowdatas.size());
        for (ImportBillData data : rowdatas) {
            JSONObject jsonData = data.getData();
            Map<String, String> org = (Map<String, String>) jsonData.get("org");
            String orgNum = org.get("number");
            orgNumbers.add(orgNum);
        }
        // Only an empty row list reaches this branch, since every row adds one entry above.
        if(orgNumbers.size() == 0){
            return new ArrayList<>(INIT_CAPACITY);
        }
        // The result follows the query, not the rows. Numbers repeated across rows give one id,
        // and unknown or disabled numbers give none, so rows with orgs A, A and a disabled B yield
        // one id.
        DynamicObjectCollection orgObjects = getOrgByNumbers(orgNumbers);
        List<Long> orgIds = new ArrayList(rowdatas.size());
        for (DynamicObject orgObject : orgObjects) {
            orgIds.add(orgObject.getLong("id"));
        }
        return orgIds;
    }

    /**
     * 获取现金初始化信息
     * @param orgIds
     * @return
     */
    public static Map<String, Object> getCashInit(List<Long> orgIds) {
        // Loads every init record for the given orgs and keys the result by org number. Each value
        // is a map whose keys type, current, start and exratetable hold the period type, current
        // period, start period and exchange rate table.
        QFilter qFilter = new QFilter("org", "in", orgIds);
        DynamicObject[] cashMgtInits = BusinessDataServiceHelper.load("cas_cashmgtinit", "org, currentperiod, startperiod, exratetable, periodtype", new QFilter[]{qFilter});
        Map<String, Object> result = new HashMap<>(cashMgtInits.length);
        for (DynamicObject cashInit : cashMgtInits) {
            Map<String, DynamicObject> cashInitMap = new HashMap<>();
            DynamicObject period = cashInit.getDynamicObject("currentperiod");
            DynamicObject sPeriod = cashInit.getDynamicObject("startperiod");
            DynamicObject org = cashInit.getDynamicObject("org");
            String orgNumber = org.getString("number");
            DynamicObject periodType = cashInit.getDynamicObject("periodtype");
            DynamicObject exRateTable = cashInit.getDynamicObject("exratetable");
            cashInitMap.put("type", periodType);
            cashInitMap.put("current", period);
            cashInitMap.put("start", sPeriod);
            cashInitMap.put("exratetable", exRateTable);
            // If two init records share an org number, the later one in load order replaces the
            // earlier.
            result.put(orgNumber, cashInitMap);
        }
        return result;
    }

    /**
     * 获取同组织、同期间的其他收款初始化单据
     * @param recInitId 收款初始化id
     * @param orgId 业务组织id
     * @param periodId 期间id
     * @return
     */
    public static DynamicObject getRecInit(Long recInitId, Long orgId, long periodId) {

        // Excluding recInitId finds a different receipt init in the same org and period. Only ids
        // are queried first, then the first match is fully loaded.
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId)
                , new QFilter("initperiod", "=", periodId)
                , new QFilter("id", "!=", recInitId)};
        DynamicObjectCollection recInitInfo = QueryServiceHelper.query("cas_rec_init", "id",filters);

        // Returns null when no other record exists. With several matches, only the first one
        // returned by the query is loaded.
        if(recInitInfo.size() == 0){
            return null;
        }else {
            return BusinessDataServiceHelper.loadSingle(recInitInfo.get(0).getLong("id"), "cas_rec_init");
        }

    }

    /**
     * 根据组织编码列表获取
     * @param numbers
     * @return
     */
    private static DynamicObjectCollection getOrgByNumbers(List<String> numbers) {
        // Only enabled orgs match, which is why getOrgIds can return fewer ids than there are
        // rows.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter numFilter = new QFilter("number", "in", numbers);
        return QueryServiceHelper.query("bos_org", "id,number,name,fisasset", new QFilter[]{enableFilter, numFilter});
    }

    public static Map<Long,DynamicObject> getCashInitByOrgs(Set<Long> orgIds){
        QFilter qFilter = new QFilter("org", "in", orgIds);
        Map<Object, DynamicObject> data = BusinessDataServiceHelper.loadFromCache("cas_cashmgtinit", "id, org, startperiod, currentperiod, isfinishinit, standardcurrency, exratetable, periodtype, resetbalance, resetbalperiod", new QFilter[] { qFilter });
        // Keys the result by the init's org id. When two records share an org, the merge function
        // keeps the first, so no duplicate-key exception is thrown.
        return data.values().stream().collect(Collectors.toMap(o -> o.getDynamicObject("org").getLong("id"), o -> o, (o1,o2)->o1));
    }

    /**
     * 查询实体 缓存
     * @return
     */
    public static DynamicObject getCashInitByOrg(Long orgId) {
        QFilter[] filters = new QFilter[] {
                new QFilter("org", "=", orgId)
        };
        // Filters on org alone and reads through the cache, unlike the direct load in getCashInit.
        return BusinessDataServiceHelper.loadSingleFromCache("cas_cashmgtinit", filters);
    }
}
