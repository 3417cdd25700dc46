/*
 * Drives a bank-statement import form, from uploaded statement files to saved statement bills. The
 * "distinguish" button runs recognize(), which reads each attachment on the panel and fills
 * entryentity with one row per recognized statement and subentryentity with that statement's
 * transactions. After a successful "import" operation, validateBankStament checks those rows.
 * importBankStatement then saves each row recognized without error as a cas_bankstatement_manual
 * bill, writes an import log record and adds a result row to entryentity1. F7 filters and
 * propertyChanged handlers keep org, bank account and currency consistent, and the page cache
 * holds upload information and a JSON cache.
 */
package kd.fi.cas.formplugin.importscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.formplugin.BankStatementDownloadEdit;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.formplugin.importscheme.importhelper.AcctBankStatement;
import kd.fi.cas.formplugin.importscheme.importhelper.BankStatementAutoRecognize;
import kd.fi.cas.formplugin.importscheme.importhelper.BankStatementFileReaderFactory;
import kd.fi.cas.formplugin.importscheme.importhelper.BankStatementImportFileDataPage;
import kd.fi.cas.formplugin.importscheme.importhelper.BankStatementImportService;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BankStatementHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateOptionHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.util.dateconvert.DateTimeParserResult;

import org.apache.commons.lang3.time.DateUtils;

/**
 * The class registers itself as upload listener on both the toolbar and the attachment panel, so
 * upload, beforeUpload and afterRemove run for uploads and removals from either control.
 */
