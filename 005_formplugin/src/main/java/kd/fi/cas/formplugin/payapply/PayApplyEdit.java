/*
 * Drives the edit form of a payment application bill, which has two entries: application rows
 * ("cas_payapplyentry") and payment-info rows ("cas_payinfo"). When listeners are registered, it
 * attaches F7 filters to payer, payee, account, settlement-type and currency fields. Defaults are
 * filled on new data and on new rows. Field changes clear and refill dependent payee, account,
 * bank and account-name values on the same row, and closed callbacks from account pickers write
 * the chosen account back. Both entry totals are formatted into labels through initFormat, which
 * shares three currency fields. A page-cache flag lets a confirmed submit or schedule run again
 * without repeating the draft-bill check.
 */
package kd.fi.cas.formplugin.payapply;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.opservice.helper.PaymentPayeeInfo;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicListHelper;
import kd.fi.cas.helper.PayApplyHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.info.SCAccountInfo;
import kd.fi.cas.util.EmptyUtil;

/**
 * description: 付款申请单表单插件
 */
public class PayApplyEdit extends BillEditPlugin {
    /**
     * Receives errors from the standard-currency lookup and from the two amount-total refreshes,
     * which catch the error, log it and reset their labels instead of failing.
     */
    private static final Log logger = LogFactory.getLog(PayApplyEdit.class);

    /**
     * Callback id that confirmCallBack matches for the draft-bill confirm raised by "submit";
     * beforeDoOperation passes the same text as a literal.
     */
    private static final String SUBMIT_CONFIRMCALLBACK = "submit_confirmcallback";
    /**
     * Callback id for the same draft-bill confirm when it is raised by the "comfirmsche"
     * operation.
     */
    private static final String COMFIRMSCHE_CONFIRMCALLBACK = "comfirmsche_confirmcallback";

    /**
     * Page-cache key holding "true" or "false". When it is true, checkDraftBill skips the draft
     * total check; beforeDoOperation resets it to false right after reading it.
     */
    private static final String CHECKDRAFTBILL = "CheckDraftBill";

    /**
     * 金额合计标签的币种符号
     */
    private String labCurrencySign;

    /**
     * 金额合计标签的金额精度
     */
    private int currencyAmtprecision;

    /**
     * 控件金额格式工具
     */
    private Format currencyFormat;

    /**
     * Operation keys of the entry delete and move-up/move-down buttons. These operations can
     * change row sequence numbers, so afterDoOperation refreshes the payment-info view and
     * re-numbers the draft summary through updateDraftInfo when one of them runs.
     */
    private static final List<String> BTN_ENTRY = Arrays.asList("paydeleteentry", "applyentryentryup", "applyentryentrydown", "paymoveentryup", "paymoveentrydown");

    /**
     * Builds currencyFormat from the current user's format settings, overridden with
     * labCurrencySign and currencyAmtprecision. Callers must set those two fields first. With a
     * precision of 2 the minimum fraction digits become 2, so 150.5 prints with two decimals.
     */
    private void initFormat() {
        //取得用户的格式设置
        FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
        // Writes the symbol into the user's currency format object before the formatter is created
        // from it, so the symbol appears in every label this formatter fills.
        fobj.getCurrencyFormat().setCurrencySymbols(labCurrencySign);
        fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
        //生成格式工具
        this.currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
    }

    /**
     * 进入编辑页面时，注册监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The base plugin registers its listeners first; then this form's text-button listeners
        // and F7 filters are added.
        super.registerListener(e);
        // 给收款人名称注册监听事件
        TextEdit payeeName = (TextEdit) this.getView().getControl("e_payeename");
        // A button click on the payee-name text field goes to beforeClick for validation and then
        // to click, which opens the payee picker.
        payeeName.addButtonClickListener(this);

        // 给收款人账号注册监听事件
        TextEdit payeeBankNum = (TextEdit) this.getView().getControl("e_payeeaccbanknum");
        // The account-number button follows the same path; click then opens a different account
        // picker depending on the row's payee type.
        payeeBankNum.addButtonClickListener(this);

        // 付款账号过滤
        payerAcctBank();

        // 收款人账号过滤
        ePayeeAccBank();

        // 员工收款账号过滤
        eUserAccBank();

        // 本方账户过滤
        entryPayerAcctBank();

        // 付款组织只能选择已结束初始化的组织
        payOrg();

        // 收款人 过滤条件
        payee();

        // 付款明细结算方式过滤
        entrySettlementType();

        // 申请明细结算方式过滤
        applySettlementType();

        // 付款明细币种过滤，结算方式为数币钱包时只保留人民币
        entryPayCurrency();
    }

    /**
     * 收款人为往来组织时，只显示资金组织
     */
    private void payee() {
        // The filter is decided when the list opens, not now. Only when the payee type is the
        // company type is the payee list limited to fund organisations ("fisbankroll" = 1).
        BasedataEdit payee = (BasedataEdit) this.getControl("e_payee");
        payee.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if (isCompany()) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter qFilter = new QFilter("fisbankroll", "=", "1");
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
    }

