/*
 * Edits the two linked entry grids of a payment application bill: apply rows in cas_payapplyentry
 * and pay detail rows in cas_payinfo, where a pay row belongs to the apply row whose e_splitid
 * equals its entry_applyid. Adding or deleting an apply row adds or removes its pay rows, and
 * edits to mirrored apply fields are pushed down to them, after which the header pay status is
 * recomputed. The settlement-number button opens a draft bill, arrival document or
 * letter-of-credit picker, chosen by the row's settlement type, and closedCallBack writes the pick
 * back to the row. Before save, submit, refusal and balance refresh, beforeDoOperation validates
 * the data and, where needed, asks the user; the reply handlers set page-cache flags and re-invoke
 * the operation, which then gets past the same checks without asking again. Splitting a pay row
 * opens a modal form whose returned rows are merged into the grid before the bill is saved and
 * refreshed.
 */
package kd.fi.cas.formplugin.payapply;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.helper.PayApplyBillHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.DataTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.PaymentBillEdit;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.pojo.BizBalanceModelBean;
import kd.fi.cas.pojo.ModelRequestBean;
import kd.fi.cas.result.PayApplyStatusResult;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;

/**
 * 申请单款项管理
 */
public class PayApplyEntryEdit extends BillEditPlugin implements ClickListener, HyperLinkClickListener {
    /**
     * Page-cache key under which getExtFields stores, as JSON, the map from apply-row extension
     * field to pay-row target field, so the configuration table is queried once per page rather
     * than on every field change.
     */
    private static final String ENTRY_EXT_FIELDS_FOR_APP_2_PAY = "entryExtFieldsForApp2Pay";
    private static Log log = LogFactory.getLog(PayApplyEntryEdit.class);
    /**
     * Apply-row fields mirrored into pay rows. Each name starts with the two-character prefix
     * "e_", which afterAddRow and changedEntryPayInfo strip and replace with "entry_", so every
     * name here needs a pay-row field with the same suffix, for example e_remark and entry_remark.
     */
    private static final String[] FIELD_TEMPLE = {"e_settlementtype", "e_payeeamount", "e_payeetype", "e_accountname"
            , "e_payeebank", "e_payeeaccbanknum", "e_payeename", "e_payeeid", "e_remark", "e_priority", "e_payee", "e_payeebankname"};
    private static final String BILL = "bill";
    /**
     * Used both as a custom-parameter key for the split form and as the page-cache key holding the
     * pk of the pay row that was selected when the arrival picker opened; the "settletnumber"
     * close callback reads it back to find that row.
     */
    private static final String PKVALUE = "pkValue";
    /**
     * Callback id of the Yes/No dialog raised when a selected arrival's unlocked amount differs
     * from the receipt amount; confirmCallBack matches it to re-run the pending operation.
     */
    private static final String CFMARRIVAL = "cfmArrival";
    /**
     * Operation keys that trigger the arrival amount check in beforeDoOperation; confirmCallBack
     * also re-checks the cached key against this list before re-invoking it.
     */
    private static final List<String> CFMARRIVALOP = Arrays.asList(new String[]{"save", "submit", "comfirmsche"});
    /**
     * Page-cache flag that reads "true" once a refusal has been fully confirmed, including the
     * amount dialog for partial payments; dealInvalid acts only while it is true and resets it to
     * "false" straight away, so each confirmation covers one run.
     */
    private static final String PAY_INVALID_CONFIRM_ACCOUNT = "payinvalid_confirmaccount";
    /**
     * Close-callback id of the modal form that asks for the refusal amount on partially paid
     * bills.
     */
    private static final String PAY_INVALID_AMOUNT_CALLBACK = "cas_payinvalid_amount_callback";
    /**
     * Operate-option variable put on save or submit after the user accepts the missing-account
     * warning; checkPayeeAndAcc returns at once when it is present, so the warning is not shown
     * twice.
     */
    private static final String CONTINUE_ACC_NOT_EXIST = "continue_acc_not_exist";
    /**
     * True only while the bank name taken from a just-chosen bank is being written into
     * e_payeebankname; payeeBankNameChange returns early while it is set.
     */
    private boolean isSelectBankF7 = false;

