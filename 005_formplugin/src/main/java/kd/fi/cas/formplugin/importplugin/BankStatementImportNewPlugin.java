/*
 * Validates each batch of imported bank statement rows before save and removes every row that
 * fails, logging its message against the row's start index. It first groups rows by account number
 * and currency number and bulk-loads org, account and currency ids. It then loads per-org system
 * parameters, the latest balance adjustments and cashier initialisation status into instance maps.
 * Next it checks each row in turn: period and adjustment dates, partial sort numbers, the
 * bank-interface predicted opening date, duplicate serial numbers and checked or archived targets.
 * Rows that pass get a sort number when theirs is blank.
 */
package kd.fi.cas.formplugin.importplugin;

import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * description: 对账单导入插件
 */
public class BankStatementImportNewPlugin extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(BankStatementImportNewPlugin.class);
    /**
     * Counter added to the millisecond timestamp when generating sort numbers; it keeps growing
     * across rows and batches of this plugin instance, so rows stamped in the same millisecond
     * still differ.
     */
    private long count = 0L;

    private static final String ACCOUNTBANK = "accountbank";
    private static final String BANK_ACCOUNT_NUMBER = "bankaccountnumber";
    private static final String CURRENCY = "currency";
    private static final String CURRENCY_NUMBER = "number";
    private static final String SEQUENCENUMBER = "sequencenumber";
    private static final String SORTNO = "sortno";
    private static final String NUMBER = "number";
    private static final String ID = "id";
    private static final String ORG = "org";
    private static final String BIZDATE = "bizdate";
    /**
     * Number-to-id maps for org, bank account and currency, rebuilt for each batch by
     * initDataMaps; a number with no match is simply absent, which later yields a null id.
     */
    private Map<String, Long> orgIdMap;
    private Map<String, Long> acctIdMap;
    private Map<String, Long> currencyIdMap;
    /**
     * cs095 and cs096 parameter values keyed by org id as a string; validParams treats the text
     * "false" as forbidding back-dated statements.
     */
    private Map<String, String> paramCS095Map;
    private Map<String, String> paramCS096Map;
    /**
     * Latest balance adjustment keyed as orgId_acctId_currencyId, e.g. "100_200_300", matching the
     * key built in validParams.
     */
    private Map<String, DynamicObject> lastBalanceAdjustMap;
    /**
     * Cashier initialisation record keyed by org id as a string, holding the start period and
     * current period.
     */
    private Map<String, DynamicObject> casInitMap;

    protected static final String OVERRIDE_NEW = "overridenew";
    protected static final String NEW = "new";
    private static final String OVERRIDE = "override";

    /**
     * Default import mode is overwrite-or-add, which triggers the checked/archived test in
     * customBeforeSave.
     */
    public String getDefaultImportType() {
        return OVERRIDE_NEW;
    }

    /**
     * The bank serial number field is the default duplicate key, so without user settings an
     * existing statement with the same serial number is the one overwritten.
     */
    public String getDefaultKeyFields() {
        return "bankvouvherno";
    }

    @Override
    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
        super.beforeSave(rowdatas, logger);
        LOGGER.info(String.format("当前引入批次数据共 %s 条。",rowdatas.size()));
        // The callback marks the row at the given start index as failed with the message;
        // customBeforeSave also removes that row from the list, so it is not saved.
        customBeforeSave(rowdatas,ctx.getFormShowParameterAppId(),(i,f) -> logger.log(i,f).fail());
    }


    /**
     * 强制按批次引入数据
     */
    protected boolean isForceBatch() {
        // Forcing batch import means beforeSave receives whole batches, which the per-account
        // sort-number grouping relies on.
        return true;
    }

    /**
     * 保存前校验，按账户/币别分组判断sortno，校验不通过的行记录错误并移除
     */
    private void customBeforeSave(List<ImportBillData> rowdatas, String appId,
                                  BiConsumer<Integer, String> msgLog) {
        // 按账户、币别分组
        Map<String, List<ImportBillData>> groupMap = rowdatas.stream()
                .collect(Collectors.groupingBy(rowData -> (rowData.getData().get(ACCOUNTBANK) == null ?
                        ACCOUNTBANK : ((Map) rowData.getData().get(ACCOUNTBANK)).get(BANK_ACCOUNT_NUMBER)) + "---"
                        + (rowData.getData().get(CURRENCY) == null ? CURRENCY : ((Map) rowData.getData().get(CURRENCY)).get(CURRENCY_NUMBER))));

        // 提前查出所有需要的组织、账号、币别id
        initDataMaps(rowdatas);

        // 若当前一个账户币别下的数据排序号全为空，则予以标注需要重排序号；
        // 若当前一个账户币别下的数据排序号部分为空，则予以标注校验，需要本次导入数据中全部填写排序号
        Map<String, Pair> needReSortMap = new HashMap<>(16);
        // For each account/currency group, the left flag is true when no row has a sort number;
        // the right flag is true when some but not all do. Example: 3 rows with 1 filled gives
        // (false, true), and every row of that group later fails.
        for (Map.Entry<String, List<ImportBillData>> entry : groupMap.entrySet()) {
            List<ImportBillData> dataList = entry.getValue();
            // 获取已填写的排序号
            List<String> sortNoList = dataList.stream()
                    .map(ImportBillData::getData)
                    .map(row -> row.getString(SORTNO))
                    .filter(sortNo -> null != sortNo && !sortNo.trim().isEmpty())
                    .collect(Collectors.toList());
            boolean needReSort = sortNoList.size() < 1;
            boolean checkFlag = sortNoList.size() > 0 && sortNoList.size() < dataList.size();
            Pair pair = Pair.of(needReSort, checkFlag);
            needReSortMap.put(entry.getKey(), pair);
        }

        // 系统参数、余额调节表、出纳初始化 map 缓存
        initValidParamMaps(new HashSet<>(orgIdMap.values()), new HashSet<>(acctIdMap.values()));

        // ===================================== BEGIN 提前读取引入参数及账户银企接口预计开通日期
        Map<String, Object> option = this.ctx.getOption();
        // 引入类型
        Object importType = option.get("importtype");
        // 重复校验项
        Object keyFields = option.get("KeyFields");
        // Converts the user's duplicate-check option into the list of field keys used for
        // getUniqueFilters.
        List<String> unquiekeyFields = CasHelper.getOverrideField(keyFields);
        // 收集引入数据中的银行账号
        Set<String> accounts = new HashSet<>(16);
        // Rows without an account map contribute the literal "accountbank", the same placeholder
        // used for the group key.
        rowdatas.forEach(item -> {
            JSONObject itemData = item.getData();
            Map<String, Object> itemAccountMap = (Map<String, Object>) itemData.get(ACCOUNTBANK);
            String itemAcctBankNo = itemAccountMap == null ? ACCOUNTBANK : (String) itemAccountMap.get(BANK_ACCOUNT_NUMBER);
            accounts.add(itemAcctBankNo);
        });
        // Maps account number to the predicted opening date of its bank-enterprise query
        // interface; only accounts the helper returns are date-checked below.
        Map<String, Date> acctBankWithPredictDateS = null;
        if (!accounts.isEmpty()) {
            acctBankWithPredictDateS = AccountBankHelper.getAcctBankWithPredictDateS(accounts, "query");
        }
        // ===================================== END

        Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()) {
            String message = null;
            ImportBillData rowdata = it.next();
            JSONObject data = rowdata.getData();

            // Every check below reports failure by throwing through addErrMessage, so the first
            // failing check ends the row and later checks are skipped.
            try {
                // 账户
                Map<String, Object> accountbankMap = (Map<String, Object>) data.get(ACCOUNTBANK);
                String acctBankPropVal = accountbankMap == null ? ACCOUNTBANK : (String) accountbankMap.get(BANK_ACCOUNT_NUMBER);
                // 币别
                Map<String, Object> currencyMap = (Map<String, Object>) data.get(CURRENCY);
                String currencyPropVal = currencyMap == null ? CURRENCY : (String) currencyMap.get(CURRENCY_NUMBER);
                // Same key format as the grouping above, e.g. account "6222" and currency "CNY"
                // give "6222---CNY", so the lookup in needReSortMap finds the row's group.
                String key = acctBankPropVal + "---" + currencyPropVal;

                // 组织号码直接获取
                Map<String, Object> orgMap = (Map<String, Object>) data.get(ORG);
                String orgPropVal = orgMap == null ? ORG : (String) orgMap.get(NUMBER);
                // ID初始化查询后，直接取
                message = validParams(orgIdMap.get(orgPropVal), acctIdMap.get(acctBankPropVal), currencyIdMap.get(currencyPropVal), data.getDate(BIZDATE));

                if (EmptyUtil.isNoEmpty(message)) {
                    // The continue still runs the finally block, which logs the message and
                    // removes the row.
                    continue;
                }

                Pair pair = needReSortMap.get(key);
                if (null != pair && (Boolean) pair.getRight()) {
                    String errMsg = String.format(ResManager.loadKDString("账户“%1$s”（%2$s）本次导入数据中只有部分填写了排序号，请全部填写排序号后再导入；也可以全部清空，系统将自动根据数据导入时间进行排序。", "BankStatementImportNewPlugin_1", "fi-cas-formplugin", new Object[0]), acctBankPropVal, currencyPropVal);
                    addErrMessage(errMsg);
                }
                // Applies only when the row's account has a predicted opening date and the row has
                // a business date.
                if(!acctBankWithPredictDateS.isEmpty()
                        && acctBankWithPredictDateS.containsKey(acctBankPropVal)
                        && EmptyUtil.isNoEmpty(data.getDate(BIZDATE))){
                    LOGGER.info(key);
                    Date bizDate = data.getDate(BIZDATE);
                    Date perDate = acctBankWithPredictDateS.get(acctBankPropVal);
                    // 日期须早于银企接口预计开通日期
                    if(!bizDate.before(perDate)){
                        addErrMessage(String.format(ResManager.loadKDString("银行账户“%1$s”已开通银企接口，导入银行对账单的日期应早于该账户银企接口查询功能的预计开通日期。","CAS-E-025034", "fi-cas-formplugin", new Object[0]), acctBankPropVal));
                    }
                }
                // 流水号重复校验
                boolean isContain = data.containsKey("bankvouvherno");
                if (isContain) {
                    String bankVoucherNo = data.getString("bankvouvherno");
                    boolean exists = false;
                    QFilter qFilter = new QFilter("bankvouvherno", QCP.equals, bankVoucherNo);
                    // 新增模式，只要流水号重复就校验报错
                    if (NEW.equals(importType)) {
                        exists = QueryServiceHelper.exists("cas_bankstatement", qFilter.toArray());
                    } else {
                        // 根据重复校验，校验流水号是否重复
                        List<QFilter> uniqueFilters = getUniqueFilters(unquiekeyFields, rowdata);
                        // In the overwrite modes, the records matched by the duplicate-key fields
                        // are the ones this row would replace, so they are excluded and only other
                        // records with the same serial number count as a conflict.
                        DynamicObjectCollection bankStatements = QueryServiceHelper.query("cas_bankstatement",
                                "id", uniqueFilters.toArray(new QFilter[0]));
                        if (!bankStatements.isEmpty()) {
                            Set<Long> ids = bankStatements.stream()
                                    .map(b -> b.getLong("id"))
                                    .collect(Collectors.toSet());
                            QFilter[] filters = new QFilter[]{qFilter, new QFilter("id", "not in", ids)};
                            exists = QueryServiceHelper.exists("cas_bankstatement", filters);
                        } else {
                            exists = QueryServiceHelper.exists("cas_bankstatement", qFilter.toArray());
                        }
                    }
                    if (exists) {
                        String errMsg = String.format(ResManager.loadKDString("引入失败，银行对账单明细流水号%s已存在，请检查数据。", "BankStatementManualCommitValidator_13", "fi-cas-opplugin", new Object[0]), bankVoucherNo);
                        addErrMessage(errMsg);
                    }
                }
                // 覆盖导入与覆盖新增导入需要校验数据是否已被勾对或归档，已勾对或归档的数据不允许被覆盖
                if (OVERRIDE_NEW.equals(importType) || OVERRIDE.equals(importType)) {
                    // Throws if a record this row would overwrite is already checked or archived.
                    checkArchive(unquiekeyFields, rowdata);
                }
                // Runs only after every check passed, so rejected rows never use a counter value.
                beforeImportOp(data);
            } catch (KDBizException e) {
                message = e.getMessage();
                LOGGER.error("引入操作解析异常 - 业务异常 >>>> ", e);
            } catch (ParseException e) {
                message = e.getMessage();
                LOGGER.error("引入操作解析异常 - 解析异常 >>>> ", e);
            } finally {
                if (StringUtils.isNotEmpty(message)) {
                    if (null != msgLog) {
                        msgLog.accept(rowdata.getStartIndex(), message);
                    }
                    // Removing through the iterator drops the row from the caller's list so it is
                    // not saved.
                    it.remove();
                }
            }

        }
    }

    /**
     * 覆盖、覆盖新增模式校验数据是否已被勾对/归档，已勾对/归档的数据不允许被覆盖
     */
    private void checkArchive(List<String> unquiekeyFields, ImportBillData rowdata) {
        // With no usable key fields the list is empty and no checked/archived test is made.
        List<QFilter> filters = getUniqueFilters(unquiekeyFields, rowdata);
        if (!filters.isEmpty()) {
            // Matches a target that has either the checked flag or the archived flag set to "1".
            filters.add(new QFilter("ischeck", QCP.equals, "1").or(new QFilter("isarchive", QCP.equals, "1")));
            boolean exists = QueryServiceHelper.exists("cas_bankstatement", filters.toArray(new QFilter[0]));
            if (exists) {
                addErrMessage(ResManager.loadKDString("数据不允许被覆盖，对账单已被勾对或已归档。", "BankStatementDefaultValueDealOp_0", "fi-cas-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Builds one equals filter per duplicate-key field that has both a value in the row and a
     * column mapping; fields missing either are skipped, so the list may be shorter than the key
     * list or empty.
     */
    private static List<QFilter> getUniqueFilters(List<String> unquiekeyFields, ImportBillData rowdata) {
        List<QFilter> filters = new ArrayList<>(unquiekeyFields.size());
        //导入列与实体属性的映射
        Map<String, ImportEntityMapping.ColInfo> cols = rowdata.getEntityMapping().getCols();
        //取到原始数据
        JSONObject data = rowdata.getData();
        for (String unquiekeyField : unquiekeyFields) {
            Object val = data.get(unquiekeyField);
            ImportEntityMapping.ColInfo colInfo = cols.get(unquiekeyField);
            if (val != null && colInfo != null) {
                // A base-data value arrives as a JSON object whose "importprop" entry names the
                // property used for import, such as its number; that property's value is compared.
                if (val instanceof JSONObject) {
                    JSONObject jsonVal = (JSONObject) val;
                    Object importprop = jsonVal.get("importprop");
                    val = jsonVal.get((String) importprop);//基础资料字段取导入属性对应的值
                }
                // The filter uses the entity property name from the mapping, not the import column
                // key.
                filters.add(new QFilter(colInfo.getProperty().getName(), QCP.equals, val));
            }
        }
        return filters;
    }

    /**
     * 引入之前做的其他事件，统一写在这个方法里
     */
    private void beforeImportOp(JSONObject data) throws ParseException {
        // 排序号为空时，按当前毫秒时间戳拼接计数生成
        data.put(SORTNO, EmptyUtil.isEmpty(data.get(SORTNO)) ? new Timestamp(System.currentTimeMillis()).getTime() * 100000 + count++ % 100000 : data.get(SORTNO));
    }

    protected void addErrMessage(String message) {
        // Throwing rather than returning lets customBeforeSave catch the message and reject the
        // row.
        throw new KDBizException(message);
    }


    /**
     * 提前批量查询引入数据中组织、账户、币别的id，减少查询次数
     */
    private void initDataMaps(List<ImportBillData> rowdatas) {
        // Sets collect distinct numbers so each base-data type needs a single IN query; rows
        // missing the object or its number add nothing.
        Set<String> orgNumber = new HashSet<>(rowdatas.size());
        Set<String> acctNumber = new HashSet<>(rowdatas.size());
        Set<String> currencyNumber = new HashSet<>(rowdatas.size());
        rowdatas.forEach(importBillData -> {
            JSONObject data = importBillData.getData();
            // 组织号码直接获取
            if (EmptyUtil.isNoEmpty(data.get(ORG)) && EmptyUtil.isNoEmpty(((JSONObject) data.get(ORG)).get(NUMBER))) {
                orgNumber.add((String) (((JSONObject) data.get(ORG)).get(NUMBER)));
            }
            if (EmptyUtil.isNoEmpty(data.get(ACCOUNTBANK)) && EmptyUtil.isNoEmpty(((JSONObject) data.get(ACCOUNTBANK)).get(BANK_ACCOUNT_NUMBER))) {
                acctNumber.add((String) (((JSONObject) data.get(ACCOUNTBANK)).get(BANK_ACCOUNT_NUMBER)));
            }
            if (EmptyUtil.isNoEmpty(data.get(CURRENCY)) && EmptyUtil.isNoEmpty(((JSONObject) data.get(CURRENCY)).get(CURRENCY_NUMBER))) {
                currencyNumber.add((String) (((JSONObject) data.get(CURRENCY)).get(CURRENCY_NUMBER)));
            }
        });
        // The merge function keeps the first id when two records share a number.
        this.orgIdMap = QueryServiceHelper.query("bos_org", "id, number",
                        new QFilter(NUMBER, QCP.in, orgNumber).toArray()).stream()
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString(NUMBER),
                        dynamicObject -> dynamicObject.getLong(ID), (oldValue, newValue) -> oldValue));
        this.acctIdMap = QueryServiceHelper.query("bd_accountbanks", "id, bankaccountnumber",
                        new QFilter(BANK_ACCOUNT_NUMBER, QCP.in, acctNumber).toArray()).stream()
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString(BANK_ACCOUNT_NUMBER),
                        dynamicObject -> dynamicObject.getLong(ID), (oldValue, newValue) -> oldValue));
        this.currencyIdMap = QueryServiceHelper.query("bd_currency", "id, number",
                        new QFilter(NUMBER, QCP.in, currencyNumber).toArray()).stream()
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString(NUMBER),
                        dynamicObject -> dynamicObject.getLong(ID), (oldValue, newValue) -> oldValue));
    }


    private void initValidParamMaps(Set<Long> orgIds, Set<Long> acctIds) {
        this.paramCS095Map = SystemParameterHelper.getBatchParameterString(new ArrayList<>(orgIds), "cs095");
        this.paramCS096Map = SystemParameterHelper.getBatchParameterString(new ArrayList<>(orgIds), "cs096");
        this.lastBalanceAdjustMap = BalanceAdjustHelper.getLastBalanceAdjustBatch(orgIds, acctIds, null);
        this.casInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIds);
    }


    /**
     * Checks run in order: ids and date present, start period, current period and closing
     * parameter, then the latest balance adjustment; the first failure's message is returned, and
     * "" means valid.
     */
    private String validParams(Long orgId, Long acctId, Long currencyId, Date bizDate) {
        if (orgId == null || acctId == null || currencyId == null || bizDate == null) {
            return ResManager.loadKDString("未找到对应组织、账户、币种。", "BankStatementImportNewPlugin_2", "fi-cas-formplugin", new Object[0]);
        }
        // An org with no initialisation record, or no start period, falls through to the
        // start-period error at the end.
        DynamicObject casInit = this.casInitMap.get(String.valueOf(orgId));
        if (!EmptyUtil.isEmpty(casInit) && !EmptyUtil.isEmpty(casInit.getDynamicObject("startperiod"))) {
            Date startperiodBeginDate = casInit.getDynamicObject("startperiod").getDate("begindate");
            if (null != bizDate) {
                if (bizDate.before(startperiodBeginDate)) {
                    return ResManager.loadKDString("业务日期早于启用期间的开始日期。", "BankStatementImportNewPlugin_4", "fi-cas-formplugin", new Object[0]);
                }
            }

            if (!EmptyUtil.isEmpty(casInit.getDynamicObject("currentperiod")) && !EmptyUtil.isEmpty(casInit.getDynamicObject("currentperiod").getDate("begindate"))) {
                Date currentperiodBeginDate = casInit.getDynamicObject("currentperiod").getDate("begindate");
                String paramCS096 = this.paramCS096Map.get(orgId + "");
                if (null != bizDate) {
                    // A date before the current period's start is rejected only when cs096 is
                    // "false", meaning closed periods may not receive statements.
                    if (bizDate.before(currentperiodBeginDate) && paramCS096.equals(Boolean.FALSE.toString())) {
                        return ResManager.loadKDString("对账单所在期间已结账，不允许新增该期间对账单。", "BankStatementImportNewPlugin_6", "fi-cas-formplugin", new Object[0]);
                    }
                }

                String paramCS095 = this.paramCS095Map.get(orgId + "");
                // Uses the same orgId_acctId_currencyId key as lastBalanceAdjustMap, so only an
                // adjustment for this exact account and currency blocks the row.
                DynamicObject lastBalanceAdjust = this.lastBalanceAdjustMap.get(orgId + "_" + acctId + "_" + currencyId);
                if (EmptyUtil.isNoEmpty(lastBalanceAdjust) && EmptyUtil.isNoEmpty(lastBalanceAdjust.get(BIZDATE)) && null != bizDate) {
                    // A date before the latest balance adjustment is rejected only when cs095 is
                    // "false".
                    if (bizDate.before(lastBalanceAdjust.getDate(BIZDATE)) && paramCS095.equals(Boolean.FALSE.toString())) {
                        return String.format(ResManager.loadKDString("日期 %1$s已生成提交状态的余额调节表 %2$s，不允许新增对账单。", "BankStatementImportNewPlugin_7", "fi-cas-formplugin", new Object[0]), DateUtils.formatString(bizDate, "yyyy-MM-dd"), lastBalanceAdjust.getString("billno"));
                    }
                }

                return "";

            } else {
                // An initialised org whose current period or its start date is missing fails every
                // row.
                return ResManager.loadKDString("出纳初始化当前期间的开始日期为空。", "BankStatementImportNewPlugin_5", "fi-cas-formplugin", new Object[0]);
            }
        } else {
            return ResManager.loadKDString("出纳初始化启用期间的开始日期为空。", "BankStatementImportNewPlugin_3", "fi-cas-formplugin", new Object[0]);
        }
    }


}
