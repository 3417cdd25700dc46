/*
 * Turns one page of an imported bank statement file into typed rows. It finds the header row by
 * matching cell text against the column names in the import scheme's entries, settles which file
 * column feeds each bill field, and converts every later row into a map of amounts, dates and
 * text. toDistinguish drives the main path: reset, toDistinguishFileHead, checkFileHead,
 * checkOptionField, the three adjust methods, checkFileDataIfNeed, AssignFieldValue for each row,
 * then handleNegativeAmt and verifyDateFormat. The mapping fields, dataRowStart and
 * ourAccountNumber hold per-file state, and toDistinguishBankAcct and toOrder read them, so call
 * those after toDistinguish on the same instance. toOrder reverses the rows when dates or running
 * balances show the page runs the other way, and checkData compares opening balance plus credits
 * minus debits with the closing balance.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.util.Convert;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.util.dateconvert.DateTimeParserResult;
import kd.fi.cas.util.dateconvert.DatetimeConvert;

/**
 * 银行对账单识别
 * 要识别的内容，来自导入方案的分录
 */
public class BankStatementAutoRecognize implements IBankStatementRecognizable {

    private static final Log logger = LogFactory.getLog(BankStatementAutoRecognize.class);
    /**
     * Key of the import scheme's entry collection; each entry names one bill field and the file
     * column names that may hold it.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * 集合的初始容量
     */
    public static final int INITIAL_CAPACITY = 2;
    /**
     * Upper bound on the joined description text; AssignFieldValue keeps only the first 255
     * characters of longer text.
     */
    public static final int MAXREMARKLENGTH = 255;

    /**
     * Cell values, taken from the scheme entries credit_flag and debit_flag, that mark a row as
     * receipt or expenditure in the flag column. checkFileHead fills them and reset sets them back
     * to null. After checkFileHead they are never null, which AssignFieldValue relies on when it
     * calls size and contains.
     */
    private List<String> receiptFlagFileFieldNameList = null,
            expenditureFlagFileFieldNameList = null;

    /**
     * 可能的单据字段和其对应的可能的文件字段
     */
    private final Map<String, List<String>> allPresetBillField2FileFields = new HashMap<>();

    /**
     * 必选的单据字段，找到它才能开始循环读取数据行。
     */
    private final Set<String> requiredBillField = new HashSet<>();

    /**
     * 已识别的内部单据字段和其对应的文件字段：<单据字段, 文件字段>
     */
    private final Map<String, String> billField2FileFiled = new HashMap<>();

    /**
     * 已识别的文件列位置和对应的文件字段：<文件字段, 文件列位置>
     */
    private final Map<String, Integer> fileField2Location = new HashMap<>();

    /**
     * 反向查找的映射，方便根据列位置找到对应的文件字段
     */
    private final Map<Integer, String> location2FileField = new HashMap<>();

    /**
     * 可选的单据字段，比如交易日期有多个，找到哪个就用哪个;
     * 附言可能有多个：拼接用;
     */
    private final Map<String, Map<Integer, String>> optionalFieldLocation = new HashMap<>();

    /**
     * 循环读取数据行的开始行索引
     */
    private int dataRowStart = -1;

    /**
     * 是否识别到对方单位、对方银行账号或对方银行列
     */
    private boolean isTargetAccountInSameCol;

    /**
     * 是否找到数据行
     */
    public boolean hasDataRow() {
        // The header sits at index dataRowStart - 1, so a header on the first row gives 1 and any
        // found header gives a value above zero; -1 means no header was found.
        return dataRowStart > 0;
    }

    /**
     * 借方金额列和贷方金额列是否同列
     */
    private boolean isCreditAndDebitInSameCol = false,
            hasNegativeIfCreditAndDebitInSameCol = false;

    /**
     * 贷方金额、借方金额 列 文件字段名称，可能有一个或两个是空字符串""
     */
    private String debitAmountFileFieldName,
            creditAmountFileFieldName,
            creditOrDebitFileFieldName,
            creditAndDebitFileFieldName;

    /**
     * 从数据行识别出的本方账号
     */
    private String ourAccountNumber = "";
    /**
     * 收入/支出标识列的列位置
     */
    private Integer credit_debit_flag_pos;

    /**
     * Sign flags over all assigned rows, read by handleNegativeAmt. reset sets them to FALSE, TRUE
     * and FALSE. AssignFieldValue sets the two negative flags when a row's amount is below zero
     * and clears isAllNegativeOnDebitSide on the first positive debit. As Boolean objects they
     * stay null until reset runs, which toDistinguish does first.
     */
    private Boolean hasNegativeDebitAmt,
            /**
             * 当所有记录的借方金额都是负数时，应该理解为是借方负发生。
             */
            isAllNegativeOnDebitSide,
            /**
             * 当不存在所有记录的借方金额都是负数的情况，贷方出现负数时，应该理解为是贷方负发生。
             */
            hasNegativeCreditAmt;

    /**
     * 上一行的余额
     * 当前行的余额
     */
    private BigDecimal preRowBlanceAmt = null,
            curRowBlanceAmt = null;

    /**
     * Bank accounts keyed by account number and matched against text found in the file;
     * getBankAccts loads them on first use unless setBankAccts supplied them.
     */
    private Map<String, DynamicObject> bankAccts;
    private DynamicObject importScheme;

    /**
     * Clears what an earlier file left so toDistinguish can run again on the same instance. It
     * leaves allPresetBillField2FileFields, requiredBillField and isCreditAndDebitInSameCol alone:
     * prepareData replaces each bill field's name list and only adds to requiredBillField, and
     * checkFileHead sets isCreditAndDebitInSameCol again.
     */
    private void reset() {
        // 清空以前从其它文件识别的内容
        this.billField2FileFiled.clear();
        this.fileField2Location.clear();
        this.location2FileField.clear();
        this.optionalFieldLocation.clear();
        this.dataRowStart = -1;
        this.hasNegativeDebitAmt = Boolean.FALSE;
        this.isAllNegativeOnDebitSide = Boolean.TRUE;
        this.hasNegativeCreditAmt = Boolean.FALSE;
        this.preRowBlanceAmt = null;
        this.curRowBlanceAmt = null;
        this.ourAccountNumber = "";
        this.receiptFlagFileFieldNameList = null;
        this.expenditureFlagFileFieldNameList = null;
    }

    /**
     * Loads the account map from BankAcctSupplier on the first call and keeps it in the field for
     * later calls.
     */
    public Map<String, DynamicObject> getBankAccts() {
        if (this.bankAccts == null) {
            this.bankAccts = BankAcctSupplier.get();
        }
        return this.bankAccts;
    }

    /**
     * Lets a caller supply the account map up front, so getBankAccts does not load it.
     */
    public void setBankAccts(Map<String, DynamicObject> bankAccts) {
        this.bankAccts = bankAccts;
    }

    /**
     * Trims each cell, applies StringUtils.leftTrimEscape, and writes the result back into the
     * same map. Only the values of existing keys are replaced, so the entry-set loop does not
     * change the map's structure. The map itself is returned, so a row taken from the page's list
     * is cleaned in place and every later reader of that list sees the cleaned values.
     */
    private Map<Integer, String> preProcessDataRow(Map<Integer, String> dataRow) {

        for (Map.Entry<Integer, String> column : dataRow.entrySet()) {
            dataRow.put(column.getKey(), StringUtils.leftTrimEscape(StringUtils.trim(column.getValue())));
        }
        return dataRow;
    }

    /**
     * Loads the scheme from ImportSchemeSupplier on the first call and keeps it. prepareData
     * throws when neither this nor the setter provides one.
     */
    public DynamicObject getImportScheme() {
        if (this.importScheme == null) {
            this.importScheme = ImportSchemeSupplier.get();
        }
        return this.importScheme;
    }

    public void setImportScheme(DynamicObject importScheme) {
        this.importScheme = importScheme;
    }