    /**
     * Wires the pay grid hyperlinks to hyperLinkClick and the two field buttons to beforeClick and
     * click, then adds the settlement-type F7 filter; these listeners must exist before the user
     * acts on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Cast to EntryGrid is needed because only the grid type exposes addHyperClickListener.
        Control entryentity = this.getView().getControl("cas_payinfo");
        EntryGrid entry = (EntryGrid) entryentity;
        // 监听付款明细分录的超链接点击事件
        entry.addHyperClickListener(this);
        // The settlement-number field's button is the entry point to the draft, arrival and
        // letter-of-credit pickers; beforeClick decides whether it may fire.
        TextEdit settletNumber = this.getView().getControl("entry_settletnumber");
        settletNumber.addButtonClickListener(this);
        // 监听银行名称输入框的按钮点击
        TextEdit payeeBankName = this.getView().getControl("e_payeebankname");
        payeeBankName.addButtonClickListener(this);
        //注册结算方式过滤
        entrySettlementTypeFilter();
    }

    /**
     * Imported rows may carry a payer account but no payer bank. After import, each such pay row
     * gets the bank of its account; rows that already have a bank keep it, and the change is made
     * on the data entity without going through the model.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection payInfoEntries = dataEntity.getDynamicObjectCollection("cas_payinfo");
        // Nothing is done when the bill has no pay rows.
        if (EmptyUtil.isNoEmpty(payInfoEntries)) {
            payInfoEntries.stream()
                    .filter(entry -> EmptyUtil.isNoEmpty(entry.getDynamicObject("entry_payeraccbank")))
                    .filter(entry -> EmptyUtil.isEmpty(entry.getDynamicObject("entry_payerbank")))
                    .forEach(entry -> entry.set("entry_payerbank", entry.getDynamicObject("entry_payeraccbank").get("bank")));
        }
    }

    /**
     * Allows the settlement-number button only for draft bill (check, business or bank), arrival
     * (credit) and letter-of-credit opening settlement types; for any other type, including no
     * type at all, the click is cancelled so click never runs.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Keys are lower-cased before comparison, so the checks below hold whatever case the
        // control key has in the form design.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if ("entry_settletnumber".equals(key)) {
            // getValue without a row index reads the field of the current pay row, which is the
            // row whose button was pressed.
            DynamicObject settleType = (DynamicObject) this.getValue("entry_settlementtype");
            if (isDraftbillSettlement(settleType)) {
                evt.setCancel(false);
            } else if (isArrivalSettlement(settleType)) {
                evt.setCancel(false);
            } else if (PayBillHepler.isLCSettlement(settleType, SettleMentTypeEnum.CREDITOPEN)) {
                evt.setCancel(false);
            } else {
                evt.setCancel(true);
            }
        }
    }

    /**
     * Runs after beforeClick allowed the click. The settlement-number button opens a picker for
     * the current row's settlement type; the bank-name button forwards the click to the
     * e_payeebank basedata field, so the text field opens the same bank F7.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey().toLowerCase();
        switch (key) {
            case "entry_settletnumber": {
                DynamicObject settleType = (DynamicObject) this.getValue("entry_settlementtype");
                if (isDraftbillSettlement(settleType)) {
                    this.draftbillSettlementClick();
                } else if (isArrivalSettlement(settleType)) {
                    this.arrivalSettlementClick();
                } else if (PayBillHepler.isLCSettlement(settleType, SettleMentTypeEnum.CREDITOPEN)) {
                    this.lcOpenSettlementClick();
                }
                break;
            }
            // Clicking the payee bank F7 here opens its selection list; the chosen bank then comes
            // back through propertyChanged on e_payeebank, which also fills in the bank name.
            case "e_payeebankname": {
                BasedataEdit payeeBank = (BasedataEdit) this.getControl("e_payeebank");
                payeeBank.click();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 到单结算方式的选单
     */
    private void arrivalSettlementClick() {
        // Checks run in order: receipt currency, then payee type and name, then paying org; the
        // first one missing shows its tip and no list opens. The currency and org are header
        // fields, the payee fields belong to the current pay row.
        Object currency = getModel().getValue("payeecurrency");
        if (CasHelper.isEmpty(currency)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u5e01\u79cd\u3002", "PaymentBillDraftEditPlugin_0", "fi-cas-formplugin"));
            return;
        }
        // Both payee type and payee name are needed because getArrivalNoQFilter matches arrivals
        // by type and then by payee id or, for type "other", by name.
        Object payeetype = this.getValue("entry_payeetype");
        Object payeename = this.getValue("entry_payeename");
        if (CasHelper.isEmpty(payeetype) || CasHelper.isEmpty(payeename)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u6536\u6b3e\u4eba\u3002", "PaymentBillDraftEditPlugin_0_1", "fi-cas-formplugin"));
        } else {
            // The org is needed because the arrival filter restricts results to arrivals of the
            // paying org.
            Object org = this.getValue("payorg");
            if (EmptyUtil.isEmpty(org)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u4ed8\u6b3e\u7ec4\u7ec7\u3001\u7ed3\u7b97\u65b9\u5f0f", "PayApplyEntryEdit_1", "fi-cas-formplugin"));
                return;
            }
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("lc_arrival", false);
            // payeeId and payeeAmount come from the current pay row; the amount is used by
            // getArrivalNoQFilter to drop arrivals whose remaining amount cannot cover it.
            Object payeeId = this.getValue("entry_payeeid");
            Object payeeAmount = this.getValue("entry_payeeamount");
            DynamicObject settleType = this.getDynamicObject("entry_settlementtype");
            String settlementType = settleType.getString("settlementtype");
            QFilter qFilter = getArrivalNoQFilter((DynamicObject) org, (DynamicObject) currency, payeetype.toString(), (long) payeeId, payeename.toString(), (BigDecimal) payeeAmount, settlementType);
            showParameter.getListFilterParameter().setFilter(qFilter);
            EntryGrid payInfoGrid = this.getView().getControl("cas_payinfo");
            // The pk of the first selected pay row is cached so the close callback can find the
            // row again by pk; with no selected row the cache is left unchanged.
            int[] selectRows = payInfoGrid.getSelectRows();
            if (selectRows.length >= 1) {
                int index = selectRows[0];
                DynamicObject cas_payinfo_sel = getModel().getEntryRowEntity("cas_payinfo", index);
                getPageCache().put(PKVALUE, cas_payinfo_sel.getPkValue().toString());
            }
            // Org isolation of the list is turned off, so which arrivals show is decided by the
            // filter built above, including its org condition.
            showParameter.setIsolationOrg(false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "settletnumber"));
            this.getView().showForm((FormShowParameter) showParameter);
        }
    }

    /**
     * 信用证开立结算方式的选单
     */
    private void lcOpenSettlementClick() {
        // 付款组织
        Long orgId = getPk("payorg");
        // 付款账号
        Long bankId = getPk("entry_payerbank");
        // 付款币别
        Long currencyId = getPk("entry_paycurrency");
        // 付款金额
        BigDecimal actPayAmt = getBigDecimal("entry_payamount");
        // 收款人名称
        String payeeName = getString("entry_payeename");
        // 过滤条件的参数校验
        List<String> tipList = new ArrayList<>(5);
        // Every missing input is collected first and shown together in one notification, joined by
        // line breaks, instead of stopping at the first; the picker opens only when the list stays
        // empty.
        if (EmptyUtil.isEmpty(orgId)) {
            tipList.add(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u4ed8\u6b3e\u7ec4\u7ec7\u3002", "PayApplyEntryEdit_25", "fi-cas-formplugin"));
        }
        String payeeType = getString("entry_payeetype");
        if (CasHelper.isEmpty(payeeType) || CasHelper.isEmpty(payeeName)) {
            tipList.add(ResManager.loadKDString("\u8bf7\u586b\u5199\u6536\u6b3e\u4eba\u3002", "PaymentBillDraftEditPlugin_0_1", "fi-cas-formplugin"));
        }
        if (EmptyUtil.isEmpty(bankId)) {
            tipList.add(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u4ed8\u6b3e\u8d26\u53f7\u3002", "PayApplyEntryEdit_26", "fi-cas-formplugin"));
        }
        if (EmptyUtil.isEmpty(currencyId)) {
            tipList.add(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u4ed8\u6b3e\u5e01\u79cd\u3002", "PayApplyEntryEdit_27", "fi-cas-formplugin"));
        }
        // A pay amount of zero blocks the picker, because the letter-of-credit filter is built
        // from this amount.
        if (actPayAmt.compareTo(BigDecimal.ZERO) == 0) {
            tipList.add(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u4ed8\u6b3e\u660e\u7ec6\u5206\u5f55\u4ed8\u6b3e\u91d1\u989d\u3002", "PayApplyEntryEdit_28", "fi-cas-formplugin"));
        }
        // 提示信息
        if (!tipList.isEmpty()) {
            // The joined tips are placed into a localized template, giving one message that lists
            // all missing inputs.
            String tips = String.join("\r\n", tipList);
            String msg = String.format(ResManager.loadKDString("\u7ed3\u7b97\u65b9\u5f0f\u7684\u7c7b\u522b\u4e3a\u4fe1\u7528\u8bc1\u5f00\u7acb\u65f6\uff1a\r\n%s\u3002", "PayApplyEntryEdit_29", "fi-cas-formplugin"), tips);
            this.getView().showTipNotification(msg);
            return;
        }
        // 信用证过滤条件
        QFilter qFilter = PaymentBillEdit.lcBizF7Filter(orgId, bankId, currencyId, actPayAmt, payeeType, payeeName);
        // 创建f7引用
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("lc_lettercredit", false);
        showParameter.getListFilterParameter().setFilter(qFilter);
        // 回调处理
        CloseCallBack closeCallBack = new CloseCallBack(this, "creditopen_settletnumber");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm((FormShowParameter) showParameter);
    }

    /**
     * 票据结算方式的选单
     */
    private void draftbillSettlementClick() {
        // Payee type and paying org are checked before the F7 opens; currency and payee name are
        // checked later inside the F7 listener, so they are read at the moment the list opens.
        Object payeetype = this.getValue("entry_payeetype");
        if (CasHelper.isEmpty(payeetype)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6536\u6b3e\u4eba\u7c7b\u578b\u3002", "PayApplyEdit_0", "fi-cas-formplugin"));
            return;
        }
        // The org is needed because getDraftBillQFilter restricts draft bills to the paying org
        // and its bill pools.
        Object org = this.getValue("payorg");
        if (EmptyUtil.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u4ed8\u6b3e\u7ec4\u7ec7\u3001\u7ed3\u7b97\u65b9\u5f0f", "PayApplyEntryEdit_1", "fi-cas-formplugin"));
            return;
        }
        // A before-F7 listener is added to entry_draftbill here and the F7 is then opened through
        // click(); the listener cancels the list when currency or payee name is empty, otherwise
        // it adds the draft filter to the list's existing filters.
        MulBasedataEdit draftbill = (MulBasedataEdit) this.getControl("entry_draftbill");
        draftbill.addBeforeF7SelectListener((e) -> {
            Object currency = getModel().getValue("payeecurrency");
            if (CasHelper.isEmpty(currency)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u5e01\u79cd\u3002", "PaymentBillDraftEditPlugin_0", "fi-cas-formplugin"));
            } else {
                Object payeename = getModel().getValue("entry_payeename");
                if (CasHelper.isEmpty(payeename)) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u6536\u6b3e\u4eba\u3002", "PaymentBillDraftEditPlugin_0_1", "fi-cas-formplugin"));
                } else {
                    // The list caption is set and the draft filter added to the filters already on
                    // the list, so conditions set elsewhere on the F7 still apply.
                    ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                    showParameter.setCaption(ResManager.loadKDString("\u7968\u636e", "PaymentBillDraftEditPlugin_1", "fi-cas-formplugin"));
                    QFilter qFilter = getDraftF7Filter((DynamicObject) currency, payeetype.toString(), payeename.toString());
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
            }
        });
        draftbill.click();
    }

    /**
     * 票据结算方式时的票据过滤
     */
    private QFilter getDraftF7Filter(DynamicObject currency, String payeetype, String payeename) {
        // 当前行已选的票据
        List<Long> ids = new ArrayList(0);
        // 已保存单据中占用的票据
        List<Long> lockIds = new ArrayList(0);
        // The bill as stored is loaded to learn which draft bills its saved pay rows hold. Any
        // failure here is only logged, leaving lockIds empty so the filter is built from the form
        // alone.
        try {
            DynamicObject payApplyBillFromDB = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity(true).getPkValue(), "cas_payapplybill");
            lockIds.addAll(getDraftBillList(payApplyBillFromDB.getDynamicObjectCollection("cas_payinfo"), true));
        } catch (Exception e1) {
            log.error(e1);
        }
        // otherIds holds the draft bills on all pay rows of the form as currently edited, current
        // row included.
        List<Long> otherIds = getDraftBillList(this.getModel().getEntryEntity("cas_payinfo"), true);
        // Bills held by the stored bill but no longer on any form row stay in lockIds. Example:
        // stored rows hold {1,2}, form rows hold {2,3}; lockIds becomes {1}, so bill 1, freed in
        // this edit, can be picked again.
        lockIds.removeAll(otherIds);
        // The current row's own bills are added to lockIds so they stay visible in the list and
        // can stay selected; rows whose basedata reference is null are skipped.
        DynamicObjectCollection draftbillColls = (DynamicObjectCollection) this.getModel().getValue("entry_draftbill");
        if (draftbillColls != null && draftbillColls.size() > 0) {
            //当前行已选的票据仍可选择
            ids.addAll(draftbillColls.stream().filter((e) -> {
                return null != e.getDynamicObject("fbasedataid");
            }).map((coll) -> {
                return coll.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
            // Continuing the example with the current row holding {2}: ids is {2} and lockIds is
            // {1,2}; these ids are passed to getDraftBillQFilter as extra allowed bills.
            lockIds.addAll(ids);
        }
        Object settleType = this.getValue("entry_settlementtype");
        Object payeeId = this.getValue("entry_payeeid");
        DynamicObject org = (DynamicObject) getModel().getValue("payorg");
        // The ids in lockIds are passed as allowed extras, so stored or current-row bills are not
        // lost to conditions such as available amount.
        QFilter qFilter = getDraftBillQFilter(org, (DynamicObject) settleType, currency, payeetype, (long) payeeId, payeename, getModel().getDataEntity().getPkValue(), lockIds);
        // Bills used by other rows of this form are excluded so a bill cannot be picked for two
        // rows. In the example otherIds {2,3} minus ids {2} leaves {3}, so the list shows base
        // bills plus {1,2} but never bill 3.
        otherIds.removeAll(ids);
        if (otherIds.size() > 0) {
            qFilter.and(new QFilter("id", "not in", otherIds));
        }
        return qFilter;
    }

    /**
     * 获取款项单据的票据集合
     */
    public static List<Long> getDraftBillList(DynamicObjectCollection payinfoCollection, boolean isClancel) {
        // Delegates to PayApplyBillHelper; the flag is passed through unchanged.
        return PayApplyBillHelper.getDraftBillList(payinfoCollection, isClancel);
    }

    /**
     * 获取款项单据的到单集合
     */
    public static List<Long> getArrivalNoList(DynamicObjectCollection payinfoCollection) {
        // Returns the arrival ids of all pay rows that have one, in row order. Unlike the private
        // two-argument overload, it keeps duplicates and does not look at pay status or refusal.
        return payinfoCollection.stream().filter(item -> item.getDynamicObject("entry_arrivalno") != null)
                .map(item -> item.getDynamicObject("entry_arrivalno").getLong("id")).collect(Collectors.toList());
    }

    /**
     * 可用票据的过滤
     */
    public static QFilter getDraftBillQFilter(DynamicObject org, DynamicObject settleTypeObj,
                                              DynamicObject currency, String payeetype, long payeeid,
                                              String payeename, Object pkValue, List<Long> ids) {
        //收款-管理组织
        QFilter receFilter = new QFilter("company.id", "=", org.getLong("id"));
        // Three groups of bills are built and joined by OR. receFilter covers received bills of
        // the org outside any bill pool, qFilterBillPool covers received bills in the org's bill
        // pools, and payFilter covers payable bills of the org; each needs audited status,
        // registered state, currency match and an available amount above zero.
        receFilter.and("rptype", "=", "receivebill");
        //余额大于0
        receFilter.and("availableamount", ">", 0);
        //币种
        receFilter.and("currency", "=", currency.get("id"));
        //已审核
        receFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        //票据状态:已登记
        receFilter.and(new QFilter("draftbillstatus", "=", "registered"));
        //是否转让标志
        receFilter.and(new QFilter("istransfer", "=", "1"));
        //要么没有票据池
        QFilter nullFilter = QFilter.isNull("billpool");
        //要么没有票据池
        receFilter.and(new QFilter("billpool", "=", 0).or(nullFilter));

        //票据池的过滤
        List<Long> poolIds = getBillPoolByCompany(org.getLong("id"));
        // Pool bills are limited to pools where the org is a member or the pool company, as
        // returned by getBillPoolByCompany.
        QFilter qFilterBillPool = new QFilter("billpool", "in", poolIds);
        //结算中心参数：是否显示未锁定票据
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        // When the cdm parameter isShowUnLockBill is on, pool bills that are unlocked or locked by
        // this org are shown; when it is off, only bills locked by this org are shown.
        boolean isShowUnLockBill = (boolean) SystemParamServiceHelper.getAppParameter(appId, "08", org.getLong("id"), "isShowUnLockBill");
        if (isShowUnLockBill) {
            qFilterBillPool.and(new QFilter("poollockstatus", "=", "0").or(
                    new QFilter("poollockstatus", "=", "1")
                            .and(new QFilter("poollockorg", "=", org.getLong("id")))
            ));
        } else {
            //锁定状态=是；锁定组织=当前组织
            qFilterBillPool.and(new QFilter("poollockstatus", "=", "1")
                    .and(new QFilter("poollockorg", "=", org.getLong("id")))
            );
        }
        qFilterBillPool.and("rptype", "=", "receivebill");
        //币种
        qFilterBillPool.and("currency", "=", currency.get("id"));
        //已审核
        qFilterBillPool.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        //票据状态:已登记
        qFilterBillPool.and(new QFilter("draftbillstatus", "=", "registered"));
        //余额大于0
        qFilterBillPool.and("availableamount", ">", 0);
        //去掉不是本管理组织的票据
        boolean isExcludedBills = (boolean) SystemParamServiceHelper.getAppParameter(appId, "08", org.getLong("id"), "isexcludedbills");
        // With the isexcludedbills parameter on, pool bills belonging to other companies that name
        // this org as deliverer, drawer, receiver or endorsement party are removed, using the ids
        // from getIsExcludedBills.
        if (isExcludedBills) {
            List<Long> billIds = getIsExcludedBills(org, currency);
            if (EmptyUtil.isNoEmpty(billIds) && billIds.size() > 0) {
                qFilterBillPool.and("id", "not in", billIds.toArray());
            }
        }
        //付款
        QFilter payFilter = new QFilter("company.id", "=", org.getLong("id"));
        // Payable bills are limited to those whose source is neither cas nor ifm, whose transfer
        // status is success and whose payee type equals the row's payee type.
        payFilter.and(new QFilter("source", "not in", new String[]{"cas", "ifm"}));
        payFilter.and("rptype", "=", "paybill");
        //余额大于0
        payFilter.and("availableamount", ">", 0);
        //币种
        payFilter.and("currency", "=", currency.get("id"));
        //已审核
        payFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        //票据状态:已登记
        payFilter.and(new QFilter("draftbillstatus", "=", "registered"));
        //票据异动状态:成功
        payFilter.and(new QFilter("draftbilltranstatus", "=", "success"));
        //类型相等
        payFilter.and(new QFilter("payeetype", "=", payeetype));
        //其他类型匹配收款人名称，其余类型匹配收款人
        payFilter.and(new QFilter("payeetype", "=", "other").and(new QFilter("receivername", "=", payeename))
                .or(new QFilter("payeetype", "!=", "other").and(new QFilter("receiver", "=", payeeid)))
        );
        // With a settlement type given, all three groups are limited to the draft bill types
        // DraftHelper maps to it; with null, no bill-type condition is added.
        if (null != settleTypeObj) {
            List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleTypeObj.getPkValue(), settleTypeObj.getString("settlementtype"));
            receFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
            qFilterBillPool.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
            payFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
        }
        //排除已在现金模块生成未完成的付款记录的付款
        Set<Long> hasNoReleatedCasPayIdSet = DraftHelper.getReleatedCasPayBill(payFilter, "cdm_payablebill");
        if (EmptyUtil.isNoEmpty(hasNoReleatedCasPayIdSet)) {
            payFilter.and(new QFilter("id", "not in", hasNoReleatedCasPayIdSet));
        }
        //排除已在现金模块生成未完成的收款记录的收款
        Set<Long> hasCasRecIdSet = DraftHelper.getReleatedCasPayBill(receFilter, "cdm_receivablebill");
        if (EmptyUtil.isNoEmpty(hasCasRecIdSet)) {
            receFilter.and(new QFilter("id", "not in", hasCasRecIdSet));
        }
        // The extra ids are added as one more alternative, so bills this bill already holds stay
        // selectable even when they no longer meet the group conditions; an empty or null list
        // adds nothing.
        QFilter qFilter = receFilter.or(qFilterBillPool).or(payFilter);
        if (ids != null && ids.size() > 0) {
            qFilter.or(new QFilter("id", "in", ids));
        }
        return qFilter;
    }

    /**
     * 非本组织的背书票据
     */
    private static List<Long> getIsExcludedBills(DynamicObject org, DynamicObject currency) {
        // An empty list is returned for a null org or a blank org name, so the caller adds no
        // exclusion.
        List<Long> ids = new ArrayList<>();
        if (EmptyUtil.isEmpty(org)) {
            return ids;
        }
        //当前管理组织名称
        String orgName = org.getString("name");
        if (EmptyUtil.isEmpty(orgName)) {
            return ids;
        }

        //票据池的过滤
        List<Long> poolIds = getBillPoolByCompany(org.getLong("id"));
        QFilter qFilterBillPool = new QFilter("billpool", "in", poolIds);
        //结算中心参数：是否显示未锁定票据
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        boolean isShowUnLockBill = (boolean) SystemParamServiceHelper.getAppParameter(appId, "08", org.getLong("id"), "isShowUnLockBill");
        if (isShowUnLockBill) {
            qFilterBillPool.and(new QFilter("poollockstatus", "=", "0").or(
                    new QFilter("poollockstatus", "=", "1")
                            .and(new QFilter("poollockorg", "=", org.getLong("id")))
            ));
        } else {
            //锁定状态=是；锁定组织=当前组织
            qFilterBillPool.and(new QFilter("poollockstatus", "=", "1")
                    .and(new QFilter("poollockorg", "=", org.getLong("id")))
            );
        }
        qFilterBillPool.and("rptype", "=", "receivebill");
        //币种
        qFilterBillPool.and("currency", "=", currency.get("id"));
        //已审核
        qFilterBillPool.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        //票据状态:已登记
        qFilterBillPool.and(new QFilter("draftbillstatus", "=", "registered"));
        //排除本管理组织的票据
        qFilterBillPool.and(new QFilter("company.id", "!=", org.getLong("id")));
        //查询票据池中的收票
        DynamicObject[] receivablebills = BusinessDataServiceHelper.load("cdm_receivablebill",
                "id,delivername,drawername,receivername,endorseentry.id,endorseentry.initiatorname,endorseentry.opponentname",
                qFilterBillPool.toArray());
        if (EmptyUtil.isNoEmpty(receivablebills)) {
            for (DynamicObject receivablebill : receivablebills) {
                String delivername = receivablebill.getString("delivername");
                String drawername = receivablebill.getString("drawername");
                String receivername = receivablebill.getString("receivername");
                // A bill naming the org as deliverer, drawer or receiver is excluded without
                // looking at endorsements. Example: with the org named X, a bill with drawername X
                // is added and the loop moves on.
                if (orgName.equals(delivername) || orgName.equals(drawername) || orgName.equals(receivername)) {
                    ids.add(receivablebill.getLong("id"));
                    continue;
                }
                // Otherwise each endorsement is checked; the first one with X as initiator or
                // opponent adds the bill and the break stops the loop, so a bill id is added at
                // most once.
                DynamicObjectCollection endorseentrys = receivablebill.getDynamicObjectCollection("endorseentry");
                if (EmptyUtil.isNoEmpty(endorseentrys)) {
                    for (DynamicObject endorseentry : endorseentrys) {
                        String initiatorname = endorseentry.getString("initiatorname");
                        String opponentname = endorseentry.getString("opponentname");
                        if (orgName.equals(initiatorname) || orgName.equals(opponentname)) {
                            ids.add(receivablebill.getLong("id"));
                            break;
                        }
                    }
                }
            }
        }
        return ids;
    }

    /**
     * 到单号的过滤
     */
    public static QFilter getArrivalNoQFilter(DynamicObject org, DynamicObject currency,
                                              String payeetype, long payeeid,
                                              String payeename, BigDecimal payeeamount,
                                              String settlementType) {
        //已审核
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        //到单可用状态为到单
        qFilter.and("arrivalstatus", "=", "arrival_confirm");
        //排除拒付追索的单据
        qFilter.and("arrivalway", "!=", "protest");
        //付款组织
        qFilter.and("org", "=", org.getPkValue());
        // For payee type "other" the arrival's beneficiary type must be fbd_other and the
        // beneficiary name must equal the payee name; for any other payee type, the type and
        // beneficiary id must match.
        if ("other".equals(payeetype)) {
            qFilter.and("benefitertype", "=", "fbd_other");
            qFilter.and("benefiterother", "=", payeename);
        } else {
            qFilter.and("benefitertype", "=", payeetype);
            qFilter.and("benefiter", "=", payeeid);
        }
        // For the credit settlement type, arrivals must also have isinit '0' and an empty
        // eassrcid.
        if (SettleMentTypeEnum.CREDIT.getValue().equals(settlementType)) {
            qFilter.and("isinit", "=", '0');
            qFilter.and("eassrcid", "=", "");
        }
        //收款币种
        qFilter.and("arrivalcurrency", "=", currency.getPkValue());
        // 剩余可锁定金额要大于填写的收款金额才能匹配到
        DynamicObject[] arrivals = BusinessDataServiceHelper.load("lc_arrival",
                "id,todoamount,lockamount",
                new QFilter[]{qFilter});
        List<Long> arrivalIds = Arrays.asList(arrivals).stream()
                .filter(item -> {
                    // 剩余金额 = 登记金额 - 已锁定金额
                    if (item.getBigDecimal("todoamount").compareTo(item.getBigDecimal("lockamount")) > 0) {
                        if (payeeamount != null) {
                            if (item.getBigDecimal("todoamount").compareTo(item.getBigDecimal("lockamount").add(payeeamount)) >= 0) {
                                return true;
                            }
                            return false;
                        }
                        return true;
                    }
                    return false;
                })
                .map(item -> item.getLong("id"))
                .collect(Collectors.toList());
        // The amount test is turned back into an id list, so the picker shows exactly the arrivals
        // that passed both the filter and the amount test.
        return new QFilter("id", "in", arrivalIds);
    }

    /**
     * 按管理组织过滤票据池
     */
    private static List<Long> getBillPoolByCompany(long orgId) {
        // Pools are matched when the org appears in the pool's company entry or is the pool's own
        // company, and only enabled pools count; the result may be empty.
        DynamicObject[] billPools = BusinessDataServiceHelper.load("cdm_billpool", "id",
                new QFilter[]{new QFilter("entryentity.e_company", "=", orgId).or(new QFilter("company", "=", orgId)),
                        new QFilter("enable", "=", "1")});
        List<Long> poolIds = new ArrayList<>(billPools.length);
        for (DynamicObject billPool : billPools) {
            poolIds.add(billPool.getLong("id"));
        }
        return poolIds;
    }

    /**
     * Runs before every operation. submit checks amount totals and the payee accounts; save,
     * submit and comfirmsche check arrival amounts; payinvalid needs exactly one row and goes
     * through confirmations; refreshbalance checks the selected rows. Cancelling args stops the
     * operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String opKey = source.getOperateKey();
        IDataModel model = this.getModel();
        DynamicObjectCollection payApplyEntry = model.getEntryEntity("cas_payapplyentry");
        DynamicObjectCollection payInfoEntry = model.getEntryEntity("cas_payinfo");
        // For submit, the header total must equal the sum of the apply-row amounts and also the
        // sum of the pay-row amounts, leaving out cancelled rows; any mismatch cancels.
        if ("submit".equals(opKey)) {
            //申请明细金额 = 单据上收款总额
            BigDecimal payeeamount = model.getDataEntity().getBigDecimal("payeeamount");
            BigDecimal e_payeeamount = BigDecimal.ZERO;
            for (DynamicObject payApply : payApplyEntry) {
                e_payeeamount = e_payeeamount.add(payApply.getBigDecimal("e_payeeamount"));
            }
            if (payeeamount.compareTo(e_payeeamount) != 0) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s\u7533\u8bf7\u660e\u7ec6\u6536\u6b3e\u91d1\u989d\u5408\u8ba1\u5e94\u7b49\u4e8e\u6536\u6b3e\u603b\u989d\u3002", "PayApplyEntryEdit_13", "fi-cas-formplugin"), ""));
                args.setCancel(true);
                return;
            }
            //付款明细金额之和必须等于申请单金额
            BigDecimal entry_payeeamount = BigDecimal.ZERO;
            // The cancelled-status rows are filtered out before summing, so rows cancelled earlier
            // do not count towards the total.
            for (DynamicObject payInfo : payInfoEntry.stream().filter(item -> {
                if (PayStatusEnum.CLANCEL.getValue().equals(item.getString("entry_paystatus"))) {
                    return false;
                } else {
                    return true;
                }
            }).collect(Collectors.toList())) {
                entry_payeeamount = entry_payeeamount.add(payInfo.getBigDecimal("entry_payeeamount"));
            }
            if (payeeamount.compareTo(entry_payeeamount) != 0) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s\u4ed8\u6b3e\u660e\u7ec6\u6536\u6b3e\u91d1\u989d\u5408\u8ba1\u5fc5\u987b\u7b49\u4e8e\u6536\u6b3e\u603b\u989d", "PayApplyEntryEdit_14", "fi-cas-formplugin"), ""));
                args.setCancel(true);
                return;
            }
            // 校验收款账号是否存在
            checkPayeeAndAcc(args, payApplyEntry, source);
        }
        // This block runs only when earlier checks left the operation uncancelled.
        // checkArrivalUnlockAmt throws for hard errors and returns the rows that need the user's
        // approval.
        if (!args.isCancel() && CFMARRIVALOP.contains(opKey)) {
            // 需用户确认的提示
            List<String> cfmArrivalMsgList = new ArrayList<>(0);
            // 到单金额校验
            cfmArrivalMsgList.addAll(checkArrivalUnlockAmt(payInfoEntry));
            // The pending operation key is cached so confirmCallBack knows what to re-invoke after
            // the user answers Yes.
            if (cfmArrivalMsgList.size() > 0) {
                // The first pass finds no true checkOpResult, so it shows the dialog and cancels;
                // on Yes, confirmCallBack sets the flag and re-invokes, and the second pass then
                // gets past this point.
                getPageCache().put("checkOp", opKey);
                // 校验不通过，提醒用户确认
                if (!Boolean.parseBoolean(getPageCache().get("checkOpResult"))) {
                    this.getView().showConfirm(String.join("\n", cfmArrivalMsgList), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CFMARRIVAL, this));
                    args.setCancel(true);
                    return;
                }
                // The flag is reset once used, so the next save or submit with the same
                // differences asks again.
                getPageCache().put("checkOpResult", Boolean.FALSE.toString());
            }
            // For save, the payee account check runs after the arrival check; for submit it
            // already ran in the submit block.
            if ("save".equals(opKey)) {
                // 校验收款账号是否存在
                checkPayeeAndAcc(args, payApplyEntry, source);
            }
        } else if ("payinvalid".equals(opKey)) {
            //请选择要拒付的数据
            EntryGrid payInfoGrid = this.getView().getControl("cas_payinfo");
            // Refusal works on a single pay row; zero or several selected rows show a tip and
            // cancel.
            if (payInfoGrid.getSelectRows().length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u62d2\u4ed8\u7684\u6570\u636e\u3002", "PayApplyEntryEdit_16", "fi-cas-formplugin"));
                args.setCancel(true);
            }
            // dealInvalid is called even when confirmInvalidPay has just cancelled; it does
            // nothing unless the confirmation flag is set, which happens only after every
            // confirmation step.
            if (!args.isCancel()) {
                // 拒付前先确认
                confirmInvalidPay(args, opKey);
                dealInvalid(source);
            }
        } else if ("refreshbalance".equals(opKey)) {
            // The refresh itself happens in afterDoOperation; this branch only checks the
            // selection and reports how many rows it will cover.
            EntryGrid entryEntity = this.getView().getControl("cas_payinfo");
            int[] selectRows = entryEntity.getSelectRows();
            // 请选择要执行的数据
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "PayApplyEntryEdit_7", "fi-cas-formplugin"));
                args.setCancel(true);
                return;
            }
            // 付款账号和币种的组合超过100个时提示
            Set<String> keySet = new HashSet<>(selectRows.length);
            //未更新行计数
            int noUpdateRowCount = 0;
            // Only rows in not-yet-paid status with both payer account and pay currency set count;
            // each distinct "account;currency" pair is one key. Example: three rows, two sharing
            // account 11 and currency 1 and unpaid, one paid: one key and a skip count of 1.
            for (int i : selectRows) {
                DynamicObject payerAccBank = (DynamicObject) getModel().getValue("entry_payeraccbank", i);
                DynamicObject currency = (DynamicObject) getModel().getValue("entry_paycurrency", i);
                String payStatus = (String) getModel().getValue("entry_paystatus", i);
                if (payerAccBank != null && currency != null && PayStatusEnum.NOTPAYING.getValue().equals(payStatus)) {
                    String payerAccBankId = String.valueOf(payerAccBank.getLong("id"));
                    String currencyId = String.valueOf(currency.getLong("id"));
                    keySet.add(payerAccBankId.concat(";").concat(currencyId));
                } else {
                    noUpdateRowCount++;
                }
            }
            // More than 100 distinct pairs cancel the refresh; so does having no usable pair at
            // all.
            if (keySet.size() > 100) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u8d26\u6237\u8fc7\u591a\u4f1a\u5bfc\u81f4\u66f4\u65b0\u65f6\u95f4\u8f83\u957f\uff0c\u56e0\u6b64\u7cfb\u7edf\u63a7\u5236\u6bcf\u6b21\u66f4\u65b0\u8d26\u6237\u6570\u91cf\uff08\u91cd\u590d\u8d26\u6237\u7b971\u4e2a\uff0c\u540c\u4e00\u8d26\u6237\u4e0d\u540c\u5e01\u79cd\u7b97\u591a\u4e2a\uff09\u4e0d\u8d85\u8fc7100\u4e2a\uff0c\u8bf7\u9009\u62e9\u4e0d\u8d85\u8fc7100\u4e2a\u8d26\u6237\u8fdb\u884c\u624b\u52a8\u5237\u65b0\u3002",
                        "PayApplyEntryEdit_8", "fi-cas-formplugin"));
                args.setCancel(true);
            } else if (keySet.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u4ed8\u6b3e\u660e\u7ec6\u7684\u201c\u4ed8\u6b3e\u8d26\u53f7\u201d\u6216\u201c\u4ed8\u6b3e\u5e01\u79cd\u201d\u4e3a\u7a7a\uff0c\u6216\u4ed8\u6b3e\u72b6\u6001\u975e\u672a\u4ed8\u6b3e\uff0c\u672a\u5237\u65b0\u5373\u65f6\u4f59\u989d\u3002",
                        "PayApplyEntryEdit_10", "fi-cas-formplugin"));
                args.setCancel(true);
            } else {
                // The result tip is shown before the refresh runs. In the example, the partial
                // message reports 2 rows refreshed and 1 skipped.
                if (noUpdateRowCount == 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("\u5373\u65f6\u4f59\u989d\u5237\u65b0\u6210\u529f\u3002", "PayApplyEntryEdit_32", "fi-cas-formplugin"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("\u6210\u529f\u5237\u65b0%1$d\u6761\u4ed8\u6b3e\u660e\u7ec6\uff0c\u5269\u4f59%2$d\u6761\u4ed8\u6b3e\u660e\u7ec6\u672a\u5237\u65b0\u5373\u65f6\u4f59\u989d\uff08\u201c\u4ed8\u6b3e\u8d26\u53f7\u201d\u6216\u201c\u5e01\u522b\u201d\u4e3a\u7a7a\u3001\u6216\u4ed8\u6b3e\u72b6\u6001\u4e0d\u662f\u672a\u4ed8\u6b3e\uff09\u3002", "CAS-E-160717",
                            "fi-cas-formplugin", selectRows.length - noUpdateRowCount, noUpdateRowCount));
                }
            }
        }

    }

    /**
     * 校验收款账号是否存在
     */
    private void checkPayeeAndAcc(BeforeDoOperationEventArgs args, DynamicObjectCollection payApplyEntry, FormOperate operate) {
        // 是否需要继续执行
        if (operate.getOption().containsVariable(CONTINUE_ACC_NOT_EXIST)) {
            return;
        }
        // Only apply rows whose payee type is company and which have both an account number and a
        // payee name are looked up; each row whose number finds no account adds its 1-based row
        // number to the message.
        List<String> accNotExistList = new ArrayList<>();
        for (int rowIndex = 0; rowIndex < payApplyEntry.size(); rowIndex++) {
            DynamicObject payApplyInfo = payApplyEntry.get(rowIndex);
            String accNumber = payApplyInfo.getString("e_payeeaccbanknum");
            // 收款人类型是公司时，校验收款账号在系统中是否存在，不存在则提示是否继续。
            boolean isCompany = AsstActTypeEnum.COMPANY.getValue().equals(payApplyInfo.get("e_payeetype"));
            // Blank account numbers or blank payee names are skipped, so such rows never trigger
            // the warning.
            if (isCompany && !StringUtils.isBlank(accNumber) && !StringUtils.isBlank(payApplyInfo.getString("e_payeename"))) {
                DynamicObject account = AccountBankHelper.getAccountByNumber(accNumber);
                if (account == null) {
                    accNotExistList.add(String.valueOf(rowIndex + 1));
                }
            }
        }
        if (!accNotExistList.isEmpty()) {
            // 收款人类型是公司，但是本单所录入的收款账号在系统中没有匹配到账户基础资料，请确认是否继续？
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(operate.getOperateKey(), this);
            // Row numbers are joined with commas into one message, for example "2,5" when the
            // second and fifth rows have unknown accounts.
            String errRows = String.join(",", accNotExistList);
            String msgFmt = ResManager.loadKDString("\u7b2c%s\u884c\uff0c\u6536\u6b3e\u4eba\u7c7b\u578b\u662f\u516c\u53f8\uff0c\u4f46\u662f\u672c\u5355\u6240\u5f55\u5165\u7684\u6536\u6b3e\u8d26\u53f7\u5728\u7cfb\u7edf\u4e2d\u6ca1\u6709\u5339\u914d\u5230\u8d26\u6237\u57fa\u7840\u8d44\u6599\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed\uff1f",
                    "PayApplyEntryEdit_23", "fi-cas-formplugin");
            // The dialog uses the operation key as callback id; confirmCallBack re-invokes save or
            // submit with CONTINUE_ACC_NOT_EXIST when the result is Yes, and the operation is
            // cancelled meanwhile.
            this.getView().showConfirm(String.format(msgFmt, errRows), MessageBoxOptions.OKCancel, callBackListener);
            args.setCancel(true);
        }
    }

    /**
     * 拒付前先确认
     */
    private void confirmInvalidPay(BeforeDoOperationEventArgs args, String opKey) {
        // Once the refusal is fully confirmed there is nothing to ask, so the method returns and
        // dealInvalid goes ahead.
        if (Boolean.parseBoolean(getPageCache().get(PAY_INVALID_CONFIRM_ACCOUNT))) {
            // 已经确认过,防止重复弹框
            return;
        }
        // The partial-payment flag decides whether a refusal amount must be asked for after the
        // Yes/No confirmation.
        boolean isPartPayment = (boolean) this.getModel().getValue("ispartpayment");
        IDataModel model = this.getModel();
        // 尚未确认时先弹出确认框
        if (!Boolean.parseBoolean(getPageCache().get(opKey))) {
            // First pass: the page cache has no true value under the operation key, so a Yes/No
            // confirm opens and the operation is cancelled; on Yes, confirmCallBack stores "true"
            // under the key and re-invokes payinvalid.
            this.getView().showConfirm(
                    ResManager.loadKDString("\u62d2\u4ed8\u540e\uff0c\u9009\u4e2d\u7684\u8bb0\u5f55\u5c06\u65e0\u6cd5\u6062\u590d\u3002\u786e\u5b9a\u8981\u62d2\u4ed8\u8be5\u8bb0\u5f55\u5417\uff1f",
                            "PayApplyEntryEdit_20", "fi-cas-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(opKey, this));
            args.setCancel(true);
        } else {
            // Second pass for a partially paid bill: both flags are reset, then the current pay
            // row is read and the amount form is opened. The operation is cancelled and resumes
            // only through the amount form's close callback.
            if (isPartPayment) {//部分付款
                getPageCache().put(opKey, Boolean.FALSE.toString());
                getPageCache().put(PAY_INVALID_CONFIRM_ACCOUNT, Boolean.FALSE.toString());
                DynamicObject cas_payinfo_sel = null;
                try {
                    int index = model.getEntryCurrentRowIndex("cas_payinfo");
                    cas_payinfo_sel = model.getEntryRowEntity("cas_payinfo", index);
                } catch (Exception e) {
                    log.error(e);
                }
                // 请选择要拒付的数据
                if (cas_payinfo_sel == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u62d2\u4ed8\u7684\u6570\u636e\u3002", "PayApplyEntryEdit_16", "fi-cas-formplugin"));
                    return;
                }
                // 收款金额-已锁定金额=余额，余额不为0时弹出拒付金额对话框
                BigDecimal recAmount = cas_payinfo_sel.getBigDecimal("entry_payeeamount");
                // The remaining balance is receipt amount minus locked amount. Example: receipt
                // 100, locked 100 gives 0, so the refusal is cancelled; receipt 100, locked 40
                // gives 60 and the amount form opens.
                BigDecimal lockedAmount = cas_payinfo_sel.getBigDecimal("entry_lockedamount");
                BigDecimal balance = recAmount.subtract(lockedAmount);
                if (BigDecimal.ZERO.compareTo(balance) == 0) {
                    // 拒付金额不足
                    this.getView().showTipNotification(ResManager.loadKDString("\u62d2\u4ed8\u91d1\u989d\u4e0d\u8db3\u3002", "PayApplyEntryEdit_22", "fi-cas-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // The amount form receives the receipt amount, locked amount and, when set, the
                // pay currency id, so it can check the amount entered against the balance.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("cas_payinvalid_amount");
                showParameter.setCustomParam("recAmount", recAmount);
                showParameter.setCustomParam("lockedAmount", lockedAmount);
                if (cas_payinfo_sel.getDynamicObject("entry_paycurrency") != null) {
                    showParameter.setCustomParam("payCurrency", cas_payinfo_sel.getDynamicObject("entry_paycurrency").getLong("id"));
                }
                showParameter.setCloseCallBack(new CloseCallBack(this, PAY_INVALID_AMOUNT_CALLBACK));
                // 以模态窗口打开
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                // Cancelled here, because the refusal continues only when the modal form returns
                // data and its callback re-invokes payinvalid.
                args.setCancel(true);
            } else {
                // Second pass without partial payment: the Yes is consumed and the confirmation
                // flag is set, so dealInvalid goes ahead in this same run.
                getPageCache().put(opKey, Boolean.FALSE.toString());
                getPageCache().put(PAY_INVALID_CONFIRM_ACCOUNT, Boolean.TRUE.toString());
            }
        }
    }

    /**
     * Runs after confirmInvalidPay in the same beforeDoOperation call. Unless the confirmation
     * flag is set, it returns; otherwise it clears the flag and passes the bill id and the
     * selected pay row id to the operation as JSON.
     */
    private void dealInvalid(FormOperate source) {
        // The flag being false means some confirmation step is still pending, so the operation
        // options are left untouched.
        if (!Boolean.parseBoolean(getPageCache().get(PAY_INVALID_CONFIRM_ACCOUNT))) {
            // 未确认拒付时不处理
            return;
        }
        IDataModel model = this.getModel();
        // The flag is cleared before any further work, so the next refusal starts again with the
        // confirm dialog.
        this.getPageCache().put(PAY_INVALID_CONFIRM_ACCOUNT, Boolean.FALSE.toString());
        DynamicObject cas_payinfo_sel = null;
        try {
            int index = model.getEntryCurrentRowIndex("cas_payinfo");
            // 选中的分录
            cas_payinfo_sel = model.getEntryRowEntity("cas_payinfo", index);
        } catch (Exception e) {
            log.error(e);
        }
        // 请选择要拒付的数据
        if (cas_payinfo_sel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u62d2\u4ed8\u7684\u6570\u636e\u3002", "PayApplyEntryEdit_16", "fi-cas-formplugin"));
            return;
        }
        boolean isPartPayment = (boolean) this.getModel().getValue("ispartpayment");
        // The map holds one entry: bill id to a single-element list with the pay row id, for
        // example {1001:[2002]}, serialized with fastjson into the pkValueMap option.
        Map<Long, List<Long>> pkValueMap = new HashMap<>(1);
        pkValueMap.put(model.getDataEntity().getLong("id"), Collections.singletonList(cas_payinfo_sel.getLong("id")));
        // The operation reads its targets from this option rather than from the grid selection.
        source.getOption().setVariableValue("pkValueMap", JSON.toJSONString(pkValueMap));
        // For partial payment, the invalidamount option is written back onto the option and
        // payApplyInvalid is set to "true".
        if (isPartPayment) {
            String invalidAmount = source.getOption().getVariableValue("invalidamount");
            source.getOption().setVariableValue("invalidamount", invalidAmount);
            source.getOption().setVariableValue("payApplyInvalid", "true");
        }
    }

    /**
     * arrivalunlockamt < payeeamount : 收款金额大于到单未锁定金额,不允许
     * arrivalunlockamt > payeeamount : 已选到单未锁定金额与收款金额不相等。请确认是否继续？
     *
     * @param payApplyEntry
     */
    public static List<String> checkArrivalUnlockAmt(DynamicObjectCollection payApplyEntry) {
        // 需弹窗提示的集合
        List<String> cfmArrivalMsgList = new ArrayList<>(0);
        // Two lists are kept: errMsgList for rows that cannot go ahead and cfmArrivalMsgList for
        // rows the user may approve. Only rows with an arrival settlement type and a non-zero
        // arrival id are checked.
        List<String> errMsgList = new ArrayList<>(0);
        // Example: with an unlocked amount of 100, a receipt of 120 is an error, 80 needs approval
        // and 100 passes without a message; row numbers in the messages are 1-based.
        for (int rowIndex = 0; rowIndex < payApplyEntry.size(); rowIndex++) {
            DynamicObject payEntry = payApplyEntry.get(rowIndex);
            DynamicObject settleType = payEntry.getDynamicObject("entry_settlementtype");
            // The arrival field is read as a long, and rows where it reads 0 are skipped by the
            // check below.
            Long arrivalno = payEntry.getLong("entry_arrivalno");
            BigDecimal arrivalunlockamt = payEntry.getBigDecimal("entry_arrivalunlockamt");
            BigDecimal payeeamount = payEntry.getBigDecimal("entry_payeeamount");
            // 结算方式是到单，并且已选到单，才进行校验。
            if (!isArrivalSettlement(settleType) || arrivalno == 0) {
                continue;
            }
            // A receipt above the unlocked amount is a hard error; an unlocked amount differing
            // from the receipt in the other direction goes to the list the user is asked about.
            if (payeeamount.compareTo(arrivalunlockamt) > 0) {
                errMsgList.add(String.format(ResManager.loadKDString("\u7b2c%s\u884c\uff0c\u6536\u6b3e\u91d1\u989d\u5927\u4e8e\u5230\u5355\u672a\u9501\u5b9a\u91d1\u989d\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "PayApplyEntryEdit_12", "fi-cas-formplugin"), rowIndex + 1));
            } else if (arrivalunlockamt.compareTo(payeeamount) != 0) {
                cfmArrivalMsgList.add(String.format(ResManager.loadKDString("\u7b2c%s\u884c\u3002\u5df2\u9009\u5230\u5355\u672a\u9501\u5b9a\u91d1\u989d\u4e0e\u6536\u6b3e\u91d1\u989d\u4e0d\u76f8\u7b49\u3002\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed\uff1f",
                        "PayApplyEntryEdit_11", "fi-cas-formplugin"), rowIndex + 1));
            }
        }
        // All errors are thrown together as one KDBizException, with one line per row, so approval
        // messages are dropped whenever any row has an error.
        if (errMsgList.size() > 0) {
            throw new KDBizException(String.join("\n", errMsgList.toArray(new String[errMsgList.size()])));
        }
        return cfmArrivalMsgList;
    }

    /**
     * refreshbalance refreshes the selected rows without checking the operation result; paysplit
     * and payinvalid act only on success. The arrival links are then rebuilt after save, submit,
     * audit and payinvalid, whatever their result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        IDataModel model = this.getModel();
        // The rows are read again from the grid selection, because beforeDoOperation only checked
        // them.
        if ("refreshbalance".equals(opKey)) {
            EntryGrid entryEntity = this.getView().getControl("cas_payinfo");
            int[] selectRows = entryEntity.getSelectRows();
            updateBalance(selectRows);
        } else if ("paysplit".equals(opKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            //付款明细拆分
            doPaySplit(model);
        } else if ("payinvalid".equals(opKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 拒付后刷新页面
            this.getView().invokeOperation("refresh");
        }
        // The link rebuild needs the bill id, which a new bill gets when it is saved.
        if (Arrays.asList("save", "submit", "audit", "payinvalid").contains(opKey)) {
            updateArrivalNoRation();
        }
    }

    /**
     * For each deleted apply row, the pay rows whose entry_applyid equals its e_splitid are
     * deleted too, and header status and draft row indexes are recomputed. This runs before the
     * apply rows themselves are removed, so their e_splitid can still be read.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        // Only deletions in the apply grid are handled; deleting pay rows directly does not
        // cascade.
        if ("cas_payapplyentry".equals(entryName)) {
            IDataModel model = this.getModel();
            DynamicObjectCollection payApplyEntry = model.getEntryEntity("cas_payapplyentry");
            DynamicObjectCollection payInfoEntry = model.getEntryEntity("cas_payinfo");
            //选中存在多行
            for (int index : e.getRowIndexs()) {
                // The apply rows are still present during this event, so the indexes from the
                // event point to the rows being deleted.
                DynamicObject payApply = payApplyEntry.get(index);
                // e_splitid is the link key; a pay row belongs to this apply row when its
                // entry_applyid compares equal to it.
                Long payApplyEntryId = payApply.getLong("e_splitid");
                // Pay row indexes are collected for one apply row at a time and deleted in one
                // call.
                List<Integer> deleteEntryRowsList = new ArrayList<>(10);
                // The pay grid is scanned in full, because the rows of one apply row need not be
                // next to each other, for example after a split adds rows at the end.
                for (int i = 0; i < payInfoEntry.size(); i++) {
                    Long applyId = (Long) model.getValue("entry_applyid", i);
                    if (payApplyEntryId.compareTo(applyId) == 0) {
                        //记录需删除的付款明细行
                        deleteEntryRowsList.add(i);
                        //清空付款明细的票据
                        DynamicObjectCollection draftInfos = payInfoEntry.get(i).getDynamicObjectCollection("entry_draftbill");
                        // The draft bills are cleared through the model before the row is deleted,
                        // so the change goes through the usual entry_draftbill handling.
                        if (EmptyUtil.isNoEmpty(draftInfos) && draftInfos.size() > 0) {
                            this.getModel().setValue("entry_draftbill", null, i);
                        }
                    }
                }
                // The collected indexes become an int array so all matching pay rows are deleted
                // in one call.
                int[] deleteEntryRowsArr = deleteEntryRowsList.stream().mapToInt(Integer::valueOf).toArray();
                model.deleteEntryRows("cas_payinfo", deleteEntryRowsArr);
                // The pay grid is read again after the delete, because the rows of the next
                // deleted apply row are located in the updated collection.
                payInfoEntry = model.getEntryEntity("cas_payinfo");
                // Header pay status and draft row indexes are recomputed after each deletion,
                // since the removed rows may have been the only ones with a given status or bill.
                updateHeadStatus(payInfoEntry);
                updatePayBillSrcindex(payInfoEntry);
            }
        }
    }

    /**
     * When an apply row is added, it gets a generated id, also stored as its e_splitid, and one
     * pay row is appended at the end of the pay grid linked to it through entry_applyid. The new
     * pay row takes the planned pay date, the default settlement type and payee data that depend
     * on the payment type's business type.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        // Rows added to the pay grid are not handled here; only new apply rows create pay rows.
        if ("cas_payapplyentry".equals(entryName)) {
            IDataModel model = this.getModel();
            DynamicObjectCollection payApplyEntry = model.getEntryEntity("cas_payapplyentry");
            DynamicObjectCollection payInfoEntry = model.getEntryEntity("cas_payinfo");
            // 获取默认结算方式
            DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
            // The id is generated here instead of on save, because the pay row needs the link
            // value at once, before the bill is saved.
            long payApplyBillEntryId = DB.genLongId("cas_payapplybill");
            // The row index comes from the first added row of the event.
            int row = e.getRowDataEntities()[0].getRowIndex();
            model.setValue("cas_payapplyentry.id", payApplyBillEntryId, row);
            model.setValue("e_splitid", payApplyBillEntryId, row);
            // The pay row is appended after the last existing row, and its returned index is used
            // for every value below.
            int[] appendEntryRow = model.appendEntryRow("cas_payinfo", payInfoEntry.size(), 1);
            model.setValue("entry_applyid", payApplyBillEntryId, appendEntryRow[0]);
            // The expected date is copied only when the header has a planned pay date.
            Object planPayDateObj = getModel().getValue("planpaydate");
            if (planPayDateObj != null) {
                model.setValue("entry_expectdate", planPayDateObj, appendEntryRow[0]);
            }
            // The default settlement type is set on every new pay row, so the settlement-type
            // logic in propertyChanged runs for it as well.
            model.setValue("entry_settlementtype", defaultSettleType, appendEntryRow[0]);
            //按付款类型的业务类型设置收款人信息
            DynamicObject paymentType = (DynamicObject) getModel().getValue("paymenttype");
            // The payee is filled in only when a payment type is chosen; other business types
            // leave the payee fields empty.
            if (Objects.nonNull(paymentType)) {
                // For same-entity transfer, the payee is the paying org itself, and the
                // institution code and name plus every FIELD_TEMPLE value come from the new apply
                // row.
                if (PayAndRecBizTypeEnum.TRANSFER_SAME.getValue().equals(paymentType.get("biztype"))) {
                    getModel().setValue("entry_payeetype", "bos_org", appendEntryRow[0]);
                    getModel().setValue("entry_payee", getModel().getValue("payorg"), appendEntryRow[0]);
                    getModel().setValue("entry_recinstitutioncode", getModel().getValue("e_institutioncode", row), appendEntryRow[0]);
                    getModel().setValue("entry_recinstitutionname", getModel().getValue("e_institutionname", row), appendEntryRow[0]);
                    List<String> templeKey = Arrays.asList(FIELD_TEMPLE);
                    // Each apply field named e_x is copied to the field entry_x. Example:
                    // e_payeename becomes entry_payeename. The values are written to the appended
                    // pay row.
                    for (String key : templeKey) {
                        String keyWithoutPrefix = key.substring(2);
                        model.setValue("entry_" + keyWithoutPrefix, payApplyEntry.get(row).get(key), appendEntryRow[0]);
                    }
                } else if (PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(paymentType.get("biztype")) || PayAndRecBizTypeEnum.FUNDS_ALLOCATE.getValue().equals(paymentType.get("biztype"))) {
                    //资金上划或资金调拨
                    getModel().setValue("entry_payeetype", "bos_org", appendEntryRow[0]);
                }
            }
            updateHeadStatus(payInfoEntry);
        }
    }

    /**
     * 更新到单与本单的关联关系
     */
    private void updateArrivalNoRation() {
        // All links between lc_arrival and this bill are deleted first, then recreated from the
        // pay rows, so arrivals removed from the rows lose their link.
        CasBotpHelper.deleteRation(DBRouteConst.TMC, "lc_arrival", new Long[0], Long.valueOf(getModel().getDataEntity().getLong("id")), true);
        // The true flag keeps arrivals on cancelled and refused rows, so their links are recreated
        // as well.
        List<Long> arrivalNoIds = getArrivalNoList(getModel().getEntryEntity("cas_payinfo"), true);
        if (arrivalNoIds.size() > 0) {
            CasBotpHelper.saveRelation("lc_arrival", arrivalNoIds,
                    getModel().getDataEntityType().getName(), Long.valueOf(getModel().getDataEntity().getLong("id")));
        }
    }

    /**
     * 获取款项单据的到单集合
     * isClancel为true时包含已取消及已拒付的明细
     */
    private List<Long> getArrivalNoList(DynamicObjectCollection payinfoCollection, boolean isClancel) {
        // Rows without an arrival id, or with id 0, are dropped. Cancelled or refused rows are
        // kept only when isClancel is true. Ids are deduplicated. Example: rows holding 5, 5
        // (cancelled), 7 (refused) and 0 give [5,7] with true and [5] with false.
        return payinfoCollection.stream().filter(item -> {
                    Long arrivalno = item.getLong("entry_arrivalno");
                    if (arrivalno != null && arrivalno != Long.parseLong("0")) {
                        if (PayStatusEnum.CLANCEL.getValue().equals(item.getString("entry_paystatus"))) {
                            //取消
                            return isClancel;
                        } else if (item.getBoolean("entry_invalid")) {
                            // 已拒付
                            return isClancel;
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
        ).map(item -> item.getLong("entry_arrivalno")).distinct().collect(Collectors.toList());
    }

    /**
     * 更新款项单状态
     */
    private void updateHeadStatus(DynamicObjectCollection payInfoEntry) {
        // With no pay rows left, the header reads not-yet-paid and the other three flags are not
        // touched.
        if (EmptyUtil.isEmpty(payInfoEntry)) {
            //分录为空，未付款
            this.getModel().setValue("paidstatus", PayApplyPayStatusEnum.NOTPAYING.getValue());
            return;
        }
        // PayApplyBillHelper derives the pay status, reversal flag, scheduling flag and
        // partial-pay flag from all pay rows, and each is written to its header field.
        PayApplyStatusResult result = PayApplyBillHelper.getHeadStatus(payInfoEntry);
        this.getModel().setValue("paidstatus", result.getPayStatus().getValue());
        //回冲单标记
        this.getModel().setValue("backbillflag", result.getBackBillFlag());
        //排款中标记
        this.getModel().setValue("partpaysche", result.getPartPaySchFlag());
        //部分付款
        this.getModel().setValue("partpay", result.getPartPayFlag());
    }

    /**
     * Maps each draft bill id to the Seq of the pay row holding it, then writes that Seq into
     * srcbillindex of each cas_draftinfo row. A draft row whose bill is on no pay row gets null;
     * if one bill is on two pay rows, the later row in the grid wins.
     */
    private void updatePayBillSrcindex(DynamicObjectCollection payInfoEntrys) {
        Map<Long, Integer> indexMap = new HashMap<>();
        if (EmptyUtil.isEmpty(payInfoEntrys)) {
            return;
        } else {
            // Only pay rows with draft bills add to the map.
            for (DynamicObject payInfoEntry : payInfoEntrys) {
                DynamicObjectCollection draftInfos = payInfoEntry.getDynamicObjectCollection("entry_draftbill");
                if (EmptyUtil.isNoEmpty(draftInfos) && draftInfos.size() > 0) {
                    for (DynamicObject draftInfo : draftInfos) {
                        // fbasedataid is the referenced draft bill inside the multi-select value;
                        // its id is the key used to match cas_draftinfo rows.
                        Long id = draftInfo.getDynamicObject("fbasedataid").getLong("id");
                        Integer seq = payInfoEntry.getInt("Seq");
                        indexMap.put(id, seq);
                    }
                }
            }
        }
        // The values are written on the row entities with set, not with model.setValue.
        DynamicObjectCollection draftInfos = this.getModel().getEntryEntity("cas_draftinfo");
        if (EmptyUtil.isNoEmpty(draftInfos) && draftInfos.size() > 0) {
            for (DynamicObject draftInfo : draftInfos) {
                Long id = draftInfo.getDynamicObject("draftbillinfo").getLong("id");
                draftInfo.set("srcbillindex", indexMap.get(id));
            }
        }
    }

    /**
     * 付款明细的拆分操作
     *
     * @param model
     */
    private void doPaySplit(IDataModel model) {
        //拆分
        EntryGrid payInfoGrid = this.getView().getControl("cas_payinfo");
        // Exactly one selected row is required; with none or several, a tip is shown and nothing
        // opens.
        int[] selectRows = payInfoGrid.getSelectRows();
        // The checks below run in order: not-yet-paid status, not refused, settlement type not
        // DCEP, and then, against the stored bill, the linked apply row not being in
        // receipt-change status.
        if (selectRows.length != 1) {
            //请选择一行数据进行拆分操作
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u8fdb\u884c\u62c6\u5206\u64cd\u4f5c", "PayApplyEntryEdit_2", "fi-cas-formplugin"));
        } else {
            int index = selectRows[0];
            DynamicObject cas_payinfo_sel = model.getEntryRowEntity("cas_payinfo", index);
            DynamicObject paySettlement = cas_payinfo_sel.getDynamicObject("entry_settlementtype");
            // A row that has been scheduled or pushed to a payment no longer has not-yet-paid
            // status, and splitting it is refused.
            if (!PayStatusEnum.NOTPAYING.getValue().equals(cas_payinfo_sel.getString("entry_paystatus"))) {
                //所选“付款明细”已完成“排款”或者“下推付款”，不允许拆分。
                this.getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u201c\u4ed8\u6b3e\u660e\u7ec6\u201d\u5df2\u5b8c\u6210\u201c\u6392\u6b3e\u201d\u6216\u8005\u201c\u4e0b\u63a8\u4ed8\u6b3e\u201d\uff0c\u4e0d\u5141\u8bb8\u62c6\u5206\u3002", "PayApplyEntryEdit_3", "fi-cas-formplugin"));
            } else if (cas_payinfo_sel.getBoolean("entry_invalid")) {
                this.getView().showTipNotification(ResManager.loadKDString("\u4ed8\u6b3e\u660e\u7ec6\u5df2\u62d2\u4ed8\uff0c\u65e0\u6cd5\u62c6\u5206\u3002", "PayApplyEntryEdit_21", "fi-cas-formplugin"));
            } else if (EmptyUtil.isNoEmpty(paySettlement) && SettleMentTypeEnum.DCEP.getValue().equals(paySettlement.getString("settlementtype"))) {
                this.getView().showTipNotification(ResManager.loadKDString("\u7ed3\u7b97\u65b9\u5f0f\u7684\u7c7b\u522b\u4e3a\u6570\u5e01\u94b1\u5305\u65f6\uff0c\u4e0d\u5141\u8bb8\u62c6\u5206\u4ed8\u6b3e\u660e\u7ec6\u3002", "PayApplyEntryEdit_24", "fi-cas-formplugin"));
            } else {
                // entry_applyid is read as a string, so it can be compared with the stored
                // e_splitid values, which are also read as strings.
                String entry_applyid = cas_payinfo_sel.getString("entry_applyid");
                // The change status is read from the stored bill rather than the form, with only
                // the two fields needed loaded.
                DynamicObject payApply = BusinessDataServiceHelper.loadSingle("cas_payapplybill", "cas_payapplyentry.e_chgstatus,cas_payapplyentry.e_splitid", new QFilter[]{new QFilter("id", "=", model.getValue("id"))});
                String errMsg = null;
                if (payApply != null) {
                    DynamicObjectCollection cas_payapplyentrys = payApply.getDynamicObjectCollection("cas_payapplyentry");
                    // The first apply row that matches and is in change status sets the error and
                    // ends the loop.
                    for (DynamicObject cas_payapplyentry : cas_payapplyentrys) {
                        if (entry_applyid.equals(cas_payapplyentry.getString("e_splitid"))
                                && PayApplyRecChgStatusEnum.CHGING.getValue().equals(cas_payapplyentry.getString("e_chgstatus"))) {
                            errMsg = ResManager.loadKDString("\u6240\u9009\u201c\u4ed8\u6b3e\u660e\u7ec6\u201d\u5bf9\u5e94\u7684\u201c\u7533\u8bf7\u660e\u7ec6\u201d\u6b63\u5728\u8fdb\u884c\u201c\u6536\u6b3e\u4fe1\u606f\u53d8\u66f4\u201d\uff0c\u4e0d\u5141\u8bb8\u62c6\u5206\u3002",
                                    "PayApplyEntryEdit_4", "fi-cas-formplugin");
                            break;
                        }
                    }
                }
                if (errMsg != null) {
                    this.getView().showErrorNotification(errMsg);
                } else {
                    // A row without a pk gets a generated id before the split form opens, so the
                    // rows returned after the split can be matched to it.
                    Long pkValue = (Long) cas_payinfo_sel.getPkValue();
                    if (EmptyUtil.isEmpty(pkValue)) {
                        //为了保存后的匹配，在拆分之前先生成分录ID
                        long cas_payinfoentryid = DB.genLongId("cas_payinfo");
                        model.setValue("cas_payinfo.id", cas_payinfoentryid, index);
                        pkValue = cas_payinfoentryid;
                    }
                    // The whole bill is serialized and passed to the split form together with the
                    // row pk and its apply id; the form opens modally in edit status.
                    DynamicObject bill = model.getDataEntity();
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("cas_payapplybill_paysplit");
                    showParameter.setAppId("cas");
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.setCustomParam(PKVALUE, pkValue);
                    // SerializeHelper turns the bill into a string custom parameter, and
                    // doPaysplitCallback turns the returned rows back into an object with the
                    // matching deserializer.
                    showParameter.setCustomParam(BILL, SerializeHelper.serializeDynamicObj(bill));
                    showParameter.setCustomParam("entry_applyid", entry_applyid);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "paysplit_callback"));
                    // 以模态窗口打开
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * Routes each closed child form by its action id: the split form, the arrival picker, the
     * letter-of-credit picker and the refusal amount form. Each branch checks for returned data
     * before using it.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The split result is merged only when the returned map is non-empty; closing the form
        // without data changes nothing.
        if ("paysplit_callback".equals(actionId)) {
            Map<String, Object> params = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (params != null && params.size() > 0) {
                IDataModel model = this.getModel();
                doPaysplitCallback(model, params);
            }
        } else if (StringUtils.equals(actionId, "settletnumber")) {
            //到单结算方式回调
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // The first selected arrival is written to the pay row whose pk was cached when the
            // picker opened, and propertyChanged on entry_arrivalno then fills in the settlement
            // number and unlocked amount.
            if (EmptyUtil.isNoEmpty(rows)) {
                setEntryArrivalNo(this.getModel(), "cas_payinfo", getPageCache().get(PKVALUE),
                        rows.get(0).getPrimaryKeyValue());
            }
        } else if (StringUtils.equals(actionId, "creditopen_settletnumber")) {
            //信用证开立结算方式回调
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

            if (EmptyUtil.isNoEmpty(rows)) {
                // Only the first selected letter of credit is used. Its bill number, not its
                // credit number, goes into the settlement number of the first selected pay row.
                Object pKValue = rows.get(0).getPrimaryKeyValue();
                // 信用证业务单证编号
                DynamicObject lcInfo = QueryServiceHelper.queryOne("lc_lettercredit", "id,billno,creditno", new QFilter[]{new QFilter("id", "=", pKValue)});
                EntryGrid payInfoGrid = this.getView().getControl("cas_payinfo");
                // The grid selection is read at callback time, so the number goes to the row
                // selected now.
                int[] selectRows = payInfoGrid.getSelectRows();
                int index = selectRows[0];
                this.getModel().setValue("entry_settletnumber", lcInfo.getString("billno"), index);
            }
        } else if (PAY_INVALID_AMOUNT_CALLBACK.equals(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // Returned data means the amount was confirmed: the confirmation flag is set and
            // payinvalid is re-invoked with the amount as an option, so confirmInvalidPay returns
            // at once and dealInvalid goes ahead.
            if (data != null) {
                getPageCache().put(PAY_INVALID_CONFIRM_ACCOUNT, Boolean.TRUE.toString());
                BigDecimal invalidAmount = (BigDecimal) data.get("invalidAmount");
                OperateOption option = OperateOption.create();
                option.setVariableValue("invalidAmount", String.valueOf(invalidAmount));
                this.getView().invokeOperation("payinvalid", option);
            } else {
                // Closed without data: both refusal flags are cleared, so the next refusal starts
                // with the Yes/No dialog again.
                getPageCache().put(PAY_INVALID_CONFIRM_ACCOUNT, Boolean.FALSE.toString());
                getPageCache().put("payinvalid", Boolean.FALSE.toString());
            }
        }
    }

    /**
     * 按分录主键设置到单
     */
    public static void setEntryArrivalNo(IDataModel model, String entryEntityName,
                                         String pkValue, Object setValue) {
        // Each row whose pk, as a string, equals pkValue gets the value. A null pkValue matches no
        // row, because String.equals(null) is false.
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryEntityName);
        if (entryEntity != null && entryEntity.size() > 0) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject item = entryEntity.get(i);
                if (null != item) {
                    // Rows without a pk, such as new unsaved rows, are skipped.
                    if (item.getPkValue() != null && item.getPkValue().toString().equals(pkValue)) {
                        model.setValue("entry_arrivalno", setValue, i);
                    }
                }
            }
        }
    }

    /**
     * 确认框回调
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Each answer is dispatched by callback id. Only Yes leads anywhere: it sets the matching
        // flag or option and re-invokes the operation. Any other answer leaves the flags as they
        // are, so the next attempt asks again.
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // The cached operation key is checked against CFMARRIVALOP before it is re-invoked, so
        // only save, submit or comfirmsche can be started from this dialog.
        if (CFMARRIVAL.equals(id) && MessageBoxResult.Yes == res) {
            // checkOpResult set to true lets the re-invoked operation get past the arrival dialog
            // once; beforeDoOperation resets it afterwards.
            if (CFMARRIVALOP.contains(getPageCache().get("checkOp"))) {
                getPageCache().put("checkOpResult", Boolean.TRUE.toString());
                this.getView().invokeOperation(getPageCache().get("checkOp"));
            }
        } else if ("payinvalid".equals(id) && MessageBoxResult.Yes == res) {
            // Storing "true" under "payinvalid" moves confirmInvalidPay to its second stage on the
            // re-invoked run.
            getPageCache().put(id, Boolean.TRUE.toString());
            this.getView().invokeOperation(id);
        } else if (("save".equals(id) || "submit".equals(id)) && MessageBoxResult.Yes == res) {
            // The re-invoked save or submit carries CONTINUE_ACC_NOT_EXIST, so checkPayeeAndAcc
            // skips the account check it already warned about.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(CONTINUE_ACC_NOT_EXIST, "1");
            this.getView().invokeOperation(id, operateOption);
        }
    }


    /**
     * Merges the split form's result into the pay grid. Returned rows in not-yet-paid status
     * update the existing rows with the same pk or are added as new rows; unpaid rows of the same
     * apply row that were not returned are deleted. The bill is then saved and refreshed.
     */
    private void doPaysplitCallback(IDataModel model, Map<String, Object> params) {
        String splitbill_str = (String) params.get("splitbill");
        DynamicObject splitbill = SerializeHelper.deserializeDynamicObj("cas_payapplybill_paysplit", splitbill_str);
        DynamicObjectCollection splitPayInfos = (DynamicObjectCollection) splitbill.get("cas_payinfo");
        // Only returned rows in not-yet-paid status are merged; other returned rows are ignored.
        DynamicObjectCollection cas_payinfos_dosplit = new DynamicObjectCollection();
        List<Object> casPayinfoAddPks = new ArrayList<>();
        splitPayInfos.forEach(entity -> {
            if (PayStatusEnum.NOTPAYING.getValue().equals(entity.getString("entry_paystatus"))) {
                cas_payinfos_dosplit.add(entity);
                casPayinfoAddPks.add(entity.getPkValue());
            }
        });
        // Nothing is changed, saved or refreshed when no unpaid row came back.
        if (cas_payinfos_dosplit.size() > 0) {
            String entryapplyid = (String) params.get("entry_applyid");
            DynamicObjectCollection cas_payinfos = model.getEntryEntity("cas_payinfo");
            // The sets of pks are derived like this: existing {1,2,3} and returned {2,4} give
            // update {2}, add {4} and delete candidates {1,3}. Deletion below also needs the same
            // apply id and unpaid status, so row 1 survives if it belongs to another apply row.
            List<Object> casPayinfoUpdataPks = new ArrayList<>();
            //原有的款项单分录ID集合
            cas_payinfos.forEach(casPayinfo -> casPayinfoUpdataPks.add(casPayinfo.getPkValue()));
            //需要全部删除的分录id
            List<Object> casPayinfoDelPks = new ArrayList<>(casPayinfoUpdataPks);
            //需要修改的分录id
            casPayinfoUpdataPks.retainAll(casPayinfoAddPks);
            //新增的分录id
            casPayinfoAddPks.removeAll(casPayinfoDelPks);
            //真正需要删除的分录id
            casPayinfoDelPks.removeAll(casPayinfoUpdataPks);
            //选中行的收款人
            DynamicObject selectEntryPayee = null;
            // The payee of the selected row is read before any row is added, and each new row
            // takes it.
            EntryGrid entryGrid = (EntryGrid) this.getControl("cas_payinfo");
            int[] selectRows = entryGrid.getSelectRows();
            // With no selected row, new rows get a null payee.
            if (ArrayUtils.isNotEmpty(selectRows)) {
                selectEntryPayee = cas_payinfos.get(selectRows[0]).getDynamicObject("entry_payee");
            }
            // Existing rows are updated at their current index and new rows are created at the
            // end, each filled through setCasPayInfo.
            for (DynamicObject cas_payinfo_dosplit : cas_payinfos_dosplit) {
                // A returned pk not in the add set belongs to an existing row, which is found by
                // pk and updated in place.
                if (!casPayinfoAddPks.contains(cas_payinfo_dosplit.getPkValue())) {
                    for (int i = 0; i < cas_payinfos.size(); i++) {
                        DynamicObject cas_payinfo = cas_payinfos.get(i);
                        if (cas_payinfo.getPkValue().equals(cas_payinfo_dosplit.getPkValue())) {
                            setCasPayInfo(model, cas_payinfo_dosplit, entryapplyid, i);
                            break;
                        }
                    }
                } else {
                    // createNewEntryRow gives the index of the new row, which setCasPayInfo fills
                    // in, including the returned pk as the row id.
                    int index = model.createNewEntryRow("cas_payinfo");
                    setCasPayInfo(model, cas_payinfo_dosplit, entryapplyid, index);
                    //新增行的收款人与选中行一致
                    model.setValue("entry_payee", selectEntryPayee, index);
                }
                // The grid view is refreshed after each merged row.
                this.getView().updateView("cas_payinfo");
            }
            // The grid is walked from the end, so deleting a row does not shift the indexes of
            // rows not yet visited.
            for (int i = cas_payinfos.size(); i > 0; i--) {
                DynamicObject cas_payinfo = cas_payinfos.get(i - 1);
                // 还在未付款状态的才删
                if (entryapplyid.equals(cas_payinfo.getString("entry_applyid")) && PayStatusEnum.NOTPAYING.getValue().equals(cas_payinfo.getString("entry_paystatus"))) {
                    // Only rows of the split apply row that are still unpaid and not returned by
                    // the split form are deleted.
                    if (casPayinfoDelPks.contains(cas_payinfo.getPkValue())) {
                        try {
                            //重新获取付款明细分录
                            DynamicObjectCollection entrys = (DynamicObjectCollection) model.getValue("cas_payinfo");
                            int indexEntry = i - 1;
                            DynamicObject entry = entrys.get(indexEntry);
                            String entry_settletnumber = entry.getString("entry_settletnumber");
                            // When the row has a settlement number, cas_draftinfo rows for that
                            // draft number and this pay row are removed first.
                            if (EmptyUtil.isNoEmpty(entry_settletnumber)) {
                                //删除被拆掉分录关联的票据明细
                                DynamicObjectCollection draftEntrys = this.getModel().getEntryEntity("cas_draftinfo");
                                if (EmptyUtil.isNoEmpty(draftEntrys)) {
                                    for (int j = 0; j < draftEntrys.size(); j++) {
                                        DynamicObject draftEntry = draftEntrys.get(j);
                                        DynamicObject draft = draftEntry.getDynamicObject("draftbillinfo");
                                        if (null != draft) {
                                            String draftBillno = draft.getString("draftbillno");
                                            long srcbillid = draftEntry.getLong("srcbillid");
                                            // A draft row is matched by srcbillid equal to the pay
                                            // row id when srcbillid is set; otherwise by
                                            // srcbillindex equal to i, the row's 1-based position,
                                            // which is the same numbering as the Seq stored by
                                            // updatePayBillSrcindex.
                                            if (EmptyUtil.isNoEmpty(srcbillid)) {
                                                long entryId = cas_payinfo.getLong("id");
                                                if (srcbillid == entryId && entry_settletnumber.equals(draftBillno)) {
                                                    model.deleteEntryRow("cas_draftinfo", j);
                                                }
                                            } else {
                                                // srcbillindex holds the pay row's Seq from
                                                // updatePayBillSrcindex.
                                                int draftScrIndex = draftEntry.getInt("srcbillindex");
                                                if (i == draftScrIndex && entry_settletnumber.equals(draftBillno)) {
                                                    model.deleteEntryRow("cas_draftinfo", j);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Any failure while deleting one row is logged and the loop goes on
                            // with the rest.
                            model.deleteEntryRow("cas_payinfo", indexEntry);
                        } catch (Exception e) {
                            log.error(e);
                        }
                    }
                }
            }
            // The grid is refreshed once more after the deletions, then save and refresh are
            // invoked in that order. For a bill in ADDNEW status, the entryPkValue option is not
            // set.
            this.getView().updateView("cas_payinfo");
            //保存
            OperateOption option = OperateOption.create();
            //新增状态下拆分时没有pk主键
            if (!this.getView().getFormShowParameter().getStatus().toString().equals("ADDNEW")) {
                option.setVariableValue("entryPkValue", (String) params.get(PKVALUE));
            }
            // The merged rows are saved at once, so the split is stored without a separate save by
            // the user; the refresh then reloads the stored bill.
            this.getView().invokeOperation("save", option);
            this.getView().invokeOperation("refresh");
        }
    }

    // 拆分时单独处理的差异币种相关字段
    private static String[] DIFF_PAY_PROPS = new String[]{
            "entry_isdiffcur",
            "entry_paycurrency",
            "entry_exratetable",
            "entry_exratedate",
            "entry_exchangerate",
            "entry_payamount",
            "entry_quotation"
    };

    /**
     * Copies one returned split row into the pay row at index. Generic properties come first, then
     * key fields set one by one, then the payment channel, and last the differing-currency fields
     * and extension fields, written between beginInit and endInit.
     */
    private void setCasPayInfo(IDataModel model, DynamicObject caspayinfo, String entryapplyid, int index) {
        //特殊处理的就不在同步了
        Set<String> entryPropertyS = EntityPropertyHelper.getEntryPropertys("cas_payapplybill", "cas_payinfo");
        // Properties listed in DIFF_PAY_PROPS are left out of the generic copy and written later
        // inside the init block.
        List<String> diffPayPropsList = Arrays.asList(DIFF_PAY_PROPS);
        // The property list is the full cas_payinfo field set of cas_payapplybill, so the generic
        // copy covers every pay-row field the bill defines.
        for (String entryProperty : entryPropertyS) {
            if (diffPayPropsList.contains(entryProperty)) {
                continue;
            }
            // Fields the model cannot set are skipped, so one unsuitable field does not stop the
            // copy.
            try {
                model.setValue(entryProperty, caspayinfo.get(entryProperty), index);
            } catch (Exception e) {
                // 忽略无法赋值的字段
            }
        }
        // The id and apply id are set explicitly after the generic copy, so the row keeps the
        // split row's pk and the link to its apply row.
        model.setValue("cas_payinfo.id", caspayinfo.getPkValue(), index);
        model.setValue("entry_applyid", Long.valueOf(entryapplyid), index);
        model.setValue("entry_settlementtype", caspayinfo.get("entry_settlementtype"), index);
        model.setValue("entry_paycurrency", caspayinfo.get("entry_paycurrency"), index);
        model.setValue("entry_payeraccbank", caspayinfo.get("entry_payeraccbank"), index);
        model.setValue("entry_draftbill", caspayinfo.get("entry_draftbill"), index);
        model.setValue("entry_arrivalno", caspayinfo.get("entry_arrivalno"), index);
        //根据付款账号设置收付渠道
        DynamicObject payeraccbank = (DynamicObject) caspayinfo.get("entry_payeraccbank");
        // With a payer account, the channel choices and default are computed first; the split
        // row's own channel is then written on top of that default.
        if (payeraccbank != null) {
            setPaymentChannelValue(payeraccbank, index);
        }
        // The channel is set after setPaymentChannelValue, so the split form's choice wins over
        // the default computed from the account.
        model.setValue("entry_paymentchannel", caspayinfo.get("entry_paymentchannel"), index);
        // 初始化模式下赋值差异币种相关字段，避免被联动覆盖
        this.getModel().beginInit();
        model.setValue("entry_isdiffcur", caspayinfo.get("entry_isdiffcur"), index);
        model.setValue("entry_exratetable", caspayinfo.get("entry_exratetable"), index);
        model.setValue("entry_exratedate", caspayinfo.get("entry_exratedate"), index);
        model.setValue("entry_exchangerate", caspayinfo.get("entry_exchangerate"), index);
        model.setValue("entry_payamount", caspayinfo.get("entry_payamount"), index);
        model.setValue("entry_quotation", caspayinfo.get("entry_quotation"), index);
        //拆分时同步扩展字段
        setExtFieldBySplitPayInfoEntry(model, caspayinfo, index);
        // endInit closes the block opened before the differing-currency fields; beginInit and
        // endInit must stay paired.
        this.getModel().endInit();
    }

    /**
     * Clears the data-changed flag after data binding, so values written while the form loads do
     * not mark the bill as modified.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Without this reset, values set while the form loads would leave the bill marked as
        // changed.
        this.getModel().setDataChanged(false);
    }

    /**
     * For a new bill whose first apply row has no pk yet, generates one id and stores it as that
     * row's id and e_splitid and as entry_applyid of pay row 0, linking the first pair. It then
     * sets the draft-total and unlocked-amount column visibility.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        DynamicObjectCollection payApplyEntity = model.getEntryEntity("cas_payapplyentry");
        // A bill with no apply rows returns at once, so the visibility setup below is skipped as
        // well.
        if (EmptyUtil.isEmpty(payApplyEntity)) {
            return;
        } else {
            DynamicObject payApplyBill = payApplyEntity.get(0);
            Long pkValue = (Long) payApplyBill.getPkValue();
            // Rows that already have a pk keep their existing link.
            if (EmptyUtil.isEmpty(pkValue)) {
                long payApplyBillEntryId = DB.genLongId("cas_payapplybill");
                model.setValue("cas_payapplyentry.id", payApplyBillEntryId, 0);
                model.setValue("e_splitid", payApplyBillEntryId, 0);
                // Pay row 0 is assumed to be the first apply row's pay row, which gets the same id
                // as the apply row.
                model.setValue("entry_applyid", payApplyBillEntryId, 0);
            }
        }
        // The column visibility depends on the settlement types on the pay rows; see
        // initDraftAmtTotal and initArrivalUnlockAmt.
        this.initDraftAmtTotal(this.getView());
        this.initArrivalUnlockAmt(this.getView());
    }

    /**
     * Dispatches each field change. The row index is taken from the first change only. Mirrored
     * apply fields are pushed to the linked pay rows; pay-row fields update dependent fields on
     * the same row, and some header fields update every pay row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change's row is used, so a batch change affecting several rows is handled
        // for its first row alone.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        List<String> templeKey = Arrays.asList(FIELD_TEMPLE);
        IDataModel model = this.getModel();
        // The extension-field map is read from the page cache or loaded once, before the check
        // that uses it.
        Map<String, String> extFieldMap = getExtFields();
        // Both FIELD_TEMPLE fields and configured extension fields are pushed to every pay row
        // linked to the changed apply row.
        if (templeKey.contains(fieldKey) || extFieldMap.containsKey(fieldKey)) {
            changedEntryPayInfo(fieldKey, rowIndex, extFieldMap);
        }
        // A payer account with no settlement type, or a cleared account, clears the account itself
        // along with balance, time, bank, channel and institution fields. Otherwise bank and
        // channel come from the account and the balance is refreshed for this row.
        if ("entry_payeraccbank".equals(fieldKey)) {
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            DynamicObject settleMentType = (DynamicObject) this.getModel().getValue("entry_settlementtype", rowIndex);
            // With no settlement type the account cannot stay, so it is cleared even when a value
            // was just chosen.
            if (EmptyUtil.isEmpty(settleMentType) || EmptyUtil.isEmpty(newValue)) {
                getModel().setValue("entry_payeraccbank", null, rowIndex);
                getModel().setValue("entry_balance", 0, rowIndex);
                getModel().setValue("entry_lastmodifytime", null, rowIndex);
                getModel().setValue("entry_payerbank", null, rowIndex);
                getModel().setValue("entry_paymentchannel", null, rowIndex);
                getModel().setValue("entry_payinstitutioncode", null, rowIndex);
                getModel().setValue("entry_payinstitutionname", null, rowIndex);
            } else {
                // The account's bank becomes the payer bank and the channel is chosen from the
                // account's capabilities before the balance refresh.
                DynamicObject bank = (DynamicObject) newValue.get("bank");
                setPaymentChannelValue(newValue, rowIndex);
                getModel().setValue("entry_payerbank", bank, rowIndex);
                // The balance refresh runs only for this one row.
                updateBalance(new int[]{rowIndex});
            }
        } else if ("planpaydate".equals(fieldKey)) {
            // A new planned pay date is copied to every pay row's expected date.
            DynamicObjectCollection payInfoEntry = model.getEntryEntity("cas_payinfo");
            if (!payInfoEntry.isEmpty()) {
                Object newValue = changeData[0].getNewValue();
                for (int i = 0; i < payInfoEntry.size(); i++) {
                    model.setValue("entry_expectdate", newValue, i);
                }
            }
        } else if ("entry_payeebank".equals(fieldKey)) {
            // The payee bank's codes are copied into the row's receiving-bank code fields, or all
            // four are cleared when the bank is removed.
            DynamicObject payeeBank = (DynamicObject) model.getValue("entry_payeebank", rowIndex);
            if (EmptyUtil.isEmpty(payeeBank)) {
                getModel().setValue("entry_recbanknumber", null, rowIndex);
                getModel().setValue("entry_recswiftcode", null, rowIndex);
                getModel().setValue("entry_recroutingnum", null, rowIndex);
                getModel().setValue("entry_recothercode", null, rowIndex);
            } else {
                getModel().setValue("entry_recbanknumber", payeeBank.get("union_number"), rowIndex);
                getModel().setValue("entry_recswiftcode", payeeBank.get("swift_code"), rowIndex);
                getModel().setValue("entry_recroutingnum", payeeBank.get("routingnum"), rowIndex);
                getModel().setValue("entry_recothercode", payeeBank.get("other_code"), rowIndex);
            }
        } else if ("entry_settlementtype".equals(fieldKey)) {
            //结算方式变更
            DynamicObject oldValue = (DynamicObject) changeData[0].getOldValue();
            // The new settlement type first resets channel choices and draft-column visibility;
            // the clearing below needs both the old and the new value.
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            // PaymentChannelHelper reinitializes the channel for the new settlement type and the
            // row's payer account.
            PaymentChannelHelper.initPaymentChannel(rowIndex, newValue,
                    (DynamicObject) getModel().getValue("entry_payeraccbank", rowIndex), this.getView());
            // Draft-column visibility is recomputed before the early return, so it is updated even
            // when the old or new value is empty.
            initDraftAmtTotal(this.getView());
            // When the old or new value is empty, the checks below are skipped, including the
            // unlocked-amount visibility at the end.
            if (EmptyUtil.isEmpty(newValue) || EmptyUtil.isEmpty(oldValue)) {
                return;
            }
            String oldType = (String) oldValue.get("settlementtype");
            String newType = (String) newValue.get("settlementtype");
            // Switching into or out of the VIRTUAL type clears the payer account, bank, balance
            // and time; changes between two other types keep them.
            if (!oldType.equals(newType)
                    && (SettleMentTypeEnum.VIRTUAL.getValue().equals(oldType)
                    || SettleMentTypeEnum.VIRTUAL.getValue().equals(newType))) {
                getModel().setValue("entry_payeraccbank", null, rowIndex);
                getModel().setValue("entry_payerbank", null, rowIndex);
                getModel().setValue("entry_balance", null, rowIndex);
                getModel().setValue("entry_lastmodifytime", null, rowIndex);
            }
            // 切换票据或到单的结算方式，清空之前选择过的票据或到单信息
            if (isDraftbillSettlement(oldValue) != isDraftbillSettlement(newValue)) {
                // Moving between draft and non-draft types clears the draft bills; moving between
                // two draft types keeps them.
                model.setValue("entry_draftbill", null, rowIndex);
            }
            // Moving between arrival and non-arrival types clears the arrival.
            if (isArrivalSettlement(oldValue) != isArrivalSettlement(newValue)) {
                model.setValue("entry_arrivalno", null, rowIndex);
            }
            // The arrival-amount column is shown when any pay row uses the arrival type.
            initArrivalUnlockAmt(this.getView());
        } else if ("entry_paymentchannel".equals(fieldKey)) {
            //付款渠道校验
            String newValue = (String) changeData[0].getNewValue();
            // The old value is kept so the field can be set back to it when the new channel fails
            // the check.
            String oldValue = (String) changeData[0].getOldValue();
            DynamicObject payerAccBank = (DynamicObject) model.getValue("entry_payeraccbank", rowIndex);
            // checkPaymentChannel returns an error text when the account lacks online banking or
            // the bank-enterprise interface needed by the channel, and null when the channel is
            // allowed.
            String result = checkPaymentChannel(payerAccBank, newValue);
            if (result != null) {
                // Setting the old value back fires this branch once more; that value is checked
                // against the same account.
                model.setValue("entry_paymentchannel", oldValue, rowIndex);
                this.getView().showErrorNotification(result);
                return;
            }
        } else if ("entry_draftbill".equals(fieldKey)) {
            //在选完票据信息之后,带出一些信息
            DynamicObjectCollection newValue = (DynamicObjectCollection) changeData[0].getNewValue();
            // The draft bill numbers are joined with the separator constant and written into the
            // settlement number field.
            String[] draftbillnos = newValue.stream().map(
                    (coll) -> coll.getDynamicObject("fbasedataid").getString("draftbillno")).toArray(String[]::new);
            // This write fires the entry_settletnumber branch, which finds the text equal to the
            // joined numbers and changes nothing, so there is no loop.
            model.setValue("entry_settletnumber", String.join("\uff1b", draftbillnos), rowIndex);
            //合计所选票据金额，收款金额为0时同步为合计金额
            BigDecimal draftamttotal = BigDecimal.ZERO;
            // The draft amounts are added up. Example: drafts of 30 and 70 give a total of 100 in
            // entry_draftamttotal.
            List<BigDecimal> amountList = newValue.stream().map(
                    (coll) -> coll.getDynamicObject("fbasedataid").getBigDecimal("amount"))
                    .collect(Collectors.toList());
            for (BigDecimal amount : amountList) {
                draftamttotal = draftamttotal.add(amount);
            }
            //将合计金额赋值
            model.setValue("entry_draftamttotal", draftamttotal, rowIndex);
            // Only an empty or zero receipt amount is replaced by the draft total; an amount
            // already typed is kept.
            Object payeeamount = model.getValue("entry_payeeamount", rowIndex);
            // The value is turned into BigDecimal through its string form before it is compared
            // with zero.
            if (payeeamount == null || BigDecimal.ZERO.compareTo(new BigDecimal(payeeamount.toString())) == 0) {
                model.setValue("entry_payeeamount", draftamttotal, rowIndex);
                // The first apply row whose e_splitid equals the pay row's entry_applyid gets the
                // same amount, keeping apply and pay amounts equal; in the example both become
                // 100.
                Object entry_applyid = model.getValue("entry_applyid", rowIndex);
                if (entry_applyid != null) {
                    //同步更新申请明细
                    DynamicObjectCollection payApplyEntry = model.getEntryEntity("cas_payapplyentry");
                    for (int i = 0; i < payApplyEntry.size(); i++) {
                        // The loop stops at the first match.
                        if (payApplyEntry.get(i).get("e_splitid").equals(entry_applyid)) {
                            model.setValue("e_payeeamount", draftamttotal, i);
                            break;
                        }
                    }
                }
            }
        } else if ("entry_arrivalno".equals(fieldKey)) {
            // 赋值时同步金额及单据编号
            Object newValue = changeData[0].getNewValue();
            // Both fields are written as null when the arrival is cleared.
            BigDecimal arrivalunlockamt = null;
            String settletnumber = null;
            // The arrival is loaded by its id, taken from the new value.
            if (newValue != null) {
                DynamicObject arrivalBill = BusinessDataServiceHelper.loadSingle(newValue, "lc_arrival");
                // The unlocked amount is the arrival's to-do amount minus its locked amount.
                // Example: 100 to do and 30 locked give 70.
                arrivalunlockamt = arrivalBill.getBigDecimal("todoamount").subtract(arrivalBill.getBigDecimal("lockamount"));
                settletnumber = arrivalBill.getString("arrivalno");
            }
            // The arrival's number becomes the settlement number; this write fires the
            // entry_settletnumber branch, which for arrival types sets the arrival again.
            model.setValue("entry_settletnumber", settletnumber, rowIndex);
            model.setValue("entry_arrivalunlockamt", arrivalunlockamt, rowIndex);
        } else if ("entry_settletnumber".equals(fieldKey)) {
            // What a typed settlement number means depends on the row's settlement type.
            DynamicObject settleType = (DynamicObject) this.getModel().getValue("entry_settlementtype", rowIndex);
            // For draft types the text follows the chosen drafts: clearing it clears the drafts,
            // other text is replaced by the joined draft numbers, and with no drafts chosen the
            // text is cleared.
            if (isDraftbillSettlement(settleType)) {
                DynamicObjectCollection draftBill = (DynamicObjectCollection) model.getValue("entry_draftbill", rowIndex);
                // Typing a number is not a way to choose a draft; drafts come only from the F7.
                if (draftBill != null && draftBill.size() > 0) {
                    String newValue = (String) changeData[0].getNewValue();
                    // An empty number means the user wants no drafts, so the drafts are cleared.
                    if (newValue == null || newValue.length() < 1) {
                        model.setValue("entry_draftbill", null, rowIndex);
                    } else {
                        String[] draftbillnos = draftBill.stream().map((coll) ->
                                coll.getDynamicObject("fbasedataid").getString("draftbillno")).toArray(String[]::new);
                        // Only a differing text is overwritten, so rewriting the same joined
                        // numbers does not fire this branch again.
                        if (!String.join("\uff1b", draftbillnos).equals(newValue)) {
                            model.setValue("entry_settletnumber", String.join("\uff1b", draftbillnos), rowIndex);
                        }
                    }
                } else {
                    // Without drafts the settlement number is cleared; writing null fires this
                    // branch once more and ends in this same place.
                    model.setValue("entry_settletnumber", null, rowIndex);
                }
            } else if (isArrivalSettlement(settleType)) {
                // For the arrival type, clearing the text clears the arrival; other text leads to
                // the arrival being set again to its current value.
                String newValue = (String) changeData[0].getNewValue();
                // An empty number removes the arrival; the entry_arrivalno branch then clears the
                // number and the unlocked amount.
                if (newValue == null || newValue.length() < 1) {
                    model.setValue("entry_arrivalno", null, rowIndex);
                } else {
                    // 手工修改单据编号时，按到单重新带出单据编号
                    model.setValue("entry_arrivalno",
                            model.getValue("entry_arrivalno", rowIndex), rowIndex);
                }
            }

        }
        // A change of payee type or payee name clears the row's drafts and arrival, since both
        // pickers filter by payee.
        if ("entry_payeetype".equals(fieldKey)
                || "entry_payeename".equals(fieldKey)) {
            model.setValue("entry_draftbill", null, rowIndex);
            model.setValue("entry_arrivalno", null, rowIndex);
        }
        // A change of receipt currency clears the drafts on every pay row, since the draft filter
        // matches currency.
        if ("payeecurrency".equals(fieldKey)) {
            //修改收款币种，将款项单据的票据清空
            Object newValue = changeData[0].getNewValue();
            Object oldValue = changeData[0].getOldValue();
            DynamicObjectCollection payInfoEntry = model.getEntryEntity("cas_payinfo");
            // The old and new values are compared with !=, and rows are cleared only when the grid
            // is not empty.
            if (newValue != oldValue && !payInfoEntry.isEmpty()) {
                for (int i = 0; i < payInfoEntry.size(); i++) {
                    model.setValue("entry_draftbill", null, i);
                }
            }

        }
        // A change of pay currency changes the account-currency key, so the row's balance is
        // refreshed.
        if ("entry_paycurrency".equals(fieldKey)) {
            updateBalance(new int[]{rowIndex});
        }
        // The bank-name text and the bank basedata field keep each other in step; isSelectBankF7
        // stops the second from firing the first in a loop.
        switch (fieldKey) {
            case "e_payeebankname":
                //手工输入银行名称时，唯一匹配则带出收款银行
                payeeBankNameChange((String) changeData[0].getNewValue());
                // The name lookup sets e_payeebank only on an exact single match; otherwise the
                // bank is cleared.
                break;
            case "e_payeebank":
                // A new value that is the same object as the old one needs no work.
                if (changeData[0].getNewValue() == changeData[0].getOldValue()) {
                    break;
                }
                //选择收款银行后，同步银行名称
                DynamicObject payeeBank = (DynamicObject) changeData[0].getNewValue();
                if (EmptyUtil.isNoEmpty(payeeBank)) {
                    // The flag is raised around the name write so the name-change branch does not
                    // look the bank up by name again; a name shared by two banks would otherwise
                    // clear the bank just chosen.
                    isSelectBankF7 = true;
                    this.setValue("e_payeebankname", CasHelper.getLocalValue(payeeBank, "name"), rowIndex);
                    isSelectBankF7 = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取款项明细扩展字段配置
     */
    private Map<String, String> getExtFields() {
        // A value already in the page cache is read back as a Map from JSON; otherwise the enabled
        // direction-1 configurations are queried, cached and returned.
        String entryExtFieldsForApp2Pay = this.getView().getPageCache().get(ENTRY_EXT_FIELDS_FOR_APP_2_PAY);
        // An empty map is cached as "{}", which is not empty as a string, so a bill with no
        // configuration also queries only once.
        if (EmptyUtil.isEmpty(entryExtFieldsForApp2Pay)) {
            // Direction 1 marks the configurations from apply row to pay row;
            // setExtFieldBySplitPayInfoEntry uses direction 2.
            QFilter qFilter = new QFilter("enable", "=", "1").and("direction", "=", "1");
            Map<String, String> extFieldMap = QueryServiceHelper.query(
                    "cas_payapplyentryfieldext", "extendname, tarfieldname", qFilter.toArray()).stream().collect(
                    Collectors.toMap(extFieldObj -> extFieldObj.getString("extendname"),
                            extFieldObj -> extFieldObj.getString("tarfieldname"), (k1, k2) -> k2));
            // Duplicate extendname keys keep the later row, because the merge function returns the
            // second value.
            this.getView().getPageCache().put(ENTRY_EXT_FIELDS_FOR_APP_2_PAY,
                    SerializationUtils.toJsonString(extFieldMap));
            return extFieldMap;
        }
        // The map read back from JSON is used the same way as the freshly queried one.
        return (Map<String, String>) SerializationUtils.fromJsonString(entryExtFieldsForApp2Pay, Map.class);
    }


    /**
     * 判断票据结算类型
     */
    public static boolean isDraftbillSettlement(DynamicObject settleType) {
        // Draft settlement means the check, business or bank settlement type; a null type returns
        // false.
        if (settleType == null
                || (!SettleMentTypeEnum.CHECK.getValue().equals(settleType.getString("settlementtype"))
                && !SettleMentTypeEnum.BUSINESS.getValue().equals(settleType.getString("settlementtype"))
                && !SettleMentTypeEnum.BANK.getValue().equals(settleType.getString("settlementtype")))) {
            return false;
        }
        return true;
    }

    /**
     * Arrival settlement means the credit settlement type; a null type returns false.
     */
    public static boolean isArrivalSettlement(DynamicObject settleType) {
        if (settleType == null
                || (!SettleMentTypeEnum.CREDIT.getValue().equals(settleType.getString("settlementtype")))) {
            return false;
        }
        return true;
    }

    /**
     * 付款明细存在票据结算方式时显示票据金额合计字段 entry_draftamttotal
     */
    public static void initDraftAmtTotal(IFormView view) {
        // The draft-total column is shown when at least one pay row has a draft settlement type,
        // and hidden otherwise, including for an empty grid.
        view.setVisible(isDraftbillSettlement(view.getModel().getEntryEntity("cas_payinfo")),
                new String[]{"entry_draftamttotal"});
    }

    /**
     * True as soon as one row has a draft type; false for an empty grid.
     */
    private static boolean isDraftbillSettlement(DynamicObjectCollection payinfoCollection) {
        return payinfoCollection.stream()
                .filter(payEntry -> (isDraftbillSettlement(payEntry.getDynamicObject("entry_settlementtype"))))
                .findFirst().isPresent();
    }

    /**
     * The unlocked-amount column is shown when at least one pay row has the arrival type.
     */
    public static void initArrivalUnlockAmt(IFormView view) {
        view.setVisible(isArrivalSettlement(view.getModel().getEntryEntity("cas_payinfo")),
                new String[]{"entry_arrivalunlockamt"});
    }

    /**
     * True as soon as one row has the credit type; false for an empty grid.
     */
    private static boolean isArrivalSettlement(DynamicObjectCollection payinfoCollection) {
        return payinfoCollection.stream()
                .filter(payEntry -> (isArrivalSettlement(payEntry.getDynamicObject("entry_settlementtype"))))
                .findFirst().isPresent();
    }

    /**
     * 校验付款渠道是否与银行账号开通渠道一致
     *
     * @param payerAccBank
     * @param newValue
     */
    public static String checkPaymentChannel(DynamicObject payerAccBank, String newValue) {
        // A null account returns null, so any channel is accepted when no account is set.
        if (payerAccBank != null) {
            // Online banking needs isopenbank on the account and the bank-enterprise channel needs
            // issetbankinterface; other channels are always allowed.
            if (PaymentChannelEnum.ONLINEBANK.getValue().equals(newValue) && !payerAccBank.getBoolean("isopenbank")) {
                return ResManager.loadKDString("\u4ed8\u6b3e\u8d26\u6237\u672a\u5f00\u901a\u7f51\u4e0a\u94f6\u884c\u3002", "PayApplyEntryEdit_5", "fi-cas-formplugin");
            } else if (PaymentChannelEnum.BEI.getValue().equals(newValue) && !payerAccBank.getBoolean("issetbankinterface")) {
                return ResManager.loadKDString("\u4ed8\u6b3e\u8d26\u6237\u672a\u5f00\u901a\u94f6\u4f01\u63a5\u53e3\u3002", "PayApplyEntryEdit_6", "fi-cas-formplugin");
            }
        }
        return null;
    }

    /**
     * Gathers the distinct account-currency pairs of the unpaid rows among selectRows, asks the
     * tmc balance service for all of them in one call, and then writes each row's balance. With no
     * paying org, a tip is shown and no row is touched.
     */
    private void updateBalance(int[] selectRows) {
        DynamicObject org = (DynamicObject) getModel().getValue("payorg");
        // The org is needed for the balance-type parameter read below.
        if (EmptyUtil.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u4ed8\u6b3e\u7ec4\u7ec7\u4e3a\u7a7a\uff0c\u672a\u5237\u65b0\u5373\u65f6\u4f59\u989d\u3002",
                    "PayApplyEntryEdit_30", "fi-cas-formplugin"));
            return;
        }
        // 付款账号和付款币种的组合
        Set<String> keySet = new HashSet<>();
        // Rows sharing account and currency give one key. Example: rows 0 and 2 with account 11
        // and currency 1 produce only "11;1", and both rows later get the same result.
        for (int i : selectRows) {
            DynamicObject payerAccBank = (DynamicObject) getModel().getValue("entry_payeraccbank", i);
            DynamicObject currency = (DynamicObject) getModel().getValue("entry_paycurrency", i);
            String payStatus = (String) getModel().getValue("entry_paystatus", i);
            if (payerAccBank != null && currency != null && PayStatusEnum.NOTPAYING.getValue().equals(payStatus)) {
                String payerAccBankId = String.valueOf(payerAccBank.getLong("id"));
                String currencyId = String.valueOf(currency.getLong("id"));
                keySet.add(payerAccBankId.concat(";").concat(currencyId));
            }
        }
        // The balance type is an org-level parameter and is put on every request bean.
        String balanceType = SystemParameterFcsHelper.getParameterString(org.getLong("id"), "balancevalue");
        List<BizBalanceModelBean> bizBeanList = new ArrayList<BizBalanceModelBean>(keySet.size());
        for (String key : keySet) {
            BizBalanceModelBean bizBean = new BizBalanceModelBean();
            String[] keys = key.split(";");
            bizBean.setAccountId(Long.parseLong(keys[0]));
            bizBean.setCurrencyId(Long.parseLong(keys[1]));
            bizBean.setBalanceType(balanceType);
            bizBeanList.add(bizBean);
        }
        Map<String, BizBalanceModelBean> bizBalanceModelBeanMap = null;
        // With no key, no call is made and the map stays null; updateBalance then writes null into
        // the unpaid selected rows.
        if (!bizBeanList.isEmpty()) {
            ModelRequestBean modelRequestBean = new ModelRequestBean();
            modelRequestBean.setBizBeans(bizBeanList);
            // The service takes and returns JSON; one call covers all keys.
            Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService", "getRunningBalanceBatch", new Object[]{SerializationUtils.toJsonString(modelRequestBean)});
            // The result is serialized and read back as ModelRequestBean, so it can be used
            // whatever type the service returned.
            modelRequestBean = (ModelRequestBean) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), ModelRequestBean.class);
            if (modelRequestBean != null && modelRequestBean.getBizBeans() != null) {
                // Beans without account or currency are dropped, and for duplicate keys the later
                // bean wins; the key format "account;currency" matches the lookup in
                // updateBalance.
                bizBalanceModelBeanMap = modelRequestBean.getBizBeans().stream().filter(d -> d != null && EmptyUtil.isNoEmpty(d.getAccountId()) && EmptyUtil.isNoEmpty(d.getCurrencyId())).collect(Collectors.toMap(e -> e.getAccountId() + ";" + e.getCurrencyId(), e -> e, (v1, v2) -> v2));
            }
        }
        // Every selected row is passed on, and the per-row method again skips rows that are not
        // unpaid.
        for (int i : selectRows) {
            updateBalance(i, bizBalanceModelBeanMap);
        }
    }

    /**
     * Only unpaid rows are written; rows in any other status keep their shown balance and time.
     */
    private void updateBalance(int i, Map<String, BizBalanceModelBean> bizBalanceModelBeanMap) {
        DynamicObject payerAccBank = (DynamicObject) getModel().getValue("entry_payeraccbank", i);
        DynamicObject currency = (DynamicObject) getModel().getValue("entry_paycurrency", i);
        String payStatus = (String) getModel().getValue("entry_paystatus", i);
        BigDecimal balance = null;
        Date accountBankLastModifyTime = null;
        // An unpaid row whose key has no bean, or with no account or currency, gets null balance
        // and time, so an old value is not left on screen.
        if (PayStatusEnum.NOTPAYING.getValue().equals(payStatus)) {
            if (payerAccBank != null && currency != null && bizBalanceModelBeanMap != null) {
                BizBalanceModelBean bizBalanceModelBean = bizBalanceModelBeanMap.get(payerAccBank.getLong("id") + ";" + currency.getLong("id"));
                if (bizBalanceModelBean != null) {
                    balance = bizBalanceModelBean.getAmount();
                    accountBankLastModifyTime = bizBalanceModelBean.getLastTime();
                }
            }
            // Balance and last update time are written together.
            getModel().setValue("entry_balance", balance, i);
            getModel().setValue("entry_lastmodifytime", accountBankLastModifyTime, i);
        }
    }

    /**
     * For an account with the bank-enterprise interface, returns the modify time of the newest
     * balance query row for that account and currency, or null when there is none. For any other
     * account, or one not found, it returns the current time.
     */
    public static Date getAccountBankLastModifyTime(Long acctBankID, Long currencyID) {
        DynamicObject acctBank = BusinessDataServiceHelper.loadSingleFromCache(acctBankID, "bd_accountbanks");
        // The account is read through the cache loader, not loaded from the database each time.
        if (acctBank != null && acctBank.getBoolean("issetbankinterface")) {
            QFilter[] filters = new QFilter[]{
                    new QFilter("accountbank", "=", acctBankID),
                    new QFilter("currency", "=", currencyID)};
            // The query is sorted by modify time descending with a limit of 1, so it returns only
            // the newest row.
            DynamicObjectCollection balanceInquires = QueryServiceHelper.query("getLastestBalanceInquire", "bei_bankbalance", "amount,bizdate,modifytime", filters, "modifytime desc", 1);
            if (balanceInquires.isEmpty()) {
                return null;
            }
            return balanceInquires.get(0).getDate("modifytime");
        }
        // Accounts without the interface have no query rows, so the current time is returned.
        return new Date();
    }

    /**
     * 申请明细字段变更时同步到对应的付款明细
     */
    private void changedEntryPayInfo(String templeKey, int rowIndex, Map<String, String> extFieldMap) {
        // The two-character prefix is stripped; the rest is put after "entry_". Example: e_remark
        // becomes entry_remark.
        String key = templeKey.substring(2);
        IDataModel model = this.getModel();
        DynamicObjectCollection payApplyEntry = model.getEntryEntity("cas_payapplyentry");
        DynamicObjectCollection payInfoEntry = model.getEntryEntity("cas_payinfo");
        DynamicObject payApply = payApplyEntry.get(rowIndex);
        // e_splitid is the link key; every pay row whose entry_applyid compares equal to it is
        // updated.
        Long payApplyEntryId = payApply.getLong("e_splitid");
        //同步所有对应的付款明细
        for (int i = 0; i < payInfoEntry.size(); i++) {
            Long applyId = (Long) model.getValue("entry_applyid", i);
            // compareTo throws if a pay row's apply id is null, so every pay row is expected to be
            // linked.
            if (payApplyEntryId.compareTo(applyId) == 0) {
                // A configured extension field writes into its mapped target field, and that
                // mapping is used before the prefix rule.
                if (extFieldMap.containsKey(templeKey)) {
                    model.setValue(extFieldMap.get(templeKey),
                            payApplyEntry.get(rowIndex).get(templeKey), i);
                } else {
                    model.setValue("entry_" + key, payApplyEntry.get(rowIndex).get(templeKey), i);
                }
            }
        }
    }

    /**
     * 超链接的点击事件
     *
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the pay-bill-number link on a real row, with a row index of 0 or above, opens
        // tracking; other links do nothing.
        int rowIndex = evt.getRowIndex();
        String key = evt.getFieldName();
        // The field can hold several payment numbers separated by commas.
        if (rowIndex > -1 && StringUtils.equals(key, "entry_paybillno")) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("cas_payinfo", rowIndex);
            String e_billno = entryRowEntity.getString("entry_paybillno");
            // 多个付款单号以逗号分隔
            String[] billnos = e_billno.split(",");
            // The numbers are deduplicated into a set before the query.
            Set<String> set = new HashSet<>(billnos.length);
            for (String billno : billnos) {
                set.add(billno);
            }
            // Payment bills are looked up by number and only their ids are loaded.
            QFilter billno = new QFilter("billno", "in", set);
            DynamicObject[] ids = BusinessDataServiceHelper.load("cas_paybill", "id",
                    new QFilter[]{billno});
            // 付款单id
            List<Long> billIds = new ArrayList<>(ids.length);
            // 联查参数
            List<Tuple<String, List<Long>>> tuples = new ArrayList<>(2);
            for (DynamicObject bill : ids) {
                billIds.add(bill.getLong("id"));
            }
            // When no bill is found, an empty list is passed to the tracking page.
            if (billIds.size() > 0) {
                tuples.add(new Tuple<>("cas_paybill", billIds));
            }
            // CasBotpHelper opens the tracking view for the payment bill ids found.
            CasBotpHelper.showTrackParameter(tuples, this.getView()); // 跟踪页面
        }
    }

    // 根据付款账号设置收付渠道
    private void setPaymentChannelValue(DynamicObject payerAcctBank, int rowIndex) {
        // The channel choices are loaded into the combo and the default value is computed from the
        // account and the row's settlement type.
        String defChannel = getPaymentChannelValue((ComboEdit) this.getControl("entry_paymentchannel"), payerAcctBank, this.getModel(), rowIndex);
        getModel().setValue("entry_paymentchannel", defChannel, rowIndex);
        // PaymentChannelHelper then runs with a null settlement type and the account.
        PaymentChannelHelper.initPaymentChannel(rowIndex, null, payerAcctBank, this.getView());
    }

    /**
     * 获取付款渠道默认值
     *
     * @param paymentChannel 付款渠道字段
     * @param payerAcctBank  付款账号
     * @param model          数据模型
     * @return 默认值
     */
    public static String getPaymentChannelValue(ComboEdit paymentChannel, DynamicObject payerAcctBank, IDataModel model, int rowIndex) {
        // Three choices are always offered: counter, online banking and bank-enterprise interface,
        // with counter as the starting default.
        List<ComboItem> comboItems = new ArrayList<>();
        ComboItem comboItem = new ComboItem();
        comboItem.setValue(PaymentChannelEnum.COUNTER.getValue());
        comboItem.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.COUNTER.getName(),
                "PaymentBillEdit_16",
                "fi-cas-formplugin")));
        ComboItem selectedItem = comboItem;
        comboItems.add(comboItem);
        ComboItem item = new ComboItem();
        item.setValue(PaymentChannelEnum.ONLINEBANK.getValue());
        item.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.ONLINEBANK.getName(),
                "PaymentBillEdit_17", "fi-cas-formplugin")));
        comboItems.add(item);
        ComboItem itemBei = new ComboItem();
        itemBei.setValue(PaymentChannelEnum.BEI.getValue());
        itemBei.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.BEI.getName(),
                "PaymentBillEdit_18", "fi-cas-formplugin")));
        comboItems.add(itemBei);
        // Online banking becomes the default when the account has it open.
        boolean isOpenBank = payerAcctBank.getBoolean("isopenbank");
        if (isOpenBank) {
            selectedItem = item;
        }
        // The bank-enterprise interface, when set, wins over online banking because it is checked
        // second. Example: an account with both becomes BEI, one with neither stays counter.
        boolean isSetBankInterface = payerAcctBank.getBoolean("issetbankinterface");
        if (isSetBankInterface) {
            selectedItem = itemBei;
        }
        // The combo choices are replaced on the control itself, which is a side effect of a method
        // that otherwise returns a value.
        paymentChannel.setComboItems(comboItems);
        /** 结算方式默认值优先级最高 */
        String defaultPaymentChannel = "";
        // A non-empty default channel on the settlement type wins over the account-based choice.
        DynamicObject settletype = (DynamicObject) model.getValue("entry_settlementtype", rowIndex);
        if (Objects.nonNull(settletype)) {
            defaultPaymentChannel = settletype.getString("defaultpaymentchannel");
            if (StringUtils.isNotEmpty(defaultPaymentChannel)) {
                // If that default needs a capability the account lacks, null is returned and the
                // channel is left empty. Example: a BEI default with an account without the
                // interface gives null.
                if ((!isOpenBank && Objects.equals(defaultPaymentChannel, PaymentChannelEnum.ONLINEBANK.getValue()))
                        || (!isSetBankInterface && Objects.equals(defaultPaymentChannel, PaymentChannelEnum.BEI.getValue()))) {
                    return null;
                }
                return defaultPaymentChannel;
            }
        }
        // Without a settlement-type default, the account-based choice is returned.
        return selectedItem.getValue();
    }

    /**
     * 拆分时同步扩展字段
     *
     * @param model
     * @param caspayinfo
     * @param index
     */
    private void setExtFieldBySplitPayInfoEntry(IDataModel model, DynamicObject caspayinfo, int index) {
        // Direction 2 marks the configurations from the split form to the pay row; they are
        // queried each time a row is copied.
        QFilter qFilter = new QFilter("enable", "=", "1").and("direction", "=", "2");
        //拿到拆分扩展的配置
        DynamicObjectCollection extConfigs = QueryServiceHelper.query("cas_payapplyentryfieldext",
                "splitname, tarfieldname, datatype", qFilter.toArray());
        // Each configuration pairs a split-form field with a pay-row field and a data type.
        extConfigs.forEach(extConfig -> {
            // 拆分单上的字段
            String splitFieldName = extConfig.getString("splitname");
            // 付款明细上的目标字段
            String payInfoFieldName = extConfig.getString("tarfieldname");
            int dataType = extConfig.getInt("datatype");
            // A value is copied only when the target exists on the pay row type and the source
            // exists on the returned row, so mismatched configurations are skipped.
            if (model.getEntryEntity("cas_payinfo").getDynamicObjectType().getProperties().containsKey(payInfoFieldName) &&
                    caspayinfo.containsProperty(splitFieldName)) {
                Object value = caspayinfo.get(splitFieldName);
                // Empty values are not copied, so the pay row keeps its own value, and a data type
                // ordinal with no enum entry also skips the copy.
                if (EmptyUtil.isNoEmpty(value) &&
                        DataTypeEnum.getDataTypeByOrdinal(dataType) != null) {
                    model.setValue(payInfoFieldName, caspayinfo.get(splitFieldName), index);
                }
            }
        });
    }

    /**
     * 收款银行名称的变化
     *
     * @param newValue
     */
    private void payeeBankNameChange(String newValue) {
        // The flag is set while the name of a bank just chosen from the F7 list is written back,
        // so that name does not trigger a lookup by name.
        if (isSelectBankF7) {
            // Returning here keeps the bank just chosen from the F7.
            return;
        }
        // The name is matched exactly against enabled, audited banks.
        if (EmptyUtil.isNoEmpty(newValue)) {
            QFilter qFilter = new QFilter("name", "=", newValue);
            qFilter = qFilter.and(new QFilter("enable", "=", "1"));
            qFilter = qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
            QFilter[] qFilters = new QFilter[]{qFilter};
            DynamicObject[] bankList = BusinessDataServiceHelper.load("bd_bebank", "id,name,number", qFilters);
            // Exactly one match sets the bank; no match or several matches clear it, since the
            // name alone cannot pick one.
            if (bankList != null && bankList.length == 1) {
                this.setValue("e_payeebank", bankList[0]);
            } else {
                this.setValue("e_payeebank", null);
            }
        } else {
            this.setValue("e_payeebank", null);
        }
    }


    /**
     * 付款明细结算方式的过滤
     */
    private void entrySettlementTypeFilter() {
        //按付款账号筛选付款明细的结算方式
        BasedataEdit settletypeF7 = (BasedataEdit) getControl("entry_settlementtype");

        // The settlement-type list is filtered when it opens, using the current pay row's payer
        // account.
        settletypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListFilterParameter parameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            // The current pay row index is read when the list opens, so the filter follows the row
            // being edited.
            int index = getModel().getEntryCurrentRowIndex("cas_payinfo");
            DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue("entry_payeraccbank", index);
            AccountBankHelper.addSettleTypeFilterByAcctBank(parameter, payerAcctBank);
        });
    }


}
