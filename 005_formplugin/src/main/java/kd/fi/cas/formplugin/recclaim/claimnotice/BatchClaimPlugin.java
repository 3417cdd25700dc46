/*
 * Lets a user claim several claim announcements at once, in two variants chosen by the form's
 * entity name: payment claims when it is cas_batchpayclaim and receipt claims otherwise. Before
 * binding, it loads the announcements whose ids arrive in the claimannounceid custom parameter.
 * For each one it reuses a saved claim bill of the current user or pushes a new one, caches all of
 * them serialized in the page cache and turns each into a row of the cas_claim grid. Users edit
 * rows directly or through modal info dialogs, and closedCallBack writes the returned values back.
 * btnok copies the rows onto the claim bills and saves them in a new transaction, which reveals
 * btnsubmit; btnsubmit reloads the saved bills, submits them and deletes the grid rows that
 * succeeded.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;
import kd.sdk.fi.cas.extpoint.claimbill.IBatchClaimBillInterface;

/**
 * @Description 批量认领（抢认功能）
 **/
public class BatchClaimPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    /**
     * Key under which PluginProxy.create in setClaimBillExt looks up extension implementations; it
     * joins the interface name with the method name setClaimBillExt.
     */
    private static final String SDK_CLAIMBILL_EXT = "kd.sdk.fi.cas.extpoint.claimbill.IBatchClaimBillInterface" +
            ".setClaimBillExt";
    /**
     * Shared across calls: showResult appends every error message of both operation results here,
     * one per line, and hands the builder to the result form as errorMsg. Nothing in this class
     * empties it, so it keeps the text of every earlier save or submit made in the same form
     * instance.
     */
    private StringBuilder errorMessage = new StringBuilder();

    @Override
    public void initialize() {
        super.initialize();
        // These ten grid display fields open an info dialog when clicked. The click handler sends
        // the first six to showRecInfo (receipt dialog) and the last four to showPayInfo (payment
        // dialog), so a field added here also needs a matching branch in click.
        this.addClickListeners("recpaytypestr");
        this.addClickListeners("paymenttypestr");
        this.addClickListeners("payer");
        this.addClickListeners("settleorgstr");
        this.addClickListeners("corebilltypestr");
        this.addClickListeners("corebillno");
        this.addClickListeners("paysettleorgstr");
        this.addClickListeners("paytypestr");
        this.addClickListeners("recviewpayee");
        this.addClickListeners("payeetypestr");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are handled in click. The hyperlink listener on the cas_claim grid sends
        // link-cell clicks to hyperLinkClick, which reacts only to the claimno column.
        this.addClickListeners("btnok");
        this.addClickListeners("btnsubmit");
        EntryGrid billList = this.getControl("cas_claim");
        billList.addHyperClickListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs after the operation has gone through. recinfobatchedit reaches showRecInfo only
        // when beforeDoOperation has not cancelled it for an empty selection.
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if ("batchinput".equals(opKey)) {
            //批量录入
            doBatchInput();
        } else if ("recinfobatchedit".equals(opKey)) {
            //认领信息
            showRecInfo();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("recinfobatchedit".equals(operateKey)) {
            // Guard for recinfobatchedit: with no selected grid row, a tip is shown and the
            // operation is cancelled, so it does not go on to open the info dialog.
            EntryGrid entryGrid = this.getControl("cas_claim");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "ExportExcelErrorCode_1", "fi-cas-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Every click on a registered control comes here, and the key picks the dialog or button
        // action. Keys not listed fall through with nothing done.
        String key = ((Control) evt.getSource()).getKey();
        if ("recpaytypestr".equals(key) || "paymenttypestr".equals(key) || "payer".equals(key) ||
                "settleorgstr".equals(key) || "corebilltypestr".equals(key) || "corebillno".equals(key)) {
            showRecInfo();
        } else if ("paysettleorgstr".equals(key) || "paytypestr".equals(key) || "recviewpayee".equals(key) ||
                "payeetypestr".equals(key)) {
            showPayInfo();
        } else if ("btnok".equals(key)) {
            // Save path. An empty grid ends it at once, and without custom parameters on the form
            // nothing is saved either.
            DynamicObjectCollection casClaimCol = this.getModel().getEntryEntity("cas_claim");
            if (CasHelper.isEmpty(casClaimCol)) {
                return;
            }
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            if (params != null && params.size() > 0) {
                // claimannounceid is read as a List of announcement primary keys set by whoever
                // opened this form. The announcements are reloaded only so their billno can be
                // read.
                List<Object> clAnId = (List) params.get("claimannounceid");
                DynamicObject[] claimAnnounces = BusinessDataServiceHelper.load(clAnId.toArray(),
                        EntityMetadataCache.getDataEntityType("cas_claimannounce"));
                // Announcement numbers still present as grid rows. Announcements whose rows were
                // deleted, for example after a successful submit, are skipped below.
                Set<String> claimnos = casClaimCol
                        .stream()
                        .map(v -> v.getString("claimno"))
                        .collect(Collectors.toSet());
                // claimBillListId gathers ids of bills the user saved earlier, and
                // hasPushClaimNoticeNoSet the announcement numbers those bills belong to.
                // claimNoSet holds the claim bill numbers of the current rows; the last two sets
                // filter the cached bills further down.
                List<Object> claimBillListId = new ArrayList(10);
                Set<String> hasPushClaimNoticeNoSet = new HashSet<>(16);
                Set<String> claimNoSet = casClaimCol
                        .stream()
                        .map(claim -> claim.getString("billno"))
                        .collect(Collectors.toSet());
                for (DynamicObject claimAnnounce : claimAnnounces) {
                    String billNo = claimAnnounce.getString("billno");
                    if (claimnos.contains(billNo)) {
                        // One query per announcement in the grid: claim bills with this
                        // announcement number that are in saved status, were created by the
                        // current user and have claim type CLAIM.
                        QFilter qFilter = new QFilter("claimno", "=", billNo);
                        QFilter billstatusQf = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
                        QFilter creatorQf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
                        QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.CLAIM.getValue());
                        DynamicObject[] claimblls = BusinessDataServiceHelper.load("cas_claimbill",
                                "id,createtime", new QFilter[]{qFilter, billstatusQf, creatorQf, claimtypeQf});
                        if (claimblls.length >= 1) {
                            Object recentDateId = null;
                            Date recentDate = null;
                            // recentDate is assigned only from the first bill, so each later bill
                            // is compared with the first one's createtime. The id kept is the last
                            // bill later than the first, or the first bill if none is later.
                            // Example: createtimes 10:00, 12:00, 11:00 keep the 11:00 bill; 10:00,
                            // 09:00 keep the 10:00 bill.
                            for (DynamicObject claimbill : claimblls) {
                                Date createtime = claimbill.getDate("createtime");
                                if (recentDate == null) {
                                    recentDate = createtime;
                                    recentDateId = claimbill.getPkValue();
                                }

                                recentDateId = createtime.compareTo(recentDate) > 0 ? claimbill.getPkValue() :
                                        recentDateId;
                            }
                            claimBillListId.add(recentDateId);
                            // Recording the announcement number here lets the cached list drop its
                            // copy of this announcement's bill. Without it, a bill pushed and
                            // saved by an earlier click would also go through the second save
                            // again.
                            hasPushClaimNoticeNoSet.add(billNo);
                        }
                    }
                }

                // The query above loaded only id and createtime, so the chosen bills are loaded
                // again in full before grid values are copied onto them. With no earlier saves,
                // this stays an empty array.
                DynamicObject[] claimBills = new DynamicObject[0];
                if (claimBillListId.size() >= 1) {
                    claimBills = BusinessDataServiceHelper.load(claimBillListId.toArray(),
                            EntityMetadataCache.getDataEntityType("cas_claimbill"));
                }
                // Written by beforeBindData and holding the serialized existing and freshly pushed
                // claim bills. Each click deserializes new objects from it, so values copied onto
                // the bills by an earlier click are not carried into this one.
                String claimBillListString = getPageCache().get("claimBillList");
                List<DynamicObject> claimBillList = new ArrayList(10);
                if (EmptyUtil.isNoEmpty(claimBillListString)) {
                    // The cache holds a JSON list of strings, each one claim bill serialized by
                    // SerializeHelper. They are turned back into objects of the cas_claimbill
                    // entity type.
                    List<String> serializeDtObjList = SerializationUtils.fromJsonStringToList(claimBillListString, String.class);
                    if (EmptyUtil.isNoEmpty(serializeDtObjList)) {
                        DynamicObject[] claims = SerializeHelper.deSerializerFromString(
                                MetadataServiceHelper.getDataEntityType("cas_claimbill"),
                                serializeDtObjList.toArray(new String[]{}));
                        if (EmptyUtil.isNoEmpty(claims)) {
                            claimBillList = Arrays.stream(claims).collect(Collectors.toList());
                        }
                        // Two filters leave only pushed bills still waiting for their first save.
                        // Bills whose announcement already has a saved bill are dropped, and so
                        // are bills whose number no longer matches any grid row.
                        claimBillList.removeIf(bill -> hasPushClaimNoticeNoSet.contains(bill.getString("claimno")));
                        claimBillList.removeIf(bill -> !claimNoSet.contains(bill.getString("billno")));
                    }
                }
                // Both saves and the result display run in one new transaction. Any exception
                // marks it for rollback and is rethrown as a KDBizException that carries only the
                // original message.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        //保存
                        OperationResult result = getOperationResult(claimBills, "save");
                        // Bills that already exist go through the save operation, and pushed bills
                        // through the nogencodesave operation key. Both arrays pass through
                        // getOperationResult, which first copies the grid values onto them.
                        OperationResult resultPush = getOperationResult(claimBillList.toArray(new DynamicObject[]{}), "nogencodesave");
                        showResult(result, resultPush, "save");

                    } catch (Exception e) {
                        tx.markRollback();
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
        } else if ("btnsubmit".equals(key)) {
            // Submit path. It repeats the save lookup but handles only bills the user has already
            // saved, so pushed bills that were never saved are not submitted. This is why
            // btnsubmit stays hidden until showResult reports a successful save.
            DynamicObjectCollection casClaimCol = this.getModel().getEntryEntity("cas_claim");
            if (CasHelper.isEmpty(casClaimCol)) {
                return;
            }
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            if (params != null && params.size() > 0) {
                List<Object> clAnId = (List) params.get("claimannounceid");
                DynamicObject[] claimAnnounces = BusinessDataServiceHelper.load(clAnId.toArray(),
                        EntityMetadataCache.getDataEntityType("cas_claimannounce"));
                Set<String> claimnos = casClaimCol
                        .stream()
                        .map(v -> v.getString("claimno"))
                        .collect(Collectors.toSet());
                List<Object> claimBillListId = new ArrayList(10);
                for (DynamicObject claimAnnounce : claimAnnounces) {
                    String billNo = claimAnnounce.getString("billno");
                    if (claimnos.contains(billNo)) {
                        QFilter qFilter = new QFilter("claimno", "=", billNo);
                        QFilter billstatusQf = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
                        QFilter creatorQf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
                        QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.CLAIM.getValue());
                        DynamicObject[] claimblls = BusinessDataServiceHelper.load("cas_claimbill",
                                "id,createtime", new QFilter[]{qFilter, billstatusQf, creatorQf, claimtypeQf});
                        if (claimblls.length >= 1) {
                            Object recentDateId = null;
                            Date recentDate = null;
                            for (DynamicObject claimbill : claimblls) {
                                Date createtime = claimbill.getDate("createtime");
                                if (recentDate == null) {
                                    recentDate = createtime;
                                    recentDateId = claimbill.getPkValue();
                                }

                                recentDateId = createtime.compareTo(recentDate) > 0 ? claimbill.getPkValue() :
                                        recentDateId;
                            }
                            // Unlike the save path, no announcement numbers are recorded here,
                            // because submit does not process any cached bills.
                            claimBillListId.add(recentDateId);

                        }
                    }
                }

                // The bills are loaded in full as in the save path. If no saved bills are found,
                // claimBills stays empty and the submit operation is run on an empty array.
                DynamicObject[] claimBills = new DynamicObject[0];
                if (claimBillListId.size() >= 1) {
                    claimBills = BusinessDataServiceHelper.load(claimBillListId.toArray(),
                            EntityMetadataCache.getDataEntityType("cas_claimbill"));
                }
                // resultPush stays an empty result, so showResult can treat submit like save with
                // a second group that has no rows.
                OperationResult result = new OperationResult();
                OperationResult resultPush = new OperationResult();
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        //提交
                        result = getOperationResult(claimBills, "submit");
                        // getOperationResult has already set the fromBatchClaim option for this
                        // submit. The results are shown while the transaction is still open.
                        showResult(result, resultPush, "submit");
                    } catch (Exception e) {
                        tx.markRollback();
                        throw new KDBizException(e.getMessage());
                    }
                }
                // After the transaction, the succeeded bills are reloaded only to read their
                // announcement numbers, and every grid row with one of these numbers is deleted.
                // The loop runs from the last row down so that deleting a row does not shift rows
                // not yet checked; for example, deleting rows 3 and then 1 of four rows leaves
                // rows 0 and 2 where they were.
                List<Object> successPkIds = result.getSuccessPkIds();
                DynamicObject[] cas_claimbills = BusinessDataServiceHelper.load(successPkIds.toArray(),
                        EntityMetadataCache.getDataEntityType("cas_claimbill"));
                Set<String> successBillNo =
                        Arrays.stream(cas_claimbills).map(o -> o.getString("claimno"))
                                .collect(Collectors.toSet());
                for (int i = casClaimCol.size() - 1; i >= 0; i--) {
                    if (successBillNo.contains(casClaimCol.get(i).getString("claimno"))) {
                        this.getModel().deleteEntryRow("cas_claim", i);
                    }
                }
            }
        }
    }

    /**
     * Merges the outcome of the two operations. When both succeed, it reveals btnsubmit and shows
     * a success notice worded by option. Otherwise it opens the bos_operationresult form with
     * counts and the collected messages.
     */
    private void showResult(OperationResult result, OperationResult resultPush, String option) {
        List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
        ValidateResultCollection validateResult = result.getValidateResult();

        List<IOperateInfo> errorInfosPush = resultPush.getAllErrorOrValidateInfo();
        ValidateResultCollection validateResultPush = resultPush.getValidateResult();

        for (IOperateInfo errorInfo : errorInfos) {
            errorMessage = this.errorMessage.append(errorInfo.getMessage()).append('\n');
        }
        for (IOperateInfo errorInfo : errorInfosPush) {
            errorMessage = this.errorMessage.append(errorInfo.getMessage()).append('\n');
        }
        if (result == null || (!result.isSuccess()) || (resultPush == null || (!resultPush.isSuccess()))) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_operationresult");
            parameter.setCaption(ResManager.loadKDString("确认操作", "BatchClaimPlugin_0", "fi-cas-formplugin"));
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            // Counts for the title: the total is the successes of both results plus the validation
            // errors of both. Example: save gives 3 successes and 1 error, and push gives 2
            // successes and 0 errors, so the title reads 6 bills, 5 succeeded, 1 failed.
            if (errorInfos.size() > 0 || errorInfosPush.size() > 0) {
                int size = result.getSuccessPkIds().size()
                        + resultPush.getSuccessPkIds().size()
                        + validateResult.errorSize()
                        + validateResultPush.errorSize();

                parameter.setCustomParam("title", String.format(ResManager.loadKDString("共%1$s条单据，认领成功%2$s张，失败%3$s张。",
                        "BatchClaimPlugin_1", "fi-cas-formplugin"),
                        size,
                        result.getSuccessPkIds().size() + resultPush.getSuccessPkIds().size(),
                        validateResult.errorSize() + validateResultPush.errorSize()));
                parameter.setCustomParam("errorMsg", errorMessage);
                this.getView().showForm(parameter);
            }
            // When a result has neither error entries nor successes, its own message is the only
            // text that explains it. The save result's message is used only if the push result is
            // in the same state, and it is then joined with the push message. Otherwise only the
            // push message, when it is not empty, becomes errorMsg.
            StringBuilder message = new StringBuilder();
            if (errorInfos.size() == 0 && result.getSuccessPkIds().size() == 0) {
                message.append(result.getMessage());
            }
            if (errorInfosPush.size() == 0 && resultPush.getSuccessPkIds().size() == 0) {
                if (message.length() > 0) {
                    message.append(resultPush.getMessage());
                    parameter.setCustomParam("errorMsg", message);
                } else if (CasHelper.isNotEmpty(resultPush.getMessage()) && resultPush.getMessage().length() > 0) {
                    parameter.setCustomParam("errorMsg", resultPush.getMessage());
                }
            }
            this.getView().showForm(parameter);
        } else {
            // Reached only when both results report success. This is the one place in the class
            // that shows btnsubmit again after beforeBindData hid it.
            this.getView().setVisible(Boolean.TRUE, "btnsubmit");
            if ("submit".equals(option)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BatchClaimPlugin_3", "fi-cas-formplugin"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("认领成功", "BatchClaimPlugin_2", "fi-cas-formplugin"));
            }
        }
    }

    /**
     * Copies each matching grid row onto its claim bill, then runs optionStr on all bills of
     * cas_claimbill and returns the result. Rows and bills are matched by equal claimno. A bill
     * with no matching row is given only claimstatus WAIT, plus a default recorg in the receipt
     * variant.
     */
    private OperationResult getOperationResult(DynamicObject[] claimBills, String optionStr) {
        // Field keys of this batch form's own entity, not of the claim bill. They drive the
        // custom-field copy below, which reads each key from the grid row and writes the same key
        // on the bill or its entry.
        Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
        //将认领单和付款单的分录中模型中所有字段解析出来
        Set<String> entryPropertyAll = allFields.keySet();
        for (DynamicObject claimBill : claimBills) {
            String billNo = claimBill.getString("claimno");
            DynamicObjectCollection casClaimCol = this.getModel().getEntryEntity("cas_claim");
            // Every bill passed in is marked as waiting before the operation runs, whether or not
            // a grid row matches it.
            claimBill.set("claimstatus", ClaimStatusEnum.WAIT.getValue());
            //付款抢认
            if ("cas_batchpayclaim".equals(this.getModel().getDataEntityType().getName())) {
                // Only the first payentity row is filled, so the bill is expected to have at least
                // one.
                DynamicObject entryDt = claimBill.getDynamicObjectCollection("payentity").get(0);
                for (DynamicObject casClaim : casClaimCol) {
                    String billNoPage = casClaim.getString("claimno");
                    String payeeType = casClaim.getString("payeetype");
                    Object payeeid = casClaim.get("recbasepayee");
                    // Each grid row with the same claimno is applied in turn, so if several rows
                    // share it, the last row's values stay on the bill.
                    if (CasHelper.isNotEmpty(billNo) && billNo.equals(billNoPage)) {
                        claimBill.set("bizdate", casClaim.get("bizdate"));
                        claimBill.set("paytype", casClaim.get("paytype"));
                        claimBill.set("payeetype", casClaim.get("payeetype"));
                        claimBill.set("recbasetype", casClaim.get("recbasetype"));
                        claimBill.set("recbasepayee", casClaim.get("recbasepayee"));
                        // How the recpayee text is chosen. For a payee type other than other, it
                        // is the base payee's name if there is a base payee, and the row's
                        // recpayee if not. For type other, it is the free text recviewpayee. An
                        // empty payee type leaves recpayee unchanged.
                        if (EmptyUtil.isNotEmpty(payeeType) && !StringUtils.equals(payeeType, "other") && CasHelper.isNotEmpty(payeeid)) {
                            claimBill.set("recpayee", casClaim.getDynamicObject("recbasepayee").getString("name"));
                        }
                        if (EmptyUtil.isNotEmpty(payeeType) && !StringUtils.equals(payeeType, "other") && CasHelper.isEmpty(payeeid)) {
                            claimBill.set("recpayee", casClaim.get("recpayee"));
                        }
                        if (EmptyUtil.isNotEmpty(payeeType) && StringUtils.equals(payeeType, "other")) {
                            claimBill.set("recpayee", casClaim.getString("recviewpayee"));
                        }
                        //               认领金额
                        claimBill.set("claimamount", casClaim.get("claimamount"));
                        claimBill.set("recviewpayee", casClaim.get("recviewpayee"));
                        // Grid columns map onto the entry's e_-prefixed fields. settleorg goes to
                        // e_paysettleorg, and paytype is copied into e_paymenttype as well as onto
                        // the header.
                        entryDt.set("e_paysettleorg", casClaim.get("settleorg"));
                        entryDt.set("e_paymaterial", casClaim.get("material"));
                        entryDt.set("e_expenseitem", casClaim.get("expenseitem"));
                        entryDt.set("e_payableamt", casClaim.get("payableamt"));
                        entryDt.set("e_paydiscountamt", casClaim.get("paydiscountamt"));
                        entryDt.set("e_payactamt", casClaim.get("payactamt"));
                        entryDt.set("project", casClaim.get("project"));
                        entryDt.set("e_payfundflowitem", casClaim.get("fundflowitem"));
                        entryDt.set("e_contractnumber", casClaim.get("contractnumber"));
                        entryDt.set("e_payremark", casClaim.get("remark"));
                        entryDt.set("e_paymenttype", casClaim.get("paytype"));
                        entryDt.set("pcostcenter", casClaim.get("pcostcenter"));
                        entryDt.set("pproductline", casClaim.get("pproductline"));
                        //分录中自定义字段设值
                        for (String entryProperty : entryPropertyAll) {
                            if (entryProperty.contains("entry_customer_") || entryProperty.contains("ecus_")) {
                                entryDt.set(entryProperty, casClaim.get(entryProperty));
                            } else if (entryProperty.contains("customer_") || entryProperty.contains("cus_")) {
                                claimBill.set(entryProperty, casClaim.get(entryProperty));
                            }
                        }
                        //设置扩展字段
                        claimBill = setClaimBillExt("pay", claimBill, entryDt, casClaim);
                    }
                }
            } else {
                // Receipt variant: only the first entryentity row receives the values. A bill with
                // no recorg takes its org as recorg before any row is matched.
                DynamicObject entryDt = claimBill.getDynamicObjectCollection("entryentity").get(0);
                //设值认领组织
                if (EmptyUtil.isEmpty(claimBill.getDynamicObject("recorg"))) {
                    claimBill.set("recorg", claimBill.getDynamicObject("org"));
                }
                for (DynamicObject casClaim : casClaimCol) {
                    String billNoPage = casClaim.getString("claimno");
                    String paymentType = casClaim.getString("paymenttype");
                    Object payerid = casClaim.get("payerid");
                    if (CasHelper.isNotEmpty(billNo) && billNo.equals(billNoPage)) {
                        claimBill.set("bizdate", casClaim.get("bizdate"));
                        claimBill.set("recpaytype", casClaim.get("recpaytype"));
                        claimBill.set("paymenttype", casClaim.get("paymenttype"));
                        claimBill.set("paymentbasetype", casClaim.get("paymentbasetype"));
                        claimBill.set("recbasepayer", casClaim.get("payerid"));
                        // How recpayer is chosen. For a payment type other than other, it is the
                        // payer's primary key if payerid is set, and the row's recpayer if not.
                        // For type other, it is the free text payer. Example: type bd_customer
                        // with a customer chosen stores that customer's id.
                        if (EmptyUtil.isNotEmpty(paymentType) && !StringUtils.equals(paymentType, "other") && CasHelper.isNotEmpty(payerid)) {
                            claimBill.set("recpayer", casClaim.getDynamicObject("payerid").getPkValue());
                        }
                        if (EmptyUtil.isNotEmpty(paymentType) && !StringUtils.equals(paymentType, "other") && CasHelper.isEmpty(payerid)) {
                            claimBill.set("recpayer", casClaim.get("recpayer"));
                        }
                        if (EmptyUtil.isNotEmpty(paymentType) && StringUtils.equals(paymentType, "other")) {
                            claimBill.set("recpayer", casClaim.getString("payer"));
                        }
                        //               认领金额
                        claimBill.set("claimamount", casClaim.get("claimamount"));
                        // recviewpayer receives the row's payer text in every case, whichever
                        // recpayer branch ran above.
                        claimBill.set("recviewpayer", casClaim.get("payer"));
                        // Core bill fields are copied as they are, so the row's corebillid, entry
                        // id and sequence decide which source line the claim refers to.
                        entryDt.set("e_settleorg", casClaim.get("settleorg"));
                        entryDt.set("e_corebilltype", casClaim.get("corebilltype"));
                        entryDt.set("e_corebillno", casClaim.get("corebillno"));
                        entryDt.set("e_corebillid", casClaim.get("corebillid"));
                        entryDt.set("e_corebillentryid", casClaim.get("corebillentryid"));
                        entryDt.set("e_corebillentryseq", casClaim.get("corebillentryseq"));
                        entryDt.set("e_itemname", casClaim.get("itemname"));
                        entryDt.set("e_material", casClaim.get("material"));
                        entryDt.set("e_receivableamt", casClaim.get("receivableamt"));
                        entryDt.set("e_discountamt", casClaim.get("discountamt"));
                        entryDt.set("e_fee", casClaim.get("fee"));
                        entryDt.set("e_actamt", casClaim.get("actamt"));
                        entryDt.set("e_project", casClaim.get("project"));
                        entryDt.set("e_fundflowitem", casClaim.get("fundflowitem"));
                        entryDt.set("e_saleman", casClaim.get("saleman"));
                        // description goes onto the bill header, while remark goes onto the entry
                        // row.
                        claimBill.set("description", casClaim.get("description"));
                        entryDt.set("e_remark", casClaim.get("remark"));
                        //合同信息
                        entryDt.set("conbillentity", casClaim.get("conbillentity"));
                        entryDt.set("conbillnumber", casClaim.get("conbillnumber"));
                        entryDt.set("conbillrownum", casClaim.get("conbillrownum"));
                        entryDt.set("conbillid", casClaim.get("conbillid"));
                        entryDt.set("conbillentryid", casClaim.get("conbillentryid"));
                        //成本中心、产品线
                        entryDt.set("costcenter", casClaim.get("costcenter"));
                        entryDt.set("productline", casClaim.get("productline"));
                        //收款类型
                        entryDt.set("e_receivingtype", casClaim.get("recpaytype"));
                        //分录中自定义字段设值
                        for (String entryProperty : entryPropertyAll) {
                            if (entryProperty.contains("entry_customer_") || entryProperty.contains("ecus_")) {
                                entryDt.set(entryProperty, casClaim.get(entryProperty));
                            } else if (entryProperty.contains("customer_") || entryProperty.contains("cus_")) {
                                claimBill.set(entryProperty, casClaim.get(entryProperty));
                            }
                        }
                        //设置扩展字段
                        claimBill = setClaimBillExt("rec", claimBill, entryDt, casClaim);
                    }
                }
            }
        }
        // ishasright is set for every operation; fromBatchClaim is added only when optionStr is
        // submit.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        //添加一个操作参数
        if (StringUtils.equals("submit", optionStr)) {
            option.setVariableValue("fromBatchClaim", "true");
        }
        // All bills go through a single executeOperate call on cas_claimbill. The call is still
        // made when the array is empty.
        return OperationServiceHelper.executeOperate(optionStr, "cas_claimbill", claimBills, option);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // btnsubmit starts hidden, so a submit becomes possible only after showResult reports a
        // successful save.
        this.getView().setVisible(Boolean.FALSE, "btnsubmit");
        //从入口参数中获取认领宣告单集合（抢认）
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (params != null && params.size() > 0) {
            List<DynamicObject> claimBillList = new ArrayList(10);
            List<Object> clAnId = (List) params.get("claimannounceid");
            // With no announcement ids, the grid stays empty and nothing is cached, so a later
            // btnok returns at once on the empty grid.
            if (CasHelper.isEmpty(clAnId)) {
                return;
            }
            DynamicObject[] claimAnnounces = BusinessDataServiceHelper.load(clAnId.toArray(),
                    EntityMetadataCache.getDataEntityType("cas_claimannounce"));
            List<String> billNoList = Arrays.stream(claimAnnounces)
                    .map(o -> o.getString("billno"))
                    .collect(Collectors.toList());
            // Unlike the per-announcement queries in click, one query with an in condition covers
            // all announcement numbers here, and the result is grouped by claimno.
            QFilter qFilter = new QFilter("claimno", "in", billNoList);
            QFilter billstatusQf = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
            QFilter creatorQf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
            QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.CLAIM.getValue());
            DynamicObject[] claimblls = BusinessDataServiceHelper.load("cas_claimbill",
                    "id,claimno,createtime", new QFilter[]{qFilter, billstatusQf, creatorQf, claimtypeQf});
            // Announcements that have no matching bill get null from this map, which sends them to
            // the push list below.
            Map<String, List<DynamicObject>> claimBillListMap = Arrays.stream(claimblls).collect(Collectors.groupingBy(o -> o.getString("claimno")));
            List<Object> claimBillListId = new ArrayList(10);
            List<DynamicObject> claimAnPush = new ArrayList<>(10);
            for (DynamicObject claimAnnounce : claimAnnounces) {
                List<DynamicObject> claimBills = claimBillListMap.get(claimAnnounce.getString("billno"));
                if (null != claimBills && claimBills.size() >= 1) {
                    // The same choice as in click: the first bill's createtime is kept as the
                    // reference, and the last bill later than it wins, or the first bill if none
                    // is later.
                    Object recentDateId = null;
                    Date recentDate = null;
                    for (DynamicObject claimbill : claimBills) {
                        Date createtime = claimbill.getDate("createtime");
                        if (recentDate == null) {
                            recentDate = createtime;
                            recentDateId = claimbill.getPkValue();
                        }
                        recentDateId = createtime.compareTo(recentDate) > 0 ? claimbill.getPkValue() : recentDateId;
                    }
                    claimBillListId.add(recentDateId);
                } else {
                    // Announcements without a saved CLAIM bill of the current user are collected
                    // here so they can be pushed into new claim bills.
                    claimAnPush.add(claimAnnounce);
                }
            }
            //根据创建人和认领宣告单号从认领单获取
            DynamicObject[] claimBills = new DynamicObject[]{};
            DynamicObject[] pushClaimBills = new DynamicObject[]{};
            if (claimBillListId.size() >= 1) {
                claimBills = BusinessDataServiceHelper.load(claimBillListId.toArray(),
                        EntityMetadataCache.getDataEntityType("cas_claimbill"));
                // Existing bills go both into claimBillList for the cache and into claimBills for
                // the grid.
                claimBillList.addAll(Arrays.asList(claimBills));
            }
            //上游服务没有生成的组装为认领单
            if (claimAnPush.size() >= 1) {
                // CasBotpHelper.pushs builds claim bill objects from these announcements. They
                // appear in the grid and in the cache, and btnok later saves them with
                // nogencodesave.
                pushClaimBills = CasBotpHelper.pushs(claimAnPush.toArray(new DynamicObject[]{}), "cas_claimbill");
                claimBillList.addAll(Arrays.asList(pushClaimBills));
            }
            //序列化
            String[] jsonArray = SerializeHelper.serializerToString(claimBillList.toArray());
            getPageCache().put("claimBillList", SerializationUtils.toJsonString(
                    Arrays.stream(jsonArray).collect(Collectors.toList())));
            // Existing bills are added to the grid before pushed ones, each group in the order of
            // its array.
            if ("cas_batchpayclaim".equals(this.getModel().getDataEntityType().getName())) {
                importPayEntry(claimBills, pushClaimBills);
            } else {
                importEntry(claimBills, pushClaimBills);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Sets per-row editability after binding, by the same rules propertyChanged applies when
        // the type of a row changes.
        DynamicObjectCollection casClaimCol = this.getModel().getEntryEntity("cas_claim");
        //收款抢认的话
        if ("cas_batchclaim".equals(this.getModel().getDataEntityType().getName())) {
            for (int i = 0; i < casClaimCol.size(); i++) {
                DynamicObject recpaytype = casClaimCol.get(i).getDynamicObject("recpaytype");
                // Receipt variant: a receipt type whose ispartreceivable flag is false locks the
                // core bill line, item, material, discount and salesman cells. An empty type
                // leaves them editable.
                if (CasHelper.isNotEmpty(recpaytype) && !recpaytype.getBoolean("ispartreceivable")) {
                    this.getView().setEnable(Boolean.valueOf(false), i, "corebillentryseq", "itemname",
                            "material", "discountamt", "saleman");
                } else {
                    this.getView().setEnable(Boolean.valueOf(true), i, "corebillentryseq", "itemname",
                            "material", "discountamt", "saleman");
                }
            }
        } else {
            for (int i = 0; i < casClaimCol.size(); i++) {
                //批量付款做类型控制
                DynamicObject payType = casClaimCol.get(i).getDynamicObject("paytype");
                // Payment variant: a payment type that is not partial locks material and the
                // payable and discount amounts and opens payactamt. A partial or empty type does
                // the reverse.
                if (CasHelper.isNotEmpty(payType) && !payType.getBoolean("ispartpayment")) {
                    this.getView().setEnable(Boolean.valueOf(false), i, "material", "payableamt", "paydiscountamt", "discountamt", "saleman");
                    this.getView().setEnable(Boolean.valueOf(true), i, "payactamt");
                } else {
                    this.getView().setEnable(Boolean.valueOf(true), i, "material", "payableamt", "paydiscountamt", "discountamt", "saleman");
                    this.getView().setEnable(Boolean.valueOf(false), i, "payactamt");
                }
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty iDataEntityProperty = e.getProperty();
        // Reacts to edits in the grid. The new value of the first change-set entry is taken as the
        // new type for both recpaytype and paytype. Changes to receivableamt, discountamt or fee
        // are accepted with no action.
        String propertyName = iDataEntityProperty.getName();
        Object recpaytypeObj = e.getChangeSet()[0].getNewValue();
        // The row index comes from the current row of cas_claim, not from the change set, so the
        // edited row is taken to be the current one.
        int entryInd = this.getModel().getEntryCurrentRowIndex("cas_claim");
        if (StringUtils.equals(propertyName, "receivableamt") || StringUtils.equals(propertyName, "discountamt")
                || StringUtils.equals(propertyName, "fee")) {

        } else if (StringUtils.equals(propertyName, "recpaytype")) {
            DynamicObject recpaytype = (DynamicObject) recpaytypeObj;
            // Same locking rule as afterBindData uses for receipt types, applied only to the
            // current row.
            if (CasHelper.isNotEmpty(recpaytype) && !recpaytype.getBoolean("ispartreceivable")) {
                this.getView().setEnable(Boolean.valueOf(false), entryInd, "corebillentryseq", "itemname",
                        "material", "discountamt", "saleman");
            } else {
                this.getView().setEnable(Boolean.valueOf(true), entryInd, "corebillentryseq", "itemname",
                        "material", "discountamt", "saleman");
            }
        } else if (StringUtils.equals(propertyName, "paytype")) {
            //批量付款做类型控制
            DynamicObject recpaytype = (DynamicObject) recpaytypeObj;
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // Amounts are reset only when both the old and the new payment type are set and their
            // ispartpayment flags differ, in either direction. For example, switching from a
            // partial to a non-partial type sets payableamt, paydiscountamt and payactamt to zero.
            if (null != recpaytype && null != oldValue) {
                if (recpaytype.getBoolean("ispartpayment") && !oldValue.getBoolean("ispartpayment")) {
                    this.getModel().setValue("payableamt", BigDecimal.ZERO, entryInd);
                    this.getModel().setValue("paydiscountamt", BigDecimal.ZERO, entryInd);
                    this.getModel().setValue("payactamt", BigDecimal.ZERO, entryInd);
                }
                if (!recpaytype.getBoolean("ispartpayment") && oldValue.getBoolean("ispartpayment")) {
                    this.getModel().setValue("payableamt", BigDecimal.ZERO, entryInd);
                    this.getModel().setValue("paydiscountamt", BigDecimal.ZERO, entryInd);
                    this.getModel().setValue("payactamt", BigDecimal.ZERO, entryInd);
                }
            }
            // Editability follows the new type as in afterBindData. A cleared type opens the
            // partial-payment cells and locks payactamt.
            if (null != recpaytype && !recpaytype.getBoolean("ispartpayment")) {
                this.getView().setEnable(Boolean.valueOf(false), entryInd, "material", "payableamt", "paydiscountamt", "discountamt", "saleman");
                this.getView().setEnable(Boolean.valueOf(true), entryInd, "payactamt");
            } else {
                this.getView().setEnable(Boolean.valueOf(true), entryInd, "material", "payableamt", "paydiscountamt", "discountamt", "saleman");
                this.getView().setEnable(Boolean.valueOf(false), entryInd, "payactamt");
            }
        } else if (StringUtils.equals(propertyName, "payactamt")) {
            // Derives payableamt as payactamt plus paydiscountamt, with an empty discount counted
            // as zero. For example, 100 paid and 5 discount give 105, and a cleared payactamt
            // gives 0. The discount is read before beginInit, and updateView refreshes the cell
            // because the value is set inside the init block.
            BigDecimal discountAmt = (BigDecimal) this.getModel().getValue("paydiscountamt", entryInd);
            discountAmt = EmptyUtil.isNoEmpty(discountAmt) ? discountAmt : BigDecimal.ZERO;
            this.getModel().beginInit();
            BigDecimal payAmt = (BigDecimal) this.getModel().getValue("payactamt", entryInd);
            if (EmptyUtil.isNoEmpty(payAmt)) {
                this.getModel().setValue("payableamt", payAmt.add(discountAmt), entryInd);
            } else {
                this.getModel().setValue("payableamt", BigDecimal.ZERO, entryInd);
            }
            this.getModel().endInit();
            this.getView().updateView("payableamt", entryInd);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Writes back what the info dialogs return. An empty return map, as when the dialog is
        // closed without data, changes nothing.
        if ("cas_batchclaim_info".equals(e.getActionId())) {
            Map<String, Object> returnData = (Map) e.getReturnData();
            if (CasHelper.isEmpty(returnData)) {
                return;
            }
            boolean isBatchEdit = (boolean) returnData.get("isbatchedit");
            EntryGrid entryGrid = this.getControl("cas_claim");
            int[] selectRows = entryGrid.getSelectRows();
            Object batchcorebill = returnData.get("batchcorebill");
            // The returned values go to every selected row only if the dialog reported isbatchedit
            // and more than one row is still selected. Otherwise only the current row is updated.
            if (isBatchEdit && selectRows.length > 1) {
                for (int selectRowIdx : selectRows) {
                    setRecClaimInfo(returnData, selectRowIdx);
                }
            } else {
                int entryIdx = this.getModel().getEntryCurrentRowIndex("cas_claim");
                setRecClaimInfo(returnData, entryIdx);
            }
        } else if ("cas_batchpayclaim_info".equals(e.getActionId())) {
            Map<String, Object> returnData = (Map) e.getReturnData();
            if (CasHelper.isEmpty(returnData)) {
                return;
            }
            // Payment dialog results go to the current row only. Display texts are set only when
            // the matching value came back, while the raw fields below are overwritten even with
            // null.
            int entryInd = this.getModel().getEntryCurrentRowIndex("cas_claim");
            DynamicObject payType = (DynamicObject) returnData.get("paytype");
            String payeetype = (String) returnData.get("payeetype");
            DynamicObject settleorg = (DynamicObject) returnData.get("settleorg");
            String payTypeStr;
            if (CasHelper.isNotEmpty(payType)) {
                // The localized name becomes the text in the display column; the object itself is
                // stored in paytype further down.
                payTypeStr = payType.getLocaleString("name").getLocaleValue();
                this.getModel().setValue("paytypestr", payTypeStr, entryInd);
            }
            String payeetypestr;
            if (CasHelper.isNotEmpty(payeetype)) {
                payeetypestr = (String) getType(payeetype);
                this.getModel().setValue("payeetypestr", payeetypestr, entryInd);
            }
            String settleorgstr;
            if (CasHelper.isNotEmpty(settleorg)) {
                settleorgstr = settleorg.getLocaleString("name").getLocaleValue();
                this.getModel().setValue("paysettleorgstr", settleorgstr, entryInd);
            }
            this.getModel().setValue("paytype", payType, entryInd);
            this.getModel().setValue("payeetype", payeetype, entryInd);
            this.getModel().setValue("recbasetype", returnData.get("recbasetype"), entryInd);
            this.getModel().setValue("settleorg", settleorg, entryInd);
            this.getModel().setValue("recviewpayee", returnData.get("recpayee"), entryInd);
            // recpayee is first set to the returned text and then replaced by the base payee's
            // primary key when a base payee was returned.
            this.getModel().setValue("recpayee", returnData.get("recpayee"), entryInd);
            this.getModel().setValue("recbasepayee", (DynamicObject) returnData.get("recbasepayee"), entryInd);
            DynamicObject recbasepayee = (DynamicObject) returnData.get("recbasepayee");
            if (CasHelper.isNotEmpty(recbasepayee)) {
                this.getModel().setValue("recpayee", recbasepayee.getPkValue(), entryInd);
            }
        }
    }

    //认领导入前台单据体数据
    private void importPayEntry(DynamicObject[] claimBills, DynamicObject[] pushClaimBills) {
        // Fills the grid for the payment variant in one batch. The field names added below fix the
        // column order, and addPayClaimBill must add its values in exactly this order. A new
        // column therefore needs a field here and a value at the same position there.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        //开始初始化模型
        model.beginInit();
        //创建表值参数
        TableValueSetter vs = new TableValueSetter(new String[]{}); //创建一个包含属性的表值参数
        vs.addField("org", new Object[0]);
        vs.addField("billno", new Object[0]);
        vs.addField("claimno", new Object[0]);
        vs.addField("oppunit", new Object[0]);
        vs.addField("currency", new Object[0]);
        vs.addField("payamount", new Object[0]);
        vs.addField("unclaimamount", new Object[0]);
        vs.addField("claimedamount", new Object[0]);
        vs.addField("claimstatus", new Object[0]);
        vs.addField("businesstype", new Object[0]);
        vs.addField("tradetime", new Object[0]);
        vs.addField("tradedetailno", new Object[0]);
        vs.addField("detailid", new Object[0]);
        vs.addField("bankdetailno", new Object[0]);
        vs.addField("bizdate", new Object[0]);
        vs.addField("paytypestr", new Object[0]);
        vs.addField("paytype", new Object[0]);
        vs.addField("payeetypestr", new Object[0]);
        vs.addField("payeetype", new Object[0]);
        vs.addField("recbasetype", new Object[0]);
        vs.addField("recbasepayee", new Object[0]);
        vs.addField("recpayee", new Object[0]);
        vs.addField("recviewpayee", new Object[0]);
        vs.addField("material", new Object[0]);
        vs.addField("paysettleorgstr", new Object[0]);
        vs.addField("settleorg", new Object[0]);
        vs.addField("expenseitem", new Object[0]);
        vs.addField("payableamt", new Object[0]);
        vs.addField("paydiscountamt", new Object[0]);
        vs.addField("payactamt", new Object[0]);
        vs.addField("project", new Object[0]);
        vs.addField("fundflowitem", new Object[0]);
        vs.addField("contractnumber", new Object[0]);
        vs.addField("remark", new Object[0]);
        vs.addField("pcostcenter", new Object[0]);
        vs.addField("pproductline", new Object[0]);
        vs.addField("claimtag", new Object[0]);
        vs.addField("claimamount", new Object[0]);

        //新增认领分录数据
        addPayClaimBill(claimBills, vs);
        //新增上游服务下推的
        addPayClaimBill(pushClaimBills, vs);
        //绑定表值参数至认领宣告单界面
        model.batchCreateNewEntryRow("cas_claim", vs);
        //结束初始化
        model.endInit();
    }

    private void importEntry(DynamicObject[] claimBills, DynamicObject[] pushClaimBills) {
        // Receipt counterpart of importPayEntry; its fields must line up with the order of values
        // in addClaimBill.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        //开始初始化模型
        model.beginInit();
        //创建表值参数
        TableValueSetter vs = new TableValueSetter(new String[]{}); //创建一个包含属性的表值参数
        vs.addField("org", new Object[0]);
        vs.addField("billno", new Object[0]);
        vs.addField("claimno", new Object[0]);
        vs.addField("oppunit", new Object[0]);
        vs.addField("currency", new Object[0]);
        vs.addField("reamount", new Object[0]);
        vs.addField("unclaimamount", new Object[0]);
        vs.addField("claimedamount", new Object[0]);
        vs.addField("claimstatus", new Object[0]);
        vs.addField("businesstype", new Object[0]);
        vs.addField("tradetime", new Object[0]);
        vs.addField("tradedetailno", new Object[0]);
        vs.addField("drawername", new Object[0]);
        vs.addField("detailid", new Object[0]);
        vs.addField("bankdetailno", new Object[0]);
        vs.addField("bizdate", new Object[0]);
        vs.addField("recpaytypestr", new Object[0]);
        vs.addField("recpaytype", new Object[0]);
        vs.addField("paymenttypestr", new Object[0]);
        vs.addField("paymenttype", new Object[0]);
        vs.addField("paymentbasetype", new Object[0]);
        vs.addField("payerid", new Object[0]);
        vs.addField("recpayer", new Object[0]);
        vs.addField("payer", new Object[0]);
        vs.addField("settleorgstr", new Object[0]);
        vs.addField("settleorg", new Object[0]);
        vs.addField("corebilltypestr", new Object[0]);
        vs.addField("corebilltype", new Object[0]);
        vs.addField("corebillno", new Object[0]);
        vs.addField("corebillid", new Object[0]);
        vs.addField("corebillentryid", new Object[0]);
        vs.addField("corebillentryseq", new Object[0]);
        vs.addField("itemname", new Object[0]);
        vs.addField("material", new Object[0]);
        vs.addField("receivableamt", new Object[0]);
        vs.addField("discountamt", new Object[0]);
        vs.addField("fee", new Object[0]);
        vs.addField("actamt", new Object[0]);
        vs.addField("project", new Object[0]);
        vs.addField("fundflowitem", new Object[0]);
        vs.addField("saleman", new Object[0]);
        vs.addField("description", new Object[0]);
        vs.addField("remark", new Object[0]);
        vs.addField("conbillentity", new Object[0]);
        vs.addField("conbillnumber", new Object[0]);
        vs.addField("conbillrownum", new Object[0]);
        vs.addField("conbillid", new Object[0]);
        vs.addField("conbillentryid", new Object[0]);
        vs.addField("costcenter", new Object[0]);
        vs.addField("productline", new Object[0]);
        vs.addField("claimtag", new Object[0]);
        vs.addField("accountbank", new Object[0]);
        vs.addField("oppbanknumber", new Object[0]);
        vs.addField("claimamount", new Object[0]);
        //新增认领分录数据
        addClaimBill(claimBills, vs);
        //新增上游服务下推的
        addClaimBill(pushClaimBills, vs);
        //绑定表值参数至认领宣告单界面
        model.batchCreateNewEntryRow("cas_claim", vs);
        //结束初始化
        model.endInit();
    }

    private void addPayClaimBill(DynamicObject[] claimBills, TableValueSetter vs) {
        // Turns each claim bill into one grid row. Amounts and status come from the
        // cas_claimcenterbill record whose billno is the announcement number. When an audited
        // claim for the same announcement exists, its payment type, payee data and bizdate replace
        // the bill's own values and claimtag becomes true.
        for (DynamicObject claimBill : claimBills) {
            Object payee = null;
            Object payTypeStr = null;
            Object payeeTypeValue = null;
            DynamicObject payType = claimBill.getDynamicObject("paytype");
            // Only the first payentity row is read, so each bill is expected to have one.
            DynamicObject entryDt = claimBill.getDynamicObjectCollection("payentity").get(0);
            if (CasHelper.isNotEmpty(payType)) {
                payTypeStr = payType.get("name");
            }
            String payeeType = claimBill.getString("payeetype");
            if (CasHelper.isNotEmpty(payeeType)) {
                payeeTypeValue = getType(payeeType);
            }
            payee = claimBill.getString("recviewpayee");
            // The row's settle organisation is the entry's own when set. Otherwise it is the
            // form's org when that is an accounting organisation (fisaccounting), replaced by the
            // open organisation of the bill's accountbank when one is set. The account bank is
            // consulted only when the form has an org. With no organisation found, the id stays 0
            // and the name null.
            long defaultOrgId = 0;
            Object defaultOrgIdStr = null;
            DynamicObject settleOrg = entryDt.getDynamicObject("e_paysettleorg");
            if (CasHelper.isNotEmpty(settleOrg)) {
                defaultOrgId = (long) settleOrg.getPkValue();
                defaultOrgIdStr = settleOrg.get("name");
            } else {
                DynamicObject recOrg = (DynamicObject) this.getModel().getValue("org");
                DynamicObject defaultOrg = null;
                if (EmptyUtil.isNoEmpty(recOrg)) {
                    DynamicObject centerOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(),
                            recOrg.getDynamicObjectType().getName(), "fisaccounting");
                    //查询默认组织是否为核算组织
                    if (EmptyUtil.isNoEmpty(centerOrg) && centerOrg.getBoolean("fisaccounting")) {
                        defaultOrg = recOrg;
                    }
                    //有公司账户时取其开户组织
                    DynamicObject recAccount = claimBill.getDynamicObject("accountbank");
                    if (recAccount != null) {
                        defaultOrg = recAccount.getDynamicObject("openorg");
                    }
                }
                // This step runs whenever a default organization was chosen, and reads the "org"
                // field of the chosen default organization for the displayed name.
                if (EmptyUtil.isNoEmpty(defaultOrg)) {
                    DynamicObject org = (DynamicObject) defaultOrg.get("org");
                    defaultOrgIdStr = org.get("name");
                    defaultOrgId = (long) defaultOrg.getPkValue();
                }
            }
            // The claim center record is matched on billno equal to this bill's claimno, and only
            // its first row is used. With no record, the status stays null and both amounts stay
            // zero.
            String claimNo = claimBill.getString("claimno");
            QFilter claimNoQ = new QFilter("billno", "=", claimNo);
            DynamicObjectCollection colls =
                    QueryServiceHelper.query("cas_claimcenterbill", "claimstatus,claimedamount,unclaimamount",
                            new QFilter[]{claimNoQ});
            Object claimstatus = null;
            //认领的已领取
            BigDecimal claimedamount = new BigDecimal("0");
            //未认领金额
            BigDecimal unclaimamount = new BigDecimal("0");
            if (!EmptyUtil.isEmpty(colls)) {
                claimstatus = colls.get(0).get("claimstatus");
                claimedamount = colls.get(0).getBigDecimal("claimedamount");
                unclaimamount = colls.get(0).getBigDecimal("unclaimamount");
            }
            //判断认领单的数据是否是已审核并且未生成认领申请单
            QFilter auditedClaimQ = new QFilter("claimNo", "=", claimNo);
            auditedClaimQ.and(new QFilter("billstatus", "=", "C"))
                    .and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()))
                    .and(new QFilter("claimtype", "!=", ClaimTypeEnum.ADJUST.getValue()));
            //需要获取被认领单号的数据
            Date bizDate = null;
            //认领标识
            boolean claimTag = false;
            Object recbasetype = claimBill.get("recbasetype");
            bizDate = claimBill.getDate("bizdate");
            DynamicObject recpayee = claimBill.getDynamicObject("recbasepayee");
            Object recpayeeId = (null == recpayee) ? null : recpayee.get("id");
            // Payee from the bill itself. For type other, the free-text recpayee is both the shown
            // name and the stored value; for other types with a base payee, its name is shown and
            // its id stored. recBasePayee copies recpayeeId after this step, so for type other it
            // also holds the text.
            if (CasHelper.isNotEmpty(payeeType) && "other".equals(payeeType)) {
                payee = claimBill.get("recpayee");
                recpayeeId = claimBill.get("recpayee");
            }
            Object recBasePayee = recpayeeId;
            if (CasHelper.isNotEmpty(payeeType) && !"other".equals(payeeType) && null != recpayee) {
                payee = recpayee.get("name");
            }
            //查询符合条件的数据
            DynamicObject[] claimBillCol = BusinessDataServiceHelper.load("cas_claimbill", "paytype,payeetype,recbasetype,recbasepayee,recpayee" +
                    ",recviewpayee,bizdate", new QFilter[]{auditedClaimQ}, " auditdate asc ");
            // The audited claim's values win for the row: its types, base payee and bizdate
            // replace the bill's and claimTag is set, so the grid shows what was already audited.
            // For type other, the free text is still taken from this bill, not from the audited
            // claim.
            if (!EmptyUtil.isEmpty(claimBillCol)) {
                claimTag = true;
                DynamicObject claimBillAudit = claimBillCol[0];
                payTypeStr = claimBillAudit.getDynamicObject("paytype").get("name");
                payType = claimBillAudit.getDynamicObject("paytype");
                payeeTypeValue = getType(claimBillAudit.getString("payeetype"));
                payeeType = claimBillAudit.getString("payeetype");
                recbasetype = claimBillAudit.get("recbasetype");
                DynamicObject recpayeeAudit = claimBillAudit.getDynamicObject("recbasepayee");
                recBasePayee = (recpayeeAudit != null) ? recpayeeAudit.get("id") : null;
                recpayeeId = (null == recpayeeAudit) ? null : recpayeeAudit.get("id");
                if (CasHelper.isNotEmpty(payeeType) && "other".equals(payeeType)) {
                    payee = claimBill.get("recpayee");
                    recpayeeId = claimBill.get("recpayee");
                }
                if (CasHelper.isNotEmpty(payeeType) && !"other".equals(payeeType) && null != recpayeeAudit) {
                    payee = recpayeeAudit.get("name");
                }
                bizDate = claimBillAudit.getDate("bizdate");
            }
            // The order of values must match the fields added in importPayEntry. References are
            // stored as primary keys, with null for empty base data.
            vs.addRow(new Object[]{claimBill.getDynamicObject("org").getPkValue(),
                    claimBill.getString("billno"), claimBill.getString("claimno"),
                    claimBill.getString("oppunit"),
                    claimBill.getDynamicObject("currency").getPkValue(),
                    claimBill.getBigDecimal("payamount"),
                    unclaimamount, claimedamount, claimstatus,
                    claimBill.getString("businesstype"),
                    claimBill.getDate("tradetime"),
                    claimBill.getString("tradedetailno"),
                    claimBill.getString("detailid"), claimBill.getString("bankdetailno"),
                    bizDate, payTypeStr,
                    EmptyUtil.isNoEmpty(payType) ? payType.getPkValue() : null,
                    payeeTypeValue, payeeType,
                    recbasetype,
                    recBasePayee, recpayeeId, payee,
                    entryDt.get("e_paymaterial"), defaultOrgIdStr, defaultOrgId,
                    EmptyUtil.isEmpty(entryDt.getDynamicObject("e_expenseitem")) ? null : entryDt.getDynamicObject("e_expenseitem").getPkValue(),
                    entryDt.get("e_payableamt"), entryDt.get("e_paydiscountamt"),
                    entryDt.get("e_payactamt"),
                    EmptyUtil.isEmpty(entryDt.getDynamicObject("project")) ? null : entryDt.getDynamicObject("project").getPkValue(),
                    EmptyUtil.isEmpty(entryDt.getDynamicObject("e_payfundflowitem")) ? null : entryDt.getDynamicObject("e_payfundflowitem").getPkValue(),
                    entryDt.get("e_contractnumber"),
                    entryDt.get("e_payremark"),
                    EmptyUtil.isEmpty(entryDt.getDynamicObject("pcostcenter")) ? null : entryDt.getDynamicObject("pcostcenter").getPkValue(),
                    EmptyUtil.isEmpty(entryDt.getDynamicObject("pproductline")) ? null : entryDt.getDynamicObject("pproductline").getPkValue(), claimTag,
                    claimBill.getBigDecimal("claimamount")});
        }
    }

    private void addClaimBill(DynamicObject[] claimBills, TableValueSetter vs) {
        // Receipt counterpart of addPayClaimBill. Its rows also carry the core bill type name, the
        // account bank id and the opposite bank number.
        for (DynamicObject claimBill : claimBills) {
            Object payer = null;
            Object recPayTypeStr = null;
            Object payMenTypeValue = null;
            Object coreBillTypeStr = null;
            DynamicObject recPayType = claimBill.getDynamicObject("recpaytype");
            DynamicObject entryDt = claimBill.getDynamicObjectCollection("entryentity").get(0);
            if (CasHelper.isNotEmpty(recPayType)) {
                recPayTypeStr = recPayType.get("name");
            }
            //核心单据类型转化为名称
            String coreBillType = entryDt.getString("e_corebilltype");
            // coreBillTypeStr becomes the display name for a known core bill entity, or an empty
            // string for any other name.
            if (CasHelper.isNotEmpty(coreBillType)) {
                coreBillTypeStr = getCoreBillType(coreBillType);
            }
            String payMenType = claimBill.getString("paymenttype");
            if (CasHelper.isNotEmpty(payMenType)) {
                payMenTypeValue = getType(payMenType);
            }
            payer = claimBill.getString("recviewpayer");
            //对账公司账户
            long accountBankId = 0;
            // accountBankId stays 0 when the bill has no account bank; showRecInfo uses the same 0
            // for a row without one.
            DynamicObject accountBank = (DynamicObject) claimBill.get("accountbank");
            if (CasHelper.isNotEmpty(accountBank)) {
                accountBankId = (long) accountBank.getPkValue();
            }
            //结算组织不存在时取默认组织
            long defaultOrgId = 0;
            Object defaultOrgIdStr = null;
            // Same fallback as in addPayClaimBill: the entry's settle org; otherwise the form's
            // org if it is an accounting organisation, replaced by the account bank's open
            // organisation. The name is then read from the chosen organisation's org field.
            DynamicObject settleOrg = entryDt.getDynamicObject("e_settleorg");
            if (CasHelper.isNotEmpty(settleOrg)) {
                defaultOrgId = (long) settleOrg.getPkValue();
                defaultOrgIdStr = settleOrg.get("name");
            } else {
                DynamicObject recOrg = (DynamicObject) this.getModel().getValue("org");
                DynamicObject defaultOrg = null;
                if (EmptyUtil.isNoEmpty(recOrg)) {
                    DynamicObject centerOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(),
                            recOrg.getDynamicObjectType().getName(), "fisaccounting");
                    //查询默认组织是否为核算组织
                    if (EmptyUtil.isNoEmpty(centerOrg) && centerOrg.getBoolean("fisaccounting")) {
                        defaultOrg = recOrg;
                    }
                    //有公司账户时取其开户组织
                    DynamicObject recAccount = claimBill.getDynamicObject("accountbank");
                    if (recAccount != null) {
                        defaultOrg = recAccount.getDynamicObject("openorg");
                    }
                }
                if (EmptyUtil.isNoEmpty(defaultOrg)) {
                    DynamicObject org = (DynamicObject) defaultOrg.get("org");
                    defaultOrgIdStr = org.get("name");
                    defaultOrgId = (long) defaultOrg.getPkValue();
                }
            }
            Object paymentbasetype = null;
            //需要获取被认领单号的数据
            Date bizDate = null;
            Object claimstatus = null;
            //已认领金额
            BigDecimal claimedamount = new BigDecimal("0");
            //未认领金额
            BigDecimal unclaimamount = new BigDecimal("0");
            String claimNo = claimBill.getString("claimno");
            QFilter claimNoQ = new QFilter("billno", "=", claimNo);
            //根据billno唯一取claimstatus
            DynamicObjectCollection colls = QueryServiceHelper.query("cas_claimcenterbill", "claimstatus,claimedamount,unclaimamount",
                    new QFilter[]{claimNoQ});
            // The claim center lookup works as in addPayClaimBill: the first record's status and
            // amounts are used, with null and zeros when none exists.
            if (!EmptyUtil.isEmpty(colls)) {
                claimstatus = colls.get(0).get("claimstatus");
                claimedamount = colls.get(0).getBigDecimal("claimedamount");
                unclaimamount = colls.get(0).getBigDecimal("unclaimamount");
            }
            //判断认领单的数据是否是已审核并且未生成认领申请单
            QFilter auditedClaimQ = new QFilter("claimNo", "=", claimNo);
            auditedClaimQ.and(new QFilter("billstatus", "=", "C"))
                    .and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()))
                    .and(new QFilter("claimtype", "!=", ClaimTypeEnum.ADJUST.getValue()));
            //认领标识
            boolean claimTag = false;
            DynamicObject recBasePayer = claimBill.getDynamicObject("recbasepayer");
            bizDate = claimBill.getDate("bizdate");
            Object recpayer = claimBill.get("recpayer");
            // Payer display name. For payment type other it is the bill's recpayer text. For other
            // types with a recpayer id, the name is loaded from the entity named by the payment
            // type, for example bd_customer, with one load per row.
            if (CasHelper.isNotEmpty(payMenType) && "other".equals(payMenType)) {
                payer = claimBill.get("recpayer");
            }
            if (CasHelper.isNotEmpty(payMenType) && !"other".equals(payMenType) && CasHelper.isNotEmpty(recpayer)) {
                DynamicObject recPayObj = BusinessDataServiceHelper.loadSingle(recpayer, payMenType);
                payer = recPayObj.getString("name");
            }
            //查询符合条件的数据
            DynamicObject[] claimBillCol = BusinessDataServiceHelper.load("cas_claimbill", "recpaytype,paymenttype,paymentbasetype,recbasepayer,recviewpayer,recpayer,bizdate", new QFilter[]{auditedClaimQ},
                    " auditdate asc ");
            // With an audited claim, its receipt type, payment type, base type, base payer, shown
            // payer, stored payer and bizdate replace the bill's own values, and claimTag becomes
            // true.
            if (!EmptyUtil.isEmpty(claimBillCol)) {
                claimTag = true;
                DynamicObject claimBillAudit = claimBillCol[0];
                recPayTypeStr = claimBillAudit.getDynamicObject("recpaytype").get("name");
                recPayType = claimBillAudit.getDynamicObject("recpaytype");
                payMenTypeValue = getType(claimBillAudit.getString("paymenttype"));
                payMenType = claimBillAudit.getString("paymenttype");
                paymentbasetype = claimBillAudit.get("paymentbasetype");
                recBasePayer = claimBillAudit.getDynamicObject("recbasepayer");
                payer = claimBillAudit.get("recviewpayer");
                recpayer = claimBillAudit.get("recpayer");
                bizDate = claimBillAudit.getDate("bizdate");
            }

            // The order of values must match the fields added in importEntry. Base data references
            // go in as primary keys, or null when empty.
            vs.addRow(new Object[]{claimBill.getDynamicObject("org").getPkValue(),
                    claimBill.getString("billno"), claimBill.getString("claimno"),
                    claimBill.getString("oppunit"),
                    claimBill.getDynamicObject("currency").getPkValue(),
                    claimBill.getBigDecimal("reamount"),
                    unclaimamount, claimedamount, claimstatus,
                    claimBill.getString("businesstype"), claimBill.getDate("tradetime"),
                    claimBill.getString("tradedetailno"),
                    claimBill.getString("drawername"),
                    claimBill.getString("detailid"), claimBill.getString("bankdetailno"),
                    bizDate, recPayTypeStr,
                    EmptyUtil.isNoEmpty(recPayType) ? recPayType.getPkValue() : null,
                    payMenTypeValue, payMenType,
                    paymentbasetype,
                    recBasePayer != null ? recBasePayer.getLong("id") : null,
                    recpayer, payer, defaultOrgIdStr, defaultOrgId, coreBillTypeStr,
                    entryDt.get("e_corebilltype"),
                    entryDt.get("e_corebillno"), entryDt.get("e_corebillid"),
                    entryDt.get("e_corebillentryid"),
                    entryDt.get("e_corebillentryseq"),
                    EmptyUtil.isEmpty(entryDt.getDynamicObject("e_itemname")) ? null : entryDt.getDynamicObject("e_itemname").getPkValue(),
                    entryDt.get("e_material"), entryDt.get("e_receivableamt"),
                    entryDt.get("e_discountamt"), entryDt.get("e_fee"),
                    entryDt.get("e_actamt"),
                    EmptyUtil.isEmpty(entryDt.getDynamicObject("e_project")) ? null : entryDt.getDynamicObject("e_project").getPkValue(),
                    EmptyUtil.isEmpty(entryDt.getDynamicObject("e_fundflowitem")) ? null : entryDt.getDynamicObject("e_fundflowitem").getPkValue(),
                    EmptyUtil.isEmpty(entryDt.getDynamicObject("e_saleman")) ? null : entryDt.getDynamicObject("e_saleman").getPkValue(),
                    claimBill.getString("description"), entryDt.get("e_remark"),
                    entryDt.get("conbillentity"), entryDt.get("conbillnumber"),
                    entryDt.get("conbillrownum"), entryDt.get("conbillid"), entryDt.get("conbillentryid"),
                    EmptyUtil.isEmpty(entryDt.getDynamicObject("costcenter")) ? null : entryDt.getDynamicObject("costcenter").getPkValue(),
                    EmptyUtil.isEmpty(entryDt.getDynamicObject("productline")) ? null : entryDt.getDynamicObject("productline").getPkValue(),
                    claimTag, accountBankId,
                    claimBill.getString("oppbanknumber"), claimBill.getBigDecimal("claimamount")});
        }
    }

    //找到要单行的信息
    private void doBatchInput() {
        EntryGrid entry = this.getView().getControl("cas_claim");
        int[] selectRows = entry.getSelectRows();
        // Batch input opens only with exactly one selected row; with zero or several rows the tip
        // is shown instead. The dialog is modal and returns under the action id
        // cas_batchclaim_input.
        if (selectRows.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据进行批量录入操作。", "BatchClaimPlugin_4",
                    "fi-cas-formplugin"));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cas_batchclaim_input");
            showParameter.setAppId("cas");
            showParameter.setStatus(OperationStatus.EDIT);

            showParameter.setCloseCallBack(new CloseCallBack(this, "cas_batchclaim_input"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    private void showPayInfo() {
        // Opens the payment info dialog for the current row and passes its present values so the
        // dialog starts from them. closedCallBack writes the result back to the row that is
        // current then.
        int entryInd = this.getModel().getEntryCurrentRowIndex("cas_claim");
        //跳转到认领信息界面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_batchpayclaim_info");
        //赋值信息
        showParameter.setCloseCallBack(new CloseCallBack(this, "cas_batchpayclaim_info"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("paytype", CasHelper.isNotEmpty(this.getModel().getValue("paytype")) ? (((DynamicObject) this.getModel().getValue("paytype", entryInd)).getPkValue()) : null);
        showParameter.setCustomParam("payeetype", this.getModel().getValue("payeetype", entryInd));
        showParameter.setCustomParam("recbasetype", this.getModel().getValue("recbasetype", entryInd));
        // The row's recpayee value is passed both as recbasepayee and as recpayee.
        Object payeeId = this.getModel().getValue("recpayee", entryInd);
        showParameter.setCustomParam("recbasepayee", payeeId);
        showParameter.setCustomParam("recpayee", this.getModel().getValue("recpayee", entryInd));
        DynamicObject settleOrg = (DynamicObject) this.getModel().getValue("settleorg", entryInd);
        if (CasHelper.isNotEmpty(settleOrg)) {
            showParameter.setCustomParam("settleorg", settleOrg.getPkValue());
        }
        showParameter.setCustomParam("claimtag", this.getModel().getValue("claimtag", entryInd));

        DynamicObject org = (DynamicObject) this.getModel().getValue("org", entryInd);
        showParameter.setCustomParam("org", org.getPkValue());
        this.getView().showForm(showParameter);
    }

    //找到要单行的信息
    private void showRecInfo() {
        //跳转到认领信息界面
        FormShowParameter showParameter = new FormShowParameter();
        // Opens the receipt info dialog. With one selected row, it passes that row's values and
        // isbatchedit false. With several rows, it passes only what the rows share, and
        // isbatchedit true. With no selection, neither branch runs and the dialog opens without
        // row parameters.
        showParameter.setFormId("cas_batchclaim_info");
        //赋值信息
        showParameter.setCloseCallBack(new CloseCallBack(this, "cas_batchclaim_info"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        EntryGrid entryGrid = this.getView().getControl("cas_claim");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 1) {
            int entryInd = this.getModel().getEntryCurrentRowIndex("cas_claim");
            showParameter.setCustomParam("recpaytype", CasHelper.isNotEmpty(this.getModel().getValue("recpaytype")) ? (((DynamicObject) this.getModel().getValue("recpaytype", entryInd)).getPkValue()) : null);
            showParameter.setCustomParam("paymenttype", this.getModel().getValue("paymenttype", entryInd));
            showParameter.setCustomParam("payerbasetype", this.getModel().getValue("paymentbasetype", entryInd));
            DynamicObject payerIdObj = (DynamicObject) this.getModel().getValue("payerid", entryInd);
            Object payerId = null;
            if (CasHelper.isNotEmpty(payerIdObj)) {
                payerId = payerIdObj.getPkValue();
            }
            DynamicObject accountBankObj = (DynamicObject) this.getModel().getValue("accountbank", entryInd);
            // 0 in the accountbank parameter means the row has no account bank.
            Long accountBankId = 0L;
            if (CasHelper.isNotEmpty(accountBankObj)) {
                accountBankId = (long) accountBankObj.getPkValue();
            }

            showParameter.setCustomParam("payerid", payerId);
            showParameter.setCustomParam("payer", this.getModel().getValue("payer", entryInd));
            DynamicObject settleOrg = (DynamicObject) this.getModel().getValue("settleorg", entryInd);
            if (CasHelper.isNotEmpty(settleOrg)) {
                showParameter.setCustomParam("settleorg", settleOrg.getPkValue());
            }
            showParameter.setCustomParam("corebilltype", this.getModel().getValue("corebilltype", entryInd));
            showParameter.setCustomParam("corebillno", this.getModel().getValue("corebillno", entryInd));
            showParameter.setCustomParam("corebillid", this.getModel().getValue("corebillid", entryInd));
            showParameter.setCustomParam("corebillentryid", this.getModel().getValue("corebillentryid", entryInd));
            showParameter.setCustomParam("corebillentryseq", this.getModel().getValue("corebillentryseq", entryInd));
            //设值认领依据
            showParameter.setCustomParam("oppbanknumber", this.getModel().getValue("oppbanknumber", entryInd));
            showParameter.setCustomParam("accountbank", accountBankId);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org", entryInd);
            showParameter.setCustomParam("org", org.getPkValue());
            showParameter.setCustomParam("claimtag", this.getModel().getValue("claimtag", entryInd));
            showParameter.setCustomParam("recpayer", this.getModel().getValue("recpayer", entryInd));
            showParameter.setCustomParam("businesstype", this.getModel().getValue("businesstype", entryInd));
            showParameter.setCustomParam("currency", this.getModel().getValue("currency", entryInd));
            showParameter.setCustomParam("isbatchedit", false);
        } else if (selectRows.length > 1) {
            //没有公司账户、结算组织或组织的行不传
            DynamicObjectCollection casClaim =
                    Arrays.stream(selectRows).mapToObj(i -> this.getModel().getEntryEntity("cas_claim").get(i))
                            .collect(Collectors.toCollection(DynamicObjectCollection::new));
            // Only rows that have an account bank, a settle org and an org are considered. The
            // other rows are left out of the checks below and of the sets passed to the dialog.
            casClaim = casClaim.stream()
                    .filter(claim -> (
                            (claim.getDynamicObject("accountbank") != null) &&
                                    claim.getDynamicObject("settleorg") != null) &&
                                    claim.getDynamicObject("org") != null)
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            Set<Long> accountSet = new HashSet<>(16);
            Set<String> oppAccountSet = new HashSet<>(16);
            Set<Long> orgSet = new HashSet<>(16);
            Set<Long> settleOrgSet = new HashSet<>(16);
            if (EmptyUtil.isNoEmpty(casClaim)) {
                for (DynamicObject item : casClaim) {
                    accountSet.add(item.getDynamicObject("accountbank").getLong("id"));
                    oppAccountSet.add(item.getString("oppbanknumber"));
                    orgSet.add(item.getDynamicObject("org").getLong("id"));
                    settleOrgSet.add(item.getDynamicObject("settleorg").getLong("id"));
                }
            }
            // Batch edit needs exactly one settle org among the considered rows. Example: rows
            // with settle orgs A, A and none give {A} and pass. Rows with A and B, or rows none of
            // which qualify, show the tip, and the dialog is not opened.
            if (settleOrgSet.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "勾选数据的结算组织不一致，不允许批量编辑，请检查。",
                        "BatchClaimPlugin_5", "fi-cas-formplugin"));
                return;
            }
            // claimtag, currency, businesstype and settleorg are taken from the first selected
            // row, even when that row was left out above.
            showParameter.setCustomParam("claimtag", this.getModel().getValue("claimtag",
                    selectRows[0]));
            showParameter.setCustomParam("currency", this.getModel().getValue("currency",
                    selectRows[0]));
            showParameter.setCustomParam("businesstype", this.getModel().getValue("businesstype",
                    selectRows[0]));
            DynamicObject org = (DynamicObject) this.getModel().getValue("org",
                    selectRows[0]);
            DynamicObject settleOrg = (DynamicObject) this.getModel().getValue("settleorg", selectRows[0]);
            if (CasHelper.isNotEmpty(settleOrg)) {
                showParameter.setCustomParam("settleorg", settleOrg.getPkValue());
            }
            // org is passed only when all considered rows share one; accountbank and oppbanknumber
            // are passed as sets of their distinct values.
            showParameter.setCustomParam("org", orgSet.size() == 1 ? org.getPkValue() : null);
            showParameter.setCustomParam("accountbank", accountSet);
            showParameter.setCustomParam("oppbanknumber", oppAccountSet);
            showParameter.setCustomParam("isbatchedit", true);
        }
        this.getView().showForm(showParameter);
    }

    // 相关类型转化
    private Object getType(String type) {
        // Maps a payer or payee entity name to the display name of its ClaimPaymentTypeEnum, and
        // unknown names give an empty string. A null argument throws NullPointerException, as any
        // switch on a String does.
        Object res = "";
        switch (type) {
            case "bos_org":
                res = ClaimPaymentTypeEnum.ORG.getName();
                break;
            case "bd_supplier":
                res = ClaimPaymentTypeEnum.SUPPLIER.getName();
                break;
            case "bd_customer":
                res = ClaimPaymentTypeEnum.CUSTOMER.getName();
                break;
            case "bos_user":
                res = ClaimPaymentTypeEnum.USER.getName();
                break;
            case "other":
                res = ClaimPaymentTypeEnum.OTHER.getName();
                break;
            default:
        }
        return res;
    }

    public Object getCoreBillType(String type) {
        // Maps a core bill entity name to its ClaimCoreBillTypeEnum display name and returns an
        // empty string for any other name. It feeds the corebilltypestr column both at load time
        // and after the receipt dialog closes.
        Object res = "";
        switch (type) {
            case "ar_finarbill":
                res = ClaimCoreBillTypeEnum.FINARBILL.getName();
                break;
            case "sm_salorder":
                res = ClaimCoreBillTypeEnum.SALORDER.getName();
                break;
            case "conm_salcontract":
                res = ClaimCoreBillTypeEnum.SALCONTRACT.getName();
                break;
            case "cas_paybill":
                res = ClaimCoreBillTypeEnum.PAYBILL.getName();
                break;
            case "fr_glreim_paybill":
                res = ClaimCoreBillTypeEnum.GLREIMBILL.getName();
                break;
            case "fr_glreim_recbill":
                res = ClaimCoreBillTypeEnum.GLREIMRECBILL.getName();
                break;
            case "cas_agentpaybill":
                res = ClaimCoreBillTypeEnum.CAS_AGENT_PAY_BILL.getName();
                break;
            case "mscon_performplanin":
                res = ClaimCoreBillTypeEnum.MSCON_PERFORMPLANIN.getName();
                break;
            default:
        }
        return res;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Clicking a claimno link opens the claim announcement with that bill number in view mode
        // in a new main tab. The announcement is found by billno, and the id of the first match is
        // used.
        if (StringUtils.equals("claimno", evt.getFieldName())) {
            Object claimNo = this.getModel().getValue("claimno",
                    this.getModel().getEntryCurrentRowIndex("cas_claim"));
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cas_claimannounce");
            QFilter billno = new QFilter("billno", "=", claimNo);
            DynamicObject[] ids = BusinessDataServiceHelper.load("cas_claimannounce", "id",
                    new QFilter[]{billno});
            showParameter.setFormId("cas_claimannounce");
            showParameter.setPkId(ids[0].getPkValue());
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
            this.getView().showForm(showParameter);
        }
    }

    private void setRecClaimInfo(Map<String, Object> returnData, int rowIdx) {
        // Writes one receipt dialog result into row rowIdx; for a batch edit, closedCallBack calls
        // it once per selected row. All model changes are made between beginInit and endInit, and
        // the whole grid is refreshed afterwards.
        DynamicObject recPayType = (DynamicObject) returnData.get("recpaytype");
        String paymentType = (String) returnData.get("paymenttype");
        DynamicObject settleOrg = (DynamicObject) returnData.get("settleorg");
        String coreBillType = (String) returnData.get("corebilltype");
        String coreBillNo = (String) returnData.get("corebillno");
        this.getModel().beginInit();
        String recPayTypeStr;
        if (CasHelper.isNotEmpty(recPayType)) {
            recPayTypeStr = recPayType.getLocaleString("name").getLocaleValue();
            this.getModel().setValue("recpaytypestr", recPayTypeStr, rowIdx);
        }

        String paymenttypestr;
        if (CasHelper.isNotEmpty(paymentType)) {
            paymenttypestr = (String) getType(paymentType);
            this.getModel().setValue("paymenttypestr", paymenttypestr, rowIdx);
        }
        String settleorgstr;
        if (CasHelper.isNotEmpty(settleOrg)) {
            settleorgstr = settleOrg.getLocaleString("name").getLocaleValue();
            this.getModel().setValue("settleorgstr", settleorgstr, rowIdx);
        }
        String corebilltypestr;
        if (CasHelper.isNotEmpty(coreBillType)) {
            corebilltypestr = (String) getCoreBillType(coreBillType);
            this.getModel().setValue("corebilltypestr", corebilltypestr, rowIdx);
        }
        //核心单据id
        String corebillId = (String) returnData.get("corebillid");
        // When the dialog returned a core bill number but no id, the id is looked up by billno in
        // the core bill type's entity, and the first match is stored as a string. With no match,
        // the id stays empty.
        if (CasHelper.isEmpty(corebillId) && CasHelper.isNotEmpty(coreBillNo)) {
            DynamicObject[] coreBillColl = BusinessDataServiceHelper.load(coreBillType, "id", new QFilter[]{new QFilter("billno", "=", coreBillNo)});
            if (EmptyUtil.isNoEmpty(coreBillColl)) {
                corebillId = String.valueOf(coreBillColl[0].getLong("id"));
            }
        }
        //核心单据分录id
        Long coreBillEntryId = (Long) returnData.get("corebillentryid");
        this.getModel().setValue("corebillid", corebillId, rowIdx);
        // corebillentryid and corebillentryseq are set from the dialog each time, so an empty
        // returned value clears the row's earlier one.
        this.getModel().setValue("corebillentryid", coreBillEntryId, rowIdx);
        this.getModel().setValue("corebillentryseq", returnData.get("corebillentryseq"), rowIdx);
        this.getModel().setValue("recpaytype", recPayType, rowIdx);
        this.getModel().setValue("paymenttype", paymentType, rowIdx);
        this.getModel().setValue("paymentbasetype", returnData.get("payerbasetype"), rowIdx);
        this.getModel().setValue("settleorg", settleOrg, rowIdx);
        this.getModel().setValue("corebilltype", coreBillType, rowIdx);
        this.getModel().setValue("corebillno", returnData.get("corebillno"), rowIdx);
        this.getModel().setValue("payer", returnData.get("payer"), rowIdx);
        this.getModel().setValue("payerid", returnData.get("payerid"), rowIdx);
        // recpayer receives the same returned payerid value as the payerid field.
        this.getModel().setValue("recpayer", returnData.get("payerid"), rowIdx);
        // Contract fields are filled last, after corebillid has been resolved above.
        setConBillInfo(coreBillType, corebillId, returnData, rowIdx);
        this.getModel().endInit();
        this.getView().updateView("cas_claim");

    }

    private void setConBillInfo(String coreBillType, String corebillId, Map<String, Object> returnData, int rowIdx) {
        //核心单据分录实体标识
        String entryEntityKey = (String) returnData.get("corebillentrykey");
        //核心单据分录id
        Long entryPKValue = (Long) returnData.get("corebillentryid");

        // Fills the row's contract fields only when the core bill is a sales order or a sales
        // contract; other types leave them unchanged. In both cases conbillentity is set to
        // conm_salcontract.
        if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType) || ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(coreBillType)) {
            boolean isSalOrder = ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType);
            boolean isMaterialEntry = !StringUtils.isEmpty(entryEntityKey) && "billentry".equals(entryEntityKey);
            // The entry path needs an entry key equal to billentry and an entry id. Otherwise the
            // header path below is tried with the core bill id.
            boolean isSelectEntry = !StringUtils.isEmpty(entryEntityKey) && !ObjectUtils.isEmpty(entryPKValue);
            if (isSelectEntry && isMaterialEntry) {
                // For a sales order, the contract link stored on its entry is read. For a sales
                // contract, the contract itself supplies its id, number, line number and entry id.
                List<String> conGroupFields = isSalOrder ? Arrays.asList(entryEntityKey + ".conbillnumber", entryEntityKey + ".conbillrownum",
                        entryEntityKey + ".conbillid", entryEntityKey + ".conbillentryid") : Arrays.asList("id", "billno", entryEntityKey + ".lineno",
                        entryEntityKey + ".id");
                QFilter[] filters = {new QFilter(entryEntityKey + ".id", "=", entryPKValue)};
                DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType, String.join(",", conGroupFields), filters);
                if (queryInfo != null) {
                    this.getModel().setValue("conbillentity", "conm_salcontract", rowIdx);
                    this.getModel().setValue("conbillnumber", isSalOrder ? queryInfo.getString(entryEntityKey + ".conbillnumber") : queryInfo.getString("billno"), rowIdx);
                    this.getModel().setValue("conbillrownum", isSalOrder ? queryInfo.getString(entryEntityKey + ".conbillrownum") : queryInfo.getString(entryEntityKey + ".lineno")
                            , rowIdx);
                    this.getModel().setValue("conbillid", isSalOrder ? queryInfo.getLong(entryEntityKey + ".conbillid") : queryInfo.getLong("id"), rowIdx);

                    this.getModel().setValue("conbillentryid", isSalOrder ? queryInfo.getLong(entryEntityKey + ".conbillentryid") : queryInfo.getLong(entryEntityKey + ".id")
                            , rowIdx);
                }

            } else if (CasHelper.isNotEmpty(corebillId)) {
                List<String> conGroupFields = isSalOrder ? Arrays.asList("billentry.conbillnumber", "billentry.conbillrownum",
                        "billentry.conbillid", "billentry.conbillentryid") : Arrays.asList("id", "billno", "billentry.id");
                // Header path: one row of the core bill is read by id. Long.valueOf expects
                // corebillId to be a decimal number string.
                QFilter filter = new QFilter("id", "=", Long.valueOf(corebillId));
                DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType, String.join(",", conGroupFields), new QFilter[]{filter});
                if (queryInfo != null) {
                    this.getModel().setValue("conbillnumber", isSalOrder ? queryInfo.getString("billentry.conbillnumber") : queryInfo.getString("billno"), rowIdx);
                    this.getModel().setValue("conbillid", isSalOrder ? queryInfo.getLong("billentry.conbillid") : queryInfo.getLong("id"), rowIdx);
                    this.getModel().setValue("conbillentity", "conm_salcontract", rowIdx);
                    // conbillrownum is cleared here. conbillentryid is set from the dialog's entry
                    // id only for a sales contract; for a sales order it keeps its previous value.
                    this.getModel().setValue("conbillrownum", "", rowIdx);
                    if (!isSalOrder) {
                        this.getModel().setValue("conbillentryid", entryPKValue, rowIdx);
                    }
                }

            }

        }
    }


    private DynamicObject setClaimBillExt(String type, DynamicObject claimBill,
                                          DynamicObject claimBillFirstEntryRow, DynamicObject batchClaimBillCurrentRow) {
        // Runs the registered extensions of IBatchClaimBillInterface through callReplace, passing
        // the variant (pay or rec), the bill, its first entry row and the grid row. The first
        // result is used when the list and that element are not empty; otherwise the bill passed
        // in is returned unchanged.
        PluginProxy<IBatchClaimBillInterface> pluginProxy = PluginProxy.create(
                IBatchClaimBillInterface.class, SDK_CLAIMBILL_EXT);
        List<DynamicObject> resultList = pluginProxy.callReplace(proxy -> proxy.setClaimBillExt(type, claimBill,
                claimBillFirstEntryRow, batchClaimBillCurrentRow));
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            return resultList.get(0);
        }
        return claimBill;
    }
}