public class BankStatementImportEdit extends BillEditPlugin implements UploadListener,
        AttachmentOperaClickListener {

    private static final Log logger = LogFactory.getLog(BankStatementDownloadEdit.class);

    /**
     * entryentity holds one row per recognized statement and subentryentity holds that statement's
     * transactions; entryentity1 receives one result row per imported statement.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String SUB_ENTRY_ENTITY = "subentryentity";

    private static final java.lang.String ENTRY_ENTITY1 = "entryentity1";

    /**
     * Entity and status field shared by both import-log writers; every log record is created with
     * status "C".
     */
    public static final String CAS_BANKSTATEMENT_IMLOG = "cas_bankstatement_imlog";
    public static final String BILLSTATUS = "billstatus";

    /**
     * Classpath path read by downloadSample; SAMPLE_XLSX is the file name under which the resource
     * is stored in the temporary file cache.
     */
    public static final String RESOURCES_SAMPLE_XLSX = "resources/sample.rar";

    public static final String SAMPLE_XLSX = "sample.rar";

    /**
     * Page-cache key for the JSON text read by getBankStatementPkIdCache and written by
     * setBankStatementPkIdCache.
     */
    private static String CACHE_BANKSTATEMENT_DATA = "bank_statement_cache";

    /**
     * Date patterns shared by two methods: stringToDate hands them to DateUtils in this order, and
     * formatTime joins each one with each entry of TIME_FORMATER; the time patterns are tried in
     * their listed order, colon forms before digit-only forms.
     */
    private static String[] dateFormat = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"};
    // 时间格式化的模板
    private static final String[] TIME_FORMATER = {"HH:mm:ss",
            "HHmmss", "HH:mm", "HHmm"};

    /**
     * Sets up the listeners every flow in this class starts from: button clicks, toolbar and panel
     * uploads, and the before-F7 filters for org, bank account and currency.
     */
    @Override
    public void registerListener(EventObject e) {
        // click acts only on "cancel", "distinguish" and "btndemo"; the import work runs in
        // afterDoOperation once the "import" operation has finished.
        addClickListeners("cancel", "distinguish", "prev", "import", "btndemo");
        // 上传按钮
        Toolbar toolbar = this.getControl("advcontoolbarap");
        toolbar.addUploadListener(this);
        toolbar.addItemClickListener(this);

        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
        // 组织
        initOrgF7();
        // 银行账号
        intAccountBankF7();
        // 币别
        fillCurrency();

    }

    /**
     * Restricts the org picker to the org ids OrgHelper returns as authorized for the current user
     * on cas_bankstatement under the given permission item, passed to the list as the "range"
     * custom parameter.
     */
    private void initOrgF7() {
        BasedataEdit orgF7 = this.getView().getControl("org");
        orgF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<Long> orgList = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getCurrUserId()),
                    "cas_bankstatement", "47156aff000000ac");
            showParameter.setCustomParam("range",orgList);
        });
    }

    /**
     * 过滤银行账号
     */
    private void intAccountBankF7() {
        // Builds the bank-account picker filter from the org of the row being edited, so the
        // accounts offered depend on that row's org.
        BasedataEdit acctCtr = this.getControl("accountbank");
        acctCtr.addBeforeF7SelectListener(listener -> {
            ListShowParameter showParameter = (ListShowParameter) listener.getFormShowParameter();
            DynamicObject org = (DynamicObject) getValue("org", listener.getRow());
            // When the row has no org yet, the filter is built from the fixed id -99999 instead of
            // a chosen org.
            QFilter usableAccountFilter = AccountBankHelper.getAccountBankFilterByOrg(Long.valueOf(org != null ? org.getLong("id") : -99999));
            //过滤虚拟账号
            ArrayList<QFilter> qFilterArrayList = new ArrayList<>(2);
            Collections.addAll(qFilterArrayList, usableAccountFilter);
            qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
            //排除录入分录中已选过的银行账号
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
            // Collects the account id of every entry row, and the "not in" filter below then keeps
            // any account already used in a row out of the list for the other rows.
            List<Long> ids = entryEntity.stream().map(c -> c.getLong("accountbank.id")).collect(Collectors.toList());
            qFilterArrayList.add(new QFilter("id", "not in", ids));
            // Org isolation is switched off for this list, so the rows shown are limited by the
            // explicit filters assembled above.
            showParameter.setIsolationOrg(false);
            showParameter.getListFilterParameter().setQFilters(qFilterArrayList);
        });
    }

    /**
     * 过滤币别
     */
    private void fillCurrency() {
        // Offers only currencies with enable = "1"; once an account is chosen on the model, the
        // list is narrowed further to that account's currency ids from AccountBankHelper.
        BasedataEdit currencyF7 = this.getControl("currency");
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("enable","=","1");
            DynamicObject accountCash = (DynamicObject) this.getModel().getValue("accountbank");
            if (accountCash != null) {
                Set<Long> currencys =  AccountBankHelper.getCurrencyPks(accountCash.getLong("id"));
                qFilter = qFilter.and(new QFilter("id","in",currencys));
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Builds the four-character flag string "0001" from the four local variables in their order
     * and writes it into the "visible" entry of every uploaded attachment map.
     */
    @Override
    public void upload(UploadEvent evt) {
        String visiablePreview = "0";
        String visiableDownload = "0";
        String visiableRename = "0";
        String visiableDelete = "1";
        String visibleCmd = visiablePreview + visiableDownload + visiableRename + visiableDelete;
        for (Object attachmentMap : evt.getUrls()) {
            Map<String, Object> attachment = (Map<String, Object>) attachmentMap;
            attachment.put("visible", visibleCmd);
        }
    }

    /**
     * Serializes the pending attachment descriptions to JSON and stores them in the page cache
     * under "attachInfos".
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {

        List<Map<String, Object>> attachInfos = evt.getAttachInfos();

        String attachInfosInfoJson = SerializationUtils.toJsonString(attachInfos);
        getPageCache().put("attachInfos",attachInfosInfoJson);
    }

    /**
     * Deletes every entry row whose file_name begins with the removed attachment's name; one file
     * can yield several statement rows, and a prefix match removes all of them.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        Object[] urls = evt.getUrls();
        for (Object url : urls) {
            if (url instanceof HashMap) {
                HashMap attachInfo = (HashMap) url;
                if (attachInfo.containsKey("name")) {
                    String name = (String) attachInfo.get("name");
                    // Walks the rows from last to first so that deleting row i does not shift the
                    // indexes of rows still to be checked.
                    for (int i = entryEntity.size() - 1; i >= 0; i--) {
                        if (entryEntity.get(i).getString("file_name").startsWith(name)) {
                            this.getModel().deleteEntryRow(ENTRY_ENTITY, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes the form only for the "confirm_close" prompt raised by cancel() and only when the
     * user answers Yes; any other callback or answer leaves the form open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("confirm_close".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            getView().close();
        }
    }

    /**
     * The "cancel" button goes through previous(), which steps back one tab and reaches cancel()
     * only from the first tab.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "cancel":
                previous();
                break;
            case "distinguish":
                distinguish();
                break;
            case "btndemo":
                downloadSample();
                break;
            default:
                break;
        }
    }

    /**
     * Streams the sample resource into the temporary file cache and starts a browser download of
     * the resulting URL; if the resource is absent nothing happens, and an IOException is only
     * logged.
     */
    private void downloadSample() {
        String resourcePath = RESOURCES_SAMPLE_XLSX;
        try (InputStream resourceAsStream = this.getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (null != resourceAsStream) {
                // The cached file is kept for 60 * 60 = 3600 seconds, so the download URL stays
                // valid for one hour.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(SAMPLE_XLSX, resourceAsStream, 60 * 60);
                this.getView().download(url);
            }
        } catch (IOException e) {
            logger.error("open file sample.xlsx  Error", e);
        }

    }

    /**
     * Runs the import only after the "import" operation itself reports success;
     * validateBankStament returning true means a message has already been shown and nothing is
     * saved.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("import".equals(operateKey)) {
            if (args.getOperationResult().isSuccess()) {

                // 校验不通过时不导入
                boolean needToExportFailedData = validateBankStament();
                if (needToExportFailedData) {
                    return;
                }

                //导入
                importBankStatement();

                getView().updateView();
            }

        }
    }

    /**
     * Returns true when the import must stop. Checks run in a fixed order and the first failure
     * shows its single message: no rows, missing import permission for a row's org, a transaction
     * with both amounts empty, and an internal bank account.
     */
    private boolean validateBankStament() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);

        if (entryEntity.size() == 0) {
            getView().showMessage(ResManager.loadKDString("没有数据可导入，请先上传“银行对账单”且点击“开始自动识别”。", "BankStatementImportEdit_18",
                    "fi-cas-formplugin", new Object[0]), "", MessageTypes.Default);
            return true;
        }

        // Rows without an org are filtered out here, so they never cause a permission failure.
        Set<Long> orgIds = entryEntity.stream().map(e -> e.getDynamicObject("org")).filter(Objects::nonNull)
                .map(org -> org.getLong("id")).collect(Collectors.toSet());
        String appId = getView().getFormShowParameter().getAppId();
        HasPermDimObjResult permDimObjs = PermissionHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(), appId,
                "cas_bankstatement", "4COPGJV1BJHR");
        // A user with permission on all dimensions passes directly; otherwise every org used in
        // the rows must be in the authorized list, so rows for orgs 1 and 2 against authorized
        // orgs {1, 3} fail.
        if (permDimObjs.hasAllDimObjPerm() == false) {
            List<Long> authOrgIds = permDimObjs.getHasPermDimObjs();
            final boolean allAuthorized = new HashSet<Long>(authOrgIds).containsAll(orgIds);
            if (allAuthorized == false) {
                getView().showErrorNotification(ResManager.loadKDString("无“银行对账单”的“导入银行对账单”权限，请联系管理员。",
                        "BankStatementImportEdit_17", "fi-cas-formplugin", new Object[0]));
                return true;
            }
        }

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
            // A row fails as soon as any one of its transactions has both debit and credit empty
            // according to CasHelper.isEmpty; the message gives the 1-based position, so the third
            // row is reported as file 3.
            Optional<DynamicObject> dyObjectOptional = collection.stream().filter(c -> CasHelper.isEmpty(c.getBigDecimal("debitamount"))
                    && CasHelper.isEmpty(c.getBigDecimal("creditamount"))).findFirst();

            if (dyObjectOptional.isPresent()) {
                getView().showErrorNotification(String
                        .format(ResManager.loadKDString("第%s个文件：借方金额与贷方金额不能同时为空。", "BankStatementImportEdit_13",
                                "fi-cas-formplugin", new Object[0]), i + 1));

                return true;
            }

            DynamicObject accountBank = (DynamicObject) dynamicObject.get("accountbank");
            if (PayBillCrossHelper.isIfmBankAcc(accountBank)) {
                getView().showErrorNotification(String.format(ResManager
                                .loadKDString("第 %1$d 行：银行账户为“内部账户”不允许导入。",
                                        "BankStatementImportEdit_23", "fi-cas-formplugin", new Object[0]),
                        i + 1));
                return true;
            }
        }

        return false;
    }

    /**
     * 导入银行对账单数据
     */
    private void importBankStatement() {
        // Imports only rows whose error_level is "1", the value recognize() writes for a statement
        // recognized without error; rows marked -1 are skipped and get no result row.
        int failcount = 0;
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        getModel().beginInit();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            String error_level = dynamicObject.getString("error_level");
            if ("1".equals(error_level)) {
                // Each statement row gets its own batch number, shared by the saved bill and its
                // log record.
                String batchNo = BankStatementHelper.getBatchNo();
                // A KDBizException thrown by createBankStatementManual leaves this loop, so the
                // rows after it are not processed.
                insertBankStatements(dynamicObject, batchNo);
                createImportResultEntry(dynamicObject);
            }
        }
        getModel().endInit();
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Saves one statement row as a cas_bankstatement_manual bill and records the outcome on the
     * row itself: import_result 1 with any warning text, or -1 with the collected errors, plus a
     * log record in either case.
     */
    private void insertBankStatements(DynamicObject dynamicObject, String batchNo) {

        DynamicObject bankStatementManual = createBankStatementManual(dynamicObject);

        // 保存数据
        OperateOption option = OperateOption.create();
        // The option variables travel with the save operation, carrying the batch number and the
        // source marker "3" to whatever handles "b_save".
        option.setVariableValue("isModify", null);
        option.setVariableValue("add", null);
        option.setVariableValue("source", "3");
        option.setVariableValue("needBankStatementVerify", "true");
        option.setVariableValue("fromBankStatement", "true");
        option.setVariableValue("batchNo", batchNo);
        // The bill is saved through the "b_save" operation, not a plain save, so that operation's
        // checks run and can fail the save.
        OperationResult operationResult = SaveServiceHelper.saveOperate("b_save", "cas_bankstatement_manual", new DynamicObject[]{bankStatementManual}, option);
        if (!operationResult.isSuccess()) {

            String file_name = dynamicObject.getString("file_name");
            String errorMsg = OperateOptionHelper.handleMultiErrorMsg(operationResult);
            writeBankStatementLogIfFail(dynamicObject, batchNo, errorMsg);

            dynamicObject.set("import_result", Integer.valueOf(-1));
            dynamicObject.set("error_tips", errorMsg);
        } else {
            List<Object> bankstatementPKIds = operationResult.getSuccessPkIds();

            // Reads the warning text back from the same option object passed to the save, so
            // whatever that operation stored there reaches both the log and error_tips.
            String warningMessage = OperateOptionHelper.getWarningMessageFromOption(option);

            writeBankStatementLogIfSuccess(dynamicObject, batchNo, bankstatementPKIds, warningMessage);

            dynamicObject.set("import_result", 1);
            dynamicObject.set("error_tips", warningMessage);
        }
    }

    /**
     * Writes a log record with importresult "1" and links it to the saved bills.
     */
    private void writeBankStatementLogIfSuccess(DynamicObject dynamicObject, String batchNo, List<Object> successPkIds, String warningMessage) {
        DynamicObject bankstatement_imlog = BusinessDataServiceHelper.newDynamicObject(CAS_BANKSTATEMENT_IMLOG);
        bankstatement_imlog.set(BILLSTATUS, "C");
        bankstatement_imlog.set("filename", dynamicObject.get("file_name"));
        bankstatement_imlog.set("begindatetime", dynamicObject.get("begin_date"));
        bankstatement_imlog.set("enddatetime", dynamicObject.get("end_date"));
        bankstatement_imlog.set("org", dynamicObject.getDynamicObject("org"));
        bankstatement_imlog.set("creator", UserServiceHelper.getCurrentUserId());
        bankstatement_imlog.set("createtime", new Date());
        bankstatement_imlog.set("auditor", UserServiceHelper.getCurrentUserId());
        bankstatement_imlog.set("auditdate", new Date());
        bankstatement_imlog.set("batchNo", batchNo);
        bankstatement_imlog.set("importresult", "1");
        if(StringUtils.isNotEmpty(warningMessage)){
            bankstatement_imlog.set("importdetail", warningMessage);
        }

        // Adds one log entry per saved primary key, skipping keys whose numeric value is 0, and
        // count then holds the number of entries linked; three keys with one of them 0 give count
        // 2.
        DynamicObjectCollection bankstatementIds = bankstatement_imlog.getDynamicObjectCollection("entryentity");
        if (successPkIds != null) {
            for (int i = 0; i < successPkIds.size(); i++) {
                Long bankStateId = Long.valueOf(successPkIds.get(i).toString());
                if (bankStateId.longValue() != 0L) {
                    DynamicObject bankstatementId = bankstatementIds.addNew();
                    bankstatementId.set("bankstatementid", successPkIds.get(i));
                }
            }
        }
        bankstatement_imlog.set("count", bankstatementIds.size());
        OperationServiceHelper.executeOperate("save", CAS_BANKSTATEMENT_IMLOG, new DynamicObject[]{bankstatement_imlog}, OperateOption.create());
    }

    /**
     * Writes a log record with importresult "2"; no bills are linked, and count is the number of
     * transactions the failed row held.
     */
    private void writeBankStatementLogIfFail(DynamicObject dynamicObject, String batchNo, String errorMsg) {
        DynamicObject bankstatement_imlog = BusinessDataServiceHelper.newDynamicObject(CAS_BANKSTATEMENT_IMLOG);
        bankstatement_imlog.set(BILLSTATUS, "C");
        bankstatement_imlog.set("filename", dynamicObject.get("file_name"));
        bankstatement_imlog.set("begindatetime", dynamicObject.get("begin_date"));
        bankstatement_imlog.set("enddatetime", dynamicObject.get("end_date"));
        bankstatement_imlog.set("org", dynamicObject.getDynamicObject("org"));
        bankstatement_imlog.set("creator", UserServiceHelper.getCurrentUserId());
        bankstatement_imlog.set("createtime", new Date());
        bankstatement_imlog.set("auditor", UserServiceHelper.getCurrentUserId());
        bankstatement_imlog.set("auditdate", new Date());
        bankstatement_imlog.set("batchNo", batchNo);
        bankstatement_imlog.set("importresult", "2");
        bankstatement_imlog.set("count", dynamicObject.getDynamicObjectCollection(SUB_ENTRY_ENTITY).size());
        if(StringUtils.isNotEmpty(errorMsg)){
            bankstatement_imlog.set("importdetail", errorMsg);
        }

        OperationServiceHelper.executeOperate("save", CAS_BANKSTATEMENT_IMLOG, new DynamicObject[]{bankstatement_imlog}, OperateOption.create());
    }


    /**
     * Adds a row to entryentity1 and copies values into it by column key: every non-operation
     * column named with one trailing character more than the source field is filled from that
     * field.
     */
    private void createImportResultEntry(DynamicObject dynamicObject) {
        int row = getModel().createNewEntryRow(ENTRY_ENTITY1);
        this.setValue("uid1", dynamicObject.getString("uid"), row);
        this.setValue("org1", dynamicObject.get("org"), row);
        EntryGrid entryGrid = getControl(ENTRY_ENTITY1);
        List<Control> items = entryGrid.getItems();
        for (Control item : items) {
            if (!(item instanceof OperationColumn)) {
                // Drops the last character of the column key, so a column "file_name1" is filled
                // from the row's "file_name" field and "org1" from "org".
                String entryEntityKey = item.getKey().substring(0, item.getKey().length() - 1);
                this.setValue(item.getKey(), dynamicObject.get(entryEntityKey), row);
            }
        }
        // For a row with error_level "-1" the "select_edit" action of that grid row's operation
        // column is hidden.
        if ("-1".equals(dynamicObject.getString("error_level"))) {
            // 隐藏操作列
            List<String> hideColums = new ArrayList<>(1);
            hideColums.add("select_edit");
            entryGrid.hideOperateItems("operationcolumnap", row, hideColums);
        }
    }

    /**
     * Copies the header totals and the transaction collection of one statement row into a new
     * manual statement bill; it throws KDBizException when any transaction falls on or after the
     * account's predicted bank-interface opening date.
     */
    private DynamicObject createBankStatementManual(DynamicObject dynamicObject) {

        DynamicObject bankStatementManual = BusinessDataServiceHelper.newDynamicObject("cas_bankstatement_manual");

        bankStatementManual.set("sourcebilltype", ResManager.loadKDString("银行对账单", "BankStatementImportEdit_2",
                "fi-cas-formplugin", new Object[0]));

        bankStatementManual.set("org", dynamicObject.get("org"));
        bankStatementManual.set("accountbank", dynamicObject.get("accountbank"));
        bankStatementManual.set("currency", dynamicObject.get("currency"));
        bankStatementManual.set("beginbalanceamt", dynamicObject.get("init_balance"));
        bankStatementManual.set("debitamounttotal", dynamicObject.get("total_debitamount"));
        bankStatementManual.set("creditamounttotal", dynamicObject.get("total_creditamount"));
        bankStatementManual.set("countbalanceamt", dynamicObject.get("deal_count"));
        bankStatementManual.set("endbalanceamt", dynamicObject.get("last_balance"));

        DynamicObjectCollection subEntryEntity = dynamicObject.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
        //校验交易落到预计开通日期之前
        boolean check = false;
        try {
            // Fetches the predicted opening date of this row's account only; if the account has no
            // entry in the returned map, no transaction is checked.
            Map<Long, Date> acctPredictDates = AccountBankHelper.getAcctBankWithPredictDate(Stream.of(dynamicObject.getDynamicObject("accountbank").getLong("id")).collect(Collectors.toSet()), "query");
            for (DynamicObject entity : subEntryEntity) {
                if (!acctPredictDates.isEmpty() && acctPredictDates.containsKey(dynamicObject.getDynamicObject("accountbank").getLong("id"))) {
                    Date perDate = acctPredictDates.get(dynamicObject.getDynamicObject("accountbank").getLong("id"));
                    Date bizDate = entity.getDate("bizdate");
                    if (perDate != null && bizDate != null) {
                        // before() is false for equal dates, so a transaction dated on the
                        // predicted opening date itself also sets check.
                        if (!bizDate.before(perDate)) {
                            check = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception during the lookup or comparison is only logged; check keeps whatever
            // value it had reached, and the import goes on unless that value is true.
            logger.error("校验日期出现异常", e);
        }
        if(check){
            throw new KDBizException(String.format(ResManager.loadKDString("银行账户“%1$s”已开通银企接口，导入银行对账单的日期应早于该账户银企接口查询功能的预计开通日期。",
                    "CAS-E-025034", "fi-cas-formplugin", new Object[0]),dynamicObject.getDynamicObject("accountbank").getString("bankaccountnumber")));
        }

        // The sub-entry collection of the statement row becomes the bill's transaction entry as
        // is.
        bankStatementManual.set("entryentity", subEntryEntity);

        return bankStatementManual;
    }

    /**
     * Asks for confirmation through the "confirm_close" callback when files are still on the
     * attachment panel, and closes at once when the panel is empty.
     */
    private void cancel() {
        AttachmentPanel panel = this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachInfos = panel.getAttachmentData();
        if (!EmptyUtil.isEmpty(attachInfos)) {
            this.getView().showConfirm(ResManager.loadKDString("已有上传的文件。是否退出？",
                    "BankStatementImportEdit_11", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("confirm_close", this));
        } else {
            getView().close();
        }
    }

    /**
     * Dispatches on the changed field: a new account fills currency and import scheme, a new org
     * clears the account, and a new currency is copied down to the transactions.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
       ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "accountbank":
                accountCashChanged();
                break;
            case "org":
                orgChanged();
                break;
            case "currency":
                // Only the first change in the change set is passed on, so only that one row's
                // transactions are updated.
                currencyChanged(changeData[0]);
                break;
        }
    }

    /**
     * Copies the new currency into currency2 of every transaction under the entry row that
     * changed; the two index arguments are the transaction row and its parent row.
     */
    private void currencyChanged(ChangeData changeData) {
        Object newValue = changeData.getNewValue();

        DynamicObject currentRow = changeData.getDataEntity();
        DynamicObjectCollection collection = currentRow.getDynamicObjectCollection("subentryentity");
        int size = collection.size();
        // The loop bound is the number of transactions under the changed row, so a statement with
        // four transactions gets four setValue calls.
        for (int i = 0; i < size; i++) {
            //同步子分录币别
            this.getModel().setValue("currency2", newValue, i, changeData.getRowIndex());
        }
    }

    /**
     * Shows a 3000 ms tip and stops when the attachment panel is empty; otherwise every attachment
     * on the panel is recognized again from scratch.
     */
    public void distinguish() {
        AttachmentPanel panel = this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachInfos = panel.getAttachmentData();
        if (EmptyUtil.isEmpty(attachInfos)) {
            getView().showTipNotification(ResManager.loadKDString("请选择要上传的对账单文件。", "BankStatementImportEdit_3",
                    "fi-cas-formplugin", new Object[0]), 3000);
            return;
        }
        recognize(attachInfos);
    }

    /**
     * Rebuilds entryentity from the uploaded files: each file is read by a reader chosen from its
     * name, split into statements by BankStatementImportService, and written as entry rows with
     * transaction sub-rows.
     */
    private void recognize(List<Map<String, Object>> attachInfos) {
        // 去除已有的分录
        removeAllEntry();
        // Existing rows were removed just before this loop, so the uid check only skips an
        // attachment whose uid already appeared earlier in this same list.
        for (Map<String, Object> attachInfo : attachInfos) {
            String uid = (String) attachInfo.get("uid");
            Optional<DynamicObject> attachOptional = getModel().getEntryEntity(ENTRY_ENTITY).stream()
                    .filter(c -> uid.equals(c.getString("uid"))).findFirst();
            if (attachOptional.isPresent())
                continue;
            String fileName = attachInfo.get("name").toString();
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            InputStream inputStream = null;
            try {
                // A file missing from the temporary cache throws KDBizException, which ends
                // recognition for every remaining file as well.
                inputStream = cache.getInputStream((String) attachInfo.get("url"));
            } catch (Exception ex) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("“%s”文件缓存已失效，请重新上传。", "BankStatementImportEdit_0",
                                "fi-cas-formplugin", new Object[0]), fileName));
            }
            try {
                // Errors raised while reading or recognizing one file are caught at the end of
                // this block, so that file's message is shown and the next file is still
                // processed.
                List<BankStatementImportFileDataPage> bankStatementImportFileDataPages = BankStatementFileReaderFactory
                        .GetBankStatementFileReader(fileName).readFrom(inputStream, fileName);
                List<AcctBankStatement> acctBankStatements = BankStatementImportService.distinguishFile(
                        new BankStatementAutoRecognize(), () -> bankStatementImportFileDataPages);
                getModel().beginInit();
                // 初始化分录

                int seqNo = 1;
                for (AcctBankStatement acctBankStatement : acctBankStatements) {
                    int newEntryRow = getModel().createNewEntryRow(ENTRY_ENTITY);
                    // Makes the new statement row current, so the transaction rows created below
                    // with createNewEntryRow(SUB_ENTRY_ENTITY) are placed under it.
                    getModel().setEntryCurrentRowIndex(ENTRY_ENTITY, newEntryRow);
                    setValue("file_name", acctBankStatement.getQualifiedFileName(), newEntryRow);
                    setValue("init_balance", acctBankStatement.getFirstBalanceAmt(), newEntryRow);
                    setValue("last_balance", acctBankStatement.getLastBalanceAmt(), newEntryRow);
                    setValue("total_debitamount", acctBankStatement.getDebitAmtSum(), newEntryRow);
                    setValue("total_creditamount", acctBankStatement.getCreditAmtSum(), newEntryRow);
                    setValue("deal_count", acctBankStatement.getRowCount(), newEntryRow);
                    setValue("begin_date", acctBankStatement.getFirstBizDate(), newEntryRow);
                    setValue("end_date", acctBankStatement.getLastBizDate(), newEntryRow);
                    setValue("begin_transtime", acctBankStatement.getFirstTransTime(), newEntryRow);
                    setValue("end_transtime", acctBankStatement.getLastTransTime(), newEntryRow);
                    // Success is stored as 1 and failure as -1; importBankStatement later imports
                    // only the rows holding 1.
                    setValue("error_level", acctBankStatement.getSuccess() ? 1 : -1, newEntryRow);
                    setValue("error_tips", acctBankStatement.getResultMessage(), newEntryRow);
                    setValue("recognize_result", acctBankStatement.getSuccess() ? 1 : -1, newEntryRow);
                    DynamicObject possibleBankAccount = acctBankStatement.getPossibleBankAccount();
                    if (possibleBankAccount != null) {
                        //币种表基础资料管理模式，需要赋值id
                        DynamicObjectCollection collect = possibleBankAccount.getDynamicObjectCollection("currency");
                        if (EmptyUtil.isNoEmpty(collect) && collect.size() > 0) {
                            setValue("currency", collect.get(0).getDynamicObject("fbasedataid"), newEntryRow);
                        }
                        // The org comes from the matched account's company, and org is written
                        // before accountbank.
                        setValue("org", possibleBankAccount.getDynamicObject("company").getLong("id"), newEntryRow);
                        setValue("accountbank", possibleBankAccount.getLong("id"), newEntryRow);
                    }
                    // A statement without data rows keeps its header values but gets no
                    // transaction sub-rows.
                    if (acctBankStatement.getDataRows() == null)
                        continue;
                    for (Map<String, Object> dataRow : acctBankStatement.getDataRows()) {
                        int subRow = getModel().createNewEntryRow(SUB_ENTRY_ENTITY);
                        DateTimeParserResult bizDateParseResult = (DateTimeParserResult) dataRow.get("bizdate");
                        // bizdate and transtime are expected to be present as parsed results in
                        // every data row; only the date part of bizdate is stored, and transtime
                        // is stored in its full string form.
                        getModel().setValue("bizdate", bizDateParseResult.getDatePart().toString(), subRow, newEntryRow);
                        DateTimeParserResult transTimeParseResult = (DateTimeParserResult) dataRow.get("transtime");
                        getModel().setValue("transtime", transTimeParseResult.toString(), subRow, newEntryRow);
                        getModel().setValue("description", dataRow.get("description"), subRow, newEntryRow);
                        getModel().setValue("debitamount", dataRow.get("debitamount"), subRow, newEntryRow);
                        getModel().setValue("creditamount", dataRow.get("creditamount"), subRow, newEntryRow);
                        getModel().setValue("balanceamt", dataRow.get("balanceamt"), subRow, newEntryRow);
                        getModel().setValue("oppaccountnumber", dataRow.get("oppaccountnumber"), subRow, newEntryRow);
                        getModel().setValue("oppunitname", dataRow.get("oppunitname"), subRow, newEntryRow);
                        getModel().setValue("oppbank", dataRow.get("oppbank"), subRow, newEntryRow);
                        getModel().setValue("settlementtype", dataRow.get("settlementtype"), subRow, newEntryRow);
                        getModel().setValue("settlementnumber", dataRow.get("settlementnumber"), subRow, newEntryRow);
                        getModel().setValue("settlementnumber", dataRow.get("settlementnumber"), subRow, newEntryRow);
                        getModel().setValue("bankcheckflag", dataRow.get("bankcheckflag"), subRow, newEntryRow);
                        getModel().setValue("bankvouvherno", dataRow.get("bankvouvherno"), subRow, newEntryRow);
                        getModel().setValue("cashier", dataRow.get("cashier"), subRow, newEntryRow);
                        getModel().setValue("tradenumber", dataRow.get("tradenumber"), subRow, newEntryRow);

                        DateTimeParserResult rateDateDateParseResult = (DateTimeParserResult) dataRow.get("ratesdate");
                        // ratesdate is optional and written only when the data row carries a
                        // parsed value.
                        if (rateDateDateParseResult != null) {
                            getModel().setValue("ratesdate", rateDateDateParseResult.getDatePart().toString(), subRow, newEntryRow);
                        }

                        String dateStr = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
                        // When the file has no sequence number, one is built from today's date as
                        // yyyyMMdd plus a ten-digit zero-padded counter. The seventh row becomes
                        // that date followed by 0000000007. The counter seqNo is declared once per
                        // uploaded file, so it runs across every statement in that file and starts
                        // again at 1 for the next file.
                        String sequencenumber = (EmptyUtil.isEmpty(dataRow.get("sequencenumber")) == true) ?
                                dateStr + String.format("%010d", seqNo)
                                : dataRow.get("sequencenumber").toString();
                        // seqNo advances for every transaction, including those whose file already
                        // supplies a sequence number, so a generated number reflects the row's
                        // position within the file.
                        seqNo++;
                        getModel().setValue("sequencenumber", sequencenumber, subRow, newEntryRow);
                    }
                }
                getModel().endInit();
                getView().updateView(ENTRY_ENTITY);
            } catch (Exception e) {
                // The recognition failure is reported in a message box naming the file, with the
                // exception text as its detail.
                getView().showMessage(String
                                .format(ResManager.loadKDString("银行对账单“%1$s”识别失败。", "BankStatementImportEdit_20",
                                        "fi-cas-formplugin", new Object[0]), fileName),
                        e.getMessage(), MessageTypes.Default);
            }
        }
	}

    /**
     * Returns null for empty input; otherwise parses only the first whitespace-separated token
     * with the dateFormat patterns in order, so any time part after a space is dropped, and a
     * parse failure is logged and also gives null.
     */
    public Date stringToDate(String datestr) {
        Date date = null;
        if (EmptyUtil.isEmpty(datestr)) {
            return date;
        }
        String[] arr = datestr.split("\\s+");
        try {
            date =
                    EmptyUtil.isEmpty(arr[0]) ? null : DateUtils.parseDate(arr[0], dateFormat);
        } catch (ParseException e) {
            logger.error("Error date format", e);
		}
        return date;
	}

    /**
     * 格式化时间
     * 把时间转换成“HH:mm:ss”或者“yyyy-MM-dd HH:mm:ss”
     */
    public String formatTime(String transTime, boolean isDateTimeFormat) {
        // Each failed attempt below is logged before the next pattern is tried; null input fails
        // every pattern and ends in the RuntimeException.
        DateTimeFormatter hmsFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Time-only patterns are tried first and return "HH:mm:ss" whatever the flag; "0930" fails
        // the first three patterns and matches "HHmm", giving "09:30:00".
        for (String timeFormat : TIME_FORMATER) {
            try {
                LocalTime time = LocalTime.parse(transTime, DateTimeFormatter.ofPattern(timeFormat));
                return time.format(hmsFormatter);
            } catch (Exception e) {
                logger.error("getTime parse time error", e);
            }
        }
        // Combines the 3 date patterns with the 4 time patterns, once with a space and once
        // without, for 24 candidates; a matching date-time returns the full form when
        // isDateTimeFormat is true, otherwise only its time.
        List<String> formatList = new ArrayList<>(dateFormat.length * TIME_FORMATER.length * 2);
        for (String dateFmt : dateFormat) {
            for (String timFmt : TIME_FORMATER) {
                formatList.add(dateFmt + " " + timFmt);
                formatList.add(dateFmt + timFmt);
            }
        }
        //按日期时间格式解析
        for (String dateTimeFmt : formatList) {
            try {
                LocalDateTime dateTime = LocalDateTime.parse(transTime, DateTimeFormatter.ofPattern(dateTimeFmt));
                return  dateTime.format(isDateTimeFormat ? dateTimeFormatter : hmsFormatter);
            } catch (Exception e) {
                logger.error("getTime dateTime time error", e);
            }
        }

        // Input that matches none of the 28 patterns ends in a RuntimeException carrying the
        // localized message.
        String msg = ResManager.loadKDString("日期/时间为空或格式不正确，请检查。", "BankStatementImportEdit_15",
				"fi-cas-formplugin", new Object[0]);
        throw new RuntimeException(msg);
    }

    /**
     * Collects the indexes 0 to n-1 and deletes every entry row in one call; with no rows an empty
     * index array is passed.
     */
    private void removeAllEntry() {
        List<Integer> delRowIndex = new ArrayList<>(2);
        int entryRowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < entryRowCount; i++) {
            delRowIndex.add(i);
        }
        int[] delRowIndexArr = delRowIndex.stream().mapToInt(i -> i.intValue()).toArray();
        getModel().deleteEntryRows(ENTRY_ENTITY, delRowIndexArr);
    }

    /**
     * Steps the guide tab control back one tab; on the first tab it calls cancel() instead, which
     * may close the form.
     */
    private void previous() {
        Tab tab = this.getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        for (int i = 0; i < tab.getItems().size(); i++) {
            // On the first tab the comparison succeeds on the first pass, so cancel() runs and no
            // tab is activated.
            if (currentTab.equals(tab.getItems().get(0).getKey())) {
                cancel();
                return;
            }
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                // i is at least 1 here, since index 0 was handled above; with the second tab
                // current, the first tab is activated.
                tab.activeTab(tab.getItems().get(i - 1).getKey());
                break;
            }
        }
    }

    /**
     * Adds up the UTF-8 bytes of the string as signed Java bytes: "AB" gives 65 + 66 = 131, while
     * each byte of a non-ASCII character adds a negative value.
     */
    public int sumStrAscii(String str) {
        byte[] byteStr = str.getBytes(StandardCharsets.UTF_8);
        int sum = 0;
        for (int i = 0; i < byteStr.length; i++) {
            sum += byteStr[i];
        }
            return sum;
    }


    /**
     * Fills currency from the first currency of the chosen account, and fills the import scheme
     * only while ankstaimpsche is still empty.
     */
    private void accountCashChanged() {
        DynamicObject accountCash = getDynamicObject("accountbank");
        if (accountCash == null) {
            return;
        }

		DynamicObjectCollection collect = accountCash.getDynamicObjectCollection("currency");
        if (EmptyUtil.isNoEmpty(collect) && collect.size() > 0) {
            setValue("currency", collect.get(0).getDynamicObject("fbasedataid"));
		}
        //设置默认导入方案
        if (EmptyUtil.isEmpty(getValue("ankstaimpsche"))) {
            // Looks up one enabled cas_bankstaimpsche record for the account's bank and writes its
            // id, or null when none exists.
            DynamicObject bank = accountCash.getDynamicObject("bank");
            QFilter filter_bank = new QFilter("bank", "=", bank.getLong("id"));
            filter_bank.and("enable", "=", Boolean.TRUE);
            DynamicObject banktaImpSche = QueryServiceHelper.queryOne("cas_bankstaimpsche", "id", new QFilter[]{filter_bank});
            setValue("ankstaimpsche", EmptyUtil.isEmpty(banktaImpSche) ? null : banktaImpSche.getLong("id"));
		}
	}

    /**
     * Clears the bank account, because the account picker is filtered by org and the old account
     * may not belong to the new org.
     */
    private void orgChanged() {
        setValue("accountbank", null);
    }

    /**
     * Parses the cached JSON text, or returns a new empty JSONObject when nothing is cached, so
     * callers never receive null.
     */
    public JSONObject getBankStatementPkIdCache() {
        String cache = getPageCache().get(CACHE_BANKSTATEMENT_DATA);
        if (EmptyUtil.isNotEmpty(cache)) {
            return JSON.parseObject(cache);
        } else {
            return new JSONObject();
        }
    }

    /**
     * Overwrites the cached JSON text with the given string; no parsing or check is done here.
     */
    public void setBankStatementPkIdCache(String data) {
        getPageCache().put(CACHE_BANKSTATEMENT_DATA, data);
    }

}
