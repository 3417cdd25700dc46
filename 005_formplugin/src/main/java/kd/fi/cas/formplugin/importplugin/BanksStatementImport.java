/*
 * Validates one imported bank statement row and fills in its system fields before the import
 * framework saves it. beforeImportData stores the row in shared instance state, rejects override
 * imports that would overwrite a checked or archived statement, and then runs the verify chain.
 * That chain resolves the organization, then the bank account, then the currency, and then checks
 * the amounts and the business date. Only after every check passes does setDefaultValue write
 * creator, audit and time fields. Any exception is turned into an import log entry, and the method
 * returns false so the row is rejected.
 */
package kd.fi.cas.formplugin.importplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.formplugin.importplugin.importservice.ImportHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * Import plugin for bank statements.
 */
public class BanksStatementImport implements IImportPlugin {
    private static final Log logger = LogFactory.getLog(BanksStatementImport.class);
    /**
     * Holds the row currently being imported, replaced on each beforeImportData call. It is the
     * same map the caller passed in, so values that verifyAmount and setDefaultValue put here go
     * back to the caller.
     */
    private Map<String, Object> importData;
    /**
     * Bound to the cas_bankstatement entity and the current row. The verify methods use it to load
     * the base data the row references.
     */
    private ImportHelper service;
    /**
     * Possible values of the importtype option. Only the two override values trigger the overwrite
     * check in checkImportType.
     */
    protected static final String NEW = "new";
    protected static final String OVERRIDE = "override";
    protected static final String OVERRIDE_NEW = "overridenew";
    /**
     * Property list loaded for the bank account. verifyAccountBank reads createorg, isvirtual and
     * name from it, and verifyCurrency reads id, name, ismulcurrency and defaultcurrency, so
     * removing a property here breaks those checks.
     */
    private static final String accountBankFields = "id,name,number,ismulcurrency,defaultcurrency,org,bank,createorg,isvirtual";

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Both fields must be set before any helper runs, because every check reads the row and
        // the helper from them rather than from parameters.
        importData = data;
        service = new ImportHelper("cas_bankstatement", importData);
        try {
            // The cast sits inside the try, so a row that is not a JSONObject is rejected with a
            // stack-trace log instead of escaping the plugin.
            logger.info("银行对账单导入data:{}", ((JSONObject) data).toJSONString());
            // Order matters: the overwrite check and validation run first, and defaults are
            // written only once nothing has thrown.
            checkImportType(data, option);
            verifyData(data);
            setDefaultValue();
            return true;
        } catch (Exception e) {
            if (e instanceof KDBizException) {
                importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
            } else {
                importlogs.add(new ImportLogger.ImportLog(ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
            return false;
        }
    }

    /**
     * For override imports, rejects the row when a matching statement is already checked or archived.
     *
     * @param data
     * @param options
     */
    private void checkImportType(Map<String, Object> data, Map<String, Object> options) {
        Object importType = options.get("importtype");
        Object keyFields = options.get("KeyFields");
        if (OVERRIDE.equals(String.valueOf(importType)) || OVERRIDE_NEW.equals(String.valueOf(importType))) {
            // One filter is built for each key field configured for the override, so the query
            // matches statements that share the row's key values.
            List<String> overrideField = CasHelper.getOverrideField(keyFields);
            List<QFilter> filters = new ArrayList<>(overrideField.size());
            for (String field : overrideField) {
                if ("accountbank".equals(field)) {
                    // Reference fields arrive as a map whose importprop entry names the
                    // identifying property; the value is stored under that property name, so the
                    // lookup reads accountbankMap.get(propertyAccountbank).
                    Map<String, Object> accountbankMap = (Map) data.get("accountbank");
                    String propertyAccountbank = (String) accountbankMap.get("importprop");
                    QFilter filter = null;
                    // the account number is stored as bankaccountnumber on the account bank
                    if ("number".equals(propertyAccountbank)) {
                        filter = new QFilter("bankaccountnumber", "=", accountbankMap.get(propertyAccountbank));
                    } else {
                        filter = new QFilter(propertyAccountbank, "=", accountbankMap.get(propertyAccountbank));
                    }
                    // The first cached match supplies the primary key. When nothing matches, no
                    // filter is added for this field and the query relies on the remaining keys.
                    Map<Object, DynamicObject> accountBank = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", new QFilter[]{filter});
                    if (accountBank != null && !accountBank.isEmpty()) {
                        filters.add(new QFilter("accountbank", "=", accountBank.values().iterator().next().getPkValue()));
                    }
                } else if ("currency".equals(field)) {
                    Map<String, Object> currencyMap = (Map) data.get("currency");
                    String property = (String) currencyMap.get("importprop");
                    QFilter filter = new QFilter(property, "=", currencyMap.get(property));
                    Map<Object, DynamicObject> currency = BusinessDataServiceHelper.loadFromCache("bd_currency", new QFilter[]{filter});
                    if (currency != null && !currency.isEmpty()) {
                        filters.add(new QFilter("currency", "=", currency.values().iterator().next().getPkValue()));
                    }
                } else if ("org".equals(field)) {
                    Map<String, Object> orgMap = (Map) data.get("org");
                    String property = (String) orgMap.get("importprop");
                    QFilter filter = new QFilter(property, "=", orgMap.get(property));
                    Map<Object, DynamicObject> org = BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[]{filter});
                    if (org != null && !org.isEmpty()) {
                        filters.add(new QFilter("org", "=", org.values().iterator().next().getPkValue()));
                    }
                } else {
                    // Plain fields are compared by value; a null value adds no filter.
                    if (data.get(field) != null) {
                        filters.add(new QFilter(field, "=", data.get(field)));
                    }
                }
            }
            // If no key produced a filter, the check is skipped entirely rather than matching
            // every statement.
            if (!filters.isEmpty()) {
                // The status condition is added last so the query asks whether a statement with
                // the same keys exists that is already checked or archived.
                filters.add(new QFilter("ischeck", "=", "1").or(new QFilter("isarchive", "=", "1")));
                boolean exists = QueryServiceHelper.exists("cas_bankstatement", filters.toArray(new QFilter[0]));
                if (exists) {
                    throwException(ResManager.loadKDString("数据不允许被覆盖，对账单已被勾对或已归档。", "BankStatementDefaultValueDealOp_0", "fi-cas-formplugin"));
                }
            }
        }
    }

    /**
     * Fills creator, modifier, auditor and their dates from the business date and the current user.
     */
    private void setDefaultValue() throws ParseException {
        // verifyBizDate has already parsed this same string, so a missing or malformed bizdate is
        // rejected before this point.
        String strBizDate = (String) importData.get("bizdate");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date bizDate = format.parse(strBizDate);
        // The create, modify and audit times all take the business date rather than the current
        // time.
        importData.put("createtime", bizDate);
        importData.put("modifytime", bizDate);
        String userId = RequestContext.get().getUserId();
        // A single map holding only the current user's id is shared as the creator, modifier and
        // auditor reference.
        Map<String, String> mapUser = new HashMap<String, String>();
        mapUser.put("id", userId);
        importData.put("creator", mapUser);
        importData.put("modifier", mapUser);
        importData.put("auditdate", bizDate);
        importData.put("auditor", mapUser);
        importData.put("source", "3");

    }

    /**
     * Validates organization, bank account, currency, amounts and business date.
     *
     * @param data
     */
    private void verifyData(Map<String, Object> data) throws ParseException {
        // The organization comes first because the account check compares against its createorg
        // and the date check reads its start period. The account comes before the currency because
        // the allowed currencies come from the account.
        DynamicObject org = verifyOrg();
        DynamicObject accountBank = verifyAccountBank(org);
        verifyCurrency(accountBank);
        verifyAmount();
        verifyBizDate(org);
    }

    /**
     * Exactly one of debit and credit amount must be non-zero; sets the direction accordingly.
     */
    private void verifyAmount() {
        // A missing amount is treated as zero, so a row may fill only one of the two columns.
        Object debitamount = importData.get("debitamount");
        Object creditamount = importData.get("creditamount");
        boolean isDebit = false, isCredit = false;
        if (Objects.nonNull(debitamount)) {
            BigDecimal debit = BigDecimal.ZERO;
            try {
                // Going through String.valueOf accepts both numeric and text cells; text that is
                // not a number ends up in the catch and is reported instead of raising a
                // NumberFormatException.
                debit = new BigDecimal(String.valueOf(debitamount));
            } catch (Exception e) {
                throwException(ResManager.loadKDString("借方金额不为数值。", "BanksStatementImport_17", "fi-cas-formplugin"));
            }
            // compareTo ignores scale, so "0", "0.00" and 0 all count as zero here.
            if (BigDecimal.ZERO.compareTo(debit) != 0) {
                isDebit = true;
            }
        }
        if (Objects.nonNull(creditamount)) {
            BigDecimal cred = BigDecimal.ZERO;
            try {
                cred = new BigDecimal(String.valueOf(creditamount));
            } catch (Exception e) {
                throwException(ResManager.loadKDString("贷方金额不为数值。", "BanksStatementImport_18", "fi-cas-formplugin"));
            }
            if (BigDecimal.ZERO.compareTo(cred) != 0) {
                isCredit = true;
            }
        }
        // Example: debit 100 and credit 50 are both non-zero and rejected; debit 100 and credit 0
        // set direction "1"; both null or both zero reach the "at least one" error.
        if (isDebit && isCredit) {
            throwException(ResManager.loadKDString("借方金额、贷方金额只能一个不为0。", "BanksStatementImport_0", "fi-cas-formplugin"));
        }
        if (isDebit) {
            BigDecimal debit = new BigDecimal(String.valueOf(importData.get("debitamount")));
            if (BigDecimal.ZERO.equals(debit)) {
                throwException(ResManager.loadKDString("借方金额不能为0。", "BanksStatementImport_15", "fi-cas-formplugin"));
            }
            importData.put("direction", "1");  // debit
        } else {
            if (isCredit) {
                BigDecimal cred = new BigDecimal(String.valueOf(importData.get("creditamount")));
                if (BigDecimal.ZERO.equals(cred)) {
                    throwException(ResManager.loadKDString("贷方金额不能为0。", "BanksStatementImport_16", "fi-cas-formplugin"));
                }
                importData.put("direction", "2");       // credit
            } else {
                throwException(ResManager.loadKDString("借方金额、贷方金额至少有一个不为0。", "BanksStatementImport_1", "fi-cas-formplugin"));
            }
        }
    }

    /**
     * The business date must not be before the organization's start period.
     *
     * @param org
     * @throws ParseException
     */
    private void verifyBizDate(DynamicObject org) throws ParseException {
        // The organization was already resolved by verifyOrg, so it is not null here.
        long orgID = org.getLong("id");
        DynamicObject startPeriod = SystemStatusCtrolHelper.getStartPeriod(orgID);
        // throwException always throws, so startPeriod is non-null below.
        if (Objects.isNull(startPeriod)) {
            throwException(ResManager.loadKDString("组织“%s”没有设置启用期间，不能导入。", "BanksStatementImport_2", "fi-cas-formplugin"), org.getString("name"));
        }

        String strBizDate = (String) importData.get("bizdate");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date imptBizDate = format.parse(strBizDate);
        Date periodStartDate = startPeriod.getDate("begindate");
        // The comparison is strict, so a business date equal to the period's begin date is
        // accepted. Example: with begindate 2020-01-01, a bizdate of 2020-01-01 passes and
        // 2019-12-31 is rejected.
        if (imptBizDate.before(periodStartDate)) {
            throwException(ResManager.loadKDString("无法导入启用期间之前的数据。", "BanksStatementImport_3", "fi-cas-formplugin"));
        }
    }

    /**
     * The organization must exist and be initialized.
     *
     * @return the organization
     */
    private DynamicObject verifyOrg() {
        DynamicObject mainOrg = service.loadBasedata("org", 0);
        if (Objects.isNull(mainOrg)) {
            throwException(ResManager.loadKDString("系统找不到组织“%s”，不能导入。", "BanksStatementImport_4", "fi-cas-formplugin"), importData.get("org"));
        }
        // The primary key is cast to Long for the initialization check, so an organization with a
        // non-Long key would fail here with a ClassCastException.
        if (!SystemStatusCtrolHelper.isInitEnable(Long.class.cast(mainOrg.getPkValue()))) {
            throwException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(mainOrg, "name")));

        }
        return mainOrg;
    }

    private void throwException(String format, Object... args) {
        // Messages use %s or positional %1$s placeholders, and the arguments fill them in order.
        // The resulting KDBizException is what beforeImportData logs as plain text.
        String exMsg = String.format(format, args);
        throw new KDBizException(exMsg);
    }

    /**
     * The currency must exist and be supported by the bank account.
     *
     * @param accountBank
     */
    private void verifyCurrency(DynamicObject accountBank) {
        DynamicObject currency = service.loadBasedata("currency", 0);
        if (Objects.isNull(currency)) {
            throwException(ResManager.loadKDString("系统中找不到币种“%s”，不能导入。", "BanksStatementImport_7", "fi-cas-formplugin"), importData.get("currency"));
        }
        // currency is non-null here because the null case above throws.
        long imptCurrencyID = currency.getLong("id");
        String imptCurrencyName = currency.getString("name");
        String accountBankName = accountBank.getString("name");
        boolean isMulCurrency = accountBank.getBoolean("ismulcurrency");
        DynamicObject defaultCurrency = accountBank.getDynamicObject("defaultcurrency");

        // A single-currency account with a default currency accepts only that currency. For
        // example, an account defaulting to currency id 1 rejects a row with id 2.
        if (!isMulCurrency && Objects.nonNull(defaultCurrency)) {
            long defCurrencyID = defaultCurrency.getLong("id");
            if (imptCurrencyID != defCurrencyID) {
                throwException(ResManager.loadKDString("银行账户“%1$s”只支持单币种“%2$s”，不支持币种“%3$s”。", "BanksStatementImport_8", "fi-cas-formplugin")
                        , accountBankName, defaultCurrency.getString("name"), imptCurrencyName);
            }
        } else {
            // A multi-currency account, or one without a default currency, must list the imported
            // currency among its allowed currency keys.
            long accountBankID = accountBank.getLong("id");
            Set<Long> currencyIDSet = AccountBankHelper.getCurrencyPks(accountBankID);
            if (!currencyIDSet.contains(imptCurrencyID)) {
                throwException(ResManager.loadKDString("银行账户“%1$s”不支持币种“%2$s”，不能导入。", "BanksStatementImport_9", "fi-cas-formplugin"), accountBankName, imptCurrencyName);
            }
        }

    }

    /**
     * The bank account must exist, be created by the organization and not be virtual.
     *
     * @param org
     * @return the bank account
     */
    private DynamicObject verifyAccountBank(DynamicObject org) {
        DynamicObject accountBank = service.loadBasedata("accountbank", 0, accountBankFields);
        if (Objects.isNull(accountBank)) {
            throwException(ResManager.loadKDString("系统找不到银行账户“%s”，不能导入。", "BanksStatementImport_10", "fi-cas-formplugin"), importData.get("accountbank"));
        }
        long orgId = org.getLong("id");
        DynamicObject imptOrg = accountBank.getDynamicObject("createorg");
        // An account with no creating organization skips the ownership check.
        if (imptOrg != null) {
            long imptOrgID = imptOrg.getLong("id");
            if (orgId != imptOrgID) {
                throwException(ResManager.loadKDString("银行账户“%1$s”的创建组织不是“%2$s”，不能导入。", "BanksStatementImport_11", "fi-cas-formplugin"), accountBank.getString("name"), org.getString("name"));
            }
        }
        // Virtual accounts are rejected after the ownership check, so an account that fails both
        // reports the ownership error.
        boolean isVirtual = accountBank.getBoolean("isvirtual");
        if (isVirtual) {
            throwException(ResManager.loadKDString("银行账户“%s”的银行类别是虚拟银行，不能导入。", "BanksStatementImport_12", "fi-cas-formplugin"), accountBank.getString("name"));
        }
        return accountBank;
    }
}
