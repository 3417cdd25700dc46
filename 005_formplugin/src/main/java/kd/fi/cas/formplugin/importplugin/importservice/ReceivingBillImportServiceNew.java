/*
 * Checks and fills in the rows of a receipt-bill (cas_recbill) import before they are saved,
 * editing each row's JSON data in place. The constructor preloads org and receiving-type base
 * data, writing resolved ids into the rows, and queries existing bills that match the import's key
 * fields; later public steps read these shared collections. Every step that loops over rows skips
 * rows whose start index is in errRows, and reports a failure through doErrRows. doErrRows adds
 * the index to errRows and logs the row unless the logger already holds an entry for it, so a row
 * failed by one step is ignored by all later ones. Some steps read what others write:
 * setPayerBankInfo uses the payer id from setPayerInfo, doAmt reads the basecurrency object that
 * checkOrg sets, and isZeroReceiving reads the actrecamt total from toSumAmt. removeErrRows
 * finally drops every failed row from the list.
 */
package kd.fi.cas.formplugin.importplugin.importservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.EntityMetadataUtils;

public class ReceivingBillImportServiceNew {

    private static Log log = LogFactory.getLog(ReceivingBillImportServiceNew.class);

    /**
     * Resource project name passed to the ResManager.loadKDString message lookups in this class.
     */
    private static final String SYSTEM_TYPE = "fi-cas-formplugin";

    /**
     * 导入的组织
     */
    private DynamicObjectCollection orgDys;
    /**
     * 收款类型
     */
    private DynamicObjectCollection recivetypeDys;
    /**
     * 存在于导入数据中，能够唯一确定一张数据库单据的数据集合
     */
    private DynamicObjectCollection uniqueFieldDys;
    /**
     * 本次导入选项
     */
    private Map<String, Object> options;
    /**
     * 不需要继续校验的行号（之前校验不通过的）
     */
    private Set<Integer> errRows = new HashSet<Integer>(16);

    /**
     * Order matters here: errRows is seeded first so the loads skip rows the logger already holds,
     * and options must be set before getBillDys reads KeyFields. The org load uses checkNull true,
     * so a row without an org object fails at construction. Both loadBasedata calls also write
     * resolved ids into the rows' org and receivingtype objects.
     */
    public ReceivingBillImportServiceNew(List<ImportBillData> rowdatas, ImportLogger logger, Map<String, Object> options) {
        errRows.addAll(getErrRows(logger));
        this.options = options;
        this.orgDys = loadBasedata(rowdatas, "org", "id,name,number,fisaccounting", logger, true);
        this.recivetypeDys = loadBasedata(rowdatas, "receivingtype", "id,name,number,ispartreceivable", logger, false);
        this.uniqueFieldDys = getBillDys(rowdatas);
    }

    /**
     * Looks up a bank in bd_bebank by exact name among records with enable 1 and status C; the
     * first loaded record is taken when several match, and null is returned when none do.
     */
    private DynamicObject getBeBank(String name) {
        DynamicObject beBank = null;
        QFilter filter = new QFilter("name", "=", name).and("enable", "=", "1").and("status", "=", "C");
        DynamicObject[] bebanks = BusinessDataServiceHelper.load("bd_bebank", "id,name,number", new QFilter[]{filter});
        if (bebanks != null && bebanks.length > 0) {
            beBank = bebanks[0];
        }
        return beBank;
    }

    /**
     * Reads the id of a base-data JSON object, giving 0 when the object is null or has no id key,
     * which matches no record in the id-keyed maps.
     */
    private Long getId_file(JSONObject json) {
        return json == null ? 0L :
                json.containsKey("id") ? json.getLong("id") : 0L;
    }


    /**
     * Returns the row indexes that already have an entry in the logger's cache, or an empty set
     * when there is no cache; the constructor copies them into errRows with addAll and doErrRows
     * re-reads them before logging.
     */
    private Set<Integer> getErrRows(ImportLogger logger) {
        Set<Integer> hasErrs = logger.getLogCache() == null ? new HashSet<>(0) : logger.getLogCache().keySet();
        return hasErrs == null ? new HashSet<>(0) : hasErrs;
    }


    /**
     * Marks the row failed for all later steps, then logs the message only when the logger holds
     * no entry for that row yet, so a row keeps the first message logged for it while later
     * failures only mark it.
     */
    private void doErrRows(ImportBillData rowdata, ImportLogger logger, String msg) {
        // 校验失败，记录错误行
        errRows.add(rowdata.getStartIndex());

        int err_row = rowdata.getStartIndex();
        Set<Integer> hasErrs = getErrRows(logger);
        if (!hasErrs.contains(err_row)) {
            logger.log(err_row, msg).fail();
        }
    }

    /**
     * True when the row's start index was recorded as failed, either by the logger before
     * construction or by doErrRows since.
     */
    public boolean isErrRow(ImportBillData rowdata) {
        return errRows.contains(rowdata.getStartIndex());
    }

