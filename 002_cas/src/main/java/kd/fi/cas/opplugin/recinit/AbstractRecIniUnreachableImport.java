/*
 * Turns one batch of imported rows into unreached items grouped by organisation number, then hands
 * them to a subclass to save. save reads each row's org, bank account and currency numbers and
 * loads the matching records in one query per entity. It also loads the open reconciliation
 * initialisations of those orgs and passes everything to saveData in a SaveParameter. Errors
 * collected through addErrMessage, both before and during saveData, are then mapped back to import
 * rows: a message fails every row of each org whose number it quotes.
 */
package kd.fi.cas.opplugin.recinit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 对账初始化未达项导入的公共部分：把导入行按组织编码分组，查出编码对应的组织、账户、币别和未结束的对账初始化，
 * 交给子类生成并保存未达项；子类报告的错误记在对应组织的导入行上。
 */
public abstract class AbstractRecIniUnreachableImport extends BatchImportPlugin {

    protected static final int COLLECTION_CAPACITY = 16;

    /**
     * Shared between addErrMessage, which saveData may call any number of times, and save, which
     * reads the list after saveData returns and empties it at the end so the next batch on the
     * same instance starts with no errors.
     */
    private final List<String> errMessages = new ArrayList<>();

    /**
     * 未达项类型，如 bank
     */
    protected abstract String businessType();

    /**
     * 生成并保存未达项，返回处理过的组织编码
     */
    protected abstract List<String> saveData(SaveParameter saveParameter);

    /**
     * A message only fails rows if it contains an org number wrapped in the quotes “ and ”, for
     * example “ORG1”; a message that quotes no org number is dropped without failing any row.
     */
    protected void addErrMessage(String message) {
        errMessages.add(message);
    }

    /**
     * Rate from the entry currency to the org's standard currency on the business date.
     */
    protected BigDecimal getExchangeRate(long orgId, long currencyId, Date bizDate) {
        // When the org has no standard currency the target id passed on is null, and the rate is
        // whatever BaseDataHelper returns for that.
        DynamicObject baseCurrency = SystemStatusCtrolHelper.getStandardCurrency(orgId);
        Long baseCurrencyId = baseCurrency == null ? null : baseCurrency.getLong("id");
        return BaseDataHelper.getExchangeRate(currencyId, baseCurrencyId, orgId, bizDate);
    }

    /**
     * The rows are unreached items, not bills of the import form: they are saved by saveData, and
     * every error collected there fails the rows it names.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Keyed by org number in order of first appearance. Each value is the list of entry maps
        // from every row of that org, so two import rows of the same org share one list.
        Map<String, Object> unReachData = new LinkedHashMap<>();
        Map<String, List<Integer>> orgRows = new HashMap<>();
        Set<String> orgNumbers = new HashSet<>();
        Set<String> bankNumbers = new HashSet<>();
        Set<String> currencyNumbers = new HashSet<>();
        for (ImportBillData data : rowdatas) {
            JSONObject json = data.getData();
            String orgNumber = json.getJSONObject("org").getString("number");
            orgNumbers.add(orgNumber);
            // Row numbers kept for logging are one-based: a row with data index 0 is logged and
            // failed as row 1.
            orgRows.computeIfAbsent(orgNumber, k -> new ArrayList<>()).add(data.getDataIndex() + 1);
            List<Map<String, Object>> entries = (List<Map<String, Object>>) unReachData.computeIfAbsent(orgNumber, k -> new ArrayList<Map<String, Object>>());
            JSONArray rows = json.getJSONArray("entryentity");
            // A row with no entryentity array adds no entries, but its org still gets an empty
            // list and its row number is still recorded.
            for (int i = 0; rows != null && i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Map<String, Object> entry = new HashMap<>();
                String bankNumber = row.getJSONObject("accountbank").getString("bankaccountnumber");
                String currencyNumber = row.getJSONObject("currency").getString("number");
                // The account and currency numbers are pooled across all orgs, so the loaded maps
                // are not split by org; matching an account to its org is left to saveData.
                bankNumbers.add(bankNumber);
                currencyNumbers.add(currencyNumber);
                entry.put("bankNumber", bankNumber);
                entry.put("currencyNumber", currencyNumber);
                entry.put("bookdate", row.getDate("bookdate"));
                entry.put("bizdate", row.getDate("bizdate"));
                entry.put("description", row.getString("description"));
                entry.put("debitamount", row.getBigDecimal("debitamount"));
                entry.put("creditamount", row.getBigDecimal("creditamount"));
                entries.add(entry);
            }
        }
        SaveParameter saveParameter = new SaveParameter();
        saveParameter.setUnReachData(unReachData);
        // Each map is keyed by the value of the field used in the query: orgs and currencies by
        // number, bank accounts by bankaccountnumber.
        saveParameter.setNumberRelateOrg(loadByNumber("bos_org", "id,number,name", "number", orgNumbers));
        saveParameter.setNumberRelateBank(loadByNumber("am_accountbank", "id,number,name,bankaccountnumber,createorg", "bankaccountnumber", bankNumbers));
        saveParameter.setNumberRelateCurrency(loadByNumber("bd_currency", "id,number,name", "number", currencyNumbers));
        Map<Long, DynamicObject> orgRelateRecInit = new HashMap<>();
        // Only initialisations not finished yet take unreached items.
        DynamicObject[] recInits = BusinessDataServiceHelper.load("cas_rec_init", "id,org,initperiod,isfinishinit",
                new QFilter[]{new QFilter("org.number", "in", orgNumbers), new QFilter("isfinishinit", "=", Boolean.FALSE)});
        // Keyed by org id. If an org had more than one unfinished initialisation, the one loaded
        // last replaces the earlier ones.
        for (DynamicObject recInit : recInits) {
            orgRelateRecInit.put(recInit.getDynamicObject("org").getLong("id"), recInit);
        }
        saveParameter.setOrgRelateRecInit(orgRelateRecInit);
        // Unknown orgs are reported and dropped from unReachData before saveData runs, so the
        // subclass only sees orgs found in bos_org. Their rows still fail through the message loop
        // below.
        for (String orgNumber : orgNumbers) {
            if (!saveParameter.getNumberRelateOrg().containsKey(orgNumber)) {
                addErrMessage(String.format(ResManager.loadKDString("组织编码：“%1$s”不存在。", "AbstractRecIniUnreachableImport_0", "fi-cas-opplugin"), orgNumber));
                unReachData.remove(orgNumber);
            }
        }
        List<String> successOrgNumbers = saveData(saveParameter);
        // The org number is matched with both quotes around it, so a message about “ORG12” does
        // not fail the rows of ORG1. A message quoting two org numbers fails the rows of both.
        for (String message : errMessages) {
            for (Map.Entry<String, List<Integer>> orgRow : orgRows.entrySet()) {
                if (message.contains("“" + orgRow.getKey() + "”")) {
                    orgRow.getValue().forEach(index -> logger.log(index, message).fail());
                }
            }
        }
        errMessages.clear();
        // The result is a success even when rows failed; failures reach the user only through the
        // per-row logger entries above.
        return ApiResult.success(successOrgNumbers);
    }

    /**
     * When two records share a value of numberField, the one loaded later overwrites the earlier
     * one in the map.
     */
    private static Map<String, DynamicObject> loadByNumber(String entity, String fields, String numberField, Set<String> numbers) {
        Map<String, DynamicObject> result = new HashMap<>();
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, fields, new QFilter[]{new QFilter(numberField, "in", numbers)});
        for (DynamicObject obj : objs) {
            result.put(obj.getString(numberField), obj);
        }
        return result;
    }
}