    /**
     * 付款组织只能选择已结束初始化的组织
     */
    private void payOrg(){
        // Each time the pay-org F7 opens, the finished-initialisation records are queried again,
        // so a newly initialised organisation shows up without reopening the form.
        BasedataEdit payOrgF7 = this.getControl("payorg");
        payOrgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Loads every cas_cashmgtinit record whose "isfinishinit" is 1, reading only its id
            // and org.
            DynamicObject[] finishInitArrays = BusinessDataServiceHelper.load("cas_cashmgtinit", "id, org", new QFilter("isfinishinit", "=", "1").toArray());
            // Records without an org are skipped, and the remaining org primary keys become the
            // allowed ids of the pay-org list.
            List<Object> finishInitOrgIds = Arrays.stream(finishInitArrays)
                    .filter(f -> f.getDynamicObject("org") != null)
                    .map(f -> f.getDynamicObject("org").getPkValue())
                    .collect(Collectors.toList());
            showPara.getListFilterParameter().setFilter(new QFilter("id", "in", finishInitOrgIds));
        });
    }

    /**
     * 当点击收款人、收款人账号元素时，如果收款类型非法，不允许弹出多选基础资料弹窗
     *
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Runs before click and cancels it when the row is not ready. The checks run in order and
        // each failing one overwrites errMsg, so only the last failure is shown. For example, when
        // both payment type and payee type are missing, the payee-type message is shown.
        super.beforeClick(evt);
        // 收款人名称和账号 点击 校验收款类型
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        // The key is lower-cased, so it matches the two text-field keys however the control key is
        // cased.
        if ("e_payeename".equals(key) || "e_payeeaccbanknum".equals(key)) {
            // 获取当前分录收款人类型
            String ePayeeType = (String) this.getValue("e_payeetype");
            // A payment type must be chosen first because the payee picker's filter reads its
            // "biztype".
            Object paymentType = this.getModel().getValue("paymenttype");
            String errMsg = "";
            if (Objects.isNull(paymentType)) {
                errMsg = ResManager.loadKDString("请先选择付款类型。", "PayApplyEdit_2", "fi-cas-formplugin");
            }
            if (StringUtils.isEmpty(ePayeeType)) {
                errMsg = ResManager.loadKDString("请先选择收款人类型。", "PayApplyEdit_0", "fi-cas-formplugin");
            }
            // 点击收款人账号且收款人类型为员工时，需先选择收款人
            int rowIndex = this.getModel().getEntryCurrentRowIndex("cas_payapplyentry");
            // For an employee row the account picker lists the employee's own payee accounts, so a
            // payee must already be selected on that row.
            if ("e_payeeaccbanknum".equals(key) && isUser(rowIndex)) {
                Object payee = this.getModel().getValue("e_payee", rowIndex);
                if (EmptyUtil.isEmpty(payee)) {
                    errMsg = ResManager.loadKDString("请先选择收款人。", "PayApplyEdit_10", "fi-cas-formplugin");
                }
            }
            // Any message cancels the click, so click never runs for a row that failed a check.
            if (!StringUtils.isEmpty(errMsg)) {
                this.getView().showTipNotification(errMsg, 3000);
                evt.setCancel(true);
            }
        }
    }

    /**
     * 1、收款人名称、收款账号 选择监听
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Dispatches a button click that has passed beforeClick, by field key.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey().toLowerCase();
        switch (key) {
            case "e_payeename":
                payeeName();
                break;
            case "e_payeeaccbanknum":
                // For the account number, the picker depends on the row's payee type. Employee
                // rows click the e_useraccbank F7, supplier and customer rows open a bank-info
                // list, and company rows click the e_payeeaccbank F7. Other payee types open
                // nothing.
                if (isUser()) {
                    // 员工
                    BasedataEdit erPayee = (BasedataEdit) this.getControl("e_useraccbank");
                    // Clicking the employee-account control opens its F7 with the filter from
                    // eUserAccBank; the selection then reaches propertyChanged and the
                    // "e_useraccbank" closed callback.
                    erPayee.click();
                } else if (isSupplier() || isCustomer()) {
                    // 供应商/客户
                    showAccountBankInfoF7();
                } else if (isCompany()) {
                    // 往来组织
                    BasedataEdit payeeAcctBank = (BasedataEdit) this.getControl("e_payeeaccbank");
                    // Opens the company account F7, whose filter and close callback come from
                    // ePayeeAccBank.
                    payeeAcctBank.click();
                }
                break;
        }
    }

    /**
     * 收款人名称点击监听
     */
    private void payeeName() {
        // 获取当前分录收款人类型
        String ePayeeType = this.getValue("e_payeetype").toString();

        // After this tip the method still goes on; an empty type matches none of the types below,
        // so no picker opens.
        if (StringUtils.isEmpty(ePayeeType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人类型。", "PayApplyEdit_0", "fi-cas-formplugin"), 3000);
        }

        // 收款人类型为员工、供应商、客户或往来组织时打开收款人F7
        if (AsstActTypeEnum.EMPLOYEE.getValue().equals(ePayeeType)
                || AsstActTypeEnum.SUPPLIER.getValue().equals(ePayeeType)
                || AsstActTypeEnum.CUSTOMER.getValue().equals(ePayeeType)
                || AsstActTypeEnum.COMPANY.getValue().equals(ePayeeType)) {
            // Only employee, supplier, customer and company rows open the payee F7; other types
            // get no picker from the name button.
            ItemClassEdit payeeAcctBank = (ItemClassEdit) this.getControl("e_payee");
            // Each click attaches another before-F7 listener to the payee control. The payment
            // type is read when the list opens, while the payee type is the one captured at this
            // click.
            payeeAcctBank.addBeforeF7SelectListener(e -> {
                // 付款类型
                DynamicObject paymentType = (DynamicObject) this.getModel().getValue("paymenttype");
                // For funds-up and funds-allocation payment types the list shows only enabled fund
                // organisations. paymentType is not checked for null here; beforeClick requires it
                // before the click can arrive.
                if (PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(paymentType.get("biztype"))
                        || PayAndRecBizTypeEnum.FUNDS_ALLOCATE.getValue().equals(paymentType.get("biztype"))) {
                    // 只能选已启用的资金组织
                    ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                    QFilter qFilter = new QFilter("fisbankroll", "=", "1").and(new QFilter("enable", "=", "1"));
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
                // 供应商需要卡控付款冻结
                if (AsstActTypeEnum.SUPPLIER.getValue().equals(ePayeeType)) {
                    // This filter is set after the business-type filter, so for a supplier row it
                    // is the last setFilter call made on the list.
                    QFilter qFilter = new QFilter("payhold", "=", "0");
                    ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            });
            // 点击收款人
            payeeAcctBank.click();
        }
    }

    /**
     * 新增分录行时设置默认值及可编辑性
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the application entry and the payment-info entry are handled; rows added to other
        // entries are ignored.
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        if (Objects.equals(entryName, "cas_payapplyentry")) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_payapplyentry");
            // Only the first added row is used, and length is one past its index. For example,
            // adding a row after three existing rows gives row index 3 and length 4, so the
            // defaults go to index 3.
            int length = e.getRowDataEntities()[0].getRowIndex() + 1;
            // 默认设置结算方式（分录级）
            DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
            // Defaults are written at the index of the added row, length - 1.
            this.getModel().setValue("e_settlementtype", defaultSettleType, length - 1);
            // Row defaults follow the header payment type. With no payment type only the
            // settlement-type default is applied.
            DynamicObject paymentType = (DynamicObject) getModel().getValue("paymenttype");
            if (Objects.nonNull(paymentType)) {
                // For same-party transfers the payee is the pay org itself. The type is fixed to
                // organisation and the payee copied from "payorg", and both the name and the type
                // are locked on the new row.
                if (PayAndRecBizTypeEnum.TRANSFER_SAME.getValue().equals(paymentType.get("biztype"))) {
                    this.getModel().setValue("e_payeetype", "bos_org", length - 1);
                    this.getModel().setValue("e_payee", this.getModel().getValue("payorg"), length - 1);
                    this.getView().setEnable(Boolean.FALSE, length - 1, new String[] {"e_payeename", "e_payeetype"});
                } else if (PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(paymentType.get("biztype"))
                        || PayAndRecBizTypeEnum.FUNDS_ALLOCATE.getValue().equals(paymentType.get("biztype"))) {
                    // For funds-up and funds-allocation, the payee type is locked to organisation
                    // but the name stays editable, so the user can still pick which fund
                    // organisation receives the money.
                    this.getModel().setValue("e_payeetype", "bos_org", length - 1);
                    this.getView().setEnable(Boolean.FALSE, length - 1, new String[]{"e_payeetype"});
                    this.getView().setEnable(Boolean.TRUE, length - 1, new String[] {"e_payeename"});
                }
            }
            // A new row can shift sequence numbers, so the draft summary's source indexes are
            // rebuilt before the totals are refreshed.
            updateDraftInfo();
            // 更新申请明细金额合计
            payApplyAmountSum();
        } else if (Objects.equals(entryName, "cas_payinfo")) {
            // A new payment-info row changes the payment total label, which also subtracts refunds
            // when refund-and-repay is ticked.
            payAmountSum();
        }
    }

    /**
     * 判断收款人类型是否为员工
     *
     * @return true员工 false非员工
     */
    private boolean isUser() {
        // Uses the one-argument isAimType, which reads e_payeetype without a row index; the
        // overloads taking rowIndex read a specific application row.
        return this.isAimType(AsstActTypeEnum.EMPLOYEE);
    }

    private boolean isUser(int rowIndex) {
        // Row-specific check used wherever a loop or event gives an explicit row, such as
        // propertyChanged and fillByPayeeType.
        return this.isAimType(AsstActTypeEnum.EMPLOYEE, rowIndex);
    }

    private boolean isSupplier() {
        return this.isAimType(AsstActTypeEnum.SUPPLIER);
    }

    private boolean isSupplier(int rowIndex) {
        return this.isAimType(AsstActTypeEnum.SUPPLIER, rowIndex);
    }

    private boolean isCustomer() {
        return this.isAimType(AsstActTypeEnum.CUSTOMER);
    }

    private boolean isCustomer(int rowIndex) {
        return this.isAimType(AsstActTypeEnum.CUSTOMER, rowIndex);
    }

    private boolean isCompany() {
        return this.isAimType(AsstActTypeEnum.COMPANY);
    }

    private boolean isCompany(int rowIndex) {
        return this.isAimType(AsstActTypeEnum.COMPANY, rowIndex);
    }

    private boolean isOther() {
        return this.isAimType(AsstActTypeEnum.OTHER);
    }

    private boolean isOther(int rowIndex) {
        return this.isAimType(AsstActTypeEnum.OTHER, rowIndex);
    }

    /**
     * Compares the enum value with the field value, so a null or empty payee type is simply false
     * for every type.
     */
    private boolean isAimType(AsstActTypeEnum asstActType) {
        Object payeeType = this.getValue("e_payeetype");
        return asstActType.getValue().equals(payeeType);
    }

    /**
     * Same comparison against the payee type of the given application row.
     */
    private boolean isAimType(AsstActTypeEnum asstActType, int rowIndex) {
        Object payeeType = this.getValue("e_payeetype", rowIndex);
        return asstActType.getValue().equals(payeeType);
    }

    /**
     * 新增时，默认申请组织为当前登录组织，收款币种为付款组织本位币，付款账号为申请组织的默认付款账号
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills defaults on a new bill. The apply org is set first because it is read again after
        // the pay-org checks, and the default payer account is looked up by apply org.
        super.afterCreateNewData(e);
        DynamicObject applyOrg = this.getDynamicObject("applyorg");
        DynamicObject payOrg = this.getDynamicObject("payorg");
        if (applyOrg == null) {
            this.setValue("applyorg", RequestContext.get().getOrgId());
        }
        // The partial-payment flag comes from the pay org's "ispartpayment" system parameter and
        // is false when there is no pay org yet.
        boolean isPartPayment;
        if (payOrg == null) {
            isPartPayment = false;
        } else {
            isPartPayment = SystemParameterHelper.getParameterBoolean(payOrg.getLong("id"), "ispartpayment");
        }
        this.setValue("ispartpayment", isPartPayment);
        // May also set or clear "payorg"; the currency it returns comes from the pay org read
        // above, before any such change.
        DynamicObject standardCurrency = getStandardCurrencyAndCheckInit(payOrg);
        applyOrg = this.getDynamicObject("applyorg");
        // With no apply org the id is 0, and that 0 is passed to the default-account lookup.
        long applyOrgId = applyOrg == null ? 0 : applyOrg.getLong("id");
        DynamicObject defaultPayAccount = AccountBankHelper.getDefaultPayAccount(applyOrgId);
        DynamicObject payeeCurrency = this.getDynamicObject("payeecurrency");
        DynamicObject payerAcctBank = this.getDynamicObject("payeracctbank");
        // Currency and payer account are filled only when empty, so values already on the new bill
        // are kept.
        if (payeeCurrency == null && standardCurrency != null) {
            this.setValue("payeecurrency", standardCurrency);
        }
        if (payerAcctBank == null) {
            this.setValue("payeracctbank", defaultPayAccount);
        }
        // Runs after the payer account is set, with the default account looked up for the apply
        // org.
        fillDefaultSettleType(defaultPayAccount);
    }

    /**
     * 填充默认结算方式
     *
     * @param defaultPayAccount
     */
    private void fillDefaultSettleType(DynamicObject defaultPayAccount) {
        // Writes the default settlement type into every existing row of both entries. On
        // payment-info rows it may also set the payer account and initialise the payment channel.
        DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
        // 为申请明细填充默认结算方式
        int entryRowCount = this.getModel().getEntryRowCount("cas_payapplyentry");
        for (int i = 0; i < entryRowCount; i++) {
            this.getModel().setValue("e_settlementtype", defaultSettleType, i);
        }

        int entryRowCountInfo = this.getModel().getEntryRowCount("cas_payinfo");
        for (int i = 0; i < entryRowCountInfo; i++) {
            this.getModel().setValue("entry_settlementtype", defaultSettleType, i);

            // Read before any assignment below, so it holds the row's account as it was on entry
            // to this loop pass.
            DynamicObject payerAccBank = (DynamicObject) getModel().getValue("entry_payeraccbank", i);
            // 如果默认结算方式存在于默认付款账号的关联结算方式
            if (payerAccBank == null && defaultPayAccount != null &&
                    ((BaseDataHelper.isSettleTypeVirtual(defaultSettleType) && VisibleVirtualAcctHelper.checkVirtualAcct(defaultPayAccount))
                            || !BaseDataHelper.isSettleTypeVirtual(defaultSettleType) && !VisibleVirtualAcctHelper.checkVirtualAcct(defaultPayAccount)
                            && AccountBankHelper.inSettleType(defaultPayAccount, defaultSettleType))) {
                // The default account is set only on a row without an account. The virtual-ness of
                // the settlement type and of the account must match, and a non-virtual account
                // must also list the settlement type. For example, a virtual settlement type with
                // a non-virtual account leaves the row empty.
                this.getModel().setValue("entry_payeraccbank", defaultPayAccount, i);
            }
            // Receives the account value read before the assignment above, so a row that has just
            // been given the default account passes null here.
            PaymentChannelHelper.initPaymentChannel(i, defaultSettleType, payerAccBank, this.getView());
        }
    }

    /**
     * 获取系统本位币并检查初始化
     *
     * @param payOrg
     * @return
     */
    private DynamicObject getStandardCurrencyAndCheckInit(DynamicObject payOrg) {
        // Gets the pay org's standard currency and applies the pay-org rules. When the currency
        // lookup throws KDBizException, the message is shown and the later "not finished
        // initialisation" tip is skipped, so the user sees only one message.
        boolean isFinishInitSetting = true;
        DynamicObject standardCurrency = null;
        try {
            if (payOrg != null) {
                standardCurrency = SystemStatusCtrolHelper.getStandardCurrency((Long) payOrg.getPkValue());
            }
        } catch (KDBizException e1) {
            logger.error(e1);
            this.getView().showTipNotification(e1.getMessage());
            isFinishInitSetting = false;
        }

        // Without a pay org, the login org is used, but only when it is non-zero and a fund
        // organisation.
        if (payOrg == null) {
            long orgId = RequestContext.get().getOrgId();
            if (orgId != 0) {
                if (this.isFisbankroll(orgId)) {
                    this.setValue("payorg", orgId);
                }
            }
        } else {
            // A pay org that is not a fund organisation is cleared. A fund org that has not
            // finished initialisation only gets a tip and is kept.
            if (!this.isFisbankroll((Long) payOrg.getPkValue())) {
                this.setValue("payorg", null);
            } else if (isFinishInitSetting) {
                boolean finishInit = SystemStatusCtrolHelper.isFinishInit((Long) payOrg.getPkValue());
                if (!finishInit) {
                    this.getView().showTipNotification(ResManager.loadKDString("付款组织未结束初始化。", "PayApplyEdit_9", "fi-cas-formplugin"));
                }
            }
        }
        return standardCurrency;
    }

    /**
     * 判断该组织是否为资金组织
     *
     * @param orgId 付款组织ID
     */
    private boolean isFisbankroll(Long orgId) {
        // Loads only the "fisbankroll" field of the bos_org record; the boolean decides whether
        // the organisation may be used as a pay org.
        DynamicObject payOrgDynamicObject = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "fisbankroll");
        return payOrgDynamicObject.getBoolean("fisbankroll");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The custom parameter "showConer" defaults to true. When it is false, or the bill has no
        // approval records, the right-hand approval panel is hidden and collapsed.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Boolean showConer = true;
        if (customParams.get("showConer") != null) {
            showConer = (Boolean) customParams.get("showConer");
        }
        List<IApprovalRecordGroup> workflowlist = WorkflowServiceHelper.getAllApprovalRecord(this.getModel().getDataEntity().getPkValue().toString());
        if (CollectionUtils.isEmpty(workflowlist) || !showConer) {
            SplitContainer control = this.getControl("splitcontainerap");
            control.hidePanel(SplitDirection.right, true);
            control.setCollapse("splitpanelap1", true);
        }
        // When the bound bill has a payment type, the row enable states and the payee-type combo
        // items are rebuilt to match it.
        Object value = this.getModel().getValue("paymenttype");
        if (value != null) {
            DynamicObject paymentType = (DynamicObject) value;
            bindByPaymentType(paymentType);
            updatePayeeType(paymentType);
        }
        DynamicObject payOrg = this.getDynamicObject("payorg");
        boolean isPartPayment;
        if (payOrg == null) {
            isPartPayment = false;
        } else {
            // Recomputes the partial-payment flag from the current pay org, as on new data.
            isPartPayment = SystemParameterHelper.getParameterBoolean(payOrg.getLong("id"), "ispartpayment");
        }
        this.setValue("ispartpayment", isPartPayment);
        visibleRefresh();
        // The setValue calls above would mark the bill as changed, so the change flag is reset to
        // keep the bill from showing as modified just from being opened.
        this.getModel().setDataChanged(false);

        // Refreshes both total labels for the loaded rows.
        payApplyAmountSum();
        payAmountSum();
    }

    /**
     * 复制情况下，重新加载数据，刷新付款明细金额合计
     *
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e){
        // A copied bill gets new entry data, so both total labels are refreshed.
        super.afterCopyData(e);
        payApplyAmountSum();
        payAmountSum();
    }

    /**
     * 是否可见刷新按钮
     */
    private void visibleRefresh() {
        // Shows the refresh button only when a stored cas_payapplybill already has this bill
        // number. A new bill whose number is not yet stored has no match, so the button stays
        // hidden.
        Object billNo = this.getModel().getValue("billno");

        QFilter filter = new QFilter("billno", "=", billNo);
        QFilter[] filters = {filter};
        DynamicObject[] payApplyBill = BusinessDataServiceHelper.load("cas_payapplybill", "id", filters);
        if (payApplyBill.length == 0) {
            this.getView().setVisible(false, "bar_refresh");
        } else {
            this.getView().setVisible(true, "bar_refresh");
        }
    }

    /**
     * 已作废、未审核或存在变更中申请明细的申请单不能下推付款
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only the push-to-payment button is checked. The checks run in order: voided bills stop
        // first, then bills not audited, then bills with any application row whose change status
        // is "changing".
        String key = evt.getItemKey();
        if ("bar_pushtopaybill".equals(key)) {
            DynamicObject info = this.getModel().getDataEntity();

            // "invalidflag" marks a voided bill; the click is cancelled and the remaining checks
            // are skipped.
            if (info.getBoolean("invalidflag")) {
                this.getView().showTipNotification(ResManager.loadKDString("单据已作废，无法进行业务处理。", "PayApplyEdit_3", "fi-cas-formplugin"));
                evt.setCancel(true);
                return;
            }

            String billStatus = (String) info.get("billstatus");

            // Only the audited status allows the push; every other bill status cancels it.
            if (!billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("只有审核通过的申请单允许下推付款处理",
                        "PayApplyEdit_4", "fi-cas-formplugin"));
                evt.setCancel(true);
                return;
            }

            DynamicObjectCollection applyEntryCol = getModel().getEntryEntity("cas_payapplyentry");

            // Every application row is checked; null rows are skipped.
            applyEntryCol.stream()
                    .filter(Objects::nonNull)
                    .forEach(entry -> {
                        String chgstatus = entry.getString("e_chgstatus");

                        // The return inside the lambda ends only this row's handling, so every
                        // "changing" row shows the tip and each one sets cancel.
                        if (chgstatus.equals(PayApplyRecChgStatusEnum.CHGING.getValue())) {
                            this.getView().showTipNotification(ResManager.loadKDString("所选数据的申请分录数据处于“变更中”状态，无法进行业务处理。",
                                    "PayApplyComfirmScheValidator_11", "fi-cas-opplugin"));
                            evt.setCancel(true);
                            return;
                        }
                    });
        }
    }

    /**
     * 根据付款类型设置收款人类型下拉项
     *
     * @param paymentType
     */
    private void updatePayeeType(DynamicObject paymentType) {
        // Rebuilds the payee-type combo from the payment type and two switches: the payment type's
        // "ispartpayment" and the pay org's "selectallpayeetype" parameter. For example, a
        // same-party transfer without partial payment or select-all gives company, supplier,
        // customer, employee, other.
        boolean isSelectallpayertype = false;
        DynamicObject payorg = (DynamicObject) getModel().getValue("payorg");
        if (EmptyUtil.isNoEmpty(payorg)) {
            isSelectallpayertype = SystemParameterHelper.getParameterBoolean(payorg.getLong("id"), "selectallpayeetype");
        }
        ItemClassTypeEdit ePayeeType = (ItemClassTypeEdit) this.getControl("e_payeetype");
        List<ComboItem> comboItems = new ArrayList<>();
        // The five items are created once per call; the contains checks below compare these same
        // instances.
        ComboItem customerCI = new ComboItem();
        customerCI.setCaption(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()));
        customerCI.setValue(AsstActTypeEnum.CUSTOMER.getValue());

        ComboItem supplierCI = new ComboItem();
        supplierCI.setCaption(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()));
        supplierCI.setValue(AsstActTypeEnum.SUPPLIER.getValue());

        ComboItem employeeCI = new ComboItem();
        employeeCI.setCaption(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()));
        employeeCI.setValue(AsstActTypeEnum.EMPLOYEE.getValue());

        ComboItem companyCI = new ComboItem();
        companyCI.setCaption(new LocaleString(AsstActTypeEnum.COMPANY.getName()));
        companyCI.setValue(AsstActTypeEnum.COMPANY.getValue());

        ComboItem otherCI = new ComboItem();
        otherCI.setCaption(new LocaleString(AsstActTypeEnum.OTHER.getName()));
        otherCI.setValue(AsstActTypeEnum.OTHER.getValue());

        // 根据业务类型设置不同的收款人类型
        String bizType = paymentType.getString("biztype");
        boolean isPartPayment = paymentType.getBoolean("ispartpayment");
        // Same-party transfers and cash access put the company item first and select it as the
        // default.
        if (bizType.equals(PayAndRecBizTypeEnum.TRANSFER_SAME.getValue()) || bizType.equals(PayAndRecBizTypeEnum.CASH_ACCESS.getValue())) {
            comboItems.add(companyCI);
            ePayeeType.setComboItems(comboItems);
            ePayeeType.selectedStore(companyCI);
        }
        // With partial payment only supplier, customer and employee are added after any company
        // item already added, so company and other are absent unless select-all adds them.
        if (isPartPayment) {
            comboItems.add(supplierCI);
            comboItems.add(customerCI);
            comboItems.add(employeeCI);
            ePayeeType.setComboItems(comboItems);
        } else {
            comboItems.add(supplierCI);
            comboItems.add(customerCI);
            // Without partial payment, company is added only when the transfer branch has not
            // already put it first, so it appears once.
            if (!comboItems.contains(companyCI)) {
                comboItems.add(companyCI);
            }
            comboItems.add(employeeCI);
            // 收款人类型 增加 其他选项
            comboItems.add(otherCI);
            ePayeeType.setComboItems(comboItems);
        }
        // With select-all, company and other are added if missing. For example, partial payment
        // plus select-all gives supplier, customer, employee, company, other.
        if (isSelectallpayertype) {
            if (!comboItems.contains(companyCI)) {
                comboItems.add(companyCI);
            }
            if (!comboItems.contains(otherCI)) {
                comboItems.add(otherCI);
            }
            ePayeeType.setComboItems(comboItems);
        }
    }

    /**
     * 付款申请单操作执行前校验
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs validations keyed by operation. Any failing check cancels the operation, and the
        // later checks still run for the same key.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Before save or submit, each application row's account number is matched against the
        // internal organisation's accounts to backfill the payee account, bank and account name.
        if (Objects.equals(operateKey, "save") || Objects.equals(operateKey, "submit")) {
            DynamicObjectCollection payApplyEntry = this.getModel().getEntryEntity("cas_payapplyentry");
            List<String> checkBankNumErrorRows = new ArrayList<>(payApplyEntry.size());
            for (int rowIndex = 0; rowIndex < payApplyEntry.size(); rowIndex++) {
                fillByPayeeType(checkBankNumErrorRows, rowIndex);
            }
        }

        // Before submit or schedule confirmation, draft totals are checked unless the cached flag
        // says the user already confirmed. The flag is reset immediately, so only the single
        // re-invoked operation skips the check.
        if(Objects.equals(operateKey, "submit") || Objects.equals(operateKey, "comfirmsche")){
            List<String> errorRows = checkDraftBill(this.getCheckDraftBill());
            this.setCheckDraftBill(Boolean.FALSE);
            // On a mismatch the current operation is cancelled and a yes/no confirm is shown. Its
            // callback runs the operation again with the flag set. For example, mismatching
            // payment rows 1 and 3 produce "1,3" in the message.
            if (!errorRows.isEmpty()) {
                String result = String.format(ResManager.loadKDString("第%s行，已选票据票面金额合计与收款金额不相等，请确认是否继续？", "PayApplyEdit_11", "fi-cas-formplugin"), String.join(",", errorRows));
                if(Objects.equals(operateKey, "submit")){
                    this.getView().showConfirm(result, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("submit_confirmcallback", this));
                }else{
                    this.getView().showConfirm(result, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("comfirmsche_confirmcallback", this));
                }
                args.setCancel(true);
            }
        }

        // 下推付款校验:申请明细收款金额合计应该=收款信息明细行收款金额合计
        if (Objects.equals(operateKey, "push")) {
            // For push, the sum of application-row amounts must equal the sum of payment-info
            // amounts. Payment-info rows with the cancelled pay status are left out, and refunds
            // are subtracted.
            DynamicObjectCollection payApplyEntry = this.getModel().getEntryEntity("cas_payapplyentry");
            BigDecimal payApplyAmt = BigDecimal.ZERO;
            for (DynamicObject entry : payApplyEntry) {
                payApplyAmt = payApplyAmt.add(entry.getBigDecimal("e_payeeamount"));
            }

            DynamicObjectCollection payInfoEntry = this.getModel().getEntryEntity("cas_payinfo");
            BigDecimal payInfoAmt = BigDecimal.ZERO;
            for (DynamicObject entry : payInfoEntry) {
                String payStatus = entry.getString("entry_paystatus");
                // Rows whose status equals PayStatusEnum.CLANCEL are excluded from the
                // payment-info sum.
                if (!payStatus.equals(PayStatusEnum.CLANCEL.getValue())) {
                    payInfoAmt = payInfoAmt.add(entry.getBigDecimal("entry_payeeamount"));
                }
            }
            // When refund-and-repay is ticked the refunds are subtracted. For example, application
            // rows 100 + 50 and live payment rows 100 + 50 with a refund of 20 give 130 against
            // 150, so the push is blocked. compareTo ignores scale, so 150 and 150.00 count as
            // equal.
            payInfoAmt = calAmountSumWithRefundAndReNote(payInfoAmt);
            if (payInfoAmt.compareTo(payApplyAmt) != 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("申请明细分录和付款明细分录的收款总金额不一致，无法下推付款。",
                        "PayApplyEdit_12", "fi-cas-formplugin"));
                args.setCancel(true);
            }

            // 供应商冻结检验
            if (PayApplyHelper.checkPayeeTypeFreeze(Collections.singletonList(this.getModel().getDataEntity()))) {
                this.getView().showErrorNotification(new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
                args.setCancel(true);
            }
        }

        // 拆分时校验收款币种必录
        if (Objects.equals(operateKey, "paysplit")) {
            // Splitting needs a receiving currency.
            DynamicObject payeecurrency = (DynamicObject) this.getModel().getValue("payeecurrency");
            if (EmptyUtil.isEmpty(payeecurrency)) {
                this.getView().showErrorNotification(ResManager.loadKDString("收款币种为空，不允许拆分。", "PayApplyEdit_19", "fi-cas-formplugin"));
                args.setCancel(true);
            }
        }

        // 批量排款:当前申请单下的申请明细分录结算方式存在数币钱包时，不能排款
        if ("batchsche".equals(operateKey)) {
            // Collects the settlement-type categories of rows that have a settlement type. Any
            // digital-currency wallet (DCEP) category blocks batch scheduling.
            DynamicObjectCollection payApplyEntry = this.getModel().getEntryEntity("cas_payapplyentry");
            Set<String> settlementType = payApplyEntry.stream().filter(Objects::nonNull)
                    .filter(entry -> EmptyUtil.isNoEmpty(entry.getDynamicObject("e_settlementtype")))
                    .map(entry -> entry.getDynamicObject("e_settlementtype").getString("settlementtype")).collect(Collectors.toSet());
            if (settlementType.contains(SettleMentTypeEnum.DCEP.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("结算方式.类别为数币钱包，不支持批量排款。", "PayApplyEdit_23", "fi-cas-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        // Handles the draft-bill confirm. Only a Yes answer sets the skip flag and re-invokes the
        // same operation; No leaves the cancelled operation as it is.
        super.confirmCallBack(messageBoxClosedEvent);

        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();

        OperationResult result = null;
        if(SUBMIT_CONFIRMCALLBACK.equals(id)){
            if (MessageBoxResult.Yes == res) {
                // The flag must be set before invokeOperation, because beforeDoOperation reads it
                // on the re-invoked submit and then clears it.
                this.setCheckDraftBill(Boolean.TRUE);
                result = this.getView().invokeOperation("submit");
            }
        }else if (COMFIRMSCHE_CONFIRMCALLBACK.equals(id)) {
            if (MessageBoxResult.Yes == res) {
                this.setCheckDraftBill(Boolean.TRUE);
                result = this.getView().invokeOperation("comfirmsche");
            }
        }

        if (result != null && !result.isSuccess()) {
        }
    }

    /**
     * 获取页面缓存checkdraftbill 参数
     *
     * @return
     */
    private boolean getCheckDraftBill() {
        // A missing cache entry parses as false, so the draft check runs unless a confirmation has
        // just set the flag.
        return Boolean.parseBoolean(this.getPageCache().get(CHECKDRAFTBILL));
    }

    /**
     * 更新页面缓存checkdraftbill参数
     *
     * @param isCheckDraftBill
     */
    private void setCheckDraftBill(Boolean isCheckDraftBill) {
        // Stored as lowercase "true" or "false", the form Boolean.parseBoolean reads back.
        this.getPageCache().put(CHECKDRAFTBILL, isCheckDraftBill.toString().toLowerCase());
    }

    /**
     * 检验票面金额等于收款金额，返回校验错误的行号
     *
     * @param result
     * @return
     */
    private List<String> checkDraftBill(boolean result){
        // Returns the 1-based payment-info row numbers whose drafts do not add up, or an empty
        // list when result is true.
        List<String> errorRows = new ArrayList<>(0);
        if (result) {
            return errorRows;
        }

        DynamicObjectCollection payApplyEntry = this.getModel().getEntryEntity("cas_payapplyentry");
        // Iterates payment-info rows, not application rows. Only rows with at least one selected
        // draft are compared.
        for (int rowIndex = 0; rowIndex < this.getModel().getEntryRowCount("cas_payinfo"); rowIndex++) {
            DynamicObject payEntry = this.getModel().getEntryRowEntity("cas_payinfo", rowIndex);
            DynamicObjectCollection draftbill = payEntry.getDynamicObjectCollection("entry_draftbill");

            if (draftbill != null && draftbill.size() > 0){
                // The row's total draft face amount must equal its receiving amount. For example,
                // row index 0 with drafts totalling 100 and an amount of 90 adds "1".
                if (payEntry.getBigDecimal("entry_draftamttotal").compareTo(payEntry.getBigDecimal("entry_payeeamount")) != 0) {
                    errorRows.add(String.valueOf(rowIndex + 1));
                }
            }
        }

        return errorRows;
    }

    /**
     * Only supplier, customer and company rows are checked. Supplier and customer rows are checked
     * only when the payee maps to an internal organisation for the pay org; company rows use the
     * payee itself as that organisation.
     */
    private void fillByPayeeType(List<String> errorRows, int rowIndex) {
        if (isSupplier(rowIndex) || isCustomer(rowIndex)) {
            DynamicObject ePayee = getDynamicObject("e_payee", rowIndex);

            if (ePayee != null) {
                DynamicObject internalOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("payorg"), ePayee);
                if (internalOrg != null) {
                    checkPayeeAccBank(errorRows, rowIndex, internalOrg);
                }
            }
        } else if (isCompany(rowIndex)) {
            // 内部组织
            DynamicObject internalOrg = (DynamicObject) this.getModel().getValue("e_payee", rowIndex);
            if (internalOrg != null) {
                checkPayeeAccBank(errorRows, rowIndex, internalOrg);
            }
        }
    }

    private void checkPayeeAccBank(List<String> errorRows, int rowIndex, DynamicObject internalOrg) {
        // Looks up accounts usable by the internal organisation whose number equals the row's
        // typed account number.
        QFilter useOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", (Long) internalOrg.getPkValue());
        QFilter bankNumberFilter = new QFilter("bankaccountnumber", "=", this.getModel().getValue("e_payeeaccbanknum", rowIndex));
        DynamicObject[] bankAccounts = BusinessDataServiceHelper.load("bd_accountbanks", "id, bank.bebank", new QFilter[]{useOrgFilter, bankNumberFilter});

        // 未找到对应账号
        if (bankAccounts == null || bankAccounts.length == 0) {
            // No matching account: when the pay org is itself an internal organisation the row is
            // always recorded as an error. Otherwise it is recorded only if the payee organisation
            // has at least one account in its usable range.
            if (BaseDataHelper.isInternalOrg(this.getDynamicObject("payorg"))) {
                errorRows.add(String.valueOf(rowIndex + 1));
            } else {
                // 该组织已维护过银行账号时记为错误行
                if (QueryServiceHelper.exists("bd_accountbanks", new QFilter[]{useOrgFilter})) {
                    errorRows.add(String.valueOf(rowIndex + 1));
                }
            }
        } else {
            // 根据账号回填收款银行
            this.getModel().setValue("e_payeeaccbank", bankAccounts[0].getPkValue(), rowIndex);
            String accountName = (String) this.getModel().getValue("e_accountname", rowIndex);
            if (StringUtils.isEmpty(accountName)) {
                fillAccountName(rowIndex, null);
            }
            DynamicObject beBank = (DynamicObject) bankAccounts[0].get("bank.bebank");
            this.getModel().setValue("e_payeebank", beBank, rowIndex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Entry button operations are handled before the null-result check, so the view refresh
        // and re-numbering happen even without an operation result.
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        if (BTN_ENTRY.contains(opKey)) {
            this.getView().updateView("cas_payinfo");
            updateDraftInfo();
        }

        if (operationResult == null) {
            return;
        }
        // After save or submit the refresh button visibility is recomputed, because a first save
        // makes the bill number exist. A successful operation then reloads the form.
        if ("save".equals(opKey) || "submit".equals(opKey)) {
            visibleRefresh();
            // 保存、提交成功后刷新页面
            if (!EmptyUtil.isEmpty(operationResult) && operationResult.isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 明细行序号变化后，修改票据汇总信息内明细编号的值
     */
    private void updateDraftInfo(){
        // Re-points each draft summary row to the sequence number of the payment-info row now
        // holding that draft. For example, draft 7 moved from the row with Seq 2 to Seq 1 gets
        // srcbillindex 1.
        Map<Long, Integer> draftIdInfo = new HashMap<>();
        DynamicObjectCollection draftInfos = this.getModel().getEntryEntity("cas_draftinfo");
        DynamicObjectCollection payInfos = this.getModel().getEntryEntity("cas_payinfo");

        // Nothing is done when there are no summary rows.
        if(EmptyUtil.isNoEmpty(draftInfos)){
            // 取得票据号和对应的付款明细序号
            for(DynamicObject info : payInfos){
                DynamicObjectCollection draftBills = info.getDynamicObjectCollection("entry_draftbill");
                // "Seq" is the payment-info row's sequence number, which changes when rows are
                // deleted or moved.
                Integer seq = info.getInt("Seq");
                if(EmptyUtil.isNoEmpty(draftBills)){
                    for(DynamicObject draftBill : draftBills){
                        // entry_draftbill is a multi-select base-data field, so each element holds
                        // the draft in "fbasedataid". When the same draft appears on two rows, the
                        // later row's Seq wins.
                        Long draftid = draftBill.getDynamicObject("fbasedataid").getLong("id");
                        draftIdInfo.put(draftid, seq);
                    }
                }
            }

            // 根据票据号在汇总信息中填写新的明细序号
            for(DynamicObject draftInfo : draftInfos){
                // A summary draft found on no payment-info row gets a null seq. The equals check
                // then fails and srcbillindex is set to null.
                Long draftId = draftInfo.getDynamicObject("draftbillinfo").getLong("id");
                Integer seq = draftIdInfo.get(draftId);
                Integer draftSeq = draftInfo.getInt("srcbillindex");
                if(!draftSeq.equals(seq)){
                    draftInfo.set("srcbillindex", seq);
                }
            }
            // 更新视图，否则修改值无效
            this.getView().updateView("cas_draftinfo");
        }
    }

    /**
     * 监听字段值修改
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is used, for both the row index and the old and
        // new values.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // Reference comparison: it returns only when both are the same object, such as both null.
        // Equal but distinct values still go through.
        if (newValue == oldValue) {
            return;
        }
        // A new payment type first clears every payee field in both entries, then applies its row
        // locks and payee-type list, so no payee from the old type remains.
        if (fieldKey.equals("paymenttype") && newValue != null) {
            this.clearEntryPayeeInfo();
            DynamicObject paymentType = (DynamicObject) newValue;
            //根据类型 控制 可控制 的收款人类型
            bindByPaymentType(paymentType);
            updatePayeeType(paymentType);
        }
        // 收款人账号录入监听
        if (fieldKey.equals("e_payeeaccbanknum") && newValue != null) {
            // 校验：非往来组织时收款人不能为空
            String payeeName = (String) this.getValue("e_payeename", rowIndex);
            if (EmptyUtil.isBlank(payeeName)) {
                if (!isCompany(rowIndex)) {
                    this.getModel().beginInit();
                    this.setValue("e_payeeaccbanknum", oldValue);
                    this.getModel().endInit();
                    this.getView().showTipNotification(ResManager.loadKDString("请选择收款人。",
                            "PayApplyEdit_18", "fi-cas-formplugin"));
                }
            }

            // Reads e_payeename without a row index, unlike the row-indexed read above.
            String ePayeeName = (String) this.getModel().getValue("e_payeename");
            // For a company row with no payee yet, the payee is derived from the typed account.
            // This happens only when the account's authorised organisations number exactly one;
            // with several organisations the payee would be ambiguous, so only a tip is shown.
            if (isCompany(rowIndex) && EmptyUtil.isBlank(ePayeeName)) {
                QFilter qFilter = new QFilter("bankaccountnumber","=", (String) newValue);
                DynamicObject acc = BusinessDataServiceHelper.loadSingle("bd_accountbanks","id,company,acctname,bank.bebank", new QFilter[]{qFilter});
                if (acc != null) {
                    Set<Long> ids = AccountBankHelper.getUserAuthorityOrgs(acc.getLong("id"));
                    if (ids.size() == 1) {
                        this.setValue("e_payeename", acc.get("company.name"), rowIndex);
                        this.setValue("e_payee", acc.get("company"), rowIndex);
                        this.setValue("e_payeeid", acc.get("company.id"), rowIndex);
                        this.setValue("e_payeeaccbank", acc, rowIndex);
                        this.setValue("e_payeeaccbankid", acc.getPkValue(), rowIndex);
                        this.setValue("e_payeebank", acc.get("bank.bebank"), rowIndex);
                        this.setValue("e_accountname", acc.get("acctname"), rowIndex);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("所选账户分配给多家组织使用，无法找到唯一资金组织赋值到收款人。请先选择收款人后再填写收款账号。",
                                "PayApplyEdit_20", "fi-cas-formplugin"));
                    }
                }
            }


            // 收款账号和收款银行需要一致
            DynamicObject payeeAccBank = (DynamicObject) this.getValue("e_payeeaccbank", rowIndex);
            // The selected account record must carry the typed number. When they differ, the
            // account, bank and bank name are cleared so they cannot describe another account.
            if (payeeAccBank != null && !Objects.equals(payeeAccBank.get("number"), newValue)) {
                this.setValue("e_payeeaccbank", null, rowIndex);
                this.setValue("e_payeebank", null, rowIndex);
                this.setValue("e_payeebankname", null, rowIndex);
            }

            // 填充默认账户名称
            fillAccountName(rowIndex, null);

            // 收款人账号为空以后，清空收款机构信息
            if (StringUtils.isEmpty((String) newValue)) {
                // An empty typed number (null is excluded by the condition above) clears the
                // account name, institution and bank fields.
                this.setValue("e_accountname", null, rowIndex);
                this.setValue("e_institutioncode", null, rowIndex);
                this.setValue("e_institutionname", null, rowIndex);
                this.setValue("e_payeebank", null, rowIndex);
                this.setValue("e_payeebankname", null, rowIndex);
            }
        }

        // 申请金额变更，合计金额变更
        if (fieldKey.equals("e_payeeamount") && newValue != null) {
            // Keeps the header "payeeamount" equal to the sum of application-row amounts.
            this.calPayeeAmountTotal();
        }

        // 变更收款人类型 清空收款人账号
        if (fieldKey.equals("e_payeetype") && newValue != null) {
            // Changing the payee type clears the whole payee and account group on that row,
            // because a payee of one type cannot belong to another. The account name is re-enabled
            // for manual entry.
            this.setValue("e_payee", null, rowIndex);
            this.setValue("e_payeeid", null, rowIndex);
            this.setValue("e_payeename", null, rowIndex);
            this.setValue("e_payeeaccbank", null, rowIndex);
            this.setValue("e_payeeaccbankid", null, rowIndex);
            this.setValue("e_payeeaccbanknum", null, rowIndex);
            this.setValue("e_useraccbank", null, rowIndex);
            this.setValue("e_payeebank", null, rowIndex);
            this.setValue("e_accountname", null, rowIndex);
            this.setValue("e_institutioncode", null, rowIndex);
            this.setValue("e_institutionname", null, rowIndex);
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"e_accountname"});
        }

        // Any payee change clears the account group first, even when the payee is cleared. Only a
        // non-null payee goes on to set the name and id.
        if (fieldKey.equals("e_payee")) {
            this.setValue("e_payeeaccbank", null, rowIndex);
            this.setValue("e_payeeaccbankid", null, rowIndex);
            this.setValue("e_payeeaccbanknum", null, rowIndex);
            this.setValue("e_useraccbank", null, rowIndex);
            this.setValue("e_payeebank", null, rowIndex);
            this.setValue("e_accountname", null, rowIndex);
            if (newValue == null) {
                return;
            }
            // 设置收款人名称
            this.setValue("e_payeename", ((DynamicObject) newValue).get("name"), rowIndex);
            this.setValue("e_payeeid", ((DynamicObject) newValue).get("id"), rowIndex);
            String businessType = (String) this.getModel().getValue("e_businesstype", rowIndex);
            // Default accounts are applied only when the row has no business type. Each payee type
            // uses its own default: customer/supplier bank info, the employee payee account or the
            // organisation's receiving account.
            if (EmptyUtil.isEmpty(businessType)) {
                if (isSupplier(rowIndex) || isCustomer(rowIndex)) {
                    // 客商
                    this.supplierOrCustomerChanged((DynamicObject) newValue, rowIndex);
                } else if (isUser(rowIndex)) {
                    // 员工
                    this.userF7Changed((DynamicObject) newValue, rowIndex);
                } else if (isCompany(rowIndex)) {
                    // 内部
                    this.orgF7Changed((DynamicObject) newValue, rowIndex);
                }
            }
        }
        // Except for the other payee type, the name is forced back to the selected payee's name.
        // If that change comes back through this handler, the names match and nothing more is set.
        if (fieldKey.equals("e_payeename") && newValue != null) {
            // 收款人类型为其他时，不卡控
            if (!isOther()) {
                DynamicObject payee = this.getDynamicObject("e_payee", rowIndex);
                if (payee != null) {
                    String payeeName = payee.getString("name");
                    if (!payeeName.equals(newValue)) {
                        this.getModel().setValue("e_payeename", payeeName, rowIndex);
                    }
                }
            }
        }
        // A selected payee account replaces the number and bank with those derived from the
        // account through PaymentPayeeInfo.
        if (fieldKey.equals("e_payeeaccbank") && newValue != null) {
            this.setValue("e_payeeaccbankid", null, rowIndex);
            this.setValue("e_payeeaccbanknum", null, rowIndex);
            this.setValue("e_payeebank", null, rowIndex);
            // 设置账号、银行账号id、收款银行
            PaymentPayeeInfo paymentPayeeInfo = PaymentPayeeInfo.createByAccountBank((DynamicObject) newValue);
            this.setValue("e_payeeaccbanknum", paymentPayeeInfo.getAccountNumber(), rowIndex);

            // 往来组织未填写收款人时，账户分配给多家组织则清空账户名称
            String ePayeeName = (String) this.getModel().getValue("e_payeename");
            // For a company row without a payee name, an account authorised to anything other than
            // exactly one organisation clears the account name and returns early. In that case the
            // account id and bank stay cleared.
            if (isCompany(rowIndex) && EmptyUtil.isBlank(ePayeeName)) {
                QFilter qFilter = new QFilter("bankaccountnumber","=", paymentPayeeInfo.getAccountNumber());
                DynamicObject acc = BusinessDataServiceHelper.loadSingle("am_accountbank","id,company", new QFilter[]{qFilter});
                if (acc != null) {
                    Set<Long> ids = AccountBankHelper.getUserAuthorityOrgs(acc.getLong("id"));
                    if (ids.size() != 1) {
                        this.setValue("e_accountname", null, rowIndex);
                        return;
                    }
                }
            }
            // Otherwise the account id and bank are filled, and the payee name is taken from the
            // account's company name.
            this.setValue("e_payeeaccbankid", ((DynamicObject) newValue).getPkValue(), rowIndex);
            this.setValue("e_payeebank", paymentPayeeInfo.getBebankId(), rowIndex);
            DynamicObject accBank = (DynamicObject) newValue;
            this.setValue("e_payeename", accBank.get("company.name"), rowIndex);
        }

        if (fieldKey.equals("e_useraccbank") && newValue != null) {
            this.setValue("e_payeeaccbank", null, rowIndex);
            this.setValue("e_payeeaccbankid", null, rowIndex);
            this.setValue("e_payeeaccbanknum", null, rowIndex);
            this.setValue("e_payeebank", null, rowIndex);

            // An employee payee account replaces the number, id and bank with its "payeraccount",
            // primary key and "payerbank", then fills the account name from it.
            DynamicObject erPayee = (DynamicObject) newValue;
            this.setValue("e_payeeaccbanknum", erPayee.getString("payeraccount"), rowIndex);
            this.setValue("e_payeeaccbankid", erPayee.getPkValue(), rowIndex);
            this.setValue("e_payeebank", erPayee.getDynamicObject("payerbank"), rowIndex);
            fillAccountName(rowIndex, null);
        }

        // 收款币种字段变更时，清空收款明细不符合的数据，提示重新填写
        if (fieldKey.equals("payeecurrency") && newValue != null) {
            // A new receiving currency clears row accounts whose currency no longer matches.
            this.clearRecInfo((DynamicObject) newValue);
        }

        // Pay org and currency decide whether the totals show and which symbol and precision they
        // use, so both labels are refreshed.
        if (fieldKey.equals("payorg") || fieldKey.equals("payeecurrency")) {
            payApplyAmountSum();
            payAmountSum();
        }

        // Application amounts drive the application label; payment-info amounts drive the payment
        // label.
        if (fieldKey.equals("e_payeeamount") || fieldKey.equals("e_paidamount")) {
            payApplyAmountSum();
        } else if (fieldKey.equals("entry_payeeamount")) {
            payAmountSum();
        }

        if("e_businesstype".equals(fieldKey)){
            // Copies the business type to entry_businesstype in the payment-info entry at the same
            // row index as the changed application row.
            this.setValue("entry_businesstype", newValue, rowIndex);
        }

        switch(fieldKey){
            case "refundandrepay":
               // 勾选退款补付款
                payAmountSum();
                break;
            default:
                break;
        }
    }

    /**
     * 根据付款类型进行控制
     *
     * @param paymentType
     */
    private void bindByPaymentType(DynamicObject paymentType) {
        // Applies the payment-type row rules to every existing application row, matching what
        // afterAddRow does for new rows. Same-party transfers lock name and type and copy the pay
        // org as payee.
        if (PayAndRecBizTypeEnum.TRANSFER_SAME.getValue().equals(paymentType.get("biztype"))) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_payapplyentry");
            for (int i = 0; i < entryEntity.size(); i++) {
                this.getModel().setValue("e_payeetype", "bos_org", i);
                this.getView().setEnable(Boolean.FALSE, i, new String[] {"e_payeename", "e_payeetype"});
                this.getModel().setValue("e_payee", this.getModel().getValue("payorg"), i);
            }
        } else if (PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(paymentType.get("biztype"))
                || PayAndRecBizTypeEnum.FUNDS_ALLOCATE.getValue().equals(paymentType.get("biztype"))) {
            // Funds-up and funds-allocation rows get the organisation type locked while the payee
            // name stays editable.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_payapplyentry");
            for (int i = 0; i < entryEntity.size(); i++) {
                this.getModel().setValue("e_payeetype", "bos_org", i);
                this.getView().setEnable(Boolean.TRUE, i, new String[]{"e_payeename"});
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"e_payeetype"});
            }
        } else {
            // All other payment types unlock both the name and type fields again.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_payapplyentry");
            for (int i = 0; i < entryEntity.size(); i++) {
                this.getView().setEnable(Boolean.TRUE, i, new String[] {"e_payeename", "e_payeetype"});
            }
        }
    }

    /**
     * 银行账号信息和币种信息不符合时，清空原有银行信息，提示用户重新填写
     *
     * @param payeeCurrency
     */
    private void clearRecInfo(DynamicObject payeeCurrency) {
        // Clears account data on rows whose account currency differs from the new receiving
        // currency. Rows with no currency information are left untouched, and the account name is
        // re-enabled for rows that were cleared.
        DynamicObjectCollection applyEntry = this.getModel().getEntryEntity("cas_payapplyentry");
        for (int i = 0; i < applyEntry.size(); i++) {
            DynamicObject row = applyEntry.get(i);
            if (isSupplier(i) || isCustomer(i)) {
                // A null currency means no matching account is known yet, so the row is left as
                // is.
                DynamicObject currency = this.getEntryBankCurrency(row);
                // 收款账号币种与收款币种不同时清空
                if (currency != null && !Objects.equals(currency.getPkValue(), payeeCurrency.getPkValue())) {
                    this.getModel().setValue("e_payeeaccbanknum", null, i);
                    this.getModel().setValue("e_accountname", null, i);
                    this.getModel().setValue("e_payeebank", null, i);
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{"e_accountname"});
                }
            } else if (isUser(i)) {
                // 银行账号卡控币种
                DynamicObject userAccBank = (DynamicObject) this.getModel().getValue("e_useraccbank", i);
                if (Objects.nonNull(userAccBank)) {
                    // An employee account without a currency is kept under any receiving currency.
                    DynamicObject currency = userAccBank.getDynamicObject("currency");
                    if (Objects.nonNull(currency) && !Objects.equals(payeeCurrency.getPkValue(), currency.getPkValue())) {
                        this.getModel().setValue("e_payeeaccbanknum", null, i);
                        this.getModel().setValue("e_accountname", null, i);
                        this.getModel().setValue("e_payeebank", null, i);
                        this.getModel().setValue("e_useraccbank", null, i);
                        this.getView().setEnable(Boolean.TRUE, i, new String[]{"e_accountname"});
                    }
                }
            } else if (isCompany(i)) {
                // 银行账号卡控币种
                DynamicObject payeeAccBank = (DynamicObject) this.getModel().getValue("e_payeeaccbank", i);
                if (Objects.nonNull(payeeAccBank)) {
                    // Company rows compare the account's "defaultcurrency" and also clear the
                    // account itself.
                    if (!Objects.equals(payeeAccBank.getDynamicObject("defaultcurrency").getPkValue(), payeeCurrency.getPkValue())) {
                        this.getModel().setValue("e_payeeaccbanknum", null, i);
                        this.getModel().setValue("e_accountname", null, i);
                        this.getModel().setValue("e_payeebank", null, i);
                        this.getModel().setValue("e_payeeaccbank", null, i);
                        this.getView().setEnable(Boolean.TRUE, i, new String[]{"e_accountname"});
                    }
                }
            }
        }
    }

    /**
     * 根据申请明细分录行，取得该行供应商或客户收款银行的币种
     *
     * @param row 申请明细分录行
     * @return 内部组织时返回其默认收款账号的币种；否则返回与收款人账号一致的客商银行信息的币种；
     * 如果不存在，则返回null，表示尚未填写收款人账号信息，不需要做币种检查
     */
    private DynamicObject getEntryBankCurrency(DynamicObject row) {
        // Works out the currency of a row's account by payee kind. For an internal organisation it
        // is the default receiving account's currency, not that of the typed number. Otherwise the
        // payee's bank rows are scanned for the typed number and the first match's currency is
        // returned.
        DynamicObject payee = row.getDynamicObject("e_payee");
        DynamicObject internalOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("payorg"), payee);
        if (Objects.nonNull(internalOrg)) {
            DynamicObject defaultPayAccount = AccountBankHelper.getDefaultRecAccount((Long) internalOrg.getPkValue());
            return defaultPayAccount == null ? null : defaultPayAccount.getDynamicObject("defaultcurrency");
        } else {
            String payeeAccBankNum = row.getString("e_payeeaccbanknum");
            if (Objects.nonNull(payee)) {
                // 客商收款
                DynamicObject payeeFromDB = BusinessDataServiceHelper.loadSingle(payee.getPkValue(),
                        payee.getDynamicObjectType().getName(), "entry_bank, entry_bank.bankaccount, entry_bank.currency");
                DynamicObjectCollection entryBank = payeeFromDB.getDynamicObjectCollection("entry_bank");
                for (DynamicObject entryBankRow : entryBank) {
                    String bankAccount = entryBankRow.getString("bankaccount");
                    if (Objects.equals(payeeAccBankNum, bankAccount)) {
                        return entryBankRow.getDynamicObject("currency");
                    }
                }
            }
        }
        return null;

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Deleting application rows recomputes the header amount, re-numbers the draft summary and
        // refreshes the application label; deleting payment-info rows refreshes only the payment
        // label.
        String propName = e.getEntryProp().getName();
        if (StringUtils.equals("cas_payapplyentry", propName)) {
            // 删除分录行时，重新计算合计金额
            this.calPayeeAmountTotal();
            updateDraftInfo();
            // 重新计算申请金额合计、已付款金额合计
            payApplyAmountSum();
        } else if (Objects.equals(propName, "cas_payinfo")) {
            payAmountSum();
        }
    }

    /**
     * Sums application amounts into the header "payeeamount", counting null as zero. Going through
     * toString accepts any numeric value type; for example 100, null and 25.5 give 125.5.
     */
    private void calPayeeAmountTotal() {
        DynamicObjectCollection applyEntries = this.getModel().getEntryEntity("cas_payapplyentry");
        BigDecimal sum = applyEntries.stream()
                .map(item -> item.get("e_payeeamount") == null ? BigDecimal.ZERO : new BigDecimal(item.get("e_payeeamount").toString()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        this.setValue("payeeamount", sum);
    }

    /**
     * 配置付款账号过滤条件
     */
    private void payerAcctBank() {
        // Filter for the header payer account, decided when the list opens. Closed accounts are
        // excluded, and the list is limited to the currency of the payment-info row the event
        // reports.
        BasedataEdit payeeAcctBankF7 = (BasedataEdit) this.getControl("payeracctbank");
        payeeAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter qFilter = new QFilter("acctstatus", "!=", "closed");

            DynamicObject currency = (DynamicObject) this.getModel().getValue("entry_paycurrency", beforeF7SelectEvent.getRow());

            if (currency != null) {
                qFilter.and(new QFilter("currency.fbasedataid.id", "in", currency.getPkValue()));
            }

            // 获取界面上的业务类型
            int rowIdx = this.getModel().getEntryCurrentRowIndex("cas_payinfo");
            // The business type comes from the current payment-info row and controls whether
            // e-payment (wallet) accounts are shown.
            String businessType = (String) this.getModel().getValue("entry_businesstype", rowIdx);

            // 根据业务类型过滤电子钱包账户
            if (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)) {
                qFilter.and("iselecpayment", "!=", true);
            } else if (PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)) {
                qFilter.and("iselecpayment", "=", true);
            } else if (PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)) {
                // 钱包转账
                String payeeType = (String) this.getModel().getValue("e_payeetype");
                if ("bos_org".equals(payeeType)) {
                    qFilter.and("iselecpayment", "=", true);
                } else if ("bd_supplier".equals(payeeType) || "bd_customer".equals(payeeType)) {
                    // 收款人类型是供应商或者客户的话，是否是内部账户进行卡控
                    DynamicObject payee = (DynamicObject) this.getModel().getValue("e_payee");
                    DynamicObject internalOrg = BaseDataHelper.getInternalOrg(payee);
                    // 是内部账户，进行卡控
                    if (internalOrg != null) {
                        qFilter.and("iselecpayment", "=", true);
                    }
                }
            } else {
                // 其他情况，电子钱包不能显示
                qFilter.and("iselecpayment", "!=", true);
            }

            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showPara.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 设置本方账号过滤条件
     */
    private void entryPayerAcctBank() {
        // Same filter for the payment-info payer account. Here wallet transfer always limits the
        // list to wallet accounts.
        BasedataEdit payeeAcctBankF7 = (BasedataEdit) this.getControl("entry_payeraccbank");
        payeeAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter qFilter = new QFilter("acctstatus", "!=", "closed");

            DynamicObject currency = (DynamicObject) this.getModel().getValue("entry_paycurrency", beforeF7SelectEvent.getRow());

            if (currency != null) {
                qFilter.and(new QFilter("currency.fbasedataid.id", "in", currency.getPkValue()));
            }

            // 获取界面上的业务类型
            int rowIdx = this.getModel().getEntryCurrentRowIndex("cas_payinfo");
            String businessType = (String) this.getModel().getValue("entry_businesstype", rowIdx);

            // 根据业务类型过滤电子钱包账户
            if (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)) {
                qFilter.and("iselecpayment", "!=", true);
            } else if (PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)
                    || PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)) {
                // 只显示电子钱包账户
                qFilter.and("iselecpayment", "=", true);
            } else {
                // 其他情况，电子钱包不能显示
                qFilter.and("iselecpayment", "!=", true);
            }

            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 根据视图组织设置来过滤
            showPara.setCustomParam("filterTransferViewOrg", "1");
            ListFilterParameter parameter = showPara.getListFilterParameter();
            parameter.setFilter(qFilter);
            // 根据结算方式过滤
            DynamicObject settleType = (DynamicObject) this.getModel().getValue("entry_settlementtype", rowIdx);
            // Adds a filter from the row's settlement type through the account helper, so only
            // accounts usable with that settlement type are offered.
            AccountBankHelper.addSettleTypeFilter(parameter, settleType);
        });
    }

    /**
     * 付款明细结算方式过滤：申请明细结算方式为数币钱包时只显示数币钱包，否则不显示数币钱包
     */
    private void entrySettlementType(){
        // The settlement type is read once, when listeners are registered, from the application
        // row at the current payment-info row index. If it is empty no listener is added, and the
        // listener keeps the captured value.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("cas_payinfo");
        DynamicObject applySettlementType = (DynamicObject)this.getModel().getValue("e_settlementtype", rowIndex);
        if (EmptyUtil.isEmpty(applySettlementType)) {
            return;
        }
        String settlementType = applySettlementType.getString("settlementtype");

        BasedataEdit entrySettlementTypeF7 = (BasedataEdit)this.getControl("entry_settlementtype");
        entrySettlementTypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter qFilter;
            // A DCEP application settlement type allows only DCEP on payment rows; any other type
            // excludes DCEP.
            if(SettleMentTypeEnum.DCEP.getValue().equals(settlementType)){
                qFilter = new QFilter("settlementtype", "=", SettleMentTypeEnum.DCEP.getValue());
            }else{
                qFilter = new QFilter("settlementtype", "!=", SettleMentTypeEnum.DCEP.getValue());
            }
            ListShowParameter showPara = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showPara.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 申请明细结算方式为数币钱包时，付款明细币种只显示人民币
     */
    private void entryPayCurrency(){
        // Also reads and captures the settlement type once at registration. It adds no listener
        // when that type is empty.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("cas_payinfo");
        DynamicObject applySettlementType = (DynamicObject)this.getModel().getValue("e_settlementtype", rowIndex);
        if (EmptyUtil.isEmpty(applySettlementType)) {
            return;
        }
        String settlementType = applySettlementType.getString("settlementtype");

        BasedataEdit entryPayCurrencyF7 = (BasedataEdit)this.getControl("entry_paycurrency");
        entryPayCurrencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if(SettleMentTypeEnum.DCEP.getValue().equals(settlementType)){
                // With DCEP the currency list shows only the currency numbered "CNY"; otherwise no
                // filter is added.
                QFilter qFilter = new QFilter("number", "=", "CNY");
                ListShowParameter showPara = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                showPara.getListFilterParameter().setFilter(qFilter);
            }
        });
    }

    /**
     * 申请明细结算方式过滤：收款币种非人民币时不显示数币钱包
     */
    private void applySettlementType() {
        //获取表头的收款币种
        DynamicObject payeeCurrency = (DynamicObject) this.getModel().getValue("payeecurrency");
        // The receiving currency is read once at registration, and the listener uses that captured
        // value each time the F7 opens.
        BasedataEdit applySettlementTypeF7 = (BasedataEdit) this.getControl("e_settlementtype");
        applySettlementTypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // A non-CNY currency excludes DCEP settlement types. With no currency the picker is
            // cancelled with a tip.
            if (EmptyUtil.isNoEmpty(payeeCurrency)) {
                String currencyCode = payeeCurrency.getString("number");
                if (!"CNY".equals(currencyCode)) {
                    QFilter qFilter = new QFilter("settlementtype", "!=", SettleMentTypeEnum.DCEP.getValue());
                    ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    showPara.getListFilterParameter().setFilter(qFilter);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写收款币种。", "PayApplyEdit_7", "fi-cas-formplugin"));
                beforeF7SelectEvent.setCancel(true);
            }
        });
    }

    /**
     * 收款人账号过滤
     */
    private void ePayeeAccBank() {
        // Filter for the payee account F7. It needs a receiving currency and cancels without one.
        BasedataEdit payeeAcctBankF7 = (BasedataEdit) this.getControl("e_payeeaccbank");
        payeeAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject currency = (DynamicObject) this.getModel().getValue("payeecurrency");
            if (currency == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写收款币种。", "PayApplyEdit_7", "fi-cas-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // "isclearcorefilter" is passed to the list as "true" before the filters below are
            // added.
            showPara.setCustomParam("isclearcorefilter", "true");
            if (isCustomer() || isSupplier()) {
                DynamicObject payee = (DynamicObject) this.getValue("e_payee");
                DynamicObject useOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("payorg"), payee);
                // Internal suppliers or customers get the custom bank-info list parameters.
                if (useOrg != null) {
                    DynamicListHelper.customBankInfoListFormParameter(showPara);
                }
            }
            List<QFilter> payeeAccBankQFilter = getPayeeAccBankQFilter();
            // The filters are appended to the list's existing QFilters rather than replacing its
            // main filter.
            payeeAccBankQFilter.forEach(f -> showPara.getListFilterParameter().getQFilters().add(f));
            // 选择后回调填写账户名称
            showPara.setCloseCallBack(new CloseCallBack(this, "e_payeeaccbank"));
        });
    }

    /**
     * 员工收款账号过滤
     */
    private void eUserAccBank() {
        BasedataEdit eUserAccBankF7 = (BasedataEdit) this.getControl("e_useraccbank");
        eUserAccBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Without a payee the F7 opens with no filter or callback from this listener.
            DynamicObject ePayee = this.getDynamicObject("e_payee");
            if (ePayee != null) {
                // Only the payee's own accounts are listed. With a receiving currency, accounts
                // with a null or 0 currency, or the same currency, are allowed.
                QFilter qFilter = new QFilter("payer", "=", ePayee.getPkValue());
                ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                DynamicObject currency = (DynamicObject) this.getModel().getValue("payeecurrency");
                if (currency != null) {
                    qFilter.and(new QFilter("currency.id", "is null", null).or(new QFilter("currency.id", "=", 0).or(new QFilter("currency.id", "=", currency.getPkValue()))));
                }
                showPara.getListFilterParameter().setFilter(qFilter);
                List<QFilter> qFilters = showPara.getListFilterParameter().getQFilters();
                // Existing list filters whose text contains "t_er_Payee_U" are removed, leaving
                // the payer and currency filter set above.
                qFilters.removeIf(q -> q.toString().contains("t_er_Payee_U"));
                // 选择后回调填写账户名称
                showPara.setCloseCallBack(new CloseCallBack(this, "e_useraccbank"));
            }
        });
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Routes results from the account pickers by action id. Each branch writes into the
        // current application row.
        String actionId = closedCallBackEvent.getActionId();
        if ("payeeaccountbank".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The bank-info list returns entry rows, so the entry primary key of the first
                // selection is the bank row loaded for the row's payee type.
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                String asstActType = this.getString("e_payeetype");
                SCAccountInfo scAccountInfo = BaseDataHelper.loadBankInfo(asstActType, (Long) entryKey);
                // Fills the number and bank from the bank row; fillAccountName then fills the name
                // and locks it.
                bindAccountBankInfo(scAccountInfo);
                fillAccountName(this.getModel().getEntryCurrentRowIndex("cas_payapplyentry"), returnData);
            }
        } else if ("e_payeeaccbank".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                fillAccountName(this.getModel().getEntryCurrentRowIndex("cas_payapplyentry"), returnData);
            }
        } else if ("e_useraccbank".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The account name is filled before e_useraccbank is set. That setValue also goes
                // through propertyChanged, which refills the number, bank and name from the
                // record.
                fillAccountName(this.getModel().getEntryCurrentRowIndex("cas_payapplyentry"), returnData);
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                this.setValue("e_useraccbank", entryKey);
            }
        } else if ("freeSelect".equalsIgnoreCase(actionId)) {
            // 收款账号自由选择
            Map<String, Object> returnMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            int rowIndex = this.getModel().getEntryCurrentRowIndex("cas_payapplyentry");
            // 选择收款账号后，填写收款方账户名称
            if (returnMap != null) {
                Object id = returnMap.get("id");
                Object entity = returnMap.get("entity");
                // A bd_accountbanks choice sets the name from that account and then the account
                // itself. Any other entity is loaded as bank info, which fills the number, bank
                // and name.
                if ("bd_accountbanks".equals(entity)) {
                    fillAccountNameByBankAccount(id, rowIndex);
                    this.getModel().setValue("e_payeeaccbank", id, rowIndex);
                } else {
                    // 获取账号信息
                    SCAccountInfo scAccountInfo = BaseDataHelper.loadBankInfo(entity.toString(), (Long) id);
                    bindAccountBankInfo(scAccountInfo);
                    this.setValue("e_accountname", scAccountInfo.getAccountName(), rowIndex);
                }
            } else {
                // 账户名称默认用收款人名称
                this.setValue("e_accountname", this.getValue("e_payeename"), rowIndex);
            }
            // 未选择收款账号时，账户名称可编辑
            this.getView().setEnable(returnMap == null, rowIndex, new String[]{"e_accountname"});
        }
    }

    /**
     * Fills e_accountname for a row by payee type and sets whether it is editable. A name taken
     * from a chosen account is read-only, and a name defaulted from the payee stays editable. Rows
     * of the other type are left unchanged.
     */
    private void fillAccountName(int rowIndex, Object returnData) {
        DynamicObject baseData = (DynamicObject) this.getModel().getValue("e_payee", rowIndex);
        if (isSupplier(rowIndex) || isCustomer(rowIndex)) {
            // Suppliers and customers mapped to an internal organisation use the organisation's
            // account records; the others use their own bank-info rows.
            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("payorg"), baseData);
            // 非内部供应商/客户
            if (internalOrg == null) {
                if (returnData != null) {
                    ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                    Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                    SCAccountInfo bankInfo = BaseDataHelper.loadBankInfo(baseData.getDataEntityType().getName(), (Long) entryKey);
                    this.setValue("e_accountname", bankInfo.getAccountName(), rowIndex);
                    // 账户名称只读
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"e_accountname"});
                } else {
                    // 账户名称默认用收款人名称
                    this.setValue("e_accountname", this.getValue("e_payeename", rowIndex), rowIndex);
                    // 账户名称可编辑
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"e_accountname"});
                }
            } else {
                // The account helper may enable the field when the account has no bank interface.
                // The setEnable(false) that follows runs after it, so the field ends up read-only.
                fillAccountNameByReturnData(rowIndex, returnData);
                // 账户名称只读
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"e_accountname"});
            }
        } else if (isCompany(rowIndex)) {
            fillAccountNameByReturnData(rowIndex, returnData);
            // 账户名称只读
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"e_accountname"});
        } else if (isUser(rowIndex)) {
            // An employee selection returns er_payeer primary keys. Name, number and bank are all
            // copied from that record.
            if (returnData != null) {
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                DynamicObject payeer = BusinessDataServiceHelper.loadSingle(entryKey, "er_payeer");
                this.setValue("e_accountname", payeer.get("payeraccountname"), rowIndex);
                this.setValue("e_payeeaccbanknum", payeer.get("payeraccount"), rowIndex);
                this.setValue("e_payeebank", payeer.get("payerbank"), rowIndex);
                // 账户名称只读
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"e_accountname"});
            } else {
                // 账户名称默认用收款人名称
                DynamicObject userAccBank = (DynamicObject) this.getValue("e_useraccbank", rowIndex);
                // With no selection, the name comes from the row's employee account if present,
                // otherwise from the payee name.
                if (userAccBank != null) {
                    DynamicObject erPayee = BusinessDataServiceHelper.loadSingle(userAccBank.getPkValue(), "er_payeer");
                    this.setValue("e_accountname", erPayee.get("payeraccountname"), rowIndex);
                } else {
                    // This payee-name read has no row index, unlike the other reads in this
                    // method.
                    this.setValue("e_accountname", this.getValue("e_payeename"), rowIndex);
                }
                // 账户名称可编辑
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"e_accountname"});
            }
        }
    }

    /**
     * Uses the selected primary key when a picker returned data, and otherwise the account already
     * on the row. With neither, nothing is filled.
     */
    private void fillAccountNameByReturnData(int rowIndex, Object returnData) {
        // 根据选择或已填写的银行账号填写账户名称
        if (returnData != null) {
            ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
            // Primary keys here are bd_accountbanks ids; the account is also written to the row.
            Object entryKey = rowInfo.getPrimaryKeyValues()[0];
            fillAccountNameByBankAccount(entryKey, rowIndex);
            this.setValue("e_payeeaccbank", entryKey, rowIndex);
        } else {
            DynamicObject payeeAccBank = (DynamicObject) this.getValue("e_payeeaccbank", rowIndex);
            if (payeeAccBank != null) {
                fillAccountNameByBankAccount(payeeAccBank.getPkValue(), rowIndex);
            }
        }
    }

    /**
     * Loads the account, copies its "acctname" and enables the field only when
     * "issetbankinterface" is false. It never disables the field itself.
     */
    private void fillAccountNameByBankAccount(Object entryKey, int rowIndex) {
        DynamicObject accountBank = BusinessDataServiceHelper.loadSingle(entryKey, "bd_accountbanks");
        this.setValue("e_accountname", accountBank.get("acctname"), rowIndex);
        if (!accountBank.getBoolean("issetbankinterface")) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"e_accountname"});
        }
    }

    /**
     * 显示银行账号F7
     */
    private void showAccountBankInfoF7() {
        // 收款人
        DynamicObject ePayee = this.getDynamicObject("e_payee");
        // Opens the supplier or customer account picker. A payee is required first.
        if (ePayee == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人。", "PayApplyEdit_10", "fi-cas-formplugin"));
            return;
        }
        DynamicObject internalOrg = BaseDataHelper.getInternalOrg(ePayee);
        // 内部客商收款账号来源参数
        int internalAccSource = BaseDataHelper.getCS126Param(this.getDynamicObject("payorg"));
        if (internalOrg != null) {
            if (internalAccSource == 1) {
                // 选择内部组织的银行账号
                BasedataEdit ePayeeAccBank = (BasedataEdit) this.getControl("e_payeeaccbank");
                ePayeeAccBank.click();
            } else if (internalAccSource == 2) {
                showCusOrSupBankInfo(ePayee);
            } else if (internalAccSource == 3) {
                // 自由选择
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("bd_freechoice");

                // 设置bd_accountbanks校验条件
                List<QFilter> bankAccountFilters = getPayeeAccBankQFilter();
                // The free-choice form receives the account filters and the supplier/customer
                // currency filters serialized as strings, along with the using org, payee and
                // payee type.
                fsp.setCustomParam("bankAccountFilters",
                        bankAccountFilters.stream().map(QFilter::toSerializedString).collect(Collectors.toList()));

                // 设置往来对象和使用组织
                fsp.setCustomParam("useOrgId", internalOrg.getPkValue());
                fsp.setCustomParam("payeeId", ePayee.getPkValue());
                // Any payee that is not a supplier is sent as a customer; only supplier and
                // customer rows reach this method.
                fsp.setCustomParam("payeeType", isSupplier() ? "bd_supplier" : "bd_customer");

                List<QFilter> cusOrSupBankInfoQFilters = getCusOrSupBankInfoQFilters();
                fsp.setCustomParam("cusOrSupFilters",
                        cusOrSupBankInfoQFilters.stream().map(QFilter::toSerializedString).collect(Collectors.toList()));
                fsp.setCustomParam("systemName", "cas");

                // The form's result comes back to closedCallBack under "freeSelect".
                CloseCallBack closeCallBack = new CloseCallBack(this, "freeSelect");
                fsp.setCloseCallBack(closeCallBack);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
            }
        } else {
            // External suppliers and customers always choose from their own bank-info rows.
            showCusOrSupBankInfo(ePayee);
        }
    }

    /**
     * Builds the filters shared by the payee account F7 and the free-choice form. They cover
     * allowed account status, the receiving currency, wallet accounts by business type, and the
     * accounts usable by the payee's organisation.
     */
    private List<QFilter> getPayeeAccBankQFilter() {
        List<QFilter> qFilters = new ArrayList<>(10);

        QFilter qFilter = new QFilter("acctstatus", "in", new String[]{"normal", "freeze", "closing", "changing"});
        qFilters.add(qFilter);
        // 币种过滤
        DynamicObject currency = (DynamicObject) this.getModel().getValue("payeecurrency");

        // The currency is dereferenced without a null check. ePayeeAccBank cancels earlier when no
        // currency is set.
        qFilters.add(new QFilter("currency.fbasedataid.id", "in", currency.getPkValue()));

        // 获取界面上的业务类型
        int rowIdx = this.getModel().getEntryCurrentRowIndex("cas_payapplyentry");
        String businessType = (String) this.getModel().getValue("e_businesstype", rowIdx);

        // 根据业务类型过滤电子钱包账户
        if (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)) {
            qFilters.add(new QFilter("iselecpayment", "=", true));
        } else if (PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)) {
            qFilters.add(new QFilter("iselecpayment", "!=", true));
        } else if (PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)) {
            // 钱包转账
            String payeeType = (String) this.getModel().getValue("e_payeetype");
            if ("bos_org".equals(payeeType)) {
                qFilters.add(new QFilter("iselecpayment", "=", true));
            } else if ("bd_supplier".equals(payeeType) || "bd_customer".equals(payeeType)) {
                // 收款人类型是供应商或者客户的话，是否是内部账户进行卡控
                DynamicObject payee = (DynamicObject) this.getModel().getValue("e_payee");
                DynamicObject internalOrg = BaseDataHelper.getInternalOrg(payee);
                // 是内部账户，进行卡控
                if (internalOrg != null) {
                    qFilters.add(new QFilter("iselecpayment", "=", true));
                }
            }
        } else {
            // 其他情况，电子钱包不能显示
            qFilters.add(new QFilter("iselecpayment", "!=", true));
        }

        DynamicObject payee = (DynamicObject) this.getValue("e_payee");
        // For company rows the payee itself is the using organisation; otherwise it is the
        // internal organisation mapped from the payee, or null for external payees.
        DynamicObject useOrg = isCompany() ? payee : BaseDataHelper.getInternalOrg(this.getDynamicObject("payorg"), payee);
        if (useOrg != null) {
            QFilter useOrgFilter = AccountBankHelper.getAccountBankFilterByOrg((Long) useOrg.getPkValue());
            qFilters.add(useOrgFilter);
        }
        return qFilters;
    }

    /**
     * Only the currency filter is used; getCurrencyFilter throws when there is no receiving
     * currency.
     */
    private List<QFilter> getCusOrSupBankInfoQFilters() {
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(this.getCurrencyFilter());
        return qFilters;
    }

    /**
     * 显示供应商或客户的银行信息
     *
     * @param ePayee
     */
    private void showCusOrSupBankInfo(DynamicObject ePayee) {
        // Requires at least default bank info for the payee; otherwise only a tip is shown and no
        // list opens.
        SCAccountInfo defaultBankInfo = BaseDataHelper.getDefaultBankInfo(ePayee);
        if (defaultBankInfo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请维护对应客商的银行信息。", "PayApplyEdit_1", "fi-cas-formplugin"));
            return;
        }
        // Payees that are not suppliers get the customer bank-info list.
        ListShowParameter lsp = null;
        if (isSupplier()) {
            lsp = DynamicListHelper.getSupplierBankInfoShowParameter(ePayee.getPkValue());
        } else {
            lsp = DynamicListHelper.getCustomerBankInfoShowParameter(ePayee.getPkValue());
        }
        // Selections return under "payeeaccountbank", where the chosen bank row is bound to the
        // current row.
        CloseCallBack closeCallBack = new CloseCallBack(this, "payeeaccountbank");
        lsp.setCloseCallBack(closeCallBack);
        lsp.getListFilterParameter().setFilter(this.getCurrencyFilter());
        lsp.setCustomParam("originFormId", this.getView().getEntityId());
        this.getView().showForm(lsp);
    }

    /**
     * Limits bank rows to the receiving currency. When no currency is set it throws
     * KDBizException, so the caller stops without opening a list.
     */
    private QFilter getCurrencyFilter() {
        DynamicObject currency = (DynamicObject) this.getModel().getValue("payeecurrency");
        if (currency == null) {
            throw new KDBizException(ResManager.loadKDString("请先填写收款币种。", "PayApplyEdit_7", "fi-cas-formplugin"));
        }
        return new QFilter("entry_bank.currency.id", "in", currency.getPkValue());
    }

    /**
     * Null bank info clears the account, id, number and bank. Otherwise only the number and bank
     * are written, using setValue without a row index.
     */
    private void bindAccountBankInfo(SCAccountInfo scAccountInfo) {
        if (scAccountInfo == null) {
            this.setValue("e_payeeaccbank", null);
            this.setValue("e_payeeaccbankid", null);
            this.setValue("e_payeeaccbanknum", null);
            this.setValue("e_payeebank", null);
            return;
        }
        this.setValue("e_payeeaccbanknum", scAccountInfo.getAccount());
        this.setValue("e_payeebank", scAccountInfo.getBeBank());
    }


    /**
     * 付款类型修改清空分录收款信息
     */
    private void clearEntryPayeeInfo() {
        // Clears every payee and account field in both entries inside beginInit/endInit. This
        // keeps each cleared value from running the per-field handlers, which would clear the same
        // fields again.
        this.getModel().beginInit();
        // getDataEntity(true) is used to take the full entry collections, so every row is cleared.
        DynamicObjectCollection payApplyEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("cas_payapplyentry");
        for (int i = 0; i < payApplyEntry.size(); i++) {
            this.getModel().setValue("e_payeetype", null, i);
            this.getModel().setValue("e_payee", null, i);
            this.getModel().setValue("e_payeeid", null, i);
            this.getModel().setValue("e_payeename", null, i);
            this.getModel().setValue("e_payeeaccbank", null, i);
            this.getModel().setValue("e_payeeaccbankid", null, i);
            this.getModel().setValue("e_payeeaccbanknum", null, i);
            this.getModel().setValue("e_useraccbank", null, i);
            this.getModel().setValue("e_payeebank", null, i);
            this.getModel().setValue("e_accountname", null, i);
            this.getModel().setValue("e_institutioncode", null, i);
            this.getModel().setValue("e_institutionname", null, i);
            this.getView().setEnable(Boolean.TRUE, i, new String[]{"e_accountname"});
        }
        DynamicObjectCollection payInfoEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("cas_payinfo");
        for (int i = 0; i < payInfoEntry.size(); i++) {
            this.getModel().setValue("entry_payeetype", null, i);
            this.getModel().setValue("entry_payee", null, i);
            this.getModel().setValue("entry_payeeid", null, i);
            this.getModel().setValue("entry_payeename", null, i);
            this.getModel().setValue("entry_recaccbankname", null, i);
            this.getModel().setValue("entry_payeeaccbanknum", null, i);
            this.getModel().setValue("entry_payeebank", null, i);
            this.getModel().setValue("entry_recbanknumber", null, i);
            // Selected drafts are also cleared, because they belonged to the previous payee.
            this.getModel().setValue("entry_draftbill", null, i);
            this.getModel().setValue("entry_accountname", null, i);
            this.getModel().setValue("entry_payinstitutioncode", null, i);
            this.getModel().setValue("entry_recinstitutioncode", null, i);
            this.getModel().setValue("entry_payinstitutionname", null, i);
            this.getModel().setValue("entry_recinstitutionname", null, i);
        }
        this.getModel().endInit();
        // The views are refreshed after endInit so the cleared values show on screen.
        this.getView().updateView("cas_payapplyentry");
        this.getView().updateView("cas_payinfo");
    }

    /**
     * 收款人类型 是供应商或客户变化
     *
     * @param basedata
     * @param rowIndex
     */
    private void supplierOrCustomerChanged(DynamicObject basedata, int rowIndex) {
        // Sets a default account for a new supplier or customer payee, but only when the receiving
        // currency is unset or matches the account's currency.
        DynamicObject payeeCurrency = (DynamicObject) this.getModel().getValue("payeecurrency");
        DynamicObject internalOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("payorg"), basedata);
        if (internalOrg != null) {
            // Internal payees use the internal organisation's default receiving account, set
            // through e_payeeaccbank so its own handler fills the number and bank.
            DynamicObject defaultPayAccount = AccountBankHelper.getDefaultRecAccount((Long) internalOrg.getPkValue());
            if (payeeCurrency == null || Objects.nonNull(defaultPayAccount) &&
                    Objects.equals(((DynamicObject) defaultPayAccount.get("defaultcurrency")).getPkValue(), payeeCurrency.getPkValue())) {
                this.setValue("e_payeeaccbank", defaultPayAccount, rowIndex);
            }
        } else {
            // External payees use their default bank info: number, bank and name are copied, and
            // the name is locked. For example, a USD default account under a CNY bill currency is
            // not applied.
            SCAccountInfo defaultBankInfo = BaseDataHelper.getDefaultBankInfo(basedata);
            // 使用客商的默认银行信息
            if (defaultBankInfo != null && (payeeCurrency == null ||
                    Objects.equals(defaultBankInfo.getCurrency().getPkValue(), payeeCurrency.getPkValue()))) {
                this.setValue("e_payeeaccbanknum", defaultBankInfo.getAccount(), rowIndex);
                this.setValue("e_payeebank", defaultBankInfo.getBeBank(), rowIndex);
                this.setValue("e_accountname", defaultBankInfo.getAccountName(), rowIndex);
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"e_accountname"});
            }
        }
    }

    /**
     * 收款人是员工时变化
     * @param user
     * @param rowIndex
     */
    private void userF7Changed(DynamicObject user, int rowIndex) {
        // Looks up the employee's preferred payee account and sets it when that account has no
        // currency, the bill has no currency, or the currencies match.
        DynamicObject erPayeeInfo = this.getErPayeeInfo(user.getLong("id"), user.getLocaleString("name").getLocaleValue());
        DynamicObject payeeCurrency = (DynamicObject) this.getModel().getValue("payeecurrency");
        if ((Objects.nonNull(erPayeeInfo) && Objects.isNull(erPayeeInfo.get("currency"))) || Objects.isNull(payeeCurrency) ||
                (Objects.nonNull(erPayeeInfo) && Objects.nonNull(erPayeeInfo.get("currency")) &&
                        Objects.equals(erPayeeInfo.getDynamicObject("currency").getPkValue(), payeeCurrency.getPkValue()))) {
            // With no payee account found and no receiving currency, this sets null.
            this.setValue("e_useraccbank", erPayeeInfo, rowIndex);
        }
    }

    /**
     * 获取员工默认收款信息
     * @param userId
     * @param name
     * @return
     */
    private DynamicObject getErPayeeInfo(long userId, String name) {
        // Returns at most one er_payeer record for the employee, filtered on status 'C' and enable
        // "1". Ordering by "isdefault" descending puts an account flagged as default first.
        DynamicObject erPayee = null;
        QFilter uFilter = new QFilter("payer", "=", userId);
        uFilter = uFilter.and(new QFilter("status", "=", 'C'));
        QFilter eFilter = new QFilter("enable", "=", "1");

        QFilter[] qFilters = { uFilter, eFilter };
        String selectFields = "id,name,payer,payeraccount,payeraccountname,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number,currency";
        String orderBys = "isdefault desc";
        DynamicObject[] defaultAccounts = BusinessDataServiceHelper.load("er_payeer", selectFields, qFilters,
                orderBys, 1);
        if (defaultAccounts != null && defaultAccounts.length > 0) {
            erPayee = defaultAccounts[0];
        }
        return erPayee;
    }

    /**
     * 收款人是往来组织时变化
     * @param org
     * @param rowIndex
     */
    private void orgF7Changed(DynamicObject org, int rowIndex) {
        if (org != null) {
            // Uses the organisation's default receiving account when the receiving currency is
            // unset or matches its "defaultcurrency".
            DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount((Long) org.getPkValue());
            DynamicObject payeeCurrency = (DynamicObject) this.getModel().getValue("payeecurrency");
            if (payeeCurrency == null || (defaultRecAccount != null) &&
                    Objects.equals((defaultRecAccount.getDynamicObject("defaultcurrency")).getPkValue(), payeeCurrency.getPkValue())) {
                this.setValue("e_payeeaccbank", defaultRecAccount, rowIndex);
            }
        }
    }

    private void payApplyAmountSum() {
        // Without a pay org it returns before touching the labels, so they keep their last text.
        if (this.getModel().getValue("payorg") == null) {
            return;
        }
        Long orgID = this.getPk("payorg");
        Long currencyId = this.getPk("payeecurrency");

        // A missing pay-org or currency key resets both labels to zero instead of summing.
        if (orgID == null || currencyId == null) {
            clearPayApplyAmountSum();
            return;
        }
        // The currency comes from the cache and supplies the label symbol and amount precision.
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        try {
            // 计算申请金额合计
            DynamicObjectCollection applyEntries = this.getModel().getEntryEntity("cas_payapplyentry");
            // Application amounts and paid amounts are summed separately, each counting null as
            // zero.
            BigDecimal payeeAmountSum = applyEntries.stream()
                    .map(item -> item.get("e_payeeamount") == null ? BigDecimal.ZERO : new BigDecimal(item.get("e_payeeamount").toString()))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // 计算已付款合计
            BigDecimal paidAmountSum = applyEntries.stream()
                    .map(item -> item.get("e_paidamount") == null ? BigDecimal.ZERO : new BigDecimal(item.get("e_paidamount").toString()))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            // The symbol and precision must be set before initFormat, which reads them to build
            // currencyFormat. For example, amounts 100 and 50.5 with precision 2 show 150.50 with
            // the currency's sign.
            this.labCurrencySign = currency.getString("sign");
            this.currencyAmtprecision = currency.getInt("amtprecision");
            this.initFormat();
            ((Label)this.getControl("epeamountsumb")).setText(this.currencyFormat.format(payeeAmountSum == null ? 0 : payeeAmountSum));
            ((Label)this.getControl("epaidamountsumb")).setText(this.currencyFormat.format(paidAmountSum == null ? 0 : paidAmountSum));
        } catch (Exception err) {
            // Any failure while summing or formatting resets both labels to zero and logs the
            // error.
            clearPayApplyAmountSum();
            logger.error("申请明细收款金额合计、已付款金额合计刷新错误", err);
        }
    }

    /**
     * Zero labels use the receiving currency's symbol and precision when one is set, and a fixed
     * zero text otherwise.
     */
    private void clearPayApplyAmountSum() {
        DynamicObject currency = this.getDynamicObject("payeecurrency");
        if(!CasHelper.isEmpty(currency)) {
            this.labCurrencySign = currency.getString("sign");
            this.currencyAmtprecision = currency.getInt("amtprecision");
            this.initFormat();
            ((Label)this.getControl("epeamountsumb")).setText(this.currencyFormat.format(BigDecimal.ZERO));
            ((Label)this.getControl("epaidamountsumb")).setText(this.currencyFormat.format(BigDecimal.ZERO));
        }else{
            ((Label)this.getControl("epeamountsumb")).setText("￥0.00");
            ((Label)this.getControl("epaidamountsumb")).setText("￥0.00");
        }
    }

    /**
     * Computes the payment-info total label the same way as payApplyAmountSum, with the same early
     * return when there is no pay org.
     */
    private void payAmountSum() {
        this.getModel().getDataEntity(true);
        if (this.getModel().getValue("payorg") == null) {
            return;
        }
        Long orgID = this.getPk("payorg");
        Long currencyId = this.getPk("payeecurrency");

        if (orgID == null || currencyId == null) {
            clearPayAmountSum();
            return;
        }
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        try {
            // 计算收款金额合计
            DynamicObjectCollection payInfoEntries = this.getModel().getEntryEntity("cas_payinfo");
            // Rows whose entry_paystatus is "E" are left out of the sum; null amounts count as
            // zero.
            BigDecimal payeeAmountSum = payInfoEntries.stream()
                    .filter(o -> !"E".equals(o.getString("entry_paystatus")))
                    .map(item -> item.get("entry_payeeamount") == null ? BigDecimal.ZERO : new BigDecimal(item.get("entry_payeeamount").toString()))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // Refunds are subtracted before formatting, so the label agrees with the push check.
            payeeAmountSum = calAmountSumWithRefundAndReNote(payeeAmountSum);
            this.labCurrencySign = currency.getString("sign");
            this.currencyAmtprecision = currency.getInt("amtprecision");
            this.initFormat();
            ((Label)this.getControl("enpeamountsumb")).setText(this.currencyFormat.format(payeeAmountSum == null ? 0 : payeeAmountSum));
        } catch (Exception err) {
            clearPayAmountSum();
            logger.error("付款明细收款金额合计刷新错误", err);
        }
    }

    /**
     * 包含补付款和退款 则减掉退款金额
     *
     * @param payeeAmountSum 合计金额
     * @return
     */
    private BigDecimal calAmountSumWithRefundAndReNote(BigDecimal payeeAmountSum) {
        // Returns the sum unchanged unless the header "refundandrepay" is ticked. When it is,
        // refunds are subtracted for rows that do not have the PayStatusEnum.CLANCEL status and
        // have a refund amount. For example, 150 with one refund of 20 gives 130.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection payInfoEntries = this.getModel().getEntryEntity("cas_payinfo");
        // 包含退款补付款需要减去退款金额。
        if (dataEntity.getBoolean("refundandrepay")) {
            // 需要减去退款金额
            BigDecimal refundAmount = payInfoEntries.stream()
                    .filter(e -> !PayStatusEnum.CLANCEL.getValue().equals(e.getString("entry_paystatus")))
                    .filter(e -> EmptyUtil.isNoEmpty(e.getBigDecimal("entry_refundamount")))
                    .map(e -> e.getBigDecimal("entry_refundamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            payeeAmountSum = payeeAmountSum.subtract(refundAmount);
        }
        return payeeAmountSum;
    }


    private void clearPayAmountSum() {
        // Resets the payment label to zero, formatted with the receiving currency when one is set.
        DynamicObject currency = this.getDynamicObject("payeecurrency");
        if(!CasHelper.isEmpty(currency)) {
            this.labCurrencySign = currency.getString("sign");
            this.currencyAmtprecision = currency.getInt("amtprecision");
            this.initFormat();
            ((Label)this.getControl("enpeamountsumb")).setText(this.currencyFormat.format(BigDecimal.ZERO));
        }else{
            ((Label)this.getControl("enpeamountsumb")).setText("￥0.00");
        }
    }
}
