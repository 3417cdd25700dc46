/*
 * Checks an agent-pay bill's import data and fills in defaults before the import runs.
 * beforeImportData builds an ImportHelper and a BaseImportService over the same data map and
 * checks the bill status. It then runs fillDefaultDataAndCheck, which checks in this order: org
 * initialization, payer account, exchange rate, bill type and payee type, and then, for each entry
 * row, payee bank details and the payee. Each failed check throws KDBizException through
 * addErrMessage, so the first failure stops the run; beforeImportData logs it and returns false.
 * importData is changed in place, and setPayeeBankInfo reads the payeetypelist value that
 * fillDefaultDataAndCheck wrote earlier.
 */
package kd.fi.cas.formplugin.importplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.formplugin.importplugin.importservice.BaseImportService;
import kd.fi.cas.formplugin.importplugin.importservice.ImportHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;

/**
 * beforeImportData sets all three instance fields, and every later method reads them, so none of
 * those methods can run before it.
 */
public class AgentPayBillImportPlugin implements IImportPlugin {
    /**
     * The only bill type numbers accepted; the salary type also forces the payee type to bos_user.
     */
    private static final String BILLTYPE_SALARY = "cas_agentpaybill_salary_BT_S";
    private static final String BILLTYPE_EXPENSE = "cas_agentpaybill_expense_BT_S";
    /**
     * The same map the caller passed in, so each put below changes the data that is imported.
     */
    private Map<String, Object> importData;
    private ImportHelper importHelper = null;
    private BaseImportService importService;

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        try {
            // The fields must be set before fillDefaultDataAndCheck, because it reads importData
            // and importHelper.
            importData = data;
            importHelper = new ImportHelper("cas_agentpaybill", data);
            importService = new BaseImportService("cas_agentpaybill", data, option);
            // A status failure here skips all the default filling and goes straight to the catch
            // below.
            importService.checkBillStatus();
            fillDefaultDataAndCheck();
            return true;
        } catch (Exception exc) { // 校验异常返回异常信息，其他异常返回堆栈信息
            if (exc instanceof KDBizException)
                importlogs.add(new ImportLogger.ImportLog(exc.getMessage()));
            else
                importlogs.add(new ImportLogger.ImportLog(ExceptionUtils.getExceptionStackTraceMessage(exc)));
            // Returning false after logging reports this bill as rejected.
            return false;
        }
    }

    /**
     * Runs the checks in a fixed order: payeetypelist must be written back before the entry loop,
     * because setPayeeBankInfo reads it from importData.
     */
    public void fillDefaultDataAndCheck() {
        // 获取组织信息
        DynamicObject org = importHelper.loadBasedata("org");
        // Assumes the org base data resolved; a missing org ends in the generic catch with a stack
        // trace, not a business message.
        long orgId = org.getLong("id");
        // An org whose system is not initialized is rejected, with its localized name in the
        // message.
        if (!SystemStatusCtrolHelper.isInitEnable(orgId)) {
            addErrMessage(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
        }
        // 检查账户银行
        DynamicObject payerAcctBank = importHelper.loadBasedata("payeracctbank");
        if (payerAcctBank != null) {
            // The account's primary key is cast to Long, which assumes a numeric key.
            boolean canUseAccount = AccountBankHelper.canUseAccount(orgId, (Long) payerAcctBank.getPkValue());
            if (!canUseAccount) {
                addErrMessage(String.format(ResManager.loadKDString("组织（%1$s）没有银行账户（%2$s）的使用权或账户已经销户。", "AgentPayBillImportPlugin_1", "fi-cas-formplugin")
                        , org.getString("name"), DynamicObjectHelper.getBasedataNumber(payerAcctBank)));
            }
        }

        // 基本币种
        DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
        DynamicObject currency = importHelper.loadBasedata("currency");
        DynamicObject exratetable = importHelper.loadBasedata("exratetable");
        // 汇率
        BigDecimal exchangeRate = importHelper.getBigDecimal("exchangerate");
        // A missing, zero or negative rate is treated as not given and is derived; for example "0"
        // or "-1.5" both take this branch.
        if (null == exchangeRate || BigDecimal.ZERO.compareTo(exchangeRate) >= 0) {
            // 币种有值并且币种不等于组织本位币
            if (currency != null && !baseCurrency.getPkValue().equals(currency.getPkValue())) {
                // Rate date order: exratedate if present, otherwise bizdate, otherwise today; both
                // imported dates are parsed as yyyy-MM-dd.
                Date exratedate = DateUtils.getCurrentDate();

                Object exratedateobj = importData.get("exratedate");
                Object bizDate = importData.get("bizdate");
                if (exratedateobj != null) {
                    exratedate = DateUtils.stringToDate(String.valueOf(exratedateobj), "yyyy-MM-dd");
                } else if (bizDate != null) {
                    exratedate = DateUtils.stringToDate(String.valueOf(bizDate), "yyyy-MM-dd");
                }

                //设置汇率信息
                exchangeRate = BaseDataHelper.getExchangeRateByTable(currency.getLong("id"), baseCurrency.getLong("id"), orgId, exratedate, (exratetable == null ? 0 : exratetable.getLong("id")));
            } else {
                // With no currency the derived rate is written as zero; with a currency equal to
                // the base currency it is written as one.
                exchangeRate = currency == null ? BigDecimal.ZERO : BigDecimal.ONE;
            }
            // The derived rate replaces the imported value so the import stores it.
            importData.put("exchangerate", exchangeRate);
        } else {
            // 币种有值并且币种等于组织本位币，汇率必须为1
            if (currency != null && baseCurrency.getPkValue().equals(currency.getPkValue())
                    && !(BigDecimal.ONE.compareTo(exchangeRate) == 0)) {
                addErrMessage(ResManager.loadKDString("单据币种与组织本位币相同，汇率应该为1。", "AgentPayBillImportPlugin_2", "fi-cas-formplugin"));
            }
        }
        // 检查单据类型
        DynamicObject billType = importHelper.loadBasedata("billtype");
        // Assumes billtype resolved to base data.
        String billTypeNumber = billType.getString("number");
        if (!isStrInList(billTypeNumber, BILLTYPE_SALARY, BILLTYPE_EXPENSE)) {
            addErrMessage(String.format(ResManager.loadKDString("非法的单据类型：%s，单据类型必须为“报销支付”或者“工资支付”。", "AgentPayBillImportPlugin_3", "fi-cas-formplugin"), billTypeNumber));
        }

        // Both keys are cast to String; the list key is the single-type field and payeetype is the
        // multi-type field.
        String payeeType = (String) importData.get("payeetypelist");
        String payeeTypeMultiBD = (String) importData.get("payeetype");
        // 检查收款人类型
        if (importData.containsKey("payeetypelist")) {
            if (!isStrInList(payeeType, "other", "bos_user", "bos_org", "bd_supplier", "bd_customer")) {
                addErrMessage(ResManager.loadKDString("收款人类型不正确。", "AgentPayBillImportPlugin_4", "fi-cas-formplugin"));
            }
        // 检查收款人类型（多类型基础资料）
        } else if (null == payeeTypeMultiBD) {
            if (!BILLTYPE_SALARY.equals(billTypeNumber)) {
                payeeType = "other";
            }
        // 有值时使用多类型基础资料的值
        } else {
            payeeType = payeeTypeMultiBD;
        }
        // 工资支付单，收款人类型必须为员工
        if (BILLTYPE_SALARY.equals(billTypeNumber)) {
            payeeType = "bos_user";
        }

        // 回写收款人类型 （单类型基础资料）
        importData.put("payeetypelist", payeeType);
        // 非“其他”类型，回写收款人类型 （多类型基础资料）
        if (!"other".equals(payeeType)) {
            importData.put("payeetype", payeeType);
        }

        // 单据分录
        JSONArray entry = (JSONArray) importData.get("entry");
        // Each row first gets its bank data filled and then its payee checked; the first failing
        // row stops the whole bill, and its message shows the 1-based row number.
        for (int i = 0; i < entry.size(); i++) {
            JSONObject row = (JSONObject) entry.get(i);
            //设置收款银行信息
            setPayeeBankInfo(row, i);
            //检查收款人信息
            checkPayee(row, i, payeeType);
        }
    }

    /**
     * Always throws, so no code after a failing call runs.
     */
    private void addErrMessage(String message) {
        throw new KDBizException(message);
    }

    //检查收款人信息
    private void checkPayee(JSONObject row, int index, String payeeType) {
        // An "other" payee needs a real name; any other type needs a payee object, except
        // bos_user, which may leave it empty.
        if ("other".equals(payeeType)) {
            if (StringUtils.isBlank(row.getString("payeename"))) {
                addErrMessage(String.format(ResManager.loadKDString("第%s行分录，收款人实名不能为空。", "AgentPayBillImportPlugin_5", "fi-cas-formplugin")
                        , (index + 1)));
            }
        } else {
            JSONObject payeeJson = row.getJSONObject("payee");
            if (payeeJson == null && !isStrInList(payeeType, "bos_user", "other")) {
                addErrMessage(String.format(ResManager.loadKDString("第%s行分录，收款人不能为空。", "AgentPayBillImportPlugin_6", "fi-cas-formplugin")
                        , (index + 1)));
            }
        }
    }

    //设置收款银行信息
    private void setPayeeBankInfo(JSONObject row, int index) {
        // The bank is resolved from the first source present: the payeebank object, then the bank
        // name, then the account number together with the payee.
        JSONObject payeeBankJson = row.getJSONObject("payeebank");
        String payeeBankName = row.getString("payeebankname");
        String acctBankNum = row.getString("payeeacctbank");

        // Loaded for every row but used only in the account-number branch.
        DynamicObject payee = importHelper.loadBasedata("payee", index);
        DynamicObject beBank = null;
        if (payeeBankJson != null) {
            // 通过导入数据，获取收款银行数据
            beBank = importHelper.loadBasedata("payeebank", index);
            if (beBank != null) {
                // 查询收款银行当前信息
                DynamicObject beBankNew = BusinessDataServiceHelper.loadSingleFromCache(beBank.getPkValue(), "bd_bebank", "union_number,provincetxt,citytxt,country");
                // 校验收款银行与收款银行名称是否匹配，并回写收款银行名称
                if (StringUtils.isBlank(payeeBankName)) {
                    row.put("payeebankname", beBank.getString("name"));
                } else if (!payeeBankName.equals(beBank.getString("name"))) {
                    addErrMessage(String.format(ResManager.loadKDString("第%1$s行分录，收款银行基础资料（%2$s）与收款银行名称（%3$s）不匹配。（PS：输入一个正确的值即可）", "AgentPayBillImportPlugin_8", "fi-cas-formplugin")
                            , index + 1, beBank.getString("name"), payeeBankName));
                }
                // 校验行名行号与收款银行是否匹配，并回写行名行号
                if (StringUtils.isBlank(row.getString("payeebanknumber"))) {
                    row.put("payeebanknumber", beBankNew.getString("union_number"));
                } else if (!row.getString("payeebanknumber").equals(beBankNew.getString("union_number"))) {
                    addErrMessage(String.format(ResManager.loadKDString("第%1$s行分录，行名行号（%2$s）与收款银行（%3$s）不匹配。（PS：输入一个正确的值即可）", "AgentPayBillImportPlugin_9", "fi-cas-formplugin")
                            , index + 1, row.getString("payeebanknumber"), beBank.getString("name")));
                }
                // 回写收款银行所在省、城市、国家数据
                if (StringUtils.isBlank(row.getString("recprovince"))) {
                    row.put("recprovince", beBankNew.getString("provincetxt"));
                }
                if (StringUtils.isBlank(row.getString("reccity"))) {
                    row.put("reccity", beBankNew.getString("citytxt"));
                }
                if (CasHelper.isEmpty(row.get("reccountry"))) {
                    row.put("reccountry", beBankNew.get("country"));
                }
            }
        } else if (!StringUtils.isBlank(payeeBankName)) {
            // 通过收款银行名称获取收款银行基础资料
            beBank = getPayeeBankByName(payeeBankName);
            //回写收款银行行名行号
            if (StringUtils.isBlank(row.getString("payeebanknumber")) && beBank != null) {
                row.put("payeebanknumber", beBank.getString("union_number"));
            }
        } else if (acctBankNum != null && payee != null) {
            // Reads the payee type that fillDefaultDataAndCheck wrote back.
            String payeetype = (String) importData.get("payeetypelist");
            // 获取收款账户默认账户银行
            if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeetype)
                    || AsstActTypeEnum.CUSTOMER.getValue().equals(payeetype)) {
                // 获取收款人基础资料信息
                DynamicObject payeeDY = BusinessDataServiceHelper.loadSingle(payee.getPkValue(), payeetype);
                // 获取支付组织
                DynamicObject org = importHelper.loadBasedata("org");
                // 获取组织内部单位
                DynamicObject internalOrg = BaseDataHelper.getInternalOrg(org, payeeDY);
                // 如果有组织内部单位，则通过组织内部单位获取他的账户银行
                if (internalOrg != null) {
                    setBeBankByAcct(row, internalOrg, acctBankNum);
                } else {
                    // 通过账户银行获取收款银行数据
                    for (DynamicObject entry : payeeDY.getDynamicObjectCollection("entry_bank")) {
                        if (acctBankNum.equals(entry.getString("bankaccount"))) {
                            row.put("payeebank", entry.getDynamicObject("bank"));
                            row.put("payeebankname", entry.getDynamicObject("bank").getString("name"));
                        }
                    }
                }
            } else if (AsstActTypeEnum.EMPLOYEE.getValue().equals(payeetype)) {
                // Only payee records in status C for this employee and account are searched.
                QFilter filter = new QFilter("payer", "=", payee.getPkValue()).and("status", "=", "C").and("payeraccount", "=", acctBankNum);
                DynamicObject[] payeers = BusinessDataServiceHelper.load("er_payeer", "id,payerbank", new QFilter[]{filter});
                // The bank is taken only when exactly one record matches; zero or several leave
                // the row unchanged.
                if (payeers.length == 1) {
                    row.put("payeebank", payeers[0].getDynamicObject("payerbank"));
                    row.put("payeebankname", payeers[0].getDynamicObject("payerbank").getString("name"));
                }
            } else if (AsstActTypeEnum.COMPANY.getValue().equals(payeetype)) {
                setBeBankByAcct(row, payee, acctBankNum);
            }
        }
    }

    // 通过账号获取对应账户银行，信息回写
    private void setBeBankByAcct(JSONObject row, DynamicObject payee, String acctBankNumber) {
        // Limits the search to accounts the given org can use, then adds the account number
        // filter.
        QFilter[] accountFilter = AccountBankHelper.getUsableAccountFilter((Long) payee.getPkValue());
        List<QFilter> filters = new ArrayList<>(Arrays.asList(accountFilter));
        filters.add(new QFilter("bankaccountnumber", "=", acctBankNumber));
        DynamicObject[] accountbanks = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank.name", filters.toArray(new QFilter[0]));
        // When several accounts match, the first one returned supplies the bank name.
        if (null != accountbanks && accountbanks.length > 0) {
            // 获取账户银行的银行名称，并通过名称获取（收款）银行资料。
            row.put("payeebankname", accountbanks[0].getString("bank.name"));
            // The bank is found again by name, so the fields below are filled only if an enabled
            // bank with that exact name exists.
            DynamicObject bebank = getPayeeBankByName(accountbanks[0].getString("bank.name"));
            if (bebank != null) {
                row.put("payeebank", bebank);
                // 回写收款人行名行号
                if (StringUtils.isBlank(row.getString("recbanknumber"))) {
                    row.put("recbanknumber", bebank.getString("union_number"));
                }
                // 回写收款银行所在省、城市、国家数据
                if (StringUtils.isBlank(row.getString("recprovince"))) {
                    row.put("recprovince", bebank.getString("provincetxt"));
                }
                if (StringUtils.isBlank(row.getString("reccity"))) {
                    row.put("reccity", bebank.getString("citytxt"));
                }
                if (CasHelper.isEmpty(row.get("reccountry"))) {
                    row.put("reccountry", bebank.get("country"));
                }
            }
        }
    }

    // 通过收款银行名称获取收款银行基础资料数据
    private DynamicObject getPayeeBankByName(String payeeBankName) {
        // Only enabled banks (enable "1") with status C match the name.
        QFilter[] qFilters = {new QFilter("name", "=", payeeBankName), new QFilter("enable", "=", "1"), new QFilter("status", "=", 'C')};
        return BusinessDataServiceHelper.loadSingle("bd_bebank", "id,name,number,union_number,country,provincetxt,citytxt", qFilters);
    }

    /**
     * Returns false for a null src, because the comparison is called on each listed string rather
     * than on src.
     */
    private boolean isStrInList(String src, String... strings) {
        for (String str : strings) {
            if (str.equals(src)) {
                return true;
            }
        }
        return false;
    }

}