    /**
     * 设置付款银行 付款银行基础资料 与 付款银行文本 如果其中一个字段有值则另一个字段校验是否一致 如果没有是否给付款单位（基础资料）的银行账号进行校验
     * <p>
     * 如果付款单位类型=客商 容错
     * 1、查询付款单位基础资料，如果付款单位与往来单位相同，给付款银行附上值。
     * 2、如果付款单位不相同，查询付款单位-银行账号，若银行账号存在，给付款银行附上值。
     * 3、如果付款单位与往来单位均不存在情况，不做处理。
     * <p>
     * 如果付款单位类型=员工 容错
     * 1、查询员工-银行账号，如果银行账号存在，给付款银行附上值（泛型基础资料银行-付款银行）
     * <p>
     * 如果付款单位类型=公司  容错
     * 如果公司的银行账号与付款银行基础资料数据一致，给付款银行附上值
     * <p>
     * 如果付款单位类型=其他   不管
     */
    public void setPayerBankInfo(List<ImportBillData> rowdatas, ImportLogger logger) {
        if (rowdatas.size() == 0) return;
        // The same enable and status filter serves the bebank and payeer queries; getQueryResults
        // ANDs its IN condition onto a copy, so neither query sees the other's condition.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        // Besides returning the loaded banks, loadBasedata writes the resolved id into each row's
        // f7_payerbank object and fails rows whose bank name or number cannot be matched; rows
        // with no f7_payerbank are left alone.
        DynamicObjectCollection payerbankDys = loadBasedata(rowdatas, "f7_payerbank", null, logger, false);
        // Bank names typed as text are looked up in bd_bebank by name, so a row that has only the
        // text can receive the base-data record below.
        Set<String> values_num = getDataValus(rowdatas, "payerbankname");
        DynamicObjectCollection beBankDys = getQueryResults("bd_bebank", "id,name,number", values_num, "name", filter);
        // 付款单位（员工信息）
        Set<Long> values_primaryId = getDataValusLong(rowdatas, "payer");
        DynamicObjectCollection payeersDys = getQueryResults("er_payeer", "id,payer,payerbank,payeraccount", values_primaryId, "payer", filter);
        // Loads the suppliers and customers named or numbered in the rows, with their bank entry
        // rows; no extra filter is applied here.
        Map<String, DynamicObjectCollection> needQueryDys = getNeedQueryDys(rowdatas, null, true);
        // toMap throws on a duplicate key; each map here is keyed by id, by bank name for
        // beBankDys_Map, which fails if two enabled banks share a name, or by employee and account.
        Map<Long, DynamicObject> payerbankDys_Map = payerbankDys.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
        Map<Long, DynamicObject> orgDys_Map = orgDys.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
        Map<String, DynamicObject> beBankDys_Map = beBankDys.stream().collect(Collectors.toMap(o -> o.getString("name"), o -> o));
        // Example: payer 1001 with account 6222 gives the key 1001!6222, the same form the
        // employee branch builds from the row; the merge function keeps the first record when two
        // share a key.
        Map<String, DynamicObject> payeersDys_Map = payeersDys.stream().collect(Collectors.toMap(o -> o.getDynamicObject("payer").getPkValue() + "!" + o.getString("payeraccount"), o -> o, (o1, o2) -> o1));
        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
            ImportBillData rowdata = it.next();
            JSONObject data = rowdata.getData();
            if (isErrRow(rowdata)) continue;
            JSONObject payerBankJson = (JSONObject) data.get("f7_payerbank");
            JSONObject orgJson = (JSONObject) data.get("org");
            String payertype = (String) data.get("payertype");
            Long payer = (Long) data.get("payer");
            String acctBankNum = (String) data.get("payeracctbanknum"); //付款人账号
            DynamicObject payerBank = payerbankDys_Map.get(getId_file(payerBankJson));
            String payerBankName = (String) data.get("payerbankname");

            // Four cases: a base-data bank is checked against or copied to the text, text alone is
            // turned into a base-data bank, a missing payer or account leaves the row as it is,
            // and otherwise the bank is derived from the payer's accounts by payer type.
            if (payerBank != null) {
                if (StringUtils.isBlank(payerBankName)) {
                    data.put("payerbankname", payerBank.getString("name")); //赋付款银行（文本）的值
                } else {
                    // When both values are present they must carry the same name; a differing name
                    // fails the row instead of picking one.
                    if (!payerBankName.equals(payerBank.getString("name"))) {
                        doErrRows(rowdata, logger, ResManager.loadKDString("付款银行（基础资料）与付款银行（文本）导入值不一致，不允许导入。",
                                "ReceivingBillImportService_10", SYSTEM_TYPE, new Object[0]));
                    }
                }
            } else if (!StringUtils.isBlank(payerBankName)) {
                // The loaded DynamicObject itself is stored in the JSON; a name that matched no
                // enabled bank stores null.
                data.put("f7_payerbank", beBankDys_Map.get(payerBankName));//赋付款银行（基础资料）的值
            } else if (acctBankNum == null || payer == null) {//付款银行为空，且付款人账号或付款人为空，不赋值
                continue;
            } else {
                // Supplier and customer records both come from needQueryDys under the payer type,
                // and the map is rebuilt from that collection for each row before picking the
                // payer by id.
                if (AsstActTypeEnum.SUPPLIER.getValue().equals(payertype) || AsstActTypeEnum.CUSTOMER.getValue().equals(payertype)) {
                    DynamicObjectCollection payerDYs = needQueryDys.get(payertype);
                    Map<Long, DynamicObject> payerDYs_Map = payerDYs.stream()
                            .collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
                    DynamicObject payerDY = payerDYs_Map.get(payer);
                    DynamicObject org = orgDys_Map.get(getId_file(orgJson));
                    // 容错匹配不到的数据
                    DynamicObject internalOrg = BaseDataHelper.getInternalOrg(org, payerDY);
                    // When getInternalOrg returns a record, the account is looked up among that
                    // record's usable bank accounts; otherwise the row's account number is matched
                    // against the payer's own entry_bank rows.
                    if (internalOrg != null) {
                        // 付款单位（客商）与 往来单位相同
                        /*
                          给付款银行做赋值
                         */
                        if (payerBank == null
                                && payerBankName == null
                                && acctBankNum != null) {
                            // On this path payerBank is null and acctBankNum is non-null, so the
                            // test turns on the text name: it passes when the name is null but not
                            // when it is an empty string.
                            setBeBankByAcct((Long) internalOrg.getPkValue(), acctBankNum, data);
                        }
                    } else {
                        // 付款单位（客商）与 往来单位不相同
                        DynamicObjectCollection entry_bank = payerDY.getDynamicObjectCollection("entry_bank");
                        // Every entry is checked and each match overwrites the previous one, so
                        // when several entries hold the same account the last one's bank is kept.
                        for (DynamicObject entry : entry_bank) {
                            if (acctBankNum.equals(entry.getString("bankaccount"))) {
                                /*
                                  给付款银行做赋值
                                 */
                                data.put("f7_payerbank", entry.getDynamicObject("bank"));
                                data.put("payerbankname", entry.getDynamicObject("bank").getString("name"));
                            }
                        }
                    }
                } else if (AsstActTypeEnum.EMPLOYEE.getValue().equals(payertype)) {
                    // Finds the employee's payee record whose account equals the row's account
                    // through the composite key; no record leaves both bank fields unset.
                    DynamicObject payeers = payeersDys_Map.get(payer + "!" + acctBankNum);
                    /*
                      给付款银行做赋值
                     */
                    if (payeers != null) {
                        String _acctBankNum = payeers.getString("payeraccount");
                        if (acctBankNum.equals(_acctBankNum)) {
                            DynamicObject bebank = payeers.getDynamicObject("payerbank");
                            data.put("f7_payerbank", bebank);
                            data.put("payerbankname", bebank.getString("name"));
                        }
                    }
                } else if (AsstActTypeEnum.COMPANY.getValue().equals(payertype)) {
                    // For a company payer the payer id itself is the owner whose usable bank
                    // accounts are searched.
                    setBeBankByAcct(payer, acctBankNum, data);
                }
            }
        }

    }

    /**
     * Finds the owner's usable bank accounts, filtered through AccountBankHelper, that carry the
     * given number. From the first one it sets the text bank name and the bebank record found by
     * that name through getBeBank. No account leaves the row unchanged, and one query runs per
     * call.
     */
    private void setBeBankByAcct(Long payer, String acctBankNumber, JSONObject data) {
        List<QFilter> filters = new ArrayList<>();
        QFilter[] accountFilter = AccountBankHelper.getUsableAccountFilter(payer);
        filters.addAll(Arrays.asList(accountFilter));
        filters.add(new QFilter("bankaccountnumber", "=", acctBankNumber));
        DynamicObject[] accountbanks = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank.name", filters.toArray(new QFilter[0]));
        if (accountbanks != null && accountbanks.length > 0) {
            data.put("payerbankname", accountbanks[0].getString("bank.name"));
            data.put("f7_payerbank", getBeBank(accountbanks[0].getString("bank.name")));
        }
    }


    /**
     * Checks every text field of the bill header and of each entry row against the cas_recbill
     * metadata: required text fields must be present and no value may exceed the field's maximum
     * length. Fields that are not TextProp, and the rowNum and attachmentpanel keys, are not
     * checked.
     */
    public void checkTextLength(List<ImportBillData> rowdatas, ImportLogger logger) throws Exception {
        if (rowdatas.size() == 0) return;
        MainEntityType dt = MetadataServiceHelper.getDataEntityType("cas_recbill");
        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
            ImportBillData rowdata = it.next();
            JSONObject data = rowdata.getData();
            if (isErrRow(rowdata)) continue;
            for (Entry<String, Object> dataEntry : data.entrySet()) {
                String key = dataEntry.getKey();
                Object value = dataEntry.getValue();
                DynamicProperty property = null;
                if ("rowNum".equals(key) || "attachmentpanel".equals(key)) {
                    continue;
                } else {
                    property = EntityMetadataUtils.getProperty(dt, key);
                }
                if (property instanceof TextProp) {
                    TextProp textProp = (TextProp) property;
                    checkText(it, logger, rowdata, data, key,
                            textProp.getDisplayName().getLocaleValue(),
                            textProp.isMustInput(), textProp.getMaxLenth(), null);
                } else if (property instanceof EntryProp) {
                    // An EntryProp value is read as a JSON array of entry rows; each row's keys
                    // are checked the same way, with the entry index passed so messages name the
                    // row.
                    JSONArray entryData = (JSONArray) value;
                    for (int i = 0; i < entryData.size(); i++) {
                        JSONObject row = entryData.getJSONObject(i);
                        Set<String> entryKeySet = row.keySet();
                        for (String entryKey : entryKeySet) {
                            DynamicProperty entryFieldProperty = null;
                            // A failing entry field lookup is logged and leaves the property null,
                            // so that key is skipped rather than stopping the check.
                            try {
                                if ("rowNum".equals(entryKey)) {
                                    continue;
                                }
                                entryFieldProperty = EntityMetadataUtils.getProperty("cas_recbill", entryKey);
                            } catch (Exception e) {
                                log.error(e);
                            }
                            if (entryFieldProperty instanceof TextProp) {
                                TextProp entryTextProp = (TextProp) entryFieldProperty;
                                checkEntryText(logger, rowdata, entryKey,
                                        entryTextProp.getDisplayName().getLocaleValue(),
                                        row, i, entryTextProp.isMustInput(), entryTextProp.getMaxLenth(), null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a null value counts as missing, so an empty string passes the required test; a value
     * longer than length fails, for example 81 characters against a limit of 80. A given default
     * is written whenever the value is null, even after a failure is recorded.
     */
    private void checkText(Iterator<ImportBillData> it, ImportLogger logger
            , ImportBillData rowdata, JSONObject data
            , String key, String title
            , boolean required, int length, String defaultValue) throws Exception {
        String value = (String) data.get(key);
        if (required) {
            if (value == null) doErrRows(rowdata, logger, String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", SYSTEM_TYPE, new Object[0]), title));
        }
        if (value != null && value.length() > length) {
            doErrRows(rowdata, logger, String.format(ResManager.loadKDString("%1$s超过最大长度%2$s。", "BaseImportService_2", SYSTEM_TYPE, new Object[0]), title, length));
        }
        if (value == null && defaultValue != null) {
            data.put(key, defaultValue);
        }
    }

    /**
     * Same rules as checkText for one entry row, with the message prefixed by the 1-based entry
     * row: seq 0 is reported as row 1.
     */
    private void checkEntryText(ImportLogger logger
            , ImportBillData rowdata, String key
            , String title, JSONObject entry, int seq
            , boolean required, int length, String defaultValue) throws Exception {
        String value = (String) entry.get(key);
        if (required) {
            if (value == null) doErrRows(rowdata, logger, String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", SYSTEM_TYPE, new Object[0]), seq + 1,
                    String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", SYSTEM_TYPE, new Object[0]), title)));
        }
        if (value != null && value.length() > length) {
            doErrRows(rowdata, logger, String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", SYSTEM_TYPE, new Object[0]), seq + 1,
                    String.format(ResManager.loadKDString("%1$s超过最大长度%2$s。", "BaseImportService_2", SYSTEM_TYPE, new Object[0]), title, length)));
        }
        if (value == null && defaultValue != null) {
            entry.put(key, defaultValue);
        }
    }

    /**
     * Splits the comma-separated key field list and drops empty or blank pieces without trimming
     * the rest, so billno,,org gives [billno, org]. A blank list gives null, which callers treat
     * as no key fields.
     */
    private List<String> getUniqueFields(String keyFields) {
        if (StringUtils.isBlank(keyFields)) return null;
        List<String> returns = new ArrayList<>(5);
        String[] fields = keyFields.split(",");
        for (int i = 0; i < fields.length; i++) {
            if (StringUtils.isNotBlank(fields[i])) returns.add(fields[i]);
        }
        return returns;
    }

    /**
     * Collects, per key field, the distinct values found in the unfailed rows, converted through
     * ImportHelper.getUniFieldRealTypeVal with the column's property type. The returned pair's
     * key, not the raw field name, becomes the map key and thus the queried field. The column
     * mapping is taken from the first row for all rows, so the list must not be empty.
     */
    private Map<String, Set<Object>> getUniqueValues_file(List<ImportBillData> rowdatas, List<String> uniqueFields) {
        if (uniqueFields == null || uniqueFields.size() == 0) return new HashMap<>(0);
        Map<String, Set<Object>> returns = new HashMap<>(uniqueFields.size());
        Map<String, ImportEntityMapping.ColInfo> cols = rowdatas.get(0).getEntityMapping().getCols();
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            if (isErrRow(rowdata)) continue;
            for (String uniqueField : uniqueFields) {
                ImportEntityMapping.ColInfo colInfo = cols.get(uniqueField);
                Object val = data.get(uniqueField);
                Class<?> propertyType = colInfo == null ? null : colInfo.getProperty().getPropertyType();
                Pair<String, Object> fieldVal = ImportHelper.getUniFieldRealTypeVal(uniqueField, propertyType, val);
                Set<Object> uniqueValue = returns.computeIfAbsent(fieldVal.getKey(), k -> new HashSet<>(16));
                uniqueValue.add(fieldVal.getValue());
            }
        }
        return returns;
    }

    /**
     * Loads existing cas_recbill records that may match the import's key fields, or null when no
     * key fields are configured. The IN conditions are joined with or, so a bill matching any one
     * field is loaded; exact matching on all fields happens later through the composite keys.
     */
    private DynamicObjectCollection getBillDys(List<ImportBillData> rowdatas) {
        List<String> uniqueFields = getUniqueFields((String) options.get("KeyFields"));
        if (uniqueFields == null || uniqueFields.size() == 0) return null;
        Map<String, Set<Object>> uniqueValues_file = getUniqueValues_file(rowdatas, uniqueFields);
        QFilter filter = null;

        for (Entry<String, Set<Object>> uniqueEntry : uniqueValues_file.entrySet()) {
            String uniqueField = uniqueEntry.getKey();
            Set<Object> values = uniqueEntry.getValue();
            if (values == null || values.isEmpty()) continue;
            if (filter == null) filter = new QFilter(uniqueField, "in", values);
            else filter.or(uniqueField, "in", values);
        }
        log.info("getQueryResults.field.filter:{}", filter == null ? "null" : filter.toString());
        // Without any collected value no query runs and an empty collection is returned, unlike
        // the null returned when there are no key fields.
        if (filter == null) return new DynamicObjectCollection();

        // billno, billstatus and sourcebilltype are added for the status and source checks and for
        // the duplicate message; the Set keeps a key field such as billno from being selected
        // twice.
        Set<String> selects = new HashSet<>(uniqueFields);
        selects.add("billno");
        selects.add("billstatus");
        selects.add("sourcebilltype");

        return QueryServiceHelper.query("cas_recbill", String.join(",", selects), new QFilter[]{filter});
    }

    /**
     * Builds the composite key of a loaded bill by appending each key field's string value and a !
     * in list order; billno B1 and org 100 give B1!100!. A null value appends the text null. It
     * must follow the same field order as getUniqueKey_file for the two keys to meet.
     */
    private String getUniqueKey_bill(DynamicObject o, List<String> uniqueFields) {
        StringBuilder sb = new StringBuilder();
        for (String uniqueField : uniqueFields) sb.append(o.getString(uniqueField)).append("!");
        return sb.toString();
    }

    /**
     * Builds the matching composite key for a file row from the values ImportHelper.getUniFieldVal
     * returns, in the same order and with the same ! separators as getUniqueKey_bill.
     */
    private String getUniqueKey_file(JSONObject o, List<String> uniqueFields) {
        StringBuilder sb = new StringBuilder();
        for (String uniqueField : uniqueFields) {
            Pair<String, Object> uniKeyFieldVal = ImportHelper.getUniFieldVal(uniqueField, o);
            sb.append(uniKeyFieldVal.getValue()).append("!");
        }
        return sb.toString();
    }

    /**
     * 当导入设置选择覆盖或更新时，需要校验关键字段，不可覆盖已提交及审核状态的单据
     */
    public void checkBillStatusByKeyFields(List<ImportBillData> rowdatas, ImportLogger logger) {
        if (rowdatas.size() == 0) return;
        String keyFields = (String) options.get("KeyFields");
        // With no KeyFields, uniqueFieldDys is null, so this early return also keeps the stream
        // below from running on it.
        if (EmptyUtil.isEmpty(keyFields)) return;

        String importtype = (String) options.get("importtype");
        // Only override imports are checked; other import types return without marking any row.
        if ("override".equals(importtype) || "overridenew".equals(importtype)) {

            List<String> uniqueFields = getUniqueFields((String) options.get("KeyFields"));
            // Groups the preloaded bills by composite key so each file row finds all bills sharing
            // its key values.
            Map<String, List<DynamicObject>> billDys_map = uniqueFieldDys.stream()
                    .collect(Collectors.groupingBy(e -> getUniqueKey_bill(e, uniqueFields), Collectors.mapping(o -> o, Collectors.toList())));

            for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
                ImportBillData rowdata = it.next();
                JSONObject data = rowdata.getData();
                if (isErrRow(rowdata)) continue;
                String uniqueKey_file = getUniqueKey_file(data, uniqueFields);
                List<DynamicObject> billDy_uniqueKeys = billDys_map.get(uniqueKey_file);
                // A row with no matching bill creates a new one and is not checked.
                if (billDy_uniqueKeys == null) continue;
                if (billDy_uniqueKeys.size() == 1) {
                    String billstatus = billDy_uniqueKeys.get(0).getString("billstatus");
                    // Only status A may be overwritten; any other status, or a null one, fails the
                    // row.
                    if (!"A".equals(billstatus)) {
                        doErrRows(rowdata, logger, ResManager.loadKDString("单据处于非暂存状态时，不可修改。", "BaseImportService_14", SYSTEM_TYPE, new Object[0]));
                    }
                } else if (billDy_uniqueKeys.size() > 1) {
                    String msg = ResManager.loadKDString("存在多条满足唯一主键覆盖条件的数据：%s，请修改后重新导入。", "BaseImportService_15",
                            SYSTEM_TYPE, new Object[]{billDy_uniqueKeys.stream().map(o -> o.getString("billno")).collect(Collectors.joining(","))});
                    doErrRows(rowdata, logger, msg);
                }
            }
        }
    }

    /**
     * 计算分录金额，收款类型不存在时终止导入
     */
    private void calcEntryAmt(JSONObject row, JSONObject receivingtype, String billtype, DynamicObject recivetypeDy, DynamicObject orgDy, Object sysParam) throws Exception {
        if (recivetypeDy == null) throw new Exception(ResManager.loadKDString("导入终止。原因：获取收款类型失败，对应编码的收款类型不存在或为空。", "ReceivingBillImportService_0", "fi-cas-formplugin", new Object[0]));
        boolean ispartreceivable = recivetypeDy.getBoolean("ispartreceivable");
        /*
          销售收款或其他收款时，按系统参数 cs117 计算分录金额
          e_actamt         收款金额
          e_receivableamt  应收金额
          e_discountamt    现金折扣
          e_fee            手续费
          e_unlockamt      未锁定金额
          e_unsettledamt   未结算金额
         */

        if ("SalesRec".equals(billtype) || "OtherRec".equals(billtype)) {
            // A missing parameter counts as 0; a value that is not an integer makes
            // Integer.parseInt throw.
            int cs = sysParam == null ? 0 : Integer.parseInt(sysParam.toString());
            BigDecimal discountamt = row.getBigDecimal("e_discountamt");
            BigDecimal efee = row.getBigDecimal("e_fee");
            if (discountamt == null) discountamt = BigDecimal.ZERO;
            if (efee == null) efee = BigDecimal.ZERO;
            // With cs 2 the received amount drives the rest: actual 100, discount 5 and fee 2 give
            // receivable, unlocked and unsettled amounts of 107.
            if (cs == 2) {
                BigDecimal actamt = row.getBigDecimal("e_actamt");
                if (actamt == null) actamt = BigDecimal.ZERO;
                BigDecimal receivableamt = actamt.add(discountamt).add(efee);
                row.put("e_receivableamt", receivableamt);
                row.put("e_unlockamt", receivableamt);
                row.put("e_unsettledamt", receivableamt);
            } else {
                BigDecimal receivableamt = row.getBigDecimal("e_receivableamt");
                if (receivableamt == null) receivableamt = BigDecimal.ZERO;
                row.put("e_actamt", receivableamt.subtract(discountamt).subtract(efee));
                row.put("e_unlockamt", receivableamt);
                row.put("e_unsettledamt", receivableamt);
            }
        }
    }

    /**
     * 金额计算
     */
    public void doAmt(List<ImportBillData> rowdatas, ImportLogger logger) throws Exception {
        if (rowdatas.size() == 0) return;

        // Currency records are loaded by the number inside each row's basecurrency and mapped by
        // id string, matching the id read from each row below.
        Set<String> values_num = getDataValus(rowdatas, "basecurrency", "number");
        DynamicObjectCollection currencyDys = loadByNameOrNum("bd_currency", "id,amtprecision", null, "number", null, values_num, null);
        Map<String, DynamicObject> currencyDys_map = currencyDys.stream().collect(Collectors.toMap(o -> o.getString("id"), o -> o));
        Map<String, DynamicObject> recivetypeDys_map = recivetypeDys.stream().collect(Collectors.toMap(o -> o.getString("id"), o -> o));
        Map<String, DynamicObject> orgDys_map = orgDys.stream().collect(Collectors.toMap(o -> o.getString("id"), o -> o));
        // The ids of every loaded org are passed so the parameter is fetched once per batch; the
        // returned map is read with each row's org id as a string.
        List<Long> orgIds = orgDys.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // 按组织获取系统参数 cs117
        Map<String, Object> sysparams = SystemParameterHelper.getSystemParamsByOrgIds(orgIds, "cs117");

        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
            ImportBillData rowdata = it.next();
            JSONObject data = rowdata.getData();
            if (isErrRow(rowdata)) continue;
            JSONArray entryList = (JSONArray) data.get("entry");
            String billtype = (String) data.get("biztype");

            // 本位币
            JSONObject currency = (JSONObject) data.get("basecurrency");
            // An object without id gives an empty string, which is no key in the map and yields
            // null.
            String currencyid = currency.containsKey("id") ? currency.getString("id") : "";
            DynamicObject currencyDy = currencyDys_map.get(currencyid);

            // 收款类型
            JSONObject recivetype = (JSONObject) data.get("receivingtype");
            String recivetypeid = recivetype.containsKey("id") ? recivetype.getString("id") : "";
            DynamicObject recivetypeDy = recivetypeDys_map.get(recivetypeid);

            // 收款组织
            JSONObject org = (JSONObject) data.get("org");
            String orgid = org.containsKey("id") ? org.getString("id") : "";
            DynamicObject orgDy = orgDys_map.get(orgid);

            // 业务类型为空时默认为其他收款
            if (billtype == null || "".equals(billtype)) {
                billtype = "OtherRec";
                data.put("biztype", billtype);
            }

            if (entryList != null) {
                for (int i = 0; i < entryList.size(); i++) {
                    JSONObject row = (JSONObject) entryList.get(i);

                    // The parameter for the row's own org is passed, so orgs in one batch can
                    // calculate differently.
                    calcEntryAmt(row, recivetype, billtype, recivetypeDy, orgDy, sysparams.get(orgid));

                    toLocalAmt(data, "e_actamt", "e_localamt", row, currencyDy);
                    toLocalAmt(data, "e_receivableamt", "e_receivablelocamt", row, currencyDy);
                    toLocalAmt(data, "e_discountamt", "e_discountlocamt", row, currencyDy);
                }
            }
        }


    }

    /**
     * Rounds the amount stored at amtLocKey to the currency's amtprecision with HALF_UP and writes
     * it back, in the entry row when one is given or else in the header data. With precision 2,
     * 12.345 becomes 12.35. A null or zero amount, a missing currency, or a precision of 0 or less
     * leaves the value as it was.
     */
    private void toLocalAmt(JSONObject data, String amtKey, String amtLocKey, JSONObject row, DynamicObject currency) {
        BigDecimal amt = BigDecimal.ZERO;
        if (row != null) {
            amt = row.getBigDecimal(amtLocKey);
        } else {
            amt = (BigDecimal) data.get(amtLocKey);
        }
        if (null != amt && amt.compareTo(BigDecimal.ZERO) != 0 && null != currency) {
            int amtprecision = currency.getInt("amtprecision");
            if (amtprecision > 0) {
                amt = amt.setScale(amtprecision, RoundingMode.HALF_UP);
            }
        }
        if (row != null) {
            row.put(amtLocKey, amt);
        } else {
            data.put(amtLocKey, amt);
        }
    }

    /**
     * Adds a non-blank name or number to the set for its payer type, creating the set on first
     * use; blank values are ignored so they never reach the query.
     */
    private void addNameOrNums(Map<String, Set<String>> key_queryIds, String nameOrNum, String key) {
        if (StringUtils.isNotBlank(nameOrNum)) {
            Set<String> str_all = key_queryIds.computeIfAbsent(key, k -> new HashSet(16));
            str_all.add(nameOrNum);
        }
    }

    /**
     * If name and number both resolve to the same record, that record is returned; if they
     * disagree, the name wins. Of loaded records sharing a name (or a number), the one that also
     * has the file's number (or name) is kept, else the first.
     */
    private DynamicObject getDyBynameOrNum(DynamicObjectCollection payTypeDys, String file_value_name, String file_value_num) {
        if (payTypeDys == null || payTypeDys.size() == 0) return null;
        Map<String, DynamicObject> name_ids = payTypeDys.stream().collect(Collectors.toMap(o -> o.getString("name"), o -> o,
                (o1, o2) -> o2.getString("number").equals(file_value_num) ? o2 : o1));
        Map<String, DynamicObject> number_ids = payTypeDys.stream().collect(Collectors.toMap(o -> o.getString("number"), o -> o,
                (o1, o2) -> o2.getString("name").equals(file_value_name) ? o2 : o1));
        // 0 stands for not found, so when name and number are both given and neither is found the
        // ids are equal and the name lookup below returns null.
        Long name_id = 0L;
        Long num_id = 0L;
        if (StringUtils.isNotBlank(file_value_name)) {
            DynamicObject nameIdDy = name_ids.get(file_value_name);
            name_id = nameIdDy == null ? 0L : nameIdDy.getLong("id");
        }
        if (StringUtils.isNotBlank(file_value_num)) {
            DynamicObject numIdDy = number_ids.get(file_value_num);
            num_id = numIdDy == null ? 0L : numIdDy.getLong("id");
        }

        // Example: name and number both resolving to id 5 return that record; the name resolving
        // to 5 and the number to 7 falls to the else branch, which returns the name's record.
        if (StringUtils.isNotBlank(file_value_name) && StringUtils.isNotBlank(file_value_num)
                && name_id.compareTo(num_id) == 0) {
            return name_ids.get(file_value_name);
        } else if (StringUtils.isBlank(file_value_name) && StringUtils.isBlank(file_value_num)) {
            return null;
        } else {
            if (StringUtils.isNotBlank(file_value_name)) {
                return name_ids.get(file_value_name);
            } else if (StringUtils.isNotBlank(file_value_num)) {
                return number_ids.get(file_value_num);
            }
        }
        return null;
    }

    /**
     * 设置付款人
     */
    public void setPayerInfo(List<ImportBillData> rowdatas, ImportLogger logger) {
        if (rowdatas.size() == 0) return;
        QFilter qFilter = new QFilter("enable", "=", true);
        Map<String, DynamicObjectCollection> needQueryDys = getNeedQueryDys(rowdatas, qFilter, false);

        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
            ImportBillData rowdata = it.next();
            JSONObject data = rowdata.getData();
            if (isErrRow(rowdata)) continue;
            String payerType = (String) data.get("payertype");
            // Payers of type other are not resolved against any entity.
            if ("other".equals(payerType)) continue;
            String name = (String) data.get("payername");
            String payernumber = (String) data.get("payernumber");

            if (CasHelper.isEmpty(payerType)) {
                doErrRows(rowdata, logger, ResManager.loadKDString("导入失败，付款人类型为空。", "ReceivingBillImportService_6", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // A row with a type but neither name nor number is left without a payer and is not
            // failed.
            if (CasHelper.isEmpty(name) && CasHelper.isEmpty(payernumber)) {
                continue;
            }
            String tipname = "";
            String payerinfo = "";
            // The message shows the number when one was imported, else the name.
            if (CasHelper.isNotEmpty(payernumber)) {
                tipname = ResManager.loadKDString("付款人编码", "ReceivingBillImportService_7", SYSTEM_TYPE, new Object[0]);
                payerinfo = payernumber;
            } else {
                tipname = ResManager.loadKDString("付款人名称", "ReceivingBillImportService_8", SYSTEM_TYPE, new Object[0]);
                payerinfo = name;
            }

            DynamicObjectCollection payTypeDys = needQueryDys.get(payerType);
            DynamicObject payerDy = getDyBynameOrNum(payTypeDys, name, payernumber);

            if (payerDy == null) {
                doErrRows(rowdata, logger
                        , String.format(ResManager.loadKDString("导入失败，付款人类型“%1$s”和%2$s“%3$s”不匹配。", "ReceivingBillImportService_1", SYSTEM_TYPE, new Object[0]), payerType, tipname, payerinfo));
                continue;
            }

            // Supplier and customer payers must also have status AUDIT and enable 1; payers of
            // other types are not checked for status.
            if ("bd_supplier".equals(payerType) || "bd_customer".equals(payerType)) {
                String status = payerDy.getString("status");
                String enable = payerDy.getString("enable");
                if (!BillStatusEnum.AUDIT.getValue().equals(status) || !"1".equals(enable)) {
                    doErrRows(rowdata, logger, ResManager.loadKDString("客商主数据不满足：数据状态为“已审核”且使用状态为“可用”。", "ReceivingBillImportService_9", SYSTEM_TYPE, new Object[0]));
                    continue;
                }
            }
            // Writing the stored number and name replaces a file value that matched through the
            // other field, so both fields agree with the record.
            data.put("payer", payerDy.getPkValue());
            data.put("payerformid", payerType);
            data.put("payernumber", payerDy.getString("number"));
            data.put("payername", payerDy.getString("name"));
        }
    }

    /**
     * 销售收款，或收款类型支持部分收款的其他收款，收款金额不能为0
     */
    public void isZeroReceiving(List<ImportBillData> rowdatas, ImportLogger logger) throws Exception {
        if (rowdatas.size() == 0) return;
        Map<String, DynamicObject> recivetypeDys_map = recivetypeDys.stream().collect(Collectors.toMap(o -> o.getString("id"), o -> o));
        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
            ImportBillData rowdata = it.next();
            JSONObject data = rowdata.getData();
            if (isErrRow(rowdata)) continue;

            String billtype = (String) data.get("biztype");
            JSONObject receivingtype = (JSONObject) data.get("receivingtype");

            String id = "";
            if (receivingtype.containsKey("id")) {
                id = receivingtype.getString("id");
            }
            DynamicObject receivingtypeDy = recivetypeDys_map.get(id);
            if (receivingtypeDy != null) {
                boolean ispartreceivable = receivingtypeDy.getBoolean("ispartreceivable");
                if ("SalesRec".equals(billtype) || ("OtherRec".equals(billtype) && ispartreceivable)) {
                    HashMap<String, String[]> entryAmts = new HashMap<>();
                    String[] keyname = new String[]{ResManager.loadKDString("应收金额", "ReceivingBillImportService_3", SYSTEM_TYPE, new Object[0]), ResManager.loadKDString("现金折扣", "ReceivingBillImportService_4", SYSTEM_TYPE, new Object[0])};
                    entryAmts.put(ResManager.loadKDString("收款金额", "ReceivingBillImportService_5", SYSTEM_TYPE, new Object[0]), keyname);

                    HashMap<String, BigDecimal> billAmts = new HashMap<>();
                    BigDecimal actrecamt = (BigDecimal) data.get("actrecamt");
                    billAmts.put(ResManager.loadKDString("收款金额", "ReceivingBillImportService_5", SYSTEM_TYPE, new Object[0]), actrecamt);
                    // 走常规校验
                    isZero(rowdata, logger, entryAmts, billAmts);
                }
            }
        }
    }

    /**
     * For each bill amount equal to zero by compareTo, so 0.00 counts too, builds one message and
     * fails the row; null amounts are skipped. Labels A and B give A、B followed by the closing
     * phrases with the bill label.
     */
    private void isZero(ImportBillData rowdata, ImportLogger logger, HashMap<String, String[]> entryAmts, HashMap<String, BigDecimal> billAmts) throws Exception {
        for (Map.Entry<String, BigDecimal> billAmtEntry : billAmts.entrySet()) {
            String billAmtkey = billAmtEntry.getKey();
            BigDecimal billAmt = billAmtEntry.getValue();
            if (billAmt == null) continue;

            String[] entryAmtKeys = entryAmts.get(billAmtkey);

            if (BigDecimal.ZERO.compareTo(billAmt) == 0) {
                StringBuilder exceptionMessage = new StringBuilder();
                for (int i = 0; i < entryAmtKeys.length; i++) {
                    if (i == entryAmtKeys.length - 1) {
                        exceptionMessage.append(entryAmtKeys[i])
                                .append(ResManager.loadKDString("合计即", "BaseImportService_12", SYSTEM_TYPE, new Object[0]))
                                .append(billAmtkey).append(ResManager.loadKDString("为零，无效导入。", "BaseImportService_13", SYSTEM_TYPE, new Object[0]));
                    } else {
                        exceptionMessage.append(entryAmtKeys[i]).append('、');
                    }
                }
                doErrRows(rowdata, logger, exceptionMessage.toString());
            }
        }
    }

    /**
     * 合计实收金额，合计本币金额
     */
    public void toSumAmt(List<ImportBillData> rowdatas) {
        if (rowdatas.size() == 0) return;
        Map<String, String> sumRelation = new HashMap<>();
        sumRelation.put("e_actamt", "actrecamt");
        sumRelation.put("e_localamt", "localamt");
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            if (isErrRow(rowdata)) continue;

            JSONArray entryList = (JSONArray) data.get("entry");
            if (sumRelation.size() != 0) {
                for (Entry<String, String> amtEntry : sumRelation.entrySet()) {
                    String amtKey = amtEntry.getKey();
                    String value = amtEntry.getValue();
                    if (entryList != null && entryList.size() != 0) {
                        BigDecimal sumAmt = BigDecimal.ZERO;
                        for (int i = 0; i < entryList.size(); i++) {
                            JSONObject row = (JSONObject) entryList.get(i);
                            BigDecimal rowAmt = row.getBigDecimal(amtKey);
                            if (rowAmt != null) {
                                sumAmt = sumAmt.add(rowAmt);
                            }
                        }
                        data.put(value, sumAmt);
                    }
                }
            }
        }
    }

    /**
     * 校验待更新单据：源单类型须为空，且唯一主键只能匹配一张单据
     */
    public void queryCheck(List<ImportBillData> rowdatas, ImportLogger logger) {
        if (rowdatas.size() == 0) return;

        String keyFields = (String) options.get("KeyFields");
        if (EmptyUtil.isEmpty(keyFields)) return;

        List<String> uniqueFields = getUniqueFields((String) options.get("KeyFields"));
        Map<String, List<DynamicObject>> billDys_map = uniqueFieldDys.stream()
                .collect(Collectors.groupingBy(e -> getUniqueKey_bill(e, uniqueFields), Collectors.mapping(o -> o, Collectors.toList())));

        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
            ImportBillData rowdata = it.next();
            JSONObject data = rowdata.getData();
            if (isErrRow(rowdata)) continue;

            String uniqueKey_file = getUniqueKey_file(data, uniqueFields);
            List<DynamicObject> billDy_uniqueKeys = billDys_map.get(uniqueKey_file);

            if (billDy_uniqueKeys == null || billDy_uniqueKeys.size() == 0 || billDy_uniqueKeys.isEmpty())
                continue;

            if (billDy_uniqueKeys.size() == 1) {
                String sourceBillType = billDy_uniqueKeys.get(0).getString("sourcebilltype");
                if (EmptyUtil.isNoEmpty(sourceBillType)) {
                    doErrRows(rowdata, logger, ResManager.loadKDString("待更新单据的“源单类型”值不为空，不允许引入更新。",
                            "BaseImportService_16", SYSTEM_TYPE, new Object[0]));
                }
            } else {
                doErrRows(rowdata, logger, ResManager.loadKDString("存在多条满足唯一主键覆盖条件的数据：%s，请修改后重新导入。",
                        "BaseImportService_15", SYSTEM_TYPE, new Object[]{billDy_uniqueKeys.stream().map(o -> o.getString("billno")).collect(Collectors.joining(","))}));
            }
        }
    }

    /**
     * 非空校验
     */
    public void checkNull(ImportBillData rowdata, ImportLogger logger
            , JSONObject data, String key, String title) throws Exception {
        Object value = data.get(key);
        if (value == null) doErrRows(rowdata, logger, String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", SYSTEM_TYPE, new Object[0]), title));
    }

    /**
     * 非空校验，基础资料校验
     */
    public void checkF7(ImportBillData rowdata, ImportLogger logger
            , JSONObject data, String key, String title
            , boolean required, String defaultValue) throws Exception {
        JSONObject value = (JSONObject) data.get(key);
        if (required) {
            if (value == null) {
                doErrRows(rowdata, logger, String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", SYSTEM_TYPE, new Object[0]), title));
                return;
            }
        }
        if (value == null && defaultValue != null) {
            value = new JSONObject();
            value.put("number", defaultValue);
            data.put(key, value);
        }
    }

    /**
     * 非空校验，枚举校验
     */
    public void checkEnum(ImportBillData rowdata, ImportLogger logger
            , JSONObject data, String key, String title
            , boolean required, String[] enums, String defaultValue) throws Exception {
        String value = (String) data.get(key);
        if (required) {
            if (value == null) {
                doErrRows(rowdata, logger, String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", SYSTEM_TYPE, new Object[0]), title));
                return;
            }
        }
        if (value != null) {
            boolean hit = false;
            for (int i = 0; i < enums.length; i++) {
                if (value.equals(enums[i])) {
                    hit = true;
                    break;
                }
            }
            if (!hit) {
                doErrRows(rowdata, logger, String.format(ResManager.loadKDString("%1$s输入值%2$s不存在。", "BaseImportService_5", SYSTEM_TYPE, new Object[0]), title, value));
                return;
            }
        }
        if (value == null && defaultValue != null) {
            data.put(key, defaultValue);
        }
    }

    /**
     * 校验组织
     */
    public void checkOrg(List<ImportBillData> rowdatas, ImportLogger logger) throws Exception {
        if (orgDys == null || orgDys.size() == 0) return;
        if (rowdatas.size() == 0) return;
        Set<Long> orgids = orgDys.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        // 校验初始化
        checkOrgFinishInit(orgids, rowdatas, logger);
        // 设置本位币
        addBaseCurrency(orgids, rowdatas);
        // 核算组织范围
        checkOpenOrg(rowdatas);
    }

    /**
     * Overwrites basecurrency on each unfailed row with the id and number of its org's
     * standardcurrency from the system status record; rows whose org has no id or no status record
     * keep their imported value.
     */
    private void addBaseCurrency(Set<Long> orgids, List<ImportBillData> rowdatas) {
        Map<String, DynamicObject> orgId_inits = SystemStatusCtrolHelper.getSystemStatusCtrol(orgids);
        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
            ImportBillData rowdata = it.next();
            if (isErrRow(rowdata)) continue;
            JSONObject data = rowdata.getData();
            JSONObject values = (JSONObject) data.get("org");
            if (!values.containsKey("id")) {
                continue;
            }
            String id = values.getString("id");
            DynamicObject orgId_init = orgId_inits.get(id);
            if (orgId_init == null) {
                continue;
            }
            DynamicObject baseCurrency = orgId_init.getDynamicObject("standardcurrency");
            // The id is read as a string and parsed, so the JSON holds a Long.
            Long baseCurrencyId = Long.parseLong(baseCurrency.getString("id"));
            JSONObject jsonBaseCurrency = new JSONObject();
            jsonBaseCurrency.put("id", baseCurrencyId);
            jsonBaseCurrency.put("number", baseCurrency.getString("number"));
            data.put("basecurrency", jsonBaseCurrency);//赋本位币（基础资料）的值
        }
    }

    /**
     * 组织未完成初始化校验
     */
    private void checkOrgFinishInit(Set<Long> orgids, List<ImportBillData> rowdatas, ImportLogger logger) {
        Map<String, DynamicObject> orgId_inits = SystemStatusCtrolHelper.getSystemStatusCtrol(orgids);
        String name_field = getFieldName("cas_recbill", true);
        String number_field = getFieldName("cas_recbill", false);
        String name_file_value = null;
        String number_file_value = null;
        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
            ImportBillData rowdata = it.next();
            if (isErrRow(rowdata)) continue;
            JSONObject data = rowdata.getData();
            JSONObject values = (JSONObject) data.get("org");
            // The name and number are read before the id check only to fill the not-found message.
            name_file_value = values.getString(name_field);
            number_file_value = values.getString(number_field);
            if (!values.containsKey("id")) {
                doErrRows(rowdata, logger
                        , String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", SYSTEM_TYPE, new Object[0]), "org"));
                continue;
            }
            String id = values.getString("id");
            DynamicObject orgId_init = orgId_inits.get(id);
            if (orgId_init == null) {
                doErrRows(rowdata, logger
                        , String.format(ResManager.loadKDString("系统不存在编码为“%1$s”且名称为“%2$s”的%3$s。", "ImportHelper_2", SYSTEM_TYPE, new Object[0]), number_file_value, name_file_value, "org"));
                continue;
            }
            DynamicObject startPeriod = orgId_init.getDynamicObject("startperiod");
            if (startPeriod == null) {
                doErrRows(rowdata, logger
                        , String.format(ResManager.loadKDString("组织“%s”尚未进行初始设置，不能导入数据。", "BaseImportService_0", SYSTEM_TYPE, new Object[0]), orgId_init.getString("name")));
            }
        }
    }

    /**
     * Finds the org type relation with fromtype 10 and totype 08, then returns the fromorg of
     * every relation of that type whose toorg is one of the given orgs. Returns an empty
     * collection for no orgs and null when no such type relation exists.
     */
    private DynamicObjectCollection getOrgRelation(Set<Long> orgids) {
        if (orgids == null || orgids.size() == 0) return new DynamicObjectCollection();
        QFilter[] qFilters = {new QFilter("fromtype", "=", "10"), new QFilter("totype", "=", "08")};
        DynamicObject relation = QueryServiceHelper.queryOne("bos_org_typerelation", "id", qFilters);
        DynamicObjectCollection relationCol = null;
        if (relation != null) {
            qFilters = new QFilter[]{new QFilter("typerelation", "=", relation.get("id")), new QFilter("toorg", "in", orgids)};
            relationCol = QueryServiceHelper.query("bos_org_orgrelation", "fromorg", qFilters);
        }
        return relationCol;
    }

    /**
     * Limits each row's openorg to orgs its org may use: the org itself when its fisaccounting
     * flag is true, plus every fromorg found for any of the imported orgs. A value outside that
     * range clears openorg and logs a warning instead of failing the row.
     */
    private void checkOpenOrg(List<ImportBillData> rowdatas) {
        Set<Long> orgids = orgDys.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection dCollections = getOrgRelation(orgids);

        Map<Long, Boolean> openOrgsMap = orgDys.stream()
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getBoolean("fisaccounting")));

        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            if (isErrRow(rowdata)) continue;
            JSONObject openOrg = (JSONObject) data.get("openorg");
            JSONObject org_file = (JSONObject) data.get("org");
            Long orgid_file = 0L;
            if (org_file.containsKey("id")) {
                orgid_file = org_file.getLong("id");
            }
            // An org without an id cannot define the range, so openorg is cleared.
            if (orgid_file.compareTo(0L) == 0) {
                data.put("openorg", null);
                log.warn("orgid_file_is_null:{}.", org_file);
                continue;
            }
            if (openOrg == null || openOrg.isEmpty()) {
                continue;
            }
            Set<Long> setOrgIds = new HashSet<>(10);
            Boolean isOpenOrg = openOrgsMap.get(orgid_file);
            if (isOpenOrg != null && isOpenOrg) {
                setOrgIds.add(orgid_file);
            }
            if (dCollections != null && !dCollections.isEmpty()) {
                for (DynamicObject obj : dCollections) {
                    setOrgIds.add(obj.getLong("fromorg"));
                }
            }
            QFilter idFilter = new QFilter("id", "in", setOrgIds);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter statusFilter = new QFilter("status", "=", "C");
            // Candidates are loaded as base data seen from the row's org and limited to the
            // candidate ids with enable 1 and status C.
            Map<Object, DynamicObject> openOrgs = BaseDataServiceHelper.queryBaseDataFromCache(
                    "bos_org", orgid_file, idFilter.and(enableFilter).and(statusFilter), "id, name, number");
            // The openorg is matched by number first, then name, then id; a name or id match fills
            // in the missing number and name from the record, and an object with none of these
            // keys is cleared.
            if (openOrg.containsKey("number")) {
                String number = (String) openOrg.get("number");
                Set<String> numberSet =
                        openOrgs.values().stream().map(o -> o.getString("number")).collect(Collectors.toSet());
                if (!numberSet.contains(number)) {
                    data.put("openorg", null);
                    log.warn("核算组织{}范围校验不通过。", number);
                }
            } else if (openOrg.containsKey("name")) {
                String name = (String) openOrg.get("name");
                Set<String> nameSet =
                        openOrgs.values().stream().map(o -> o.getString("name")).collect(Collectors.toSet());
                if (!nameSet.contains(name)) {
                    data.put("openorg", null);
                    log.warn("核算组织{}范围校验不通过。", name);
                } else {
                    openOrgs.values().forEach(o -> {
                        if (name.equals(o.getString("name"))) {
                            openOrg.put("number", o.getString("number"));
                            data.put("openorg", openOrg);
                        }
                    });
                }
            } else if (openOrg.containsKey("id")) {
                String id = String.valueOf(openOrg.get("id"));
                Set<String> idSet = openOrgs.values().stream().map(o -> String.valueOf(o.getLong("id"))).collect(Collectors.toSet());
                if (!idSet.contains(id)) {
                    data.put("openorg", null);
                    log.warn("核算组织{}范围校验不通过。", id);
                } else {
                    openOrgs.values().forEach(o -> {
                        if (id.equals(String.valueOf(o.getLong("id")))) {
                            openOrg.put("number", o.getString("number"));
                            openOrg.put("name", o.getString("name"));
                            data.put("openorg", openOrg);
                        }
                    });
                }
            } else {
                data.put("openorg", null);
            }
        }
    }

    /**
     * 校验汇率
     */
    public void checkExchangeRate(List<ImportBillData> rowdatas, ImportLogger logger) throws Exception {
        if (rowdatas.size() == 0) return;
        DynamicObjectCollection currencys = loadBasedata(rowdatas, "currency", null, logger, false);
        DynamicObjectCollection baseCurrencys = loadBasedata(rowdatas, "basecurrency", null, logger, false);
        DynamicObjectCollection exratetables = loadBasedata(rowdatas, "exratetable", null, logger, false);
        Map<String, DynamicObject> currencys_map = currencys.stream().collect(Collectors.toMap(o -> o.getString("id"), o -> o));
        Map<String, DynamicObject> baseCurrencys_map = baseCurrencys.stream().collect(Collectors.toMap(o -> o.getString("id"), o -> o));
        Map<String, DynamicObject> exratetables_map = exratetables.stream().collect(Collectors.toMap(o -> o.getString("id"), o -> o));

        DynamicObject currency = null;
        DynamicObject baseCurrency = null;
        DynamicObject exratetable = null;

        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
            ImportBillData rowdata = it.next();
            JSONObject data = rowdata.getData();
            if (isErrRow(rowdata)) continue;

            JSONObject currency_file = (JSONObject) data.get("currency");
            JSONObject baseCurrency_file = (JSONObject) data.get("basecurrency");
            JSONObject exratetable_file = (JSONObject) data.get("exratetable");
            JSONObject org_file = (JSONObject) data.get("org");
            JSONObject basecurrency_file = (JSONObject) data.get("basecurrency");

            // A missing object gives "" and an object without an id gives null; both find nothing,
            // so no row keeps the previous row's currency.
            String currency_id_file = currency_file == null ? "" : currency_file.containsKey("id") ? currency_file.getString("id") : null;
            String baseCurrency_id_file = baseCurrency_file == null ? "" : baseCurrency_file.containsKey("id") ? baseCurrency_file.getString("id") : null;
            String exratetable_id_file = exratetable_file == null ? "" : exratetable_file.containsKey("id") ? exratetable_file.getString("id") : null;
            Long org_id_file = org_file == null ? 0L : org_file.containsKey("id") ? org_file.getLong("id") : 0L;
            Long basecurrency_id_file = basecurrency_file == null ? 0L : basecurrency_file != null ? basecurrency_file.getLong("id") : 0L;

            currency = currencys_map.get(currency_id_file);
            baseCurrency = baseCurrencys_map.get(baseCurrency_id_file);
            exratetable = exratetables_map.get(exratetable_id_file);

            if (currency != null && baseCurrency != null) {
                // 原币，本位币一致汇率为1
                if (currency.getString("id").equals(baseCurrency.getString("id"))) {
                    // Stored as the string 1, the same text form the table rate is written in.
                    data.put("exchangerate", "1");
                    continue;
                }
            }
            // 汇率为空时，自动匹配下系统维护的
            BigDecimal value = getBigDecimal(rowdata, "exchangerate", logger);

            // A non-numeric imported rate fails the row inside getBigDecimal and also gives null,
            // so such a row reaches this branch too.
            if (value == null) {
                // 获取当前系统时间
                Date exratedate = DateUtils.getCurrentDate();

                // The rate date is exratedate, else bizdate, each parsed as yyyy-MM-dd, else the
                // current date.
                Object exratedateobj = data.get("exratedate");
                Object bizDate = data.get("bizdate");
                if (exratedateobj != null) {
                    exratedate = DateUtils.stringToDate(String.valueOf(exratedateobj), "yyyy-MM-dd");
                } else if (bizDate != null) {
                    exratedate = DateUtils.stringToDate(String.valueOf(bizDate), "yyyy-MM-dd");
                }
                if (currency != null) {
                    // A missing table passes 0 as the table id; the rate is written with
                    // toPlainString, so no exponent notation appears.
                    BigDecimal exchangeRate = BaseDataHelper.getExchangeRateByTable(currency.getLong("id")
                            , basecurrency_id_file, org_id_file, exratedate,
                            exratetable == null ? 0L : exratetable.getLong("id"));
                    data.put("exchangerate", exchangeRate.toPlainString());
                }
            }
        }
    }

    /**
     * A BigDecimal value is returned as is; other values go through Double.parseDouble and
     * BigDecimal.valueOf, so the text 7.10 becomes 7.1. Text that does not parse fails the row
     * with the exception message and gives null, as does a missing value.
     */
    private BigDecimal getBigDecimal(ImportBillData rowdata, String key, ImportLogger logger) {
        JSONObject data = rowdata.getData();
        Object value = data.get(key);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value != null) {
            try {
                return BigDecimal.valueOf(Double.parseDouble(value.toString()));
            } catch (NumberFormatException nfe) {
                doErrRows(rowdata, logger, nfe.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Used by loadBasedata when checkNull is set: a null object counts as missing.
     */
    private boolean checkOrgNull(JSONObject rowdata) {
        if (rowdata == null) return true;
        return false;
    }

    /**
     * 基础资料根据名称/编码批量查询，基础资料预加载
     */
    private DynamicObjectCollection loadBasedata(List<ImportBillData> rowdatas
            , String key, String selectors
            , ImportLogger logger, boolean checkNull) {
        if (rowdatas.size() == 0) return new DynamicObjectCollection();
        MainEntityType dt = EntityMetadataCache.getDataEntityType("cas_recbill");
        // Loads every record named or numbered in any unfailed row with one query, against the
        // key's base-data entity taken from the cas_recbill metadata.
        DynamicObjectCollection key_value_dys = loadBasedataByDt(dt, rowdatas, key, selectors, null);

        // Names may repeat, so each name keeps the set of its ids; for a repeated number the last
        // loaded id is kept.
        Map<String, Set<Long>> name_ids = key_value_dys.stream().collect(Collectors.groupingBy(e -> e.getString("name"), Collectors.mapping(o -> o.getLong("id"), Collectors.toSet())));
        Map<String, Long> number_ids = key_value_dys.stream().collect(Collectors.toMap(o -> o.getString("number"), o -> o.getLong("id"), (o1, o2) -> o2));

        // The key must be a BasedataProp on cas_recbill, or the cast fails.
        BasedataProp property = (BasedataProp) EntityMetadataUtils.getProperty(dt, key);
        String basedataEntityKey = property.getBaseEntityId();
        BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(basedataEntityKey);
        String displayName = basedataEntityType.getDisplayName().getLocaleValue();

        // These are the JSON keys read from the row: name and number, or bankaccountnumber for
        // bd_accountbanks.
        String orgname = getFieldName(basedataEntityKey, true);
        String orgnumber = getFieldName(basedataEntityKey, false);
        String name_file_value = null;
        String number_file_value = null;

        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
            ImportBillData rowdata = it.next();
            // Reset for each row so a value from the previous row cannot be reused.
            name_file_value = null;
            number_file_value = null;
            if (isErrRow(rowdata)) continue;
            JSONObject data = rowdata.getData();

            JSONObject values = (JSONObject) data.get(key);
            // Without checkNull a missing object is simply skipped; with it the row fails.
            if (values == null && !checkNull) continue;
            if (checkNull) {
                if (checkOrgNull(values)) {
                    doErrRows(rowdata, logger, String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", SYSTEM_TYPE, new Object[0]), "org"));
                    continue;
                }
            }
            // A key present with a null value leaves its variable null, so when both are null the
            // last else below fails the row.
            if (values.containsKey(orgnumber) && values.containsKey(orgname)) {
                number_file_value = values.getString(orgnumber);
                name_file_value = values.getString(orgname);
            } else if (values.containsKey(orgnumber)) {
                number_file_value = values.getString(orgnumber);
            } else if (values.containsKey(orgname)) {
                name_file_value = values.getString(orgname);
            } else {
                doErrRows(rowdata, logger
                        , String.format(ResManager.loadKDString("导入的基础资料名称属性和编码属性都为空。", "ImportHelper_1", SYSTEM_TYPE, new Object[0])));
                continue;
            }

            Set<Long> id_names = name_ids.get(name_file_value);
            Long id_number = number_ids.get(number_file_value);
            // With both given, the number's id must be among the name's ids: name X with ids {1,
            // 2} and number N with id 2 pass and write 2, while an id of 3 fails.
            if (name_file_value != null && number_file_value != null) {
                boolean is_all_null = id_names == null || id_number == null || !(id_names.contains(id_number));
                if (is_all_null) {
                    doErrRows(rowdata, logger
                            , String.format(ResManager.loadKDString("系统不存在编码为“%1$s”且名称为“%2$s”的%3$s。", "ImportHelper_2", SYSTEM_TYPE, new Object[0]), number_file_value, name_file_value, displayName));
                    continue;
                }
            } else if (number_file_value != null) {
                boolean is_number_null = id_number == null;
                if (is_number_null) {
                    doErrRows(rowdata, logger
                            , String.format(ResManager.loadKDString("系统不存在编码为“%1$s”的%2$s。", "ImportHelper_4", SYSTEM_TYPE, new Object[0]), number_file_value, displayName));
                    continue;
                }
            } else if (name_file_value != null) {
                boolean is_name_null = id_names == null;
                if (is_name_null) {
                    doErrRows(rowdata, logger
                            , String.format(ResManager.loadKDString("系统不存在名称为“%1$s”的%2$s。", "ImportHelper_6", SYSTEM_TYPE, new Object[0]), name_file_value, displayName));
                    continue;
                } else if (id_names.size() > 1) {
                    doErrRows(rowdata, logger
                            , String.format(ResManager.loadKDString("系统存在多条名称为“%1$s”的%2$s。", "ReceivingBillImportServiceNew_1", SYSTEM_TYPE, new Object[0]), name_file_value, displayName));
                    continue;
                }
            } else {
                doErrRows(rowdata, logger
                        , String.format(ResManager.loadKDString("导入的基础资料名称属性和编码属性都为空。", "ImportHelper_1", SYSTEM_TYPE, new Object[0])));
                continue;
            }
            // The number's id is written; when only the name was given, the one id of that name.
            values.put("id", number_file_value != null ? id_number : id_names.iterator().next());
        }
        // All loaded records are returned, including ones no row ended up using.
        return key_value_dys;
    }

    /**
     * Gives the JSON key holding a base-data name or number: name for names, and number for
     * numbers except bankaccountnumber for bd_accountbanks.
     */
    private String getFieldName(String formid, boolean isName) {
        String field = "number";
        if ("bd_accountbanks".equals(formid)) {
            field = "bankaccountnumber";
        }
        if (isName) {
            field = "name";
        }
        return field;
    }

    /**
     * Collects the distinct values of one field inside each unfailed row's nested object, skipping
     * rows without the object or the field.
     */
    private Set<String> getDataValus(List<ImportBillData> rowdatas, String key, String field) {
        Set<String> returns = new HashSet<>(rowdatas.size());
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            if (data == null) continue;
            if (isErrRow(rowdata)) continue;
            JSONObject values = (JSONObject) data.get(key);
            if (values == null) continue;
            if (!values.containsKey(field)) continue;
            returns.add(values.getString(field));
        }

        return returns;
    }

    /**
     * The same for a top-level string field of each unfailed row.
     */
    private Set<String> getDataValus(List<ImportBillData> rowdatas, String field) {
        Set<String> returns = new HashSet<>(rowdatas.size());
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            if (data == null) continue;
            if (isErrRow(rowdata)) continue;
            if (!data.containsKey(field)) continue;
            returns.add(data.getString(field));
        }

        return returns;
    }

    /**
     * The same for a top-level field read as Long, as used for payer ids.
     */
    private Set<Long> getDataValusLong(List<ImportBillData> rowdatas, String field) {
        Set<Long> returns = new HashSet<>(rowdatas.size());
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            if (data == null) continue;
            if (isErrRow(rowdata)) continue;
            if (!data.containsKey(field)) continue;
            returns.add(data.getLong(field));
        }

        return returns;
    }

    /**
     * Default selectors alias the entity's own name and number properties as name and number, so
     * callers read getString("name") and getString("number") whatever the properties are called.
     */
    private DynamicObjectCollection loadBasedataByDt(MainEntityType dt
            , List<ImportBillData> rowdatas, String key
            , String selectors, QFilter addFilter) {
        BasedataProp property = (BasedataProp) EntityMetadataUtils.getProperty(dt, key);
        String basedataEntityKey = property.getBaseEntityId();

        BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(basedataEntityKey);

        String nameProperty = basedataEntityType.getNameProperty();
        String numberProperty = basedataEntityType.getNumberProperty();
        if (selectors == null) {
            selectors = String.join(",", "id", nameProperty + " as name", numberProperty + " as number");
        }
        String field_name = getFieldName(basedataEntityKey, true); //$NON-NLS-1$
        String field_number = getFieldName(basedataEntityKey, false); //$NON-NLS-1$
        Set<String> values_name = getDataValus(rowdatas, key, field_name);
        Set<String> values_num = getDataValus(rowdatas, key, field_number);
        return loadByNameOrNum(basedataEntityKey, selectors, nameProperty, numberProperty, values_name, values_num, addFilter);
    }

    /**
     * Builds name IN nameValues or number IN numValues, either alone when the other set is empty,
     * then ANDs addFilter; gives null when nothing is supplied.
     */
    private QFilter getFilterByNameOrNum(String nameField, String numField
            , Set<String> nameValues, Set<String> numValues, QFilter addFilter) {
        QFilter filter = null;
        if (nameValues != null && nameValues.size() > 0) {
            filter = new QFilter(nameField, "in", nameValues);
        }
        if (numValues != null && numValues.size() > 0) {
            QFilter _filter = new QFilter(numField, "in", numValues);
            filter = filter == null ? _filter : filter.or(_filter);
        }
        if (addFilter != null) {
            filter = filter == null ? addFilter : filter.and(addFilter);
        }

        return filter;
    }

    /**
     * When both value sets are empty an empty collection is returned without querying, even if
     * addFilter is set, so no query runs on the added filter alone.
     */
    private DynamicObjectCollection loadByNameOrNum(String formId, String selectors, String nameField, String numField
            , Set<String> nameValues, Set<String> numValues, QFilter addFilter) {
        QFilter filter = getFilterByNameOrNum(nameField, numField, nameValues, numValues, addFilter);
        log.info("loadByNameOrNum.filter:{}", filter == null ? "null" : filter.toString());
        if (nameValues == null || nameValues.size() == 0) {
            if (numValues == null || numValues.size() == 0) {
                return new DynamicObjectCollection();
            }
        }
        return getDyCollections(formId, selectors, filter);
    }

    /**
     * Loads through the platform cache by filter and copies the values of the returned map into a
     * new collection.
     */
    private DynamicObjectCollection getDyCollections(String formId, String selectors, QFilter filter) {
        Map<Object, DynamicObject> results = BusinessDataServiceHelper.loadFromCache(formId,
                selectors, new QFilter[]{filter});
        DynamicObjectCollection returns = new DynamicObjectCollection();
        for (DynamicObject result : results.values()) {
            returns.add(result);
        }
        return returns;
    }

    /**
     * Empty or null values give an empty collection without querying; otherwise the IN condition
     * is ANDed onto a copy of the passed filter, so the caller's QFilter object stays as it was.
     */
    private <T> DynamicObjectCollection getQueryResults(String formId, String selectors
            , Set<T> values, String field, QFilter filter) {
        if (values == null || values.size() == 0) {
            return new DynamicObjectCollection();
        }
        QFilter _filter = new QFilter(field, "in", values);
        if (filter == null) {
            filter = _filter;
        } else {
            filter = filter.copy().and(_filter);
        }
        log.info("getQueryResults.field.filter:{}", filter.toString());
        return getDyCollections(formId, selectors, filter);
    }

    /**
     * 按付款人类型查询导入数据中的付款人
     */
    private Map<String, DynamicObjectCollection> getNeedQueryDys(List<ImportBillData> rowdatas, QFilter qFilter, boolean includeEntry) {
        Map<String, DynamicObjectCollection> returns = new HashMap<>(16);
        Map<String, Set<String>> needQueryNames = new HashMap<>(16);
        Map<String, Set<String>> needQueryNums = new HashMap<>(16);
        if (rowdatas == null || rowdatas.size() == 0) {
            return returns;
        }

        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            if (isErrRow(rowdata)) {
                continue;
            }
            String payertype = data.getString("payertype");
            String payername = data.getString("payername");
            String payernumber = data.getString("payernumber");
            if (!"other".equals(payertype)) {
                addNameOrNums(needQueryNames, payername, payertype);
                addNameOrNums(needQueryNums, payernumber, payertype);
            }
        }

        // Types are driven by the name map; a type that appears only through payer numbers is
        // given an empty name set there, so it is queried by its numbers.
        needQueryNums.keySet().forEach(type -> needQueryNames.computeIfAbsent(type, k -> new HashSet<>(0)));
        for (Entry<String, Set<String>> needQueryName : needQueryNames.entrySet()) {
            String type = needQueryName.getKey();
            Set<String> name_values = needQueryName.getValue();
            Set<String> num_values = needQueryNums.get(type);

            String selects = "id,name,number,status,enable";

            // && binds before ||, so customer types get the entry_bank columns whatever
            // includeEntry is, and supplier types only when includeEntry is true.
            if (includeEntry && AsstActTypeEnum.SUPPLIER.getValue().equals(type)
                    || AsstActTypeEnum.CUSTOMER.getValue().equals(type)) {
                selects = selects + ",entry_bank.bankaccount,entry_bank.bank";
            }
            returns.put(type, loadByNameOrNum(type,
                    selects, "name",
                    "number", name_values, num_values, qFilter));
        }
        return returns;
    }

    /**
     * 移除校验不通过的行
     */
    public void removeErrRows(List<ImportBillData> rowdatas) {
        if (rowdatas.size() == 0 || errRows.size() == 0) {
            return;
        }
        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
            ImportBillData rowdata = it.next();
            int i = rowdata.getStartIndex();
            if (errRows.contains(i)) {
                it.remove();
            }
        }
    }
}