    /**
     * Settles the column set after header detection, or reports what is missing when no header was
     * found. It first drops bill fields whose file field no longer has a column position, which
     * happens after removeOldLocationIfNotUsed released a column while another name took over. It
     * then requires a date column and either separate debit and credit columns or one
     * credit_or_debit column. It decides same-column mode, loads the flag value lists and notes
     * whether counterparty columns exist. Each failed rule throws KDBizException with a localized
     * message.
     */
    private void checkFileHead() throws Exception {
        // 删除没有找到列位置的单据字段
        List<String> billFieldWithoutLocation = this.billField2FileFiled.entrySet().stream()
                .filter(entry -> !this.fileField2Location.containsKey(entry.getValue()))
                .map(entry -> entry.getKey()).collect(Collectors.toList());
        // The names are collected first and removed here, so billField2FileFiled is not changed
        // while it is being streamed.
        for (String billField : billFieldWithoutLocation) {
            if (this.billField2FileFiled.containsKey(billField)) this.billField2FileFiled.remove(billField);
        }

        this.debitAmountFileFieldName = this.billField2FileFiled.get("debitamount");
        this.creditAmountFileFieldName = this.billField2FileFiled.get("creditamount");
        this.creditOrDebitFileFieldName = this.billField2FileFiled.get("credit_or_debit");

        // Missing amount fields become empty strings, so the isEmpty and equals tests below need
        // no null checks.
        if (debitAmountFileFieldName == null) debitAmountFileFieldName = "";
        if (creditAmountFileFieldName == null) creditAmountFileFieldName = "";
        if (creditOrDebitFileFieldName == null) creditOrDebitFileFieldName = "";

        if (!this.billField2FileFiled.containsKey("bizdate")) {
            throw new KDBizException(ResManager.loadKDString("识别失败，原因：没有识别到“日期”列，请检查银行对账单导入方案。",
                    "BankStatementAutoRecognize_0", "fi-cas-formplugin"));
        }

        // A lone debit or credit column is not enough. Example: if only debitamount is mapped, the
        // debit name is non-empty while the credit name and credit_or_debit are empty, so this
        // test fails and the exception below is thrown.
        if ((!StringUtils.isEmpty(this.debitAmountFileFieldName)
                && !StringUtils.isEmpty(this.creditAmountFileFieldName))
                || !StringUtils.isEmpty(this.creditOrDebitFileFieldName)) {
            // 需要借方金额和贷方金额列，或借/贷方金额列
            this.isCreditAndDebitInSameCol = false;
            creditAndDebitFileFieldName = "";
        } else {
            throw new KDBizException(ResManager.loadKDString("识别失败。原因：未识别到“借方金额（支出）”和“贷方金额（收入）”列，或“借方金额/贷方金额”列。请检查银行对账单导入方案。",
                    "BankStatementAutoRecognize_1", "fi-cas-formplugin"));
        }

        // The next three blocks run in order and the last one that applies wins. Debit and credit
        // both mapped to the name Amount give same-column mode on Amount, and a credit_or_debit
        // column also gives same-column mode. Distinct debit and credit names always end in
        // separate mode, even when credit_or_debit was found as well.
        if (StringUtils.isNotEmpty(this.debitAmountFileFieldName) && StringUtils.isNotEmpty(this.creditAmountFileFieldName)
                && this.debitAmountFileFieldName.equals(this.creditAmountFileFieldName)) {
            isCreditAndDebitInSameCol = true;
            creditAndDebitFileFieldName = debitAmountFileFieldName;
        }
        if (StringUtils.isNotEmpty(this.creditOrDebitFileFieldName)) {
            isCreditAndDebitInSameCol = true;
            creditAndDebitFileFieldName = creditOrDebitFileFieldName;
        }
        if (StringUtils.isNotEmpty(this.debitAmountFileFieldName) && StringUtils.isNotEmpty(this.creditAmountFileFieldName)
                && !this.debitAmountFileFieldName.equals(this.creditAmountFileFieldName)) {
            isCreditAndDebitInSameCol = false;
            creditAndDebitFileFieldName = "";
        }

        // credit_or_debit is not in the output column set, so pointing both amount fields at the
        // shared column is what makes AssignFieldValue visit it. AssignFieldValue then splits each
        // value by sign or by flag.
        if (isCreditAndDebitInSameCol) {
            // 借贷同列时，借方金额和贷方金额都取该列
            this.billField2FileFiled.put("debitamount",
                    creditAndDebitFileFieldName);
            this.billField2FileFiled.put("creditamount",
                    creditAndDebitFileFieldName);
        }

        // The flag column's position is cached for AssignFieldValue. The flag value lists come
        // from the credit_flag and debit_flag entries, whose names toDistinguishFileHead never
        // treats as header text.
        if (this.billField2FileFiled.containsKey("credit_debit_flag")) {
            this.credit_debit_flag_pos = this.fileField2Location.get(
                    this.billField2FileFiled.get("credit_debit_flag"));
            receiptFlagFileFieldNameList = allPresetBillField2FileFields.get("credit_flag");
            if (receiptFlagFileFieldNameList == null)
                receiptFlagFileFieldNameList = new ArrayList<>(INITIAL_CAPACITY);
            expenditureFlagFileFieldNameList = allPresetBillField2FileFields.get("debit_flag");
            if (expenditureFlagFileFieldNameList == null)
                expenditureFlagFileFieldNameList = new ArrayList<>(INITIAL_CAPACITY);

            // Both lists must be non-empty and share no value, because one value in both lists
            // would leave a row's direction undecided. Example: a receipt list and an expenditure
            // list that both contain Income throw on Income.
            if (receiptFlagFileFieldNameList.size() == 0)
                throw new KDBizException(ResManager.loadKDString("请设置收入标识列对应的文件字段。",
                        "BankStatementAutoRecognize_2", "fi-cas-formplugin"));
            if (expenditureFlagFileFieldNameList.size() == 0)
                throw new KDBizException(ResManager.loadKDString("请设置“支出标识列”对应的文件字段。",
                        "BankStatementAutoRecognize_3", "fi-cas-formplugin"));

            receiptFlagFileFieldNameList.forEach(s -> {
                if (expenditureFlagFileFieldNameList.contains(s))
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("收入标识列和支出标识列不能设置相同的对应文件字段“%1$s”。",
                                    "BankStatementAutoRecognize_4", "fi-cas-formplugin"), s));
            });
        }

        // Without a flag column the lists stay empty rather than null. AssignFieldValue's size
        // check then treats every same-column amount as a credit when there are no negatives.
        if (receiptFlagFileFieldNameList == null)
            receiptFlagFileFieldNameList = new ArrayList<>(INITIAL_CAPACITY);
        if (expenditureFlagFileFieldNameList == null)
            expenditureFlagFileFieldNameList = new ArrayList<>(INITIAL_CAPACITY);

        // When any counterparty column (name, account or bank) was found, AssignFieldValue takes
        // counterparty data from those columns. Otherwise it derives the counterparty for each row
        // from the payer and payee columns.
        this.isTargetAccountInSameCol = false;
        if (this.billField2FileFiled.containsKey("oppunitname")
                || this.billField2FileFiled.containsKey("oppaccountnumber")
                || this.billField2FileFiled.containsKey("oppbank")) {
            this.isTargetAccountInSameCol = true;
        }
    }

    /**
     * Makes sure the bizdate column holds a date and not only a time, judged on the first data row
     * alone. The mapped column is kept if its value parses to more than a time. Otherwise the
     * bizdate candidates collected during header detection are tried in map iteration order, and
     * the first one that parses to more than a time becomes the bizdate column. Example: if header
     * detection left bizdate on a column whose first value is 10:12:13, a candidate column holding
     * a date replaces it. No usable candidate throws.
     */
    private void adjustBizDateIfNeed(List<Map<Integer, String>> sourceDataRows) throws Exception {
        /**
         * 交易日期，多选一处理
         */
        if (sourceDataRows.size() == 0) return;
        Map<Integer, String> firstRow = sourceDataRows.get(0);
        if (firstRow == null) return;
        // Cleans the first data row in place before parsing, so the values tested here match what
        // AssignFieldValue will see later.
        firstRow = preProcessDataRow(firstRow);

        Map<Integer, String> bizDateOptionalFieldLocations = null;
        if (this.optionalFieldLocation.containsKey("bizdate"))
            bizDateOptionalFieldLocations = optionalFieldLocation.get("bizdate");
        // A null candidate map means no header cell ever matched a bizdate name.
        if (bizDateOptionalFieldLocations == null) return;

        /**
         * 交易日期应该含有日期
         */
        if (this.billField2FileFiled.containsKey("bizdate")) {
            /**
             * 判断文件"日期”列是否可识别
             */
            String bizDateFileField = this.billField2FileFiled.get("bizdate");
            if (bizDateFileField != null) {
                Integer bizDateFieldLocation = this.fileField2Location.get(bizDateFileField);
                if (bizDateFieldLocation != null) {
                    String bizdateValue = firstRow.get(bizDateFieldLocation);
                    DateTimeParserResult dateTimeParserResult = DatetimeConvert.toDatetime(bizdateValue, true);
                    if (dateTimeParserResult != null && !dateTimeParserResult.isOnlyTime())
                        return; // 交易日期不是时间，无需调整交易日期
                }
            }

            /**
             * 如果不可识别：需要寻找可用日期
             */
            for (Map.Entry<Integer, String> location2FileFieldName : bizDateOptionalFieldLocations.entrySet()) {
                String bizdateValue = firstRow.get(location2FileFieldName.getKey());
                DateTimeParserResult dateTimeParserResult = DatetimeConvert.toDatetime(bizdateValue, true);

                if (dateTimeParserResult != null && !dateTimeParserResult.isOnlyTime()) {
                    String fileFieldName = bizDateOptionalFieldLocations.get(location2FileFieldName.getKey());
                    this.billField2FileFiled.put("bizdate", fileFieldName);
                    this.fileField2Location.put(fileFieldName, location2FileFieldName.getKey());
                    this.location2FileField.put(location2FileFieldName.getKey(), fileFieldName);
                    return;
                }
            }

            // Reached when neither the mapped column nor any remaining candidate gives a date on
            // the first data row.
            throw new KDBizException(ResManager.loadKDString("导入失败，未找到含有日期的文件列。",
                    "BankStatementAutoRecognize_5", "fi-cas-formplugin"));
        }
    }

    /**
     * Chooses the column for transtime. Among the bizdate candidates, the first whose first-row
     * value has both a date and a time wins; failing that, the first holding only a time wins.
     * Position maps are only added to, never overwritten, so the bizdate column keeps its place.
     * Example: candidates Date holding a date and Time holding 10:12:13 give transtime on Time,
     * and AssignFieldValue later joins it with the row's date.
     */
    private void adjustTransTimeIfNeed(List<Map<Integer, String>> sourceDataRows) throws Exception {
        /**
         * 交易时间，多选一处理
         */
        if (this.billField2FileFiled.containsKey("bizdate")) {
            // transtime first defaults to the date column settled by adjustBizDateIfNeed, so every
            // row has a time source even when the file has no time column; that is why this method
            // runs after the date step.
            String bizDateFileField = this.billField2FileFiled.get("bizdate");
            if (bizDateFileField != null)
                this.billField2FileFiled.put("transtime", bizDateFileField);
        }

        if (sourceDataRows.size() == 0) return;
        Map<Integer, String> firstRow = sourceDataRows.get(0);
        if (firstRow == null) return;
        firstRow = preProcessDataRow(firstRow);

        Map<Integer, String> bizDateOptionalFieldLocations = null;
        if (this.optionalFieldLocation.containsKey("bizdate"))
            bizDateOptionalFieldLocations = optionalFieldLocation.get("bizdate");
        if (bizDateOptionalFieldLocations == null) return;

        /**
         * 交易时间可能为时间形式：如：10:12:13
         */
        List<Integer> hasTimePartLst = new ArrayList<>(bizDateOptionalFieldLocations.size()),
                hasTimeAndDatePartLst = new ArrayList<>(bizDateOptionalFieldLocations.size());

        // After the default above, this test holds whenever bizdate is mapped, which checkFileHead
        // requires.
        if (this.billField2FileFiled.containsKey("transtime")) {
            // 寻找含有时间的候选列
            for (Map.Entry<Integer, String> location2FileFieldName : bizDateOptionalFieldLocations.entrySet()) {
                String bizdateValue = firstRow.get(location2FileFieldName.getKey());
                DateTimeParserResult dateTimeParserResult = DatetimeConvert.toDatetime(bizdateValue, true);
                if (dateTimeParserResult != null)
                    if (dateTimeParserResult.isHasTimePart() && dateTimeParserResult.isHasDatePart()) {
                        hasTimeAndDatePartLst.add(location2FileFieldName.getKey());
                    } else if (dateTimeParserResult.isHasTimePart()) {
                        hasTimePartLst.add(location2FileFieldName.getKey());
                    }
            }
        }

        // A candidate with both a date and a time is preferred over a bare time.
        if (hasTimeAndDatePartLst.size() > 0) {
            Integer location = hasTimeAndDatePartLst.get(0);
            String fileFieldName = bizDateOptionalFieldLocations.get(location);
            this.billField2FileFiled.put("transtime", fileFieldName);
            if (!this.fileField2Location.containsKey(fileFieldName)) {
                this.fileField2Location.put(fileFieldName, location);
                this.location2FileField.put(location, fileFieldName);
            }
        } else if (hasTimePartLst.size() > 0) {
            Integer location = hasTimePartLst.get(0);
            String fileFieldName = bizDateOptionalFieldLocations.get(location);
            this.billField2FileFiled.put("transtime", fileFieldName);
            if (!this.fileField2Location.containsKey(fileFieldName)) {
                this.fileField2Location.put(fileFieldName, location);
                this.location2FileField.put(location, fileFieldName);
            }
        }
    }

    /**
     * 收入标识 或 支出标识。多选一处理
     *
     * @param sourceDataRows 输入只包含数据行集合
     */
    private void adjustReceiptExpenditureFlagIfNeed(List<Map<Integer, String>> sourceDataRows) {
        // Keeps the mapped flag column when its first-row value is a known receipt or expenditure
        // value. Otherwise that column is dropped from the candidates, together with every column
        // another file field already uses. The first remaining candidate whose first-row value is
        // known then becomes the flag column, and credit_debit_flag_pos moves with it. When
        // nothing fits, the mapping stays as it was. It runs after checkFileHead, which loads the
        // value lists compared here.
        if (sourceDataRows.size() == 0) return;
        Map<Integer, String> firstRow = sourceDataRows.get(0);
        if (firstRow == null) return;
        firstRow = preProcessDataRow(firstRow);

        Map<Integer, String> receiptExpenditureFlagOptionalFieldLocations = null;
        if (this.optionalFieldLocation.containsKey("credit_debit_flag"))
            receiptExpenditureFlagOptionalFieldLocations = optionalFieldLocation.get("credit_debit_flag");
        // Null means no header cell ever matched a flag column name.
        if (receiptExpenditureFlagOptionalFieldLocations == null) return;

        // 敲定收入/支出标识列
        if (this.billField2FileFiled.containsKey("credit_debit_flag")) {
            /**
             * 判断"收入/支出标识"列是否可识别
             */
            String receiptExpenditureFlagFileField = this.billField2FileFiled.get("credit_debit_flag");
            if (receiptExpenditureFlagFileField != null) {
                Integer receiptExpenditureFlagFieldLocation = fileField2Location.get(receiptExpenditureFlagFileField);
                if (receiptExpenditureFlagFieldLocation != null) {
                    // The first data row decides. A value that is in neither list makes the column
                    // unusable and removes it from the candidates.
                    String receiptExpenditureFlagFileFieldValue = firstRow.get(receiptExpenditureFlagFieldLocation);
                    if ((this.receiptFlagFileFieldNameList != null && this.receiptFlagFileFieldNameList.contains(receiptExpenditureFlagFileFieldValue))
                            || (this.expenditureFlagFileFieldNameList != null && this.expenditureFlagFileFieldNameList.contains(receiptExpenditureFlagFileFieldValue)))
                        return; // 收入/支出标识列 可用。

                    // 当前列不可用，从候选列中去掉
                    receiptExpenditureFlagOptionalFieldLocations.remove(receiptExpenditureFlagFieldLocation);
                }
            }

            /**
             * 如果"收入/支出标识"列不可识别：从候选列中寻找可用列，排除已被其它文件字段占用的列位置
             */
            List<Integer> usedCols = this.location2FileField.keySet().stream().collect(Collectors.toList());
            for (Integer pos : usedCols) {
                receiptExpenditureFlagOptionalFieldLocations.remove(pos);
            }

            // Candidates are tried in map iteration order, and the first one with a known value
            // wins.
            for (Map.Entry<Integer, String> location2FileFieldName : receiptExpenditureFlagOptionalFieldLocations.entrySet()) {
                String receiptExpenditureFlagFileFieldValue = firstRow.get(location2FileFieldName.getKey());
                if ((this.receiptFlagFileFieldNameList != null && this.receiptFlagFileFieldNameList.contains(receiptExpenditureFlagFileFieldValue))
                        || (this.expenditureFlagFileFieldNameList != null && this.expenditureFlagFileFieldNameList.contains(receiptExpenditureFlagFileFieldValue))) {
                    String fileFieldName = receiptExpenditureFlagOptionalFieldLocations.get(location2FileFieldName.getKey());
                    this.billField2FileFiled.put("credit_debit_flag", fileFieldName);
                    this.fileField2Location.put(fileFieldName, location2FileFieldName.getKey());
                    this.location2FileField.put(location2FileFieldName.getKey(), fileFieldName);
                    // AssignFieldValue reads the flag by this position, not through the maps, so
                    // it must follow the chosen column.
                    this.credit_debit_flag_pos = location2FileFieldName.getKey();
                    return;
                }
            }
        }
    }

    /**
     * Builds, from the import scheme's entries, the list of possible header names for each bill
     * field. It also builds the set of bill fields that must all be found before a row counts as
     * the header. Throws when no scheme is available.
     */
    private void prepareData() {
        DynamicObject importScheme = getImportScheme();
        if (importScheme == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "未设置银行对账单导入方案。",
                    "BankStatementAutoRecognize_6", "fi-cas-formplugin"));
        }

        // 准备内部单据字段对应的多个文件字段
        DynamicObjectCollection entryentity = importScheme.getDynamicObjectCollection(ENTRY_ENTITY);
        for (DynamicObject dynamicObject : entryentity) {
            String billfield = dynamicObject.getString("billfield");
            List<String> allPossibleFileFields = new ArrayList<>(INITIAL_CAPACITY);

            // 列名以分号分隔
            String possibleFileFields = dynamicObject.getString("columnname");
            // The main column name text may list several names split by semicolons; blank parts
            // are dropped and the rest are trimmed. Example: Date; Trade date; gives Date and
            // Trade date.
            List<String> fields = Arrays.stream(possibleFileFields.split(";")).filter(s -> !StringUtils.isBlank(s)).map(s -> s.trim()).collect(Collectors.toList());
            allPossibleFileFields.addAll(fields);

            // Up to three extra names come from separate fields. Each is trimmed and added unless
            // it is blank, so a value such as Value date is kept.
            String possibleFileExtendField1 = dynamicObject.getString("columnname1");
            String possibleFileExtendField2 = dynamicObject.getString("columnname2");
            String possibleFileExtendField3 = dynamicObject.getString("columnname3");

            /**
             * 扩展列名为纯数字时不作为文件字段
             */
            if (!StringUtils.isBlank(possibleFileExtendField1)) {
                possibleFileExtendField1 = possibleFileExtendField1.trim();
                if (!kd.bos.util.StringUtils.isNumeric(possibleFileExtendField1))
                    allPossibleFileFields.add(possibleFileExtendField1);
            }

            if (!StringUtils.isBlank(possibleFileExtendField2)) {
                possibleFileExtendField2 = possibleFileExtendField2.trim();
                if (!kd.bos.util.StringUtils.isNumeric(possibleFileExtendField2))
                    allPossibleFileFields.add(possibleFileExtendField2);
            }

            if (!StringUtils.isBlank(possibleFileExtendField3)) {
                possibleFileExtendField3 = possibleFileExtendField3.trim();
                if (!kd.bos.util.StringUtils.isNumeric(possibleFileExtendField3))
                    allPossibleFileFields.add(possibleFileExtendField3);
            }

            // Entries whose mustrecord value is 1 become required, and toDistinguishFileHead waits
            // for all of them before it accepts a header row.
            if ("1".equals(dynamicObject.getString("mustrecord"))) {
                requiredBillField.add(billfield);
            }

            // bizdate::交易日期，credit_or_debit::交易金额，description::附言，额外加入预置的文件字段
            if (billfield.equals("bizdate"))
                allPossibleFileFields.add(ResManager.loadKDString("\u4ea4\u6613\u2f47\u671f",
                        "BankStatementAutoRecognize_7", "fi-cas-formplugin"));
            if (billfield.equals("credit_or_debit"))
                allPossibleFileFields.add(ResManager.loadKDString("\u4ea4\u6613\u2fa6\u989d",
                        "BankStatementAutoRecognize_8", "fi-cas-formplugin"));
            if (billfield.equals("description"))
                allPossibleFileFields.add(ResManager.loadKDString("\u4ea4\u6613\u9644\u2f94",
                        "BankStatementAutoRecognize_9", "fi-cas-formplugin"));

            // Entries with no usable name are left out of the map, so their bill field can never
            // be matched to a column.
            if (allPossibleFileFields.size() != 0)
                allPresetBillField2FileFields.put(billfield, allPossibleFileFields);
        }

        if (requiredBillField.size() == 0)
            requiredBillField.add("bizdate"); // 交易日期是必填字段
    }

    /**
     * Finds the header row by scanning rows from the top. Each non-empty cell, trimmed, is
     * compared with every bill field's list of possible names, and a match maps that bill field to
     * the cell's text and column. Later matches replace earlier ones: within a row, the last
     * matching column in iteration order wins, and a later row can override an earlier one. A row
     * becomes the header once all required fields, a bizdate candidate and an amount field are
     * mapped. dataRowStart is then set to the next row and true is returned; otherwise
     * dataRowStart is -1 and the result is false.
     */
    @Override
    public boolean toDistinguishFileHead(BankStatementImportFileDataPage dataPage) {
        List<Map<Integer, String>> dataRows = dataPage.getDataRows();

        // prepareData runs here, so each header scan uses the scheme's current column names.
        prepareData();

        AtomicBoolean hasAnyFileFieldInRow = new AtomicBoolean(false);
        for (int i = 0; i < dataRows.size(); i++) {
            /**
             * 存在多个可能的文件字段，出现在同一行时，用最后一个列位置对应的文件字段。
             */
            hasAnyFileFieldInRow.set(false);
            Map<Integer, String> dataRow = dataRows.get(i);

            // Copied to an effectively final local, so the lambdas below can read the row index.
            int row = i;
            dataRow.forEach((col, orginString) -> {
                if (orginString == null || orginString.isEmpty()) return; // nulls and empties considered missing value
                String newFileFieldName = StringUtils.leftTrimEscape(orginString.trim());
                // Cells that are empty after trimming and stripping cannot be header names.
                if (EmptyUtil.isEmpty(newFileFieldName)) return;

                Integer newFileFieldLocation = col;

                allPresetBillField2FileFields.forEach((billField, fileFields) -> {
                    if (billField.equals("credit_flag")
                            || billField.equals("debit_flag")) return; // 标识值不是列名，跳过

                    if (fileFields.contains(newFileFieldName)) {
                        // Replacing a mapping for an amount or balance field needs a row below to
                        // test. On the last row the old mapping is kept. Otherwise the new
                        // column's first non-empty cell below must hold a number, or the match is
                        // ignored.
                        if (this.billField2FileFiled.containsKey(billField)) {
                            if (billField.equals("creditamount")
                                    || billField.equals("debitamount")
                                    || billField.equals("balanceamt")) {
                                if (row + 1 >= dataRows.size())
                                    return; // 没有可供检查的数据行
                                if (!isCurrencyColumn(row + 1, col, dataRows))
                                    return; // 金额列必须为数值列
                            }

                            // 替换已识别的文件字段前，释放其不再使用的列位置
                            String oldFieldName = this.billField2FileFiled.get(billField);
                            // The old name's column is released only when no other bill field
                            // still uses that name, so a shared amount column survives.
                            removeOldLocationIfNotUsed(oldFieldName);
                        } else {
                            // A first match checks no row limit. On the last row, isCurrencyColumn
                            // gets an index past the end and reports true, so the match is
                            // accepted.
                            if ((billField.equals("creditamount")
                                    || billField.equals("debitamount")
                                    || billField.equals("balanceamt"))) {
                                if (!isCurrencyColumn(row + 1, col, dataRows))
                                    return; // 金额列必须为数值列
                            }

                            if (this.location2FileField.containsKey(newFileFieldLocation)) {
                            }
                        }

                        // The three maps are updated together. fileField2Location is keyed by
                        // name, so the same name found in two columns keeps the later column
                        // there, while location2FileField keeps both positions.
                        this.billField2FileFiled.put(billField, newFileFieldName);
                        this.location2FileField.put(newFileFieldLocation, newFileFieldName);
                        this.fileField2Location.put(newFileFieldName, newFileFieldLocation);

                        // Every bizdate, flag and description match is also kept as a candidate by
                        // column, not only the last one. The adjust methods later choose among the
                        // date and flag candidates, and AssignFieldValue joins all the description
                        // candidates.
                        if (billField.equals("bizdate")) {
                            if (optionalFieldLocation.containsKey("bizdate")) {
                                Map<Integer, String> optionalFieldLocation2FileField = optionalFieldLocation.get("bizdate");
                                if (optionalFieldLocation2FileField != null)
                                    optionalFieldLocation2FileField.put(newFileFieldLocation, newFileFieldName);
                            } else {
                                Map<Integer, String> optionalFieldLocation2FileField = new HashMap<>();
                                optionalFieldLocation2FileField.put(newFileFieldLocation, newFileFieldName);
                                optionalFieldLocation.put("bizdate", optionalFieldLocation2FileField);
                            }
                        } else if (billField.equals("credit_debit_flag")) {
                            if (optionalFieldLocation.containsKey("credit_debit_flag")) {
                                Map<Integer, String> optionalFieldLocation2FileField = optionalFieldLocation.get("credit_debit_flag");
                                if (optionalFieldLocation2FileField != null)
                                    optionalFieldLocation2FileField.put(newFileFieldLocation, newFileFieldName);
                            } else {
                                Map<Integer, String> optionalFieldLocation2FileField = new HashMap<>();
                                optionalFieldLocation2FileField.put(newFileFieldLocation, newFileFieldName);
                                optionalFieldLocation.put("credit_debit_flag", optionalFieldLocation2FileField);
                            }
                        } else if (billField.equals("description")) {
                            if (optionalFieldLocation.containsKey("description")) {
                                Map<Integer, String> optionalFieldLocation2FileField = optionalFieldLocation.get("description");
                                if (optionalFieldLocation2FileField != null)
                                    optionalFieldLocation2FileField.put(newFileFieldLocation, newFileFieldName);
                            } else {
                                Map<Integer, String> optionalFieldLocation2FileField = new HashMap<>();
                                optionalFieldLocation2FileField.put(newFileFieldLocation, newFileFieldName);
                                optionalFieldLocation.put("description", optionalFieldLocation2FileField);
                            }
                        }

                        hasAnyFileFieldInRow.set(true);
                    }
                });
            });

            // These names are refreshed after each row; checkFileHead reads them again from the
            // final mapping.
            this.debitAmountFileFieldName = this.billField2FileFiled.get("debitamount");
            this.creditAmountFileFieldName = this.billField2FileFiled.get("creditamount");
            this.creditOrDebitFileFieldName = this.billField2FileFiled.get("credit_or_debit");
            // 已识别所有必选单据字段和交易日期，并且识别到金额列
            if (this.billField2FileFiled.keySet().containsAll(requiredBillField)
                    && optionalFieldLocation.get("bizdate").size() > 0
                    && (this.billField2FileFiled.containsKey("debitamount")
                    || this.billField2FileFiled.containsKey("creditamount")
                    || this.billField2FileFiled.containsKey("credit_or_debit"))) {
                // Example: a header at index 3 gives dataRowStart 4, so toDistinguish skips four
                // rows.
                this.dataRowStart = i + 1;
                return true;
            }
        }

        // No row qualified. toDistinguish then calls checkFileHead, which reports a missing column
        // when one of its rules fails.
        this.dataRowStart = -1;

        return false;
    }

    /**
     * Releases the column of a file field that a bill field is about to stop using. The count
     * includes the bill field being replaced, so a count of 1 or less means no other bill field
     * shares the name; only then are both position maps cleared for it. Example: with debitamount
     * and creditamount both mapped to Amount the count is 2, so Amount keeps its column when one
     * of them moves.
     */
    private void removeOldLocationIfNotUsed(String oldFieldName) {
        if (StringUtils.isEmpty(oldFieldName)) return;
        boolean isUsedByOnlyOne = this.billField2FileFiled.entrySet().stream()
                .filter(entry -> entry.getValue()
                        .equals(oldFieldName)).count() <= 1;

        if (isUsedByOnlyOne && this.fileField2Location.containsKey(oldFieldName)) {
            Integer oldLocation = this.fileField2Location.get(oldFieldName);

            if (oldLocation != null && this.location2FileField.containsKey(oldLocation))
                this.location2FileField.remove(oldLocation);

            this.fileField2Location.remove(oldFieldName);
        }
    }

    /**
     * 判断指定文件列从指定行开始的第一个非空值是否为数值
     *
     * @param row      行位置，0-based
     * @param col      列位置，0-based
     * @param dataRows 包含有标题行在内的所有数据行
     * @return
     */
    private Boolean isCurrencyColumn(int row, Integer col, List<Map<Integer, String>> dataRows) {
        // 指定行超出数据范围时视为数值列
        if (((dataRows.size() - 1) < row)) return true;

        // Walks down the column from the given row and decides on the first non-empty cell. A cell
        // that Convert.toBigDecimal turns into a number makes it a numeric column; a null result
        // does not. Example: an empty cell followed by a numeric one gives true from the second
        // row. A column with no non-empty cell below counts as numeric.
        for (int i = row; i < dataRows.size(); i++) {
            Map<Integer, String> rowData = dataRows.get(i);
            String cellText = rowData.get(col);

            if (StringUtils.isNotEmpty(cellText)) {
                BigDecimal bigDecimal = Convert.toBigDecimal(cellText);

                if (bigDecimal == null)
                    return false;

                return true;
            }
        }

        return true;
    }

    /**
     * Runs the whole recognition for one page and returns its rows, or null when the page is null
     * or no header is found. The order matters. checkFileHead settles the columns the later steps
     * read. adjustBizDateIfNeed comes before adjustTransTimeIfNeed because transtime defaults to
     * the date column. The flag step needs the value lists that checkFileHead loads.
     * checkFileDataIfNeed sets its sign flag before rows are assigned. handleNegativeAmt runs
     * after all rows because its flags sum up every row.
     */
    @Override
    public AcctBankStatement toDistinguish(BankStatementImportFileDataPage dataPage) throws Exception {
        if (dataPage == null) return null;

        // 清空以前从其它文件识别的内容
        reset();

        // 是否识别到文件头
        boolean isFindFileHead = toDistinguishFileHead(dataPage);

        if (!isFindFileHead) {
            checkFileHead(); // 未识别到文件头时，由此提示缺少的列
            // When checkFileHead finds nothing missing even though no header was found, the page
            // simply yields no rows.
            return null;
        }

        /**
         * 识别到文件头，敲定必要的文件字段对应的文件列，剔除识别到又不用的字段。
         */
        checkFileHead();

        if (!hasDataRow())
            throw new KDBizException(ResManager.loadKDString("无法读取到数据行，请检查。",
                    "BankStatementAutoRecognize_11", "fi-cas-formplugin"));

        // 剔除标题行中对应不上的可选文件字段列位置
        checkOptionField(dataPage);

        // 只保留数据行
        List<Map<Integer, String>> sourceDataRows = dataPage.getDataRows().stream().skip(this.dataRowStart)
                .collect(Collectors.toList());

        // 敲定日期列
        adjustBizDateIfNeed(sourceDataRows);

        // 敲定交易时间列。
        adjustTransTimeIfNeed(sourceDataRows);

        // 如果已识别的收入/支出标识列无效，采用最先找到的可用的收入/支出标识列
        adjustReceiptExpenditureFlagIfNeed(sourceDataRows);

        // 借贷同列时，检查该列是否包含负数
        checkFileDataIfNeed(sourceDataRows);

        // 需要赋值的单据字段集合
        Set<String> columnMap = CreateDatasetColumnSet();

        // Rows that pass AssignFieldValue are appended in file order. Zero-amount rows and rows
        // whose balance repeats the previous one are left out.
        List<Map<String, Object>> destDataset = new ArrayList<>(INITIAL_CAPACITY);

        for (int r = 0; r < sourceDataRows.size(); r++) {
            Map<Integer, String> sourceRowData = sourceDataRows.get(r);
            sourceRowData = preProcessDataRow(sourceRowData);

            // The returned flag is not read here, so after a failing row the loop goes on with the
            // next one. Only a failure before any row was kept ends the import with an exception.
            AssignFieldValue(sourceRowData, columnMap, destDataset);
        }

        handleNegativeAmt(destDataset);

        verifyDateFormat(destDataset);

        AcctBankStatement acctBankStatement = new AcctBankStatement();
        acctBankStatement.setDataRows(destDataset);

        return acctBankStatement;
    }

    /**
     * 存在非日在前的交易日期时，将这些日期按月在前处理并校验
     *
     * @param destDataset
     */
    private void verifyDateFormat(List<Map<String, Object>> destDataset) {
        // Looks for any row whose bizdate was not parsed day first. If one exists, each such row's
        // date part is switched to month first and validated, and a single invalid date throws.
        // Rows parsed day first are left alone.
        boolean isMonthFirst = destDataset.stream().anyMatch(row -> {
            DateTimeParserResult dateTimeParserResult = (DateTimeParserResult) row.get("bizdate");
            if (dateTimeParserResult == null) return false;

            if (!dateTimeParserResult.getDatePart().isDayFirst()) {
                return true;
            }
            return false;
        });

        if (isMonthFirst) {
            destDataset.forEach(row -> {
                DateTimeParserResult dateTimeParserResult = (DateTimeParserResult) row.get("bizdate");
                if (dateTimeParserResult == null) return;

                if (!dateTimeParserResult.getDatePart().isDayFirst()) {
                    // setMonthFirst acts on the date part of this object. A transtime value that
                    // is the very bizdate object, as AssignFieldValue stores when it falls back to
                    // the date, changes with it.
                    dateTimeParserResult.getDatePart().setMonthFirst();

                    if (!dateTimeParserResult.getDatePart().check()) {
                        throw new KDBizException(ResManager.loadKDString("银行对账单存在非法的日期格式。",
                                "BankStatementAutoRecognize_12", "fi-cas-formplugin"));
                    }
                }
            });
        }
    }

    /**
     * 借贷不同列时处理负数金额：
     * 当所有的借方负数都出现在借方：借方金额取绝对值。
     * 否则借方负数转为贷方金额，贷方负数转为借方金额。
     *
     * @param destDataset 含有真实数据的数据集合
     */
    private void handleNegativeAmt(List<Map<String, Object>> destDataset) {
        // Applies only with separate debit and credit columns; in same-column mode
        // AssignFieldValue has already split each value by sign or flag. A page with no negative
        // debit at all cannot be in debit-reversal mode, so the flag is cleared first.
        if (!isCreditAndDebitInSameCol) {
            if (!hasNegativeDebitAmt)
                isAllNegativeOnDebitSide = false;

            // Negatives are treated as debit-side reversals. For example, debit -30 becomes debit
            // 30. A negative credit is moved as an absolute value into debit, and the credit
            // becomes 0.
            if (isAllNegativeOnDebitSide) {
                // Example: debits of -30, 0 and -5 with no positive debit anywhere stay on the
                // debit side as 30 and 5.
                for (Map<String, Object> rowData : destDataset) {
                    BigDecimal debitAmount = (BigDecimal) rowData.get("debitamount");
                    BigDecimal creditAmount = (BigDecimal) rowData.get("creditamount");

                    if (debitAmount != null && debitAmount.compareTo(BigDecimal.ZERO) < 0) {
                        rowData.put("debitamount", debitAmount.abs());
                    } else {
                        if (creditAmount != null && creditAmount.compareTo(BigDecimal.ZERO) < 0) {
                            rowData.put("debitamount", creditAmount.abs());
                            rowData.put("creditamount", BigDecimal.ZERO);
                        }
                    }
                }
            } else {
                // Otherwise a negative on either side moves to the other side as a positive
                // amount. Example: debit -30 becomes credit 30 with debit 0, and credit -20
                // becomes debit 20 with credit 0. The flags count every row that passed the zero
                // check, including rows later dropped for a repeated balance.
                if (hasNegativeDebitAmt || hasNegativeCreditAmt) {
                    for (Map<String, Object> rowData : destDataset) {
                        BigDecimal debitAmount = (BigDecimal) rowData.get("debitamount");
                        BigDecimal creditAmount = (BigDecimal) rowData.get("creditamount");

                        if (debitAmount != null && debitAmount.compareTo(BigDecimal.ZERO) < 0) {
                            rowData.put("creditamount", debitAmount.abs());
                            rowData.put("debitamount", BigDecimal.ZERO);
                        } else if (creditAmount != null && creditAmount.compareTo(BigDecimal.ZERO) < 0) {
                            rowData.put("creditamount", BigDecimal.ZERO);
                            rowData.put("debitamount", creditAmount.abs());
                        }
                    }
                }
            }

        }

    }

    /**
     * 借贷同列时，检查该列所有的值是否有负数；有负数时，负数表示借方金额。
     *
     * @param sourceDataRows 含有真实数据的数据行集合
     */
    private void checkFileDataIfNeed(List<Map<Integer, String>> sourceDataRows) {
        // Cleared on each run, then set as soon as any row's value in the shared column is below
        // zero. One negative anywhere switches the whole page to sign mode in AssignFieldValue:
        // negatives become debits, the rest become credits, and the flag column is not consulted.
        hasNegativeIfCreditAndDebitInSameCol = false;
        if (isCreditAndDebitInSameCol) {
            Integer pos = this.fileField2Location.get(creditAndDebitFileFieldName);
            String fieldName = creditAndDebitFileFieldName;

            for (int i = 0; i < sourceDataRows.size(); i++) {
                Map<Integer, String> rowMap = sourceDataRows.get(i);

                // Rows without a cell at that position are skipped, as are values Convert cannot
                // turn into a number.
                if (rowMap.containsKey(pos)) {
                    BigDecimal debitAmount = Convert.toBigDecimal(rowMap.get(pos));
                    if (debitAmount != null && debitAmount.compareTo(BigDecimal.ZERO) < 0)
                        hasNegativeIfCreditAndDebitInSameCol = true;
                }
            }
        }
    }

    /**
     * Lists the bill fields every output row gets; any field not mapped to a column is stored as
     * null. credit_or_debit is not among them, which is why checkFileHead points both amount
     * fields at the shared column. A HashSet has no fixed order, so AssignFieldValue handles
     * bizdate and transtime in either order.
     */
    private Set<String> CreateDatasetColumnSet() {
        Set<String> columnSet = new HashSet<>(INITIAL_CAPACITY);
        columnSet.add("settlementtype");
        columnSet.add("bizdate");
        columnSet.add("description");
        columnSet.add("debitamount");
        columnSet.add("creditamount");

        columnSet.add("balanceamt");
        columnSet.add("oppunitname");
        columnSet.add("oppbank");
        columnSet.add("oppaccountnumber");
        columnSet.add("settlementnumber");
        columnSet.add("bankcheckflag");
        columnSet.add("bankvouvherno");
        columnSet.add("sequencenumber");
        columnSet.add("cashier");
        columnSet.add("tradenumber");
        columnSet.add("ratesdate");
        columnSet.add("transtime");
        columnSet.add("use");
        columnSet.add("postscript");
        columnSet.add("note");
        return columnSet;
    }

    /**
     * 为单据字段赋值（如果找到对应的文件字段所在列位置）
     *
     * @param sourceRowData              数据行：<列位置, 值>
     * @param columnMap                  所有需要赋值的单据字段名称集合
     * @param destDataset                已处理的数据行集合，本行有效时加入其中
     * @return 是否可以继续处理
     */
    private Boolean AssignFieldValue(Map<Integer, String> sourceRowData, Set<String> columnMap,
                                     List<Map<String, Object>> destDataset) {
        // Builds one output row. The amounts live in AtomicReference holders because the per-field
        // lambda cannot assign local variables, and both start at zero so an unmapped side counts
        // as zero. Any exception raised while reading fields is caught below: before any row is
        // kept it ends the import, and after that it only drops this row. Rows with zero debit and
        // zero credit, and rows whose balance equals the previous row's, are not added.
        Map<String, Object> newRow = new HashMap<>();

        AtomicReference<BigDecimal> debitAmount = new AtomicReference<>(BigDecimal.valueOf(0.0));
        AtomicReference<BigDecimal> creditAmount = new AtomicReference<>(BigDecimal.valueOf(0.0));

        boolean canContinue = true;

        try {
            columnMap.forEach(billField -> {
                // Unmapped fields are set to null, so every output row has the same keys.
                if (!this.billField2FileFiled.containsKey(billField)) {
                    newRow.put(billField, null);
                    return;
                }

                String fileFieldName = this.billField2FileFiled.get(billField);
                Integer pos = this.fileField2Location.get(fileFieldName);
                String fieldValue = sourceRowData.get(pos);
                /**
                 * 非金额字段
                 */
                if (!billField.equals("debitamount")
                        && !billField.equals("creditamount")
                        && !billField.equals("credit_or_debit")) {
                    // The date is required on every row, and a value that cannot be parsed throws
                    // with the column name. This branch also completes transtime when that field
                    // was handled first: a time without a date takes this row's date part, and a
                    // null transtime takes this result.
                    if (billField.equalsIgnoreCase("bizdate")) {
                        try {
                            DateTimeParserResult dateTimeParserResult = DatetimeConvert.toDatetime(fieldValue, true);
                            fileFieldName = this.billField2FileFiled.get("bizdate");

                            if (dateTimeParserResult == null)
                                throw new KDBizException(String.format(
                                        ResManager.loadKDString("“%1$s”列存在不能转换为日期的值：%2$s。",
                                                "BankStatementAutoRecognize_15", "fi-cas-formplugin"), fileFieldName, fieldValue));
                            newRow.put(billField, dateTimeParserResult);

                            if (newRow.containsKey("transtime")) {
                                DateTimeParserResult transTime = (DateTimeParserResult) newRow.get("transtime");
                                if (transTime != null) {
                                    if (!transTime.isHasDatePart())
                                        transTime.setDatePart(dateTimeParserResult.getDatePart());
                                } else
                                    newRow.put("transtime", dateTimeParserResult);
                            }
                        } catch (Exception e) {
                            // Any failure inside, including the exception thrown just above, is
                            // reported with the same message, so callers see one error form.
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("“%1$s”列存在不能转换为日期的值：%2$s。",
                                            "BankStatementAutoRecognize_15", "fi-cas-formplugin"), fileFieldName, fieldValue));
                        }
                    } else if (billField.equalsIgnoreCase("balanceamt")) {
                        // When a balance column is mapped, each value must convert to a number.
                        // The value is also used for the repeated-balance check at the end of this
                        // method.
                        BigDecimal balanceAmt = Convert.toBigDecimal(fieldValue);

                        if (balanceAmt == null) {
                            fileFieldName = this.billField2FileFiled.get("balanceamt");
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("“%1$s”列存在不能转换为金额的值：%2$s。",
                                            "BankStatementAutoRecognize_14", "fi-cas-formplugin"), fileFieldName, fieldValue));
                        }
                        newRow.put("balanceamt", balanceAmt);
                    } else if (billField.equalsIgnoreCase("ratesdate")) {
                        try {
                            // A ratesdate value that parses to null is stored as null; only an
                            // exception from the parser is reported.
                            DateTimeParserResult dateTimeParserResult = DatetimeConvert.toDatetime(fieldValue, true);
                            newRow.put(billField, dateTimeParserResult);
                        } catch (Exception e) {
                            fileFieldName = this.billField2FileFiled.get("ratesdate");
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("“%1$s”列存在不能转换为日期的值：%2$s。",
                                            "BankStatementAutoRecognize_15", "fi-cas-formplugin"), fileFieldName, fieldValue));
                        }
                    } else if (billField.equalsIgnoreCase("transtime")) {
                        // The time is optional: a parse failure is ignored and the row falls back
                        // to its bizdate result. A time without a date takes bizdate's date part
                        // if bizdate was already handled; otherwise the bizdate branch adds it
                        // later.
                        DateTimeParserResult transTime = null;
                        try {
                            transTime = DatetimeConvert.toDatetime(fieldValue, true);
                        } catch (Exception e) {
                            // 无法解析时按交易日期处理
                        }

                        if (transTime != null) {
                            if (!transTime.isHasDatePart() && newRow.containsKey("bizdate")) {
                                DateTimeParserResult bizDate = (DateTimeParserResult) newRow.get("bizdate");
                                transTime.setDatePart(bizDate.getDatePart());
                            }
                            newRow.put(billField, transTime);
                        } else if (newRow.containsKey("bizdate")) {
                            DateTimeParserResult bizDate = (DateTimeParserResult) newRow.get("bizdate");
                            // The fallback stores the very bizdate object, so a later change to
                            // it, such as the month-first switch, also applies to transtime.
                            newRow.put(billField, bizDate);
                        } else {
                            newRow.put(billField, null);
                        }
                    } else if (billField.equalsIgnoreCase("description")) {
                        // Reads every description candidate left after checkOptionField, skips
                        // empty values and joins the rest with a space. The HashSet drops repeats
                        // and gives no fixed order. Example: Rent in two columns and Ref 12 in a
                        // third give Rent and Ref 12 joined in either order.
                        Map<Integer, String> descLocation2FileField = optionalFieldLocation.get("description");

                        Set<String> remarkSet = new HashSet<>(10);
                        for (Map.Entry<Integer, String> location2FileFieldEntry : descLocation2FileField.entrySet()) {
                            String descriptionVal = sourceRowData.get(location2FileFieldEntry.getKey());
                            if (!StringUtils.isEmpty(descriptionVal))
                                remarkSet.add(descriptionVal);
                        }
                        String remark = String.join(" ", remarkSet); // 以空格拼接

                        if (remark.length() > MAXREMARKLENGTH) {
                            newRow.put(billField, remark.substring(0, MAXREMARKLENGTH));
                        } else {
                            newRow.put(billField, remark);
                        }
                    } else {
                        // Other fields keep the cleaned cell text unchanged.
                        newRow.put(billField, fieldValue);
                    }
                }
                else if (this.isCreditAndDebitInSameCol) {
                    // Both debitamount and creditamount lead here for the shared column, so the
                    // split runs twice per row with the same value and the same result.
                    if (creditAndDebitFileFieldName.equals(fileFieldName)) {
                        BigDecimal debitOrCreditAmount = Convert.toBigDecimal(fieldValue);

                        if (debitOrCreditAmount == null) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("“%1$s”列存在不能转换为金额的值：%2$s。",
                                            "BankStatementAutoRecognize_14", "fi-cas-formplugin"), fileFieldName, fieldValue));
                        }

                        // Sign mode. Example: -50 gives debit 50, and 80 gives credit 80.
                        if (hasNegativeIfCreditAndDebitInSameCol) {
                            if (debitOrCreditAmount.compareTo(BigDecimal.ZERO) < 0)
                                debitAmount.set(debitOrCreditAmount.abs());
                            else
                                creditAmount.set(debitOrCreditAmount);
                        } else {
                            // Flag mode: the row's value in the flag column decides. A value in
                            // the receipt list makes the amount a credit, a value in the
                            // expenditure list makes it a debit, and any other value throws.
                            // Without flag lists every amount is a credit.
                            if (this.receiptFlagFileFieldNameList.size() > 0) {
                                Integer credit_debit_flag_pos = this.credit_debit_flag_pos;
                                String credit_debit_flag_val = sourceRowData.get(credit_debit_flag_pos);

                                if (this.receiptFlagFileFieldNameList.contains(credit_debit_flag_val))
                                    creditAmount.set(debitOrCreditAmount);
                                else if (this.expenditureFlagFileFieldNameList.contains(credit_debit_flag_val))
                                    debitAmount.set(debitOrCreditAmount);
                                else throw new KDBizException(String.format(
                                        ResManager.loadKDString("存在不可识别的“收入标识列”或“支出标识列”：“%1$s”，请检查。",
                                                "BankStatementAutoRecognize_13", "fi-cas-formplugin"), credit_debit_flag_val));
                            } else {
                                creditAmount.set(debitOrCreditAmount);
                            }
                        }
                    }
                } else if (billField.equalsIgnoreCase("debitamount")) {
                    // With separate columns, each amount cell must convert to a number on every
                    // row, or the column name and value are reported.
                    BigDecimal debitAmt = Convert.toBigDecimal(fieldValue);
                    if (debitAmt == null) {
                        fileFieldName = this.billField2FileFiled.get("debitamount");
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("“%1$s”列存在不能转换为金额的值：%2$s。",
                                        "BankStatementAutoRecognize_14", "fi-cas-formplugin"), fileFieldName, fieldValue));
                    }
                    debitAmount.set(debitAmt);
                } else if (billField.equalsIgnoreCase("creditamount")) {
                    BigDecimal creditAmt = Convert.toBigDecimal(fieldValue);
                    if (creditAmt == null) {
                        fileFieldName = this.billField2FileFiled.get("creditamount");
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("“%1$s”列存在不能转换为金额的值：%2$s。",
                                        "BankStatementAutoRecognize_14", "fi-cas-formplugin"), fileFieldName, fieldValue));
                    }
                    creditAmount.set(creditAmt);
                }
            });
        } catch (Exception e) {
            if (destDataset.size() > 0) {
                canContinue = false; // 已有数据行时，跳过本行并停止
                return canContinue;
            } else
                throw new RuntimeException(e);
        }

        if (debitAmount.get().compareTo(BigDecimal.ZERO) == 0 && creditAmount.get().compareTo(BigDecimal.ZERO) == 0)
            return false; // skip when debit and credit amount is zero

        // The page-wide sign flags are updated only for rows that passed the zero check.
        // isAllNegativeOnDebitSide falls to false on the first positive debit.
        if (debitAmount.get().compareTo(BigDecimal.ZERO) < 0)
            hasNegativeDebitAmt = true;

        if (debitAmount.get().compareTo(BigDecimal.ZERO) > 0)
            isAllNegativeOnDebitSide = false;

        if (creditAmount.get().compareTo(BigDecimal.ZERO) < 0)
            hasNegativeCreditAmt = true;

        // The final amounts replace the nulls that may have been stored for unmapped amount
        // fields.
        newRow.put("debitamount", debitAmount.get());
        newRow.put("creditamount", creditAmount.get());

        String oppUnitName = "",
                oppAccountNumber = "",
                oppBank = "",
                fileFieldName = "";
        Integer pos = -1;

        /**
         * 没有对方信息列时，根据收支方向从付款方/收款方列取对方信息和本方账号
         */
        if (!isTargetAccountInSameCol) {
            // A positive credit means money came in, so the payer columns give the counterparty
            // and the payee account is ours. Any other row, including one with a negative credit,
            // uses the opposite roles. Each value is read only when both columns of its
            // payer/payee pair are mapped.
            if (creditAmount.get().compareTo(BigDecimal.ZERO) > 0) { // 收入：对方为付款方
                if (billField2FileFiled.containsKey("payername") && billField2FileFiled.containsKey("payeeName")) {
                    fileFieldName = this.billField2FileFiled.get("payername");
                    pos = this.fileField2Location.get(fileFieldName);
                    oppUnitName = sourceRowData.get(pos);
                }

                if (billField2FileFiled.containsKey("payerbank") && billField2FileFiled.containsKey("payeebank")) {
                    fileFieldName = this.billField2FileFiled.get("payerbank");
                    pos = this.fileField2Location.get(fileFieldName);
                    oppBank = sourceRowData.get(pos);
                }

                if (billField2FileFiled.containsKey("payeraccountnumber") && billField2FileFiled.containsKey("payeeaccountnumber")) {
                    fileFieldName = this.billField2FileFiled.get("payeraccountnumber");
                    pos = this.fileField2Location.get(fileFieldName);
                    oppAccountNumber = sourceRowData.get(pos);

                    fileFieldName = this.billField2FileFiled.get("payeeaccountnumber");
                    pos = this.fileField2Location.get(fileFieldName);
                    // ourAccountNumber is overwritten on each such row, so the last row assigned
                    // decides the account that toDistinguishBankAcct tries first.
                    ourAccountNumber = sourceRowData.get(pos);
                }
            } else { // 支出：对方为收款方
                if (billField2FileFiled.containsKey("payername") && billField2FileFiled.containsKey("payeeName")) {
                    fileFieldName = this.billField2FileFiled.get("payeeName");
                    pos = this.fileField2Location.get(fileFieldName);
                    oppUnitName = sourceRowData.get(pos);
                }

                if (billField2FileFiled.containsKey("payerbank") && billField2FileFiled.containsKey("payeebank")) {
                    fileFieldName = this.billField2FileFiled.get("payeebank");
                    pos = this.fileField2Location.get(fileFieldName);
                    oppBank = sourceRowData.get(pos);
                }

                if (billField2FileFiled.containsKey("payeraccountnumber") && billField2FileFiled.containsKey("payeeaccountnumber")) {
                    fileFieldName = this.billField2FileFiled.get("payeeaccountnumber");
                    pos = this.fileField2Location.get(fileFieldName);
                    oppAccountNumber = sourceRowData.get(pos);

                    fileFieldName = this.billField2FileFiled.get("payeraccountnumber");
                    pos = this.fileField2Location.get(fileFieldName);
                    ourAccountNumber = sourceRowData.get(pos);
                }
            }

            // Missing pairs leave empty strings, which replace the nulls stored earlier for these
            // three fields.
            newRow.put("oppbank", oppBank);
            newRow.put("oppunitname", oppUnitName);
            newRow.put("oppaccountnumber", oppAccountNumber);
        }

        /**
         * 当前行有余额，
         * 并且上一行有余额，
         * 并且上一行余额和当前行余额相同时，不加入返回集合。
         */
        if (this.billField2FileFiled.containsKey("balanceamt")) {
            boolean isBalanceAmtChanged = true;

            this.curRowBlanceAmt = (BigDecimal) newRow.get("balanceamt");

            // Example: a previous balance of 100 and a current balance of 100 drop the row, while
            // a zero on either side keeps it.
            if (this.preRowBlanceAmt != null
                    && curRowBlanceAmt != null
                    && preRowBlanceAmt.compareTo(BigDecimal.ZERO) != 0
                    && curRowBlanceAmt.compareTo(BigDecimal.ZERO) != 0
                    && preRowBlanceAmt.compareTo(curRowBlanceAmt) == 0)
                isBalanceAmtChanged = false;

            // The previous balance moves on even for a dropped row; rows that ended earlier in
            // this method do not move it.
            this.preRowBlanceAmt = curRowBlanceAmt;
            if (!isBalanceAmtChanged) return canContinue;
        }

        destDataset.add(newRow);

        return canContinue;
    }

    /**
     * Keeps a candidate only if the header row, at dataRowStart - 1, has a cell at the candidate's
     * column whose text contains the candidate's name. This removes candidates matched in rows
     * above the header, such as a summary line. Example: a bizdate candidate found at column 2 of
     * a title row is removed when the header's column 2 reads Balance. The iterator's remove lets
     * the maps shrink while they are walked.
     */
    private void checkOptionField(BankStatementImportFileDataPage dataPage) {
        int titleRowIndex = this.dataRowStart - 1;
        List<Map<Integer, String>> dataRows = dataPage.getDataRows();
        if (dataRows == null || titleRowIndex < 0 || titleRowIndex >= dataRows.size())
            return;
        Map<Integer, String> titleColumnRow = dataRows.get(titleRowIndex);

        for (Map.Entry<String, Map<Integer, String>> optionFieldMap : optionalFieldLocation.entrySet()) {
            Iterator<Map.Entry<Integer, String>> optionFieldLocationIterator = optionFieldMap.getValue().entrySet().iterator();
            while (optionFieldLocationIterator.hasNext()) {
                Map.Entry<Integer, String> optionFieldLocation = optionFieldLocationIterator.next();
                if (!titleColumnRow.containsKey(optionFieldLocation.getKey())) {
                    optionFieldLocationIterator.remove();
                    continue;
                }
                if (!titleColumnRow.get(optionFieldLocation.getKey()).contains(optionFieldLocation.getValue())) {
                    optionFieldLocationIterator.remove();
                }
            }
        }
    }

    /**
     * Each source is tried only while the earlier ones gave no account key. The first text that is
     * a key of the account map returns that account, and null comes back when none is. It relies
     * on dataRowStart and ourAccountNumber left by an earlier toDistinguish call.
     */
    @Override
    public DynamicObject toDistinguishBankAcct(BankStatementImportFileDataPage dataPage) {
        /**
         * 依次从数据行中的本方账号、表头行、数据页名称、文件名识别银行账户
         */
        String resultBankAcct = "",
                bankAcctFromHead = "",
                bankAcctFromDataPageName = "",
                bankAcctFromFileName = "";
        List<String> bankAccts = new ArrayList<>(this.getBankAccts().keySet());
        logger.info("toDistinguishBankAcct bankAccts.size :{}", bankAccts.size());
        logger.info("toDistinguishBankAcct bankAccts :" + JSON.toJSONString(bankAccts));
        logger.info("toDistinguishBankAcct dataRowStart :{}", this.dataRowStart);
        /*找到数据行时，从数据行之前的行中查找*/
        if (-1 != this.dataRowStart) {
            bankAcctFromHead = getBankAcctFromHead(dataPage, bankAcctFromHead, bankAccts, false);
        }
        // The account read from the payer/payee columns wins when it is a known key; the header
        // result found above is then unused.
        if (StringUtils.isNotEmpty(ourAccountNumber)){
        	
        	resultBankAcct = ourAccountNumber;
        	if (getBankAccts().containsKey(resultBankAcct)) {
                return getBankAccts().get(resultBankAcct);
            } else {
                resultBankAcct = "";
            }
        }
        
        logger.info("toDistinguishBankAcct bankAcctFromHead :{}", bankAcctFromHead);
        if (StringUtils.isEmpty(resultBankAcct) && StringUtils.isNotEmpty(bankAcctFromHead)) {
            resultBankAcct = bankAcctFromHead;
            if (getBankAccts().containsKey(resultBankAcct)) {
                return getBankAccts().get(resultBankAcct);
            } else {
                resultBankAcct = "";
            }
            /*去掉空格后再查找*/
        } else if (StringUtils.isEmpty(resultBankAcct) && StringUtils.isEmpty(bankAcctFromHead) && -1 != this.dataRowStart) {
            bankAcctFromHead = getBankAcctFromHead(dataPage, bankAcctFromHead, bankAccts, true);
            resultBankAcct = bankAcctFromHead;
            if (getBankAccts().containsKey(resultBankAcct)) {
                return getBankAccts().get(resultBankAcct);
            } else {
                resultBankAcct = "";
            }
        }
        bankAcctFromDataPageName = dataPage.getDataPageName();

        logger.info("toDistinguishBankAcct bankAcctFromDataPageName :{}", bankAcctFromDataPageName);
        if (StringUtils.isEmpty(resultBankAcct) && StringUtils.isNotEmpty(bankAcctFromDataPageName)) {
            resultBankAcct = bankAcctFromDataPageName;
            if (getBankAccts().containsKey(resultBankAcct)) {
                return getBankAccts().get(resultBankAcct);
            } else {
                resultBankAcct = "";
            }
        }
        // The file's short name is the last source tried; no match here gives null.
        bankAcctFromFileName = StringUtils.getShortName(dataPage.getFileName());
        if (StringUtils.isEmpty(resultBankAcct) && StringUtils.isNotEmpty(bankAcctFromFileName)) {
            resultBankAcct = bankAcctFromFileName;
            if (getBankAccts().containsKey(resultBankAcct)) {
                return getBankAccts().get(resultBankAcct);
            }
        }
        return null;
    }

    /**
     * Scans the rows before the data, header included, from top to bottom and returns the first
     * account key that equals a whole cell value; within each row, keys are tried in list order.
     * With clearEmptyStr, every space character in the cells is removed first, so a cell reading
     * 12 34 matches the key 1234. The passed-in value comes back unchanged when nothing matches.
     */
    private String getBankAcctFromHead(BankStatementImportFileDataPage dataPage, String bankAcctFromHead, List<String> bankAccts, boolean clearEmptyStr) {
        List<Map<Integer, String>> summaryData = dataPage.getDataRows().stream().limit(this.dataRowStart).collect(Collectors.toList());
        logger.info("toDistinguishBankAcct summaryData :{}", summaryData);
        if (summaryData.size() > 0) {
            boolean isFind = false;
            List<String> rowData;
            for (int i = 0; i < summaryData.size(); i++) {
                rowData = new ArrayList<>(summaryData.get(i).values());
                if (clearEmptyStr) {
                    rowData = rowData.stream().map(s -> s == null ? null : s.replace(" ", "")).collect(Collectors.toList());
                }
                for (int j = 0; j < bankAccts.size(); j++) {
                    if (rowData.contains(bankAccts.get(j))) {
                        bankAcctFromHead = bankAccts.get(j);
                        isFind = true;
                        break;
                    }
                }
                if (isFind) return bankAcctFromHead;
            }
        }
        return bankAcctFromHead;
    }

    /**
     * Reverses the list in place when the first row's bizdate is later than the last row's; pages
     * with one row or without a date column are returned as they are. When both dates are equal,
     * running balances decide, using the rule that each row's balance equals the previous balance
     * plus credit minus debit. No reordering happens other than a full reversal.
     */
    @Override
    public AcctBankStatement toOrder(AcctBankStatement acctBankStatement) {
        List<Map<String, Object>> dataRows = acctBankStatement.getDataRows();
        
        if (dataRows.size() <= 1) return acctBankStatement;
        
        // 没有交易日期时不排序
        if (!this.billField2FileFiled.containsKey("bizdate")) return acctBankStatement;

        Map<String, Object> firstRow = dataRows.get(0),
                lastRow = dataRows.get(dataRows.size() - 1);

        DateTimeParserResult dateTimeParserResultFirst = (DateTimeParserResult) firstRow.get("bizdate"),
                dateTimeParserResultLast = (DateTimeParserResult) lastRow.get("bizdate");
        Boolean isDataReverse = false;
        /*判断日期，如果日期一样，看余额*/
        int compareValue = dateTimeParserResultFirst.compareTo(dateTimeParserResultLast);
        if (compareValue > 0) {
            isDataReverse = true;
        } else if (0 == compareValue) {
            boolean isAllBalanceAmtZero = true;
            // With equal dates, only a page with a balance column can be checked.
            if (this.billField2FileFiled.containsKey("balanceamt")) {//含余额
                BigDecimal balanceAmtFirst = (BigDecimal) dataRows.get(0).get("balanceamt"),/*首行余额*/
                        balanceAmtLast = (BigDecimal) dataRows.get(dataRows.size() - 1).get("balanceamt"),/*末行余额*/
                        creditAmountFirst = (BigDecimal) dataRows.get(0).get("creditamount"),
                        debitAmountFirst = (BigDecimal) dataRows.get(0).get("debitamount");
                // Worked example in file order: row one has credit 100 and balance 100, row two
                // has debit 30 and balance 70. The test below gives 100 + 0 - 100 + 100 - 30 = 70,
                // equal to the last balance, so there is no reversal. The same rows listed the
                // other way give 70 + 30 - 0 + 100 - 30 = 170, not 100, so the list is reversed.
                BigDecimal creditTotalAmount = BigDecimal.valueOf(0.0), debitTotalAmount = BigDecimal.valueOf(0.0);

                for (int i = 0; i < dataRows.size(); i++) {/*判断是否没有余额*/
                    creditTotalAmount = creditTotalAmount.add((BigDecimal) dataRows.get(i).get("creditamount"));
                    debitTotalAmount = debitTotalAmount.add((BigDecimal) dataRows.get(i).get("debitamount"));
                    // Only positive balances count as present; a page whose balances are all zero
                    // or negative is left in its order.
                    if (((BigDecimal) dataRows.get(i).get("balanceamt")).compareTo(BigDecimal.valueOf(0.0)) > 0) {
                        isAllBalanceAmtZero = false;
                    }
                }
                /*如果没有余额不对数据进行算法纠正*/
                if (isAllBalanceAmtZero) {
                    isDataReverse = false;
                } else {
                	
                	/*首行余额与末行余额相同时，改用第二行*/
    				if (balanceAmtFirst.compareTo(balanceAmtLast) == 0) {

    					// When the first and last balances match, the second row becomes the
    					// starting point and the first row's amounts leave the totals, so the test
    					// runs over rows two to last.
    					balanceAmtFirst = (BigDecimal) dataRows.get(1).get("balanceamt");

    					creditAmountFirst = (BigDecimal) dataRows.get(1).get("creditamount");

						debitAmountFirst = (BigDecimal) dataRows.get(1).get("debitamount");
						creditTotalAmount = creditTotalAmount.subtract((BigDecimal) dataRows.get(0).get("creditamount"));
						debitTotalAmount = debitTotalAmount.subtract((BigDecimal) dataRows.get(0).get("debitamount"));

					}
                    /*期初+借-贷+所有贷-所有借不等于最后余额时，说明是倒序*/
                    if (balanceAmtFirst.add(debitAmountFirst).subtract(creditAmountFirst).add(creditTotalAmount).subtract(debitTotalAmount).compareTo(balanceAmtLast) != 0) {
                        // The first balance plus its debit minus its credit gives the balance
                        // before that row. Adding all credits and subtracting all debits must then
                        // reach the last balance if the order runs forward.
                        isDataReverse = true;
                    }
                }

            }
        }
        /*反转当前数据集*/
        if (isDataReverse) {
            // The reversal happens in place on the list held by acctBankStatement, so the same
            // object is returned.
            Collections.reverse(dataRows);
        }
        return acctBankStatement;
    }

    /**
     * Checks that the opening balance plus all credits minus all debits equals the closing
     * balance, using the sums AcctBankStatement provides. A mismatch marks the statement as failed
     * with a message, and the rows are not changed either way. Example: 500 + 200 - 150 = 550
     * against a last balance of 550 passes.
     */
    @Override
    public AcctBankStatement checkData(AcctBankStatement acctBankStatement) {
        BigDecimal initBalance = acctBankStatement.getFirstBalanceAmt();/*首行余额*/
        BigDecimal totalDebitamount = acctBankStatement.getDebitAmtSum();
        BigDecimal totalCreditamount = acctBankStatement.getCreditAmtSum();
        BigDecimal newBalance = initBalance.add(totalCreditamount).subtract(totalDebitamount);
        if (newBalance.compareTo(acctBankStatement.getLastBalanceAmt()) != 0) {
            acctBankStatement.setSuccess(false);
            acctBankStatement.setResultMessage(ResManager.loadKDString("初始余额+贷方合计-借方合计不等于末笔余额。",
                    "BankStatementImportEdit_9", "fi-cas-formplugin"));
        }
        return acctBankStatement;
    }
}
