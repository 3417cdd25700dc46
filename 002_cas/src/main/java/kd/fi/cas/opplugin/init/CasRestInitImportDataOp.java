/*
 * Batch import plugin for cash initialisation data that fills in period and account references on
 * every imported row before the base save runs. It first collects the orgs of the rows and loads
 * each org's initialisation periods, keyed by org number. For each row it writes the current
 * period as both the reset-balance period and the current period, and writes the start period. It
 * then resolves the bank or cash account numbers of the row's entries into display text, a type
 * and the opening org. The row JSON is changed in place, so the later save sees the added values.
 */
package kd.fi.cas.opplugin.init;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.InitCashHelper;

public class CasRestInitImportDataOp extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(CasRestInitImportDataOp.class);
    /**
     * Initial size for the small reference maps, which each hold two entries.
     */
    private static final Integer INIT_CAPACITY = 4;

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Enrichment must run before super.save so that the base import receives the filled period
        // and account references.
        saveData(rowdatas, logger);
        return super.save(rowdatas, logger);
    }

    /**
     * 根据导入的数据补充期间与账户信息
     */
    public void saveData(List<ImportBillData> rowdatas, ImportLogger logger){
        List<Long> orgIds = InitCashHelper.getOrgIds(rowdatas);

        // With no orgs, or with no initialisation data below, nothing is filled in and only a
        // warning is logged; the rows still reach super.save unchanged.
        if(orgIds.size() == 0){
            LOGGER.warn("CasRestInitImportDataOp： cannot fetch information of origin");
            return;
        }

        // Keyed by org number; each value is a map whose "current" and "start" entries are period
        // objects.
        Map<String, Object> periodMap = InitCashHelper.getCashInit(orgIds);

        if(periodMap.size() == 0){
            LOGGER.warn("CasRestInitImportDataOp： cannot fetch information of cash");
            return;
        }

        for (ImportBillData data : rowdatas) {
            //获取当前的单据所包含的内容
            JSONObject jsonData = data.getData();
            // Reads the org reference as it came from the import file and looks up that org's
            // periods by its number.
            Map<String, String> org = (Map<String, String>)jsonData.get("org");
            String orgNum = org.get("number");
            Map<String, Object> period = (Map<String, Object>)periodMap.get(orgNum);

            //重置初始余额期间(使用当前期间)
            setRestPeriod(period, jsonData);

            //结束初始化期间
            setCurrentPeriod(period, jsonData);
            //启用期间
            setStartPeriod(period, jsonData);
            //现金账户信息, 银行账户信息
            setAccountInfo(data, logger);
        }
    }

    /**
     * 设置账户的账户信息
     */
    private void setAccountInfo(ImportBillData data, ImportLogger logger){
        // Works in two passes. The first gathers all account numbers so that accounts load in two
        // batched queries rather than one per row. The second fills each entry from the loaded
        // maps.
        JSONObject jsonData = data.getData();
        JSONArray entryEntities = jsonData.getJSONArray("entryentity");
        Set<String> bankNumbers = new HashSet<>(entryEntities.size());
        Set<String> cashNumbers = new HashSet<>(entryEntities.size());
        Map<String, DynamicObject> accountDynamicObjects = new HashMap<>(entryEntities.size());
        Map<String, DynamicObject> cashDynamicObjects = new HashMap<>(entryEntities.size());

        for (int i = 0; i < entryEntities.size(); i++) {
            JSONObject entryEntity = entryEntities.getJSONObject(i);
            // An entry that carries both references is collected only as a bank account here; the
            // second pass reports it.
            if (entryEntity.containsKey("bank_accountbank")) {
                JSONObject accountBank = entryEntity.getJSONObject("bank_accountbank");
                String accountBankNum = accountBank.getString("bankaccountnumber");
                bankNumbers.add(accountBankNum);
            } else if (entryEntity.containsKey("cash_accountcash")) {
                JSONObject cashAccount = entryEntity.getJSONObject("cash_accountcash");
                String cashAccountNum = cashAccount.getString("number");
                cashNumbers.add(cashAccountNum);
            }
        }
        DynamicObject[] accounts = AccountBankHelper.getAccountByNumbers(bankNumbers);
        for (DynamicObject account : accounts) {
            String number = account.getString("bankaccountnumber");
            accountDynamicObjects.put(number, account);
        }

        // Loads only id, name, number and openorg for the cash accounts whose numbers were
        // gathered.
        DynamicObject[] cashes = BusinessDataServiceHelper.load("cas_accountcash",
                "id,name,number,openorg", new QFilter[] {
                        new QFilter("number", "in", cashNumbers)
                });

        // Maps each loaded cash account by number so that entries can look it up in the second
        // pass.
        for (DynamicObject cash : cashes) {
            String number = cash.getString("number");
            cashDynamicObjects.put(number, cash);
        }

        for (int i = 0; i < entryEntities.size(); i++) {
            JSONObject entryEntity = entryEntities.getJSONObject(i);
            // dataIndex is zero-based, so adding 1 gives the row number shown in the import log.
            // The row is marked failed, but the bank branch below still runs for that entry.
            if (entryEntity.containsKey("bank_accountbank") && entryEntity.containsKey("cash_accountcash")) {
                String message = ResManager.loadKDString("同一行中【现金账户/银行账户】两个字段有且只有一个有值",
                    "CasRestInitImportDataOp_01", "fi-cas-opplugin", new Object[0]);
                logger.log(data.getDataIndex()+1, message).fail();
            }
            if (entryEntity.containsKey("bank_accountbank")) {
                JSONObject accountBank = entryEntity.getJSONObject("bank_accountbank");
                String accountBankNum = accountBank.getString("bankaccountnumber");
                DynamicObject account = accountDynamicObjects.get(accountBankNum);
                // An unknown account number leaves the entry without display text, type or opening
                // org.
                if (account == null) {
                    continue;
                }
                entryEntity.put("bank_bankaccountnumber", InitCashHelper.getAccountBankDisplay(account));
                entryEntity.put("type", "bank");

                // The opening org is written only when the account has one, as its primary key.
                DynamicObject openOrg = account.getDynamicObject("openorg");
                if (openOrg != null) {
                    entryEntity.put("bank_openorg", openOrg.getPkValue());
                }
            } else if (entryEntity.containsKey("cash_accountcash")) {
                JSONObject cashAccount = entryEntity.getJSONObject("cash_accountcash");
                String cashAccountNum = cashAccount.getString("number");
                DynamicObject cash = cashDynamicObjects.get(cashAccountNum);
                // An unknown cash account number leaves the entry unchanged, just as in the bank
                // branch.
                if (cash == null) {
                    continue;
                }
                entryEntity.put("cash_accountcashnumber", InitCashHelper.getAccountCashDisplay(cash));
                entryEntity.put("type", "cash");

                DynamicObject openOrg = cash.getDynamicObject("openorg");
                if (openOrg != null) {
                    entryEntity.put("bank_openorg", openOrg.getPkValue());
                }
            }
        }
    }

    private void setCurrentPeriod(Map<String, Object> period, JSONObject jsonData){
        // Nothing is written when the org has no current period, so any value already in the row
        // stays.
        DynamicObject periodCurrent = (DynamicObject)period.get("current");
        if(periodCurrent == null){
            return;
        }

        Map<String, Object> currentPeriodImport = new HashMap<>(INIT_CAPACITY);
        // The reference names "id" as the property to match on. For example, a current period with
        // id 1001 becomes {"importprop":"id","id":1001}.
        currentPeriodImport.put("importprop", "id");
        currentPeriodImport.put("id", periodCurrent.getLong("id"));
        jsonData.put("currentperiod", currentPeriodImport);
    }

    private void setStartPeriod(Map<String, Object> period, JSONObject jsonData){
        DynamicObject periodStart = (DynamicObject)period.get("start");
        if(periodStart == null){
            return;
        }

        // Same reference shape as the current period, built from the "start" entry.
        Map<String, Object> startPeriodImport = new HashMap<>(INIT_CAPACITY);
        startPeriodImport.put("importprop", "id");
        startPeriodImport.put("id", periodStart.getLong("id"));
        jsonData.put("startperiod", startPeriodImport);
    }

    private void setRestPeriod(Map<String, Object> period, JSONObject jsonData){
        // The reset-balance period is taken from the org's current period, not from a separate
        // entry.
        DynamicObject periodDynamic = (DynamicObject)period.get("current");
        if(periodDynamic == null){
            return;
        }
        Map<String, Object> newPeriodImport = new HashMap<>(INIT_CAPACITY);
        newPeriodImport.put("importprop", "id");
        newPeriodImport.put("id", periodDynamic.getLong("id"));

        // Any reset period supplied in the import file is discarded and replaced by the current
        // period reference.
        jsonData.remove("resetinitbalperiod");
        jsonData.put("resetinitbalperiod", newPeriodImport);
    }
}
