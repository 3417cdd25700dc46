/*
 * Drives the edit form of an agent payment bill. It limits what the pickers offer and fills
 * defaults when a bill is created, loaded, copied or imported. It also reacts to field edits so
 * that dependent fields stay consistent. Edits arrive at propertyChanged, which dispatches on the
 * field key to handlers that cascade, for example from payer account to payer bank, currency,
 * payment channel and settlement type, or from payee type to payee to bank details;
 * calculateAmount and its split-currency follow-ups then recompute the totals. Two instance flags
 * and several page-cache keys let handlers suppress the next change event, skip work during entry
 * import, or keep values across a confirm dialog. Save, submit, pay, cancel pay, invalid and entry
 * import are guarded in beforeDoOperation and beforeItemClick, and several of them finish in
 * confirmCallBack or closedCallBack under the callback ids they registered.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.business.helper.AcctBalanceHelper;
import kd.fi.cas.business.helper.AgentFillPropHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.consts.AgentPayBillModel;
import kd.fi.cas.enums.AsstActTypeAddressEnum;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.enums.SysParamCs1050Enum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.AgentPayBillPluginHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.BotpFixLinkHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPluginHelper;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.helper.DynamicListHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PluginSignHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.info.SCAccountInfo;
import kd.fi.cas.pojo.BizBalanceModelBean;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.FormUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * Description: 委托付款单编辑界面
 */
@SdkDeprecated
public class AgentPayBillEdit extends CasBillEdit implements ClickListener, SignCallbackLisenter {

    /**
     * Logger used by the entry import callback to record the imported payload and row failures,
     * and by showBalance when the balance service call fails.
     */
    private static Log logger = LogFactory.getLog(AgentPayBillEdit.class);

    /**
     * Toolbar keys for save and submit; afterBindData passes them to the org initialisation check
     * and disables them when the payer org has no base currency.
     */
    private static final String SAVE = "bar_save";

    private static final String SUBMIT = "bar_submit";

    /**
     * Toolbar key for cancel pay; itemClick routes it to cancelPay, and afterBindData hides it
     * with other buttons when the org lacks a base currency.
     */
    private static final String CANCELPAY = "bar_cancelpay";

    /**
     * 收款人信息
     */
    private static final String PAYEENAMEF7 = "payeenamef7";

    /**
     * Key of the helper picker used to choose a payee bank account. propertyChanged sends its
     * value to payeeAcctBankChanged, which copies the account into the row and then clears this
     * field inside beginInit/endInit, so picking the same account again still registers as a
     * change.
     */
    private static final String PAYEEACCTBANKF7 = "payeeaccountf7";

    /**
     * Key of the on-screen payee type selector. getPayeeType reads this field rather than
     * payeetype, and payeeTypeChanged copies it into payeetype once a switch is accepted.
     */
    private static final String PAYEETYPELIST = "payeetypelist";

    /**
     * 为true时跳过下一次propertyChanged事件
     */
    private boolean cancelProChangedOnce = false;

    /**
     * Set in afterLoadData and read in afterBindData, which clears the model's changed flag and
     * resets this field, so values written while the bill loads do not count as user edits.
     */
    private boolean isInLoadAction = false;
    /**
     * Used both as the confirm callback id and as the operate option variable for the invalid
     * operation. Without the variable, beforeDoOperation cancels and asks for confirmation;
     * confirmCallBack then re-invokes invalid with the variable set to "yes", so the second pass
     * goes through.
     */
    private static final String KEY_CANCELLATION = "cancellation";

    private Long internalID;

    /**
     * 分币支付对话框回调
     */
    private static final String KEY_DIFFPAY_CALLBACK = "KEY_DIFFPAY_CALLBACK";
    /**
     * 确认日期支付对话框回调
     */
    private static final String KEY_CONFIRM_DATE_CALLBACK = "KEY_CONFIRM_DATE_CALLBACK";

    /**
     * 自动匹配标识集合
     */
    private static final Set<String> MATCH_FLAG_SET = Stream.of(AutoMatchFlagEnum.ALL.getValue(), AutoMatchFlagEnum.SOME.getValue()).collect(Collectors.toSet());

    /**
     * 为true时跳过下一次属性变化处理
     */
    private boolean skipPropChange;

    /**
     * Calls super first, then makes the listed text fields clickable so click() can open the
     * matching picker for them, and registers the before-picker filters in initF7.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("payeename", "payeeacctbank", "encryptpayeeacctbank", "payeebankname", "applyname");
        initF7();
    }

    /**
     * Warns on a bill in saved state whose header match flag, or the match flag of some row, is
     * ALL or SOME. The page-cache key includes the bill id, so the notice appears once per bill on
     * this page even though binding can run repeatedly.
     */
    @Override
    public void beforeBindData(EventObject e) {
        String matchflag = (String) getModel().getValue("matchflag");
        DynamicObjectCollection entryList = getModel().getEntryEntity("entry");
        String hadTips = getPageCache().get("had_tip_match_" + getModel().getValue("id"));
        String billstatus = (String) getModel().getValue("billstatus");
        // 单据保存态提示一次
        if (BillStatusEnum.SAVE.getValue().equals(billstatus) && !"true".equals(hadTips) && (MATCH_FLAG_SET.contains(matchflag)
                || entryList.stream().anyMatch(entry -> MATCH_FLAG_SET.contains(entry.getString("entrymatchflag"))))) {
            getView().showErrorNotification(ResManager.loadKDString("当前单据已匹配交易明细，界面字段锁定不可修改，如需维护单据信息请先取消匹配。",
                    "CAS-E-600051", "fi-cas-formplugin", new Object[0]));
            getPageCache().put("had_tip_match_" + getModel().getValue("id"), "true");
        }
    }

    /**
     * Registers before-picker listeners. The filters inside the lambdas are computed when a picker
     * opens, so they reflect field values at that moment. The currency-picker condition and the
     * net bank account filter are evaluated here, once, with the values present at registration.
     */
    private void initF7() {
        BasedataEdit openorg = this.getControl("openorg");
        openorg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Maps the current app id to its metadata id, falling back to the cas app when the
            // form was opened without one; the result feeds the permission lookup below.
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();// 没有获取到appid时默认取cas
            }
            // When the user has authorised orgs for this bill and permission item, they are passed
            // as the "range" parameter. With an empty set no range is set, and the picker keeps
            // its default scope.
            Set<Long> orgList = OrgHelper.getAuthAcctOrgIds(RequestContext.get().getCurrUserId(), appId,
                    "cas_agentpaybill", "47156aff000000ac");
            if (orgList.size() > 0) {
                showParameter.setCustomParam("range", new ArrayList<>(orgList));
            }
        });
        BasedataEdit orgF7 = this.getControl("org");
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();// 没有获取到appid时默认取cas
            }
            // Same flow as the open-org picker above, but the payer org uses getAuthBankOrgIds
            // instead of getAuthAcctOrgIds.
            Set<Long> orgList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId,
                    "cas_agentpaybill", "47156aff000000ac");
            if (orgList.size() > 0) {
                showParameter.setCustomParam("range", new ArrayList<>(orgList));
            }
        });
        // 付款银行账号
        BasedataEdit payerAcctBankF7 = this.getControl("payeracctbank");
        // Builds the payer bank account filters in this order: usable accounts, then accounts of
        // the selected org, then the bill currency for pushed single-currency bills, then virtual
        // accounts when the settlement type is virtual, then exclusion of inner fund accounts,
        // then wallet versus non-wallet accounts. The settlement-type filter is added to the list
        // parameter at the end.
        payerAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> filters = new ArrayList<>();
            Long orgId = getPk("org");
            DynamicObject settletype = getDynamicObject("settletype");
            boolean settleTypeVirtual = BaseDataHelper.isSettleTypeVirtual(settletype);
            filters.add(AccountBankHelper.getUsableFilter_new());
            if (orgId != null) {
                QFilter acctBankFilter = AccountBankHelper.getAccountBankFilterByOrg(orgId);
                filters.add(acctBankFilter);
            }
            // 下推生成且非分币支付时按币别过滤
            Boolean isDiffCurrency = (Boolean) getValue("isdiffcur");
            // The currency restriction applies only when isBotpCreate() holds and the bill is not
            // split-currency. isdiffcur is unboxed directly, so it must hold a Boolean here.
            if (isBotpCreate() && !isDiffCurrency) {
                Long currencyId = getPk("currency");
                if (currencyId != null) {
                    filters.add(new QFilter("currency.fbasedataid.id", "=", currencyId));
                }
            }
            if (settleTypeVirtual) {
                filters.add(new QFilter("isvirtual", "=", "1"));
            }
            // 排除所有内部资金户
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("ifm_inneracct",
                    "id", new QFilter[]{});
            // Loads the id of every inner fund account each time the picker opens, and excludes
            // them with a "not in" filter on the account's inner account reference.
            List<Object> innerAcctIds = Stream.of(dynamicObjects).map(v -> v.get("id")).collect(Collectors.toList());
            filters.add(new QFilter("inneracct.id", "not in", innerAcctIds));

            // 数字人民币钱包转账业务只显示钱包户，其他只显示非钱包户
            String filterIsElec = "0";
            // iselecpayment must be "1" only when the settlement type is digital currency and the
            // business type is wallet transfer. In every other combination, only accounts with "0"
            // are listed.
            boolean isDcep = BaseDataHelper.isSettleTypeDcep(settletype);
            String businessType = (String) this.getValue("businesstype");
            if (isDcep && PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)) {
                filterIsElec = "1";
            }
            filters.add(new QFilter("iselecpayment", "=", filterIsElec));

            // Switches off org isolation for the list, so org restriction here comes from the org
            // filter added above rather than from the list's own isolation.
            showParameter.setCustomParam("filterTransferViewOrg", "1");
            showParameter.setIsolationOrg(false);
            ListFilterParameter parameter = showParameter.getListFilterParameter();
            parameter.setQFilters(filters);
            AccountBankHelper.addSettleTypeFilter(parameter, settletype);
        });
        // 付款现金账号
        BasedataEdit accountCashF7 = this.getControl("accountcash");
        // Cash accounts use the org's usable-account filters when an org is chosen, otherwise the
        // generic usable filter. They also get the same pushed-bill currency restriction as the
        // bank account picker.
        accountCashF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> filters = new ArrayList<>();
            Long orgId = getPk("org");
            if (orgId != null) {
                QFilter[] usableAccountFilter = AccountCashHelper.getUsableAccountFilter(orgId);
                filters.addAll(Arrays.asList(usableAccountFilter));
            } else {
                filters.add(AccountCashHelper.getUsableFilter());
            }
            Boolean isDiffCurrency = (Boolean) getValue("isdiffcur");
            if (isBotpCreate() && !isDiffCurrency) {
                Long currencyId = getPk("currency");
                if (currencyId != null) {
                    filters.add(new QFilter("currency.fbasedataid.id", "=", currencyId));
                }
            }
            showParameter.setIsolationOrg(false);
            showParameter.getListFilterParameter().setQFilters(filters);
        });
        // 收款币别
        Boolean isDiffCur = (Boolean) getValue("isdiffcur");
        // The currency picker gets a filter only for non-delegated, single-currency bills, judged
        // when listeners register. For those bills the list holds enabled currencies, narrowed to
        // the currencies of the cash account or payer bank account when that account yields any.
        if (!isDelegAgent() && !isDiffCur) {
            BasedataEdit currencyF7 = this.getControl("currency");
            currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter filter = new QFilter("enable", "=", "1");

                boolean isCash = BaseDataHelper.isSettleTypeCash(getDynamicObject("settletype"));
                Collection<Long> currencys = new ArrayList<Long>();
                if (isCash) {
                    Long accountId = this.getPk("accountcash");
                    if (accountId != null) {
                        currencys = AccountCashHelper.getCurrencys(Collections.singletonList(accountId));
                    }
                } else {
                    Long accountId = this.getPk("payeracctbank");
                    if (accountId != null) {
                        currencys = AccountBankHelper.getCurrencyPks(accountId);
                    }
                }

                // With no account chosen, or an account that returns no currencies, the collection
                // stays empty and only the enable filter applies.
                if (!currencys.isEmpty()) {
                    filter = filter.and(new QFilter("id", "in", currencys));
                }

                showParameter.getListFilterParameter().setFilter(filter);
            });
        }
        // 收款人
        BasedataEdit erPayeeF7 = this.getControl("erpayeef7");
        // Filters audited payee records (status C) for the current row. With an employee chosen,
        // that employee's employee-type records are listed. With no employee, a typed payee name
        // narrows the list by name.
        erPayeeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            int index = this.getModel().getEntryCurrentRowIndex("entry");
            Object payeeName = this.getModel().getValue("payeename", index);

            DynamicObject user = this.getDynamicObject("payee", index);
            QFilter filter = new QFilter("status", "=", 'C');
            if (user != null) {
                QFilter payerFilter = new QFilter("payer", "=", user.getPkValue());
                QFilter isemployeeFilter = new QFilter("isemployee", "=", '1');
                DynamicObjectCollection query = QueryServiceHelper.query("er_payeer", "id",
                        new QFilter[]{filter, payerFilter, isemployeeFilter});
                // When the employee has no employee-type record and a name is typed, the filter
                // adds that name. Otherwise an id filter replaces the status filter entirely, so
                // the list holds exactly the records found by the query above.
                if (query.isEmpty() && !StringUtils.isBlank(payeeName.toString().trim())) {
                    // 员工无收款信息且已录入收款人名称时，按名称过滤
                    filter = filter.and(new QFilter("name", "=", payeeName));
                    filter.and(new QFilter("isemployee", "=", '0'));
                } else {
                    // 按员工的收款信息过滤
                    filter = new QFilter("id", "in", query.stream().map(dy -> dy.get("id")).toArray());
                }
            } else {
                // 收款人名称不为空时按名称过滤
                if (!StringUtils.isBlank(payeeName.toString().trim())) {
                    filter = filter.and(new QFilter("name", "=", payeeName));
                }
            }

            showParameter.getListFilterParameter().setFilter(filter);
        });
        // 收款人银行账号
        BasedataEdit payeeAcctBankF7 = this.getControl("payeeaccountf7");
        // The payee bank account picker takes its filters from getPayeeAccBankQFilter. Unless the
        // payee type is bank account, the picker's use org becomes the payee's internal org for
        // customers and suppliers, or the payee org itself for the org type; for other types it
        // stays null.
        payeeAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            List<QFilter> filters = this.getPayeeAccBankQFilter();
            if (!"bd_accountbanks".equals(this.getPayeeType())) {
                int index = this.getModel().getEntryCurrentRowIndex("entry");
                DynamicObject payee = this.getDynamicObject("payee", index);
                if (payee != null) {
                    Long orgId = null;

                    if (this.isPayeeCustomer() || this.isPayeeSupplier()) {
                        orgId = this.getInternalOrgID(payee);
                        // A customer or supplier that maps to an internal org gets the customised
                        // bank-info list parameters before the use org is set.
                        if (EmptyUtil.isNoEmpty(orgId)) {
                            DynamicListHelper.customBankInfoListFormParameter(showParameter);
                        }
                    } else if (this.isPayeeOrg()) {
                        orgId = payee.getLong("id");
                    }
                    showParameter.setUseOrgId(orgId);
                }
            }

            showParameter.getListFilterParameter().setQFilters(filters);
        });
        // 收款人
        BasedataEdit payeeF7 = this.getControl("payee");
        // Sets up the payee picker by payee type. Orgs are opened with function id "08" and the
        // lock flag. Customers and suppliers must be audited and enabled, and suppliers must also
        // not be on payment hold. Other types get an empty filter list.
        payeeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            List<QFilter> filters = new ArrayList<>();
            if (this.isPayeeOrg()) {
                showParameter.setCustomParam("islockfunc", Boolean.TRUE);
                showParameter.setCustomParam("orgFuncId", "08");
            } else if (this.isPayeeCustomer() || this.isPayeeSupplier()) {
                filters.add(new QFilter("status", "=", "C"));
                filters.add(new QFilter("enable", "=", "1"));
                if (this.isPayeeSupplier()) {
                    filters.add(new QFilter("payhold", "=", "0"));
                }
                showParameter.setCustomParam("orgFuncId", "08");
            }
            showParameter.getListFilterParameter().setQFilters(filters);
        });

        // The delegating org picker passes the same function id "08" as the payee picker.
        BasedataEdit delegorg = (BasedataEdit) this.getView().getControl("delegorg");
        delegorg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setCustomParam("orgFuncId", "08");
        });

        // 网银交易户
        CasPluginHelper.filterNetBankAcct((BasedataEdit) this.getControl("netbankacct"),
                (DynamicObject) this.getValue("payeracctbank"));

        // The net bank account filter just registered uses the payer account held at registration
        // time, not when the picker opens. Settlement types are limited by the override below.
        setSettlementTypeFilter();

        // 资金流向信息
        fillFundFlow();
    }

    private void fillFundFlow() {
    }

    /**
     * When the account field named by getControlBankAcctForSettleType holds an account with
     * configured settlement types, the picker is limited to those type ids. With no account, or an
     * account without settlement types, the picker opens unfiltered.
     */
    @Override
    protected void setSettlementTypeFilter() {
        BasedataEdit settletypeF7 = this.getControl("settletype");
        settletypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (kd.fi.cas.util.StringUtils.isNotEmpty(this.getControlBankAcctForSettleType())) {
                DynamicObject payerAcctBank = (DynamicObject) this.getModel()
                        .getValue(this.getControlBankAcctForSettleType());
                if (payerAcctBank != null) {
                    DynamicObjectCollection settlementypes = payerAcctBank
                            .getDynamicObjectCollection("settlementtype");
                    if (settlementypes != null && settlementypes.size() > 0) {
                        Set<Long> idSet = new HashSet<>();
                        for (DynamicObject settlementype : settlementypes) {
                            idSet.add(((DynamicObject) settlementype.get("fbasedataid")).getLong("id"));
                        }

                        QFilter qFilter = new QFilter("id", "in", idSet);
                        showParameter.getListFilterParameter().setFilter(qFilter);
                    }
                }
            }
        });
    }

    /**
     * Names the field the settlement-type filter reads; returning payeracctbank ties settlement
     * types to the payer bank account.
     */
    @Override
    protected String getControlBankAcctForSettleType() {
        return "payeracctbank";
    }

    /**
     * Fills a new bill in this order: the counter channel, then the defaults from createNewModel
     * (unless the bill came from import), a default cash account for cash settlement, the payer
     * country, exchange-rate editability, split-currency defaults and cross-border field hiding.
     * Later steps read values set by earlier ones.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认支付渠道
        setDefaultPaymentChannelValue();
        BillModel model = (BillModel) getModel();
        // Imported bills skip createNewModel; afterImportData supplies their defaults through
        // afterImport instead.
        if (!model.isFromImport()) {
            createNewModel();
        }
        // Hidden on new bills; setNetBankAcctVisible and paymentchannelChange show it later for
        // online-bank payments.
        getView().setVisible(false, "netbankacct");

        DynamicObject settleType = getDynamicObject("settletype");
        // For cash settlement, sets the org's default payer cash account and runs
        // accountCashChanged directly to align currency, open org and balance.
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            // 现金结算时带出默认现金账户
            setValue("accountcash", AccountCashHelper.getDefaultAccountcash(getPk("org"), "payer"));
            accountCashChanged();
        }
        setCountryValue();

        // Called with isReBalance false, so only exchange-rate editability is refreshed here and
        // the balance is not queried.
        this.currencyChanged(this.getValue("currency"), false);
        setDiffCurInfo();
        DynamicObject selectedCrossTranType = (DynamicObject) getModel().getValue("crosstrantype");
        // When a cross-border transaction type is already set, loads its detail rows so that
        // fields not configured for it are hidden.
        if (selectedCrossTranType != null) {
            // 获取跨境交易方式字段的明细
            DynamicObject crossTransType = BusinessDataServiceHelper.loadSingle(selectedCrossTranType.getPkValue(), "bei_crosstrantype");
            DynamicObjectCollection dynamicObjectCollection = crossTransType.getDynamicObjectCollection("entry");
            // 隐藏不用的字段
            this.isCrossTranTypeHide(dynamicObjectCollection);
        }
    }

    /**
     * Replaces the channel options with the single "counter" item and selects it;
     * setPaymentChannelValue rebuilds the list once a payer bank account exists.
     */
    private void setDefaultPaymentChannelValue() {
        List<ComboItem> comboItems = new ArrayList<>();
        ComboEdit paymentChannel = this.getControl("paymentchannel");
        ComboItem comboItem = new ComboItem();
        comboItem.setValue("counter");
        comboItem.setCaption(new LocaleString(
                ResManager.loadKDString("柜台", "AgentPayBillEdit_13", "fi-cas-formplugin", new Object[0])));
        comboItems.add(comboItem);
        paymentChannel.setComboItems(comboItems);
        this.getModel().setValue("paymentchannel", comboItem.getValue());
    }

    /**
     * Runs the import-specific defaults after the framework has filled the bill from the import
     * file.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        afterImport();
    }

    /**
     * Sets the business date if empty, the default settlement type and the bill type, and picks a
     * payment type with its fund flow item. It then derives the exchange-rate table, payer
     * account, payer bank and open org from the org. Finally it reads the encryption default from
     * the bill type's field rules.
     */
    private void createNewModel() {
        setValueIfAbsent("bizdate", DateUtils.getCurrentDate());
        setValue("settletype", BaseDataHelper.getDefaultSettleType());
        String billType = (String) this.getView().getFormShowParameter().getCustomParam("billtype");

        String paymentTypeNum = null;
        String billtypeId_str = "";
        // When the form was not opened with a billtype parameter but the page cache holds one from
        // an earlier binding, that bill type is reused. paymentTypeNum then stays null and
        // billtypeId_str stays empty, so the encryption block at the end is skipped.
        if (!this.isAddNew() && this.getPageCache().get("billtype") != null) {
            setValue("billtype", Long.valueOf(this.getPageCache().get("billtype")));
        } else if ("fee".equals(billType)) {
            setValue("billtype", AgentPayBillModel.ENUM_FEE);
            paymentTypeNum = "211";
            billtypeId_str = "343122285806233600";
        } else if ("salary".equals(billType)) {
            setValue("billtype", AgentPayBillModel.ENUM_SALARY);
            paymentTypeNum = "997";
            billtypeId_str = "343121063871251456";
        } else {
            setValue("billtype", AgentPayBillModel.ENUM_SALARY);
            paymentTypeNum = "997";
            billtypeId_str = "343121063871251456";
        }

        QFilter[] filters = {
                new QFilter("biztype", "=", paymentTypeNum).and("enable", "=", "1")
        };
        // Sorts enabled payment types of that business type with the default first, then preset
        // ones. The loop takes the first entry the map yields, sets it as the payment type, and
        // overwrites the rows' fund flow item with its default when it has one.
        Map<Object, DynamicObject> paymentTypes = BusinessDataServiceHelper
                .loadFromCache("cas_paymentbilltype", "id,fundflowitem", filters, "default desc,predata desc");
        if (EmptyUtil.isNoEmpty(paymentTypes)) {
            for (Map.Entry<Object, DynamicObject> entry : paymentTypes.entrySet()) {
                DynamicObject paymentType = entry.getValue();
                this.setValue("paymenttype", paymentType);
                this.fillFundflowItem(true, paymentType.getDynamicObject("fundflowitem"));
                break;
            }
        }

        // Order matters here. payerChanged clears payeracctbank and base currency and may fill
        // them again. payerAcctBankChanged then derives bank, currency, channel and settlement
        // type from that account. setOpenOrg runs last.
        Long orgId = getPk("org");
        setDefaultExratetable(orgId);

        payerChanged(orgId);
        payerAcctBankChanged(this.getValue("payeracctbank"));
        setOpenOrg();

        // When exactly one field-control row of the bill type has fieldkey isencryption, its
        // defaultvalue decides: "true" sets isencryption to true, and "false" or any other text
        // sets false. Zero or several matching rows leave the field unchanged.
        if (kd.fi.cas.util.StringUtils.isNotEmpty(billtypeId_str)) {
            DynamicObject dyBilltype = BusinessDataServiceHelper.loadSingle(billtypeId_str, "bos_billtype");
            DynamicObjectCollection coll = dyBilltype.getDynamicObjectCollection("fieldcontrolentry");
            List<String> value = coll.stream().filter(field -> "isencryption".equals(field.get("fieldkey").toString()))
                    .map(dy -> dy.get("defaultvalue").toString()).collect(Collectors.toList());
            if (value.size() == 1) {
                // 获取业务规则中默认值
                boolean isencryption = value.get(0) != null && "true".equals(value.get(0)) ? true : false;
                // 设置默认值
                this.setValue("isencryption", isencryption);
            }
        }
    }

    /**
     * Marks the load so afterBindData can reset the changed flag, mirrors payeetype into the
     * selector, and records "loaddata" so propertyChanged handles edits on imported bills. It also
     * derives the variance fields before showing the balance.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        isInLoadAction = true;
        setValue(PAYEETYPELIST, this.getValue("payeetype"));
        getPageCache().put("loaddata", "true");

        BigDecimal payAmount = getBigDecimal("payamount");
        payAmount = payAmount == null ? BigDecimal.ZERO : payAmount;
        BigDecimal actPayAmt = getBigDecimal("actpayamount");
        actPayAmt = actPayAmt == null ? BigDecimal.ZERO : actPayAmt;
        // Missing amounts count as zero. For example, payamount 1000 and actpayamount 800 give
        // amountveriance 200, and count 10 with actcount 8 gives countveriance 2. The counts are
        // unboxed, so both must be set.
        setValue("amountveriance", payAmount.subtract(actPayAmt));
        int count = (Integer) getValue("count");
        int actCount = (Integer) getValue("actcount");
        setValue("countveriance", count - actCount);

        this.showBalance(null);
    }

    /**
     * Shows the net bank account field only for the online-bank channel when the payer account has
     * an online net bank; otherwise it is hidden.
     */
    private void setNetBankAcctVisible() {
        String paymentchannel = (String) this.getValue("paymentchannel");
        if (null != paymentchannel && "onlinebank".equals(paymentchannel) && CasPluginHelper
                .isExistOnlineNetBank((DynamicObject) this.getValue("payeracctbank"))) {
            getView().setVisible(true, "netbankacct");
        } else {
            getView().setVisible(false, "netbankacct");
        }
    }

    /**
     * Payment time columns appear only for the "bei" channel when at least one row is flagged
     * successful; acttradedate is then shown read-only.
     */
    private void setPayTimeVisible() {
        boolean tempBoolean = false;
        String paymentchannel = (String) this.getValue("paymentchannel");
        DynamicObjectCollection entryCol = getModel().getEntryEntity("entry");
        for (DynamicObject entry : entryCol) {
            boolean isSuccess = entry.getBoolean("e_issuccess");
            if (isSuccess) {
                tempBoolean = true;
                break;
            }
        }
        if (null != paymentchannel && "bei".equals(paymentchannel) && tempBoolean) {
            getView().setVisible(true, "e_paytime");
            getView().setVisible(true, "acttradedate");
            // acttradedate 字段不可编辑
            getView().setEnable(false, "acttradedate");
        } else {
            getView().setVisible(false, "e_paytime");
            getView().setVisible(false, "acttradedate");
        }
    }

    /**
     * Shows the refund type field when at least one row is flagged as refunded, and hides it
     * otherwise.
     */
    private void setRefundtyprVisible() {
        boolean tempBoolean = false;
        DynamicObjectCollection entryCol = getModel().getEntryEntity("entry");
        for (DynamicObject entry : entryCol) {
            boolean isRefund = entry.getBoolean("e_isrefund");
            if (isRefund) {
                tempBoolean = true;
                break;
            }
        }
        if (tempBoolean) {
            getView().setVisible(true, "refundtype");
        } else {
            getView().setVisible(false, "refundtype");
        }
    }

    /**
     * Applies view setup that depends on loaded data: init check, approval panel, balance,
     * pushed-bill defaults, exchange-rate table, visibility and editability rules, payment channel
     * list, matched-bill locking, encryption default and book dates. It ends by clearing the
     * changed flag so none of these writes count as user edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        // The init check for the payer org receives the save and submit toolbar keys.
        DynamicObject org = getDynamicObject("org");
        // 本操作组织初始化检查
        InitCheckPluginHelper.checkInitForPlugin(this.getView(), org, new String[]{SAVE, SUBMIT});

        // 控制面板隐藏
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // showConer may arrive as a Boolean or as text. Text is parsed, so only "true" (any case)
        // enables the panel, and a missing parameter keeps it off.
        boolean showConer = false;
        Object showConerobj = customParams.get("showConer"); // 决定是否有控制面板
        if (showConerobj != null) {
            showConer = showConerobj instanceof Boolean ? (boolean) showConerobj
                    : Boolean.parseBoolean(String.valueOf(showConerobj));
        }
        List<IApprovalRecordGroup> workflowlist = WorkflowServiceHelper
                .getAllApprovalRecord(this.getModel().getDataEntity().getPkValue().toString());
        // Collapses the right-hand approval panel when the bill has no approval records or
        // showConer is off.
        if (CollectionUtils.isEmpty(workflowlist) || !showConer) {
            SplitContainer control = this.getControl("splitcontainerap");
            control.hidePanel(SplitDirection.right, true);
            control.setCollapse("splitpanelap1", true);
        }

        if (!isAddNew()) {
            showBalance(null);
        }
        // Caches the bill type id so a later new bill on this page can reuse it in createNewModel;
        // the bill type must be set at this point.
        getPageCache().put("billtype", String.valueOf(((DynamicObject) this.getModel().getValue("billtype")).getLong("id")));

        if (isBotpNew()) {
            // The flag makes beforePayeeTypeChanged return early, so mirroring payeetype into the
            // selector on a pushed bill neither asks for confirmation nor clears rows.
            getPageCache().put("setdefaultpayeetypelist", "true");
            setValue(PAYEETYPELIST, this.getValue("payeetype"));
            // 由付款账户带出付款银行和开户组织
            DynamicObject acctBank = getDynamicObject("payeracctbank");
            if (acctBank != null) {
                DynamicObject bank = acctBank.getDynamicObject("bank");
                setValueIfAbsent("payerbank", bank);
                setValueIfAbsent("openorg", acctBank.getDynamicObject("openorg"));
            }
            if (org != null) {
                DynamicObject baseCurrency = OrgHelper.getBaseCurrency((Long) org.getPkValue());
                // Without a base currency for the org, the form switches to view state: save and
                // submit are disabled, most toolbar buttons are hidden and an init message is
                // shown. The return skips the rest of binding, including the final changed-flag
                // reset.
                if (baseCurrency == null) {
                    this.getView().setEnable(false, SAVE, SUBMIT);
                    this.getView().setVisible(false, "bar_new", "bar_del", "bar_unsubmit", "bar_submitandnew",
                            "bar_audit", "bar_more", "bar_unaudit", "bar_pay", CANCELPAY, "bar_commitbe", "genvoucher");
                    this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                    this.getView().showErrorNotification(SystemStatusCtrolHelper
                            .notFinishInitSetMsg(CasHelper.getLocalValue(org, "name")));
                    return;
                } else {
                    setValue("basecurrency", baseCurrency);
                }
            }
            setDiffCurInfo();
            setCountryValue();
            DynamicObject paymentType = getDynamicObject("paymenttype");
            if (paymentType != null) {
                paymentType = BusinessDataServiceHelper
                        .loadSingleFromCache(paymentType.getPkValue(), "cas_paymentbilltype", "id,fundflowitem");
                this.fillFundflowItem(false, paymentType.getDynamicObject("fundflowitem"));
            }

        }

        // Fills the exchange-rate table only when it is empty, so a table saved on the bill is
        // kept.
        if (null == getDynamicObject("exratetable")) {
            Long orgId = getPk("org");
            setDefaultExratetable(orgId);
        }
        setBeInfoVisibility();
        setAccountVisibility();
        setCurrencyEditable();

        // Consumes the load marker set in afterLoadData.
        if (this.isInLoadAction) {
            this.getModel().setDataChanged(false);
            this.isInLoadAction = false;
        }
        // Bills with a source bill type get the org's standard currency as base currency.
        if (isDelegPush()) {
            setBaseCurrency();
        }
        DynamicObject accountBank = getDynamicObject("payeracctbank");
        // 付款渠道下拉菜单值赋值
        setPaymentChannelValue(accountBank, false);
        // A copied bill re-mirrors the payee type, recomputes totals and refreshes the balance,
        // since its amounts and currency came from the source bill.
        if (isCopy()) {
            setValue(PAYEETYPELIST, this.getValue("payeetype"));
            calculateAmount();
            this.showBalance(null);
        }

        setExchangerateEditable();
        this.isCrossPayVisibility();
        this.setCrossPayValue();
        this.setNetBankAcctVisible();
        // 现金结算时隐藏分币支付
        this.isDiffCurVisibility();
        AgentPayBillPluginHelper.setMenuVisibility(this, this.getModel(), this.getView());
        this.setPayTimeVisible();
        this.setRefundtyprVisible();
        this.setRefundVisible();
        this.smartMatchInfoHandel();
        DynamicObject selectedCrossTranType = (DynamicObject) getModel().getValue("crosstrantype");
        if (selectedCrossTranType != null) {
            // 获取跨境交易方式字段的明细
            DynamicObject crossTransType = BusinessDataServiceHelper.loadSingle(selectedCrossTranType.getPkValue(), "bei_crosstrantype");
            DynamicObjectCollection dynamicObjectCollection = crossTransType.getDynamicObjectCollection("entry");
            // 隐藏不用的字段
            this.isCrossTranTypeHide(dynamicObjectCollection);
        }
        // Applies the same bill-type encryption default as createNewModel, but on every binding
        // and using the bill type now on the bill, so it can overwrite an isencryption value that
        // was loaded.
        String billtypeId_str = String.valueOf(((DynamicObject) this.getModel().getValue("billtype")).getLong("id"));
        if (kd.fi.cas.util.StringUtils.isNotEmpty(billtypeId_str)) {
            DynamicObject dyBilltype = BusinessDataServiceHelper.loadSingle(billtypeId_str, "bos_billtype");
            DynamicObjectCollection coll = dyBilltype.getDynamicObjectCollection("fieldcontrolentry");
            List<String> value = coll.stream().filter(field -> "isencryption".equals(field.get("fieldkey").toString()))
                    .map(dy -> dy.get("defaultvalue").toString()).collect(Collectors.toList());
            if (value.size() == 1) {
                // 获取业务规则中默认值
                boolean isencryption = value.get(0) != null && "true".equals(value.get(0)) ? true : false;
                // 设置默认值
                this.setValue("isencryption", isencryption);
            }
        }
        // 记账日期
        Date bookDate = (Date) getModel().getValue("bookdate");
        // BookDateHelper fills an empty book date; an existing one is kept and only the minimum
        // selectable date is set.
        if (bookDate == null) {
            BookDateHelper.setBookDate(getPk("org"), getModel(), getView(), true);
        } else {
            BookDateHelper.setMiniDate(getPk("org"), getView(), true);
        }

        // 分录记账日期赋值
        DynamicObjectCollection entry = getModel().getEntryEntity("entry");
        // Rows without a book date get one derived from the org's cash initialisation and the
        // business date; with no business date, the row's date is set to null.
        if (!entry.isEmpty()) {
            DynamicObject cashInit = InitCashHelper.getCashInitByOrg(getPk("org"));
            for (int i = 0; i < entry.size(); i++) {
                Date eBookDate = (Date) getModel().getValue("e_bookdate", i);
                if (eBookDate == null) {
                    // 单据日期
                    Date bizDate = (Date) getModel().getValue("bizdate");
                    Date newEBookDate = bizDate == null ? null : BookDateHelper.getBookDate(cashInit, bizDate);
                    getModel().setValue("e_bookdate", newEBookDate, i);
                }
            }
        }

        // Final reset so the writes above do not mark a freshly opened bill as modified.
        this.getModel().setDataChanged(false);
    }

    /*
     * 无退款分录时隐藏退款字段
     */
    private void setRefundVisible() {
        // Scans rows for a refund flag, then shows or hides the refund totals and the row refund
        // columns.
        boolean isRefund = false;
        IDataModel dataModel = getModel();
        DynamicObjectCollection entryList = dataModel.getEntryEntity("entry");
        if (CollectionUtils.isNotEmpty(entryList)) {
        	for (DynamicObject entryData : entryList) {
				if (entryData.getBoolean("e_isrefund")) {
					isRefund = true;
					break;
				}
			}
        }

        IFormView view = getView();
        view.setVisible(isRefund, "totalrefundedamt", "totalremainrefundamt", "e_refundamt", "e_refunddes");
        if (isRefund) {
            // 单据加密时显示密文字段，否则显示明文字段
            boolean isencryption=(Boolean) dataModel.getValue("isencryption");
            // isencryption is unboxed, so it must be set whenever a refund row exists; it picks
            // the encoded or the plain remaining-refund column.
            if(isencryption) {
                view.setVisible(false, new String[]{"e_remainrefundamt"});
                view.setVisible(true, new String[]{"e_remainrefundamt_s"});
            }else {
                view.setVisible(true, new String[]{"e_remainrefundamt"});
                view.setVisible(false, new String[]{"e_remainrefundamt_s"});
            }
        } else {
            view.setVisible(false, new String[]{"e_remainrefundamt", "e_remainrefundamt_s"});
        }

        //若当前单据币别与本位币相同，隐藏所有的本位币相关字段
        boolean visibleLocalAmt = false;
        // Local-currency refund fields appear only for refund bills whose currency differs from
        // the base currency. A missing currency becomes 0L, which compares unequal to the base id,
        // so the fields show. basecurrency must be set on refund bills.
        if (isRefund) {
            DynamicObject dataEntity = dataModel.getDataEntity();
            Long curId = Optional.ofNullable(dataEntity.getDynamicObject("currency"))
                    .map(c -> c.getLong("id")).orElse(0L);
            Long baseCurId = dataEntity.getDynamicObject("basecurrency").getLong("id");
            visibleLocalAmt = curId.compareTo(baseCurId) != 0;
        }
        view.setVisible(visibleLocalAmt, "localrefundedamt", "localremainrefundamt");
    }

    /**
     * Ignores exceptions from the exchange-rate lookup; the table is then set to 0L.
     */
    private void setDefaultExratetable(Long orgId) {
        // 默认汇率表，取不到不影响后续操作
        Long exchangeRateTableId = 0L;
        try {
            exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id"); // 默认汇率表
        } catch (Exception ex) {

        }
        this.getModel().setValue("exratetable", exchangeRateTableId);
    }

    /**
     * Cash settlement shows the cash account and hides payer bank account and bank; other
     * settlement types do the opposite.
     */
    private void setAccountVisibility() {
        boolean isCash = BaseDataHelper.isSettleTypeCash(this.getDynamicObject("settletype"));
        this.getView().setVisible(isCash, new String[]{"accountcash"});
        this.getView().setVisible(!isCash, new String[]{"payeracctbank", "payerbank"});
    }

    /**
     * Refreshes BE visibility, account visibility, cash defaults, the payment channel (as a new
     * choice) and the business type, then resets match flags. When isSettleTypeMatch holds, header
     * and rows get NONEED. Otherwise they go back to NONE, unless a delegating org is set, in
     * which case they are left alone.
     */
    private void settleTypeChanged() {
        this.setBeInfoVisibility();
        this.setAccountVisibility();
        this.setDefaultValueByCash();
        setPaymentChannelValue(getDynamicObject("payeracctbank"), true);
        this.setBusinessTypeInfo();
        if (BaseDataHelper.isSettleTypeMatch(this.getDynamicObject("settletype"))) {
            setValue("matchflag", AutoMatchFlagEnum.NONEED.getValue());
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");
            for (int i = 0; i < entryEntity.size(); i++) {
                getModel().setValue("entrymatchflag", AutoMatchFlagEnum.NONEED.getValue(), i);
            }
        } else {
            if (getModel().getValue("delegorg") == null) {
                setValue("matchflag", AutoMatchFlagEnum.NONE.getValue());
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");
                for (int i = 0; i < entryEntity.size(); i++) {
                    getModel().setValue("entrymatchflag", AutoMatchFlagEnum.NONE.getValue(), i);
                }
            }
        }
    }

    /**
     * Digital-currency settlement forces wallet transfer as the business type; any other
     * settlement type clears it.
     */
    private void setBusinessTypeInfo() {
        DynamicObject settleType = getDynamicObject("settletype");
        boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
        if (isDcep) {
            this.setValue("businesstype", PayBusinessTypeEnum.WALLETTRANSFER.getValue());
        } else {
            this.setValue("businesstype", null);
        }
    }

    /**
     * Clearing the cash account only refreshes currency editability and balance. Otherwise the
     * payment currency (dpcurrency for split bills, else currency) is checked against the account
     * and replaced by the account's default currency when unsupported. The open org is filled if
     * empty, and editability and balance are refreshed.
     */
    private void accountCashChanged() {
        DynamicObject accountCash = getDynamicObject("accountcash");
        if (accountCash == null) {
            setCurrencyEditable();
            this.showBalance(null);
            return;
        }
        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
        DynamicObject payCurrency = null;
        if (isDiffCur) {
            payCurrency = getDynamicObject("dpcurrency");
        } else {
            payCurrency = getDynamicObject("currency");
        }

        boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("cas_accountcash",
                accountCash.getPkValue(), payCurrency);
        if (!containCurrency) {
            long defaultCurrencyId = accountCash.getLong("defaultcurrency.id");
            if (isDiffCur) {
                setValue("dpcurrency", defaultCurrencyId);
            } else {
                // Pushed bills keep a currency brought from the source and only receive the
                // default when empty; other bills are overwritten.
                if (isBotpCreate()) {
                    setValueIfAbsent("currency", defaultCurrencyId);
                } else {
                    setValue("currency", defaultCurrencyId);
                }
            }
        }

        DynamicObject openOrg = (DynamicObject) this.getModel().getValue("openorg");// 开户组织
        if (openOrg == null) {
            this.setValue("openorg", accountCash.getDynamicObject("openorg"));// 开户组织
        }
        setCurrencyEditable();
        this.showBalance(null);
    }

    /**
     * Shows the expected deal time only when isBEPay holds.
     */
    private void setBeInfoVisibility() {
        if (this.isBEPay()) {
            this.getView().setVisible(true, new String[]{"expectdealtime"});
        } else {
            this.getView().setVisible(false, new String[]{"expectdealtime"});
        }
    }

    /**
     * True when a payer bank account is set, the channel is "bei" (case-insensitive) and the
     * account has a bank interface configured.
     */
    private boolean isBEPay() {
        DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue("payeracctbank");
        if (payerAcctBank == null) {
            return false;
        }

        boolean isPayThroughBE = "bei".equalsIgnoreCase((String) this.getModel().getValue("paymentchannel"));
        boolean isSetBankInterface = payerAcctBank.getBoolean("issetbankinterface");

        return isPayThroughBE && isSetBankInterface;
    }

    /**
     * Guards run in this order: super, the skipPropChange flag, the import check, then
     * cancelProChangedOnce. Each flag is reset when it swallows an event, so it suppresses one
     * call. Bills with source "import" ignore edits until afterLoadData has set "loaddata".
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (this.skipPropChange) {
            this.skipPropChange = false;
            return;
        }
        // 导入方式下不处理事件变化, 但加载数据还是有效的
        if ("import".equals(this.getModel().getValue("source")) && !this.isLoadData()) {
            return;
        }
        // 取消一次propertychanged事件
        if (this.cancelProChangedOnce) {
            this.cancelProChangedOnce = false;
            return;
        }

        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is used, so handlers see the new value and row
        // index of that entry.
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        switch (key) {
            case "org":
                payerChanged(newValue);
                break;
            case "payeracctbank":
                payerAcctBankChanged(newValue);
                break;
            case "accountcash":
                this.accountCashChanged();
                break;
            case "settletype":
                settleTypeChanged();
                break;
            // A currency change re-queries the balance, mirrors the currency into dpcurrency for
            // single-currency bills, and re-evaluates exchange-rate table visibility.
            case "currency":
                currencyChanged(newValue, true);
                setRecInfo("dpcurrency", newValue);
                setExratetableVisibility();
                break;
            case "bizdate":
                exratedateChanged(newValue);
                break;
            // These fields only refresh exchange-rate editability; newValue is passed, but
            // currencyChanged does not read it.
            case "basecurrency":
            case "exratetable":
            case "exratedate":
                currencyChanged(newValue, false);
                break;
            // Any rate or quotation change recomputes row and header amounts.
            case "exchangerate":
            case "agreedquotation":
            case "payquotation":
            case "dppayquotation":
                this.calculateAmount();
                break;
            case "e_amount":
                this.calculateAmount();
                break;
            case "billstatus":
                AgentPayBillPluginHelper.setMenuVisibility(this, this.getModel(), this.getView());
                break;
            case "payeebanknumber":
                payeeBankNumberChanged((String) newValue, rowIndex);
                break;
            case "payeebank":
                payeeBankChanged(newValue, rowIndex);
                break;
            case PAYEENAMEF7:
                payeeNameF7Changed(newValue);
                break;
            case "erpayeef7":
                erPayeeInfoChanged(newValue);
                break;
            // The selector goes through beforePayeeTypeChanged, which may ask before clearing
            // rows; the old value is passed along so it can be restored on cancel.
            case PAYEETYPELIST:
                beforePayeeTypeChanged(changeData[0]);
                break;
            case PAYEEACCTBANKF7:
                payeeAcctBankChanged(newValue, rowIndex);
                break;
            case "payee":
                payeeChanged(newValue);
                break;
            case "payeename":
                payeeNameTextChanged(newValue, rowIndex);
                break;
            // Copies the encrypted account text into the plain account field of the same row
            // before the dependent bank fields are checked.
            case "encryptpayeeacctbank":
                setValue("payeeacctbank", newValue, rowIndex);
                payeeAcctBankTextChanged(newValue, rowIndex);
                break;
            case "payeeacctbank":
                payeeAcctBankTextChanged(newValue, rowIndex);
                break;
            case "payeebankname":
                payeeBankNameChanged(newValue, rowIndex);
                break;
            case "bebank":
                beBankChanged(newValue);
                break;
            case "paymentchannel":
                this.paymentchannelChange();
                break;
            case "paymenttype":
                if (newValue != null) {
                    fillFundflowItem(true, ((DynamicObject) newValue).getDynamicObject("fundflowitem"));
                }
                break;
            // The default settlement method is found by comparing each detail row's fieldname with
            // the localised "settlement method" label, so the match depends on the label text in
            // the current language. The last matching row with a default wins.
            case "crosstrantype":
                // 跨境交易方式字段赋值
                DynamicObject selectedCrossTranType = (DynamicObject) getModel().getValue("crosstrantype");
                if (selectedCrossTranType != null) {
                    // 获取跨境交易方式字段的明细
                    DynamicObject crossTransType = BusinessDataServiceHelper.loadSingle(selectedCrossTranType.getPkValue(), "bei_crosstrantype");
                    DynamicObjectCollection dynamicObjectCollection = crossTransType.getDynamicObjectCollection("entry");
                    // 隐藏不用的字段
                    this.isCrossTranTypeHide(dynamicObjectCollection);
                    // 给清算方式赋上默认值
                    for (DynamicObject dyobj : dynamicObjectCollection) {
                        String settleMethod = ResManager.loadKDString("清算方式", "AgentPayBillEdit_23", "fi-cas-formplugin", new Object[0]);
                        if (StringUtils.equals(settleMethod, dyobj.getString("fieldname"))
                                && StringUtils.isNotEmpty(dyobj.getString("defaultvalue"))) {
                            getModel().setValue("settlementmethod", dyobj.getString("defaultvalue"));
                        }
                    }

                }
                break;
            case "applyid":
                DynamicObject applyDo = (DynamicObject) newValue;
                if (applyDo != null) {
                    String name = applyDo.getString("name");
                    String phone = applyDo.getString("phone");
                    // Writes the name between beginInit and endInit so it does not raise a change
                    // event, then refreshes the field on screen with updateView. The phone is
                    // written normally, and only when present.
                    getModel().beginInit();
                    this.getModel().setValue("applyname", name);
                    getModel().endInit();
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(phone)) {
                        this.getModel().setValue("applyphone", phone);
                    }
                    this.getView().updateView("applyname");
                }
                break;
            // Unticking cross-border clears the receiving address on the rows. Ticking it fills
            // each row's default address from its payee and refreshes the grid.
            case "iscrosspay":// 是否跨境
                if (newValue != null && !((Boolean) newValue)) {
                    this.clearDefaultAddress();
                } else if (newValue != null && (Boolean) newValue) {
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");
                    if (EmptyUtil.isNoEmpty(entryEntity)) {
                        int index = 0;
                        for (DynamicObject row : entryEntity) {
                            this.setDefaultAddress(row.get("payee"), index++);
                        }
                    }
                    this.getView().updateView("entry");
                }
                break;
            // A delegating org sets header and row match flags to NONEED; clearing it resets them
            // to NONE, whatever the settlement type.
            case "delegorg":
                if (newValue != null) {
                    setValue("matchflag", AutoMatchFlagEnum.NONEED.getValue());
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");
                    for (int i = 0; i < entryEntity.size(); i++) {
                        getModel().setValue("entrymatchflag", AutoMatchFlagEnum.NONEED.getValue(), i);
                    }
                } else {
                    setValue("matchflag", AutoMatchFlagEnum.NONE.getValue());
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");
                    for (int i = 0; i < entryEntity.size(); i++) {
                        getModel().setValue("entrymatchflag", AutoMatchFlagEnum.NONE.getValue(), i);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 隐藏跨境交易方式未配置的字段
     *
     * @param dyobj 跨境交易方式字段明细
     */
    private void isCrossTranTypeHide(DynamicObjectCollection dyobj) {
        // Loads every enabled cross-border field definition. A field whose id is not among the ids
        // of the selected type's detail rows is hidden, using its number as the field key. Fields
        // hidden earlier are not shown again here.
        QFilter qFilter = new QFilter("enable", "=", '1');
        DynamicObject[] crossTransType = BusinessDataServiceHelper.load("bei_crosstranfield", "id,number",
                new QFilter[]{qFilter});

        Set<Long> entryIds = dyobj.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        Arrays.stream(crossTransType).forEach(e -> {
            if (!entryIds.contains(e.getLong("id"))) {
                this.getView().setVisible(false, e.getString("number"));
            }
        });
    }

    /**
     * Treats the last row of the grid as the added one and fills it from header state. It copies
     * the payee type for import, source bill links for head-pushed bills, NONEED as match flag
     * when settlement needs no match or the bill is delegated, and a book date. The changed flag
     * is then cleared.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        if ("entry".equals(entryName)) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
            int length = entry.size();
            if (length > 0) {
                Object payeetypelist = this.getModel().getValue(PAYEETYPELIST);
                if (!"other".equals(payeetypelist)) {
                    this.getModel().setValue("importpayeetype", payeetypelist, length - 1);
                }
                // 表头下推时新增行带上源单信息
                Boolean isHeadPush = (Boolean) this.getValue("isheadpush");
                if (isHeadPush) {
                    this.getModel().setValue("sourcebillid", this.getValue("hsourcebillid"), length - 1);
                    this.getModel().setValue("sourceentryid", this.getValue("hsourceentryid"), length - 1);
                }

                // 结算方式无需匹配或委托付款时，新增行默认为不需要交易匹配
                DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
                if (BaseDataHelper.isSettleTypeMatch(settleType) || getModel().getValue("delegorg") != null) {
                    getModel().setValue("entrymatchflag", AutoMatchFlagEnum.NONEED.getValue(), length - 1);
                }
                // 分录记账日期赋值
                DynamicObject cashInit = InitCashHelper.getCashInitByOrg(getPk("org"));
                // 单据日期
                Date bizDate = (Date) getModel().getValue("bizdate");
                Date newEBookDate = bizDate == null ? null : BookDateHelper.getBookDate(cashInit, bizDate);
                getModel().setValue("e_bookdate", newEBookDate, length - 1);
                getModel().setDataChanged(false);
            }
        }
    }

    /**
     * After copying, a bill whose settlement needs no match, or which is delegated, gets NONEED on
     * header and rows; afterAddRow applies the same rule to new rows.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // 结算方式无需匹配或委托付款时，复制单据所有行默认为不需要交易匹配
        DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
        if (BaseDataHelper.isSettleTypeMatch(settleType) || getModel().getValue("delegorg") != null) {
            setValue("matchflag", AutoMatchFlagEnum.NONEED.getValue());
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");
            for (int i = 0; i < entryEntity.size(); i++) {
                getModel().setValue("entrymatchflag", AutoMatchFlagEnum.NONEED.getValue(), i);
            }
        }
    }

    /**
     * Re-evaluates net bank account visibility with the same rule as setNetBankAcctVisible and
     * keeps the cross-border field visible.
     */
    private void paymentchannelChange() {
        String paymentchannel = (String) this.getValue("paymentchannel");
        // 网银交易户
        if ("onlinebank".equals(paymentchannel) && CasPluginHelper
                .isExistOnlineNetBank((DynamicObject) this.getValue("payeracctbank"))) {
            getView().setVisible(true, "netbankacct");
        } else {
            getView().setVisible(false, "netbankacct");
        }
        this.isCrossPayVisibility();
    }

    /**
     * Returns true as soon as one row's payee bank has a country that CountryHelper does not treat
     * as China. Rows without a bank or country are skipped, and an empty grid gives false.
     */
    private Boolean isRecCountryCross() {
        // 任一分录收款银行所在国家不是中国即为跨境
        Boolean isCross = Boolean.FALSE;
        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("entry");
        if (entrys != null && entrys.size() > 0) {
            for (DynamicObject row : entrys) {
                DynamicObject payeeBank = row.getDynamicObject("payeebank");
                DynamicObject recCountry = payeeBank != null ? payeeBank.getDynamicObject("country") : null;
                if (recCountry != null && !CountryHelper.isChina(recCountry)) {
                    isCross = Boolean.TRUE;
                    break;
                }
            }
            return isCross;
        }
        return isCross;
    }

    /**
     * Copies the business date into the exchange-rate date, whose own change refreshes
     * exchange-rate editability. A cleared business date leaves the rate date untouched.
     */
    private void exratedateChanged(Object newValue) {
        if (newValue == null)
            return;

        this.setValue("exratedate", newValue);
    }

    /**
     * Clearing the payee name clears the row's account, encrypted account and bank fields.
     */
    private void payeeNameTextChanged(Object newValue, int rowIndex) {
        if (CasHelper.isEmpty(newValue)) {
            this.clearField(rowIndex, "payeeacctbank", "encryptpayeeacctbank", "payeebank", "payeebankname", "payeebanknumber");
        }
    }

    /**
     * Clearing the account number clears the row's bank, bank name and bank number.
     */
    private void payeeAcctBankTextChanged(Object newValue, int rowIndex) {
        if (CasHelper.isEmpty(newValue)) {
            this.clearField(rowIndex, "payeebank", "payeebankname", "payeebanknumber");
        }
    }

    private void clearField(int rowIndex, String... fieldKeys) {
        for (String key : fieldKeys) {
            this.setValue(key, null, rowIndex);
        }
    }

    /**
     * Clears payer account and base currency first, so they stay empty when the org is cleared or
     * arrives as an unexpected type. The org may come as a DynamicObject or as a Long id.
     */
    private void payerChanged(Object newValue) {
        setValue("payeracctbank", null);
        setValue("basecurrency", null);
        if (newValue == null) {
            return;
        }

        Long orgId = null;
        if (newValue instanceof DynamicObject) {
            DynamicObject org = (DynamicObject) newValue;
            orgId = (Long) org.getLong("id");
        } else if (newValue instanceof Long) {
            orgId = (Long) newValue;
        } else {
            return;
        }
        setValue("basecurrency", OrgHelper.getBaseCurrency(orgId));
        // A default payer account is proposed only for non-delegated, non-cash bills, and only
        // when it fits the settlement type. A virtual settlement type needs a virtual account; any
        // other type needs a non-virtual account that the settlement type allows.
        if (!isDelegAgent() && !BaseDataHelper.isSettleTypeCash(getDynamicObject("settletype"))) {
            DynamicObject defaultPayAccount = AccountBankHelper.getDefaultPayAccount(orgId);
            DynamicObject settleType = getDynamicObject("settletype");
            if (defaultPayAccount != null && ((BaseDataHelper.isSettleTypeVirtual(settleType) && VisibleVirtualAcctHelper.checkVirtualAcct(defaultPayAccount))
                    || (!BaseDataHelper.isSettleTypeVirtual(settleType) && !VisibleVirtualAcctHelper.checkVirtualAcct(defaultPayAccount)
                    && AccountBankHelper.inSettleType(defaultPayAccount, settleType)))) {
                setValue("payeracctbank", defaultPayAccount);
            }
        }
    }

    /**
     * Clears payer bank and fee account first. A cleared account refreshes editability and balance
     * and stops. Otherwise the account fills bank, fee account, currency and open org, and then
     * drives balance, BE visibility, currency editability, the payment channel list and the
     * settlement type.
     */
    private void payerAcctBankChanged(Object newValue) {
        this.getModel().setValue("payerbank", null);
        this.setValue("feeactbank", null);
        if (newValue == null) {
            this.setCurrencyEditable();
            // 付款账户清空，账面余额也需重新计算
            this.showBalance(null);
            return;
        }

        DynamicObject payerAcctBank = (DynamicObject) newValue;
        // The fee account follows the payer account unless the fee payer is the receiver.
        if (!FeePayerEnum.REC.getValue().equals(this.getString("feepayer"))) {
        	this.setValue("feeactbank",payerAcctBank);
        }
        this.setValue("payerbank", payerAcctBank.getDynamicObject("bank"));
        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
        DynamicObject payCurrency = null;
        if (isDiffCur) {
            payCurrency = getDynamicObject("dpcurrency");
        } else {
            payCurrency = getDynamicObject("currency");
        }

        // Same currency rule as for cash accounts: an unsupported payment currency is replaced by
        // the account's default currency, written to dpcurrency for split bills. Pushed bills only
        // fill an empty currency.
        boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("bd_accountbanks",
                payerAcctBank.getPkValue(), payCurrency);
        if (!containCurrency) {
            long defaultCurrencyId = payerAcctBank.getLong("defaultcurrency.id");
            if (isDiffCur) {
                setValue("dpcurrency", defaultCurrencyId);
            } else {
                if (isBotpCreate()) {
                    setValueIfAbsent("currency", defaultCurrencyId);
                } else {
                    setValue("currency", defaultCurrencyId);
                }
            }
        }
        DynamicObject openOrg = (DynamicObject) this.getModel().getValue("openorg");// 开户组织
        if (openOrg == null) {
            this.setValue("openorg", payerAcctBank.getDynamicObject("openorg"));// 开户组织
        }
        // 付款账户刷新以后账面余额需重新计算。
        this.showBalance(payerAcctBank);
        this.setBeInfoVisibility();
        this.setCurrencyEditable();
        // isAdd true makes setPaymentChannelValue choose a new default channel for the new
        // account.
        setPaymentChannelValue(payerAcctBank, true);
        setSettleTypeValue(payerAcctBank);
    }

    /**
     * Builds the channel options from the payer account: counter first, then online bank when the
     * account is opened for online banking, then "bei" when it has a bank interface. The last
     * option added is the candidate default.
     */
    private void setPaymentChannelValue(DynamicObject payerAcctBank, boolean isAdd) {
        List<ComboItem> comboItems = new ArrayList<>();
        ComboEdit paymentChannel = this.getControl("paymentchannel");
        DynamicObject settleType = getDynamicObject("settletype");
        ComboItem comboItem = new ComboItem();
        comboItem.setValue("counter");
        comboItem.setCaption(new LocaleString(
                ResManager.loadKDString("柜台", "AgentPayBillEdit_13", "fi-cas-formplugin", new Object[0])));
        ComboItem selectedItem = comboItem;
        comboItems.add(comboItem);
        // With no account, or with settlement type "14", the list holds only counter, and counter
        // is selected.
        if (null == payerAcctBank || (settleType != null && "14".equals(settleType.getString("settlementtype")))) {
            paymentChannel.setComboItems(comboItems);
            this.getModel().setValue("paymentchannel", selectedItem.getValue());
        } else {
            if (payerAcctBank.getBoolean("isopenbank")) {
                ComboItem item = new ComboItem();
                item.setValue("onlinebank");
                item.setCaption(new LocaleString(
                        ResManager.loadKDString("网上银行", "AgentPayBillEdit_14", "fi-cas-formplugin", new Object[0])));
                selectedItem = item;
                comboItems.add(item);
            }
            if (payerAcctBank.getBoolean("issetbankinterface")) {
                ComboItem item = new ComboItem();
                item.setValue("bei");
                item.setCaption(new LocaleString(
                        ResManager.loadKDString("银企互联", "AgentPayBillEdit_15", "fi-cas-formplugin", new Object[0])));
                selectedItem = item;
                comboItems.add(item);
            }
            String defaultPaymentChannel = "";
            // The settlement type can narrow the options with a comma-separated list of channel
            // values and can supply its own default channel.
            if(Objects.nonNull(settleType)) {
                String paymentChannelRange = settleType.getString("paymentchannel");
                defaultPaymentChannel = settleType.getString("defaultpaymentchannel");
                if(StringUtils.isNotEmpty(paymentChannelRange)){
                    Set<String> paymentChannels = Arrays.stream(paymentChannelRange.split(","))
                            .filter(kd.bos.dataentity.utils.StringUtils::isNotEmpty)
                            .collect(Collectors.toSet());
                    comboItems.removeIf(i -> !paymentChannels.contains(i.getValue()));
                }
            }
            paymentChannel.setComboItems(comboItems);
            // A default is chosen when the account changed (isAdd) or when a pushed bill has no
            // channel yet. Example: an account with both flags, settlement type COLLECT, no type
            // default, range "counter,bei". The options become counter and bei, and the candidate
            // bei is selected. A non-COLLECT type picks counter instead, and a default not among
            // the options results in null.
            if (isAdd || (isBotpNew() && Objects.isNull(getModel().getValue("paymentchannel")))) {
                String defChannel = selectedItem.getValue();
                if (settleType != null
                        && !SettleMentTypeEnum.COLLECT.getValue().equals(settleType.getString("settlementtype"))) {
                    defChannel = PaymentChannelEnum.COUNTER.getValue();
                }
                if(StringUtils.isNotEmpty(defaultPaymentChannel)){
                    defChannel = defaultPaymentChannel;
                }
                String finalDefChannel = defChannel;
                boolean contains = comboItems.stream()
                        .anyMatch(item -> Objects.equals(finalDefChannel, item.getValue()));
                if (!contains) {
                    defChannel = null;
                }
                this.getModel().setValue("paymentchannel", defChannel);
            }
        }
    }

    /**
     * For cash, currency is editable unless the cash account is by currency. For bank, it is
     * editable only when the account is multi-currency. With no account it stays editable. The
     * rule targets dpcurrency on split bills and currency otherwise, and pushed bills keep
     * currency disabled regardless.
     */
    private void setCurrencyEditable() {
        boolean isCurrencyEditable = true;
        boolean isCash = BaseDataHelper.isSettleTypeCash(getDynamicObject("settletype"));
        if (isCash) {
            DynamicObject accountCash = getDynamicObject("accountcash");
            if (accountCash != null) {
                isCurrencyEditable = !accountCash.getBoolean("isbycurrency");
            }
        } else {
            DynamicObject accountBank = getDynamicObject("payeracctbank");
            if (accountBank != null) {
                isCurrencyEditable = accountBank.getBoolean("ismulcurrency");
            }
        }

        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
        if (isDiffCur) {
            this.getView().setEnable(isCurrencyEditable, "dpcurrency");
        } else {
            this.getView().setEnable(isCurrencyEditable, "currency");
        }

        if (isBotpCreate()) {
            this.getView().setEnable(false, "currency");// 下推生成的单据币别不可编辑
        }
    }

    /**
     * The balance is re-queried only when isReBalance is true; exchange-rate editability is
     * refreshed in both cases.
     */
    private void currencyChanged(Object newValue, boolean isReBalance) {
        // 币别变化时账面余额需重新计算。
        if (isReBalance) {
            this.showBalance(null);
        }
        setExchangerateEditable();
    }

    /**
     * Reads each row's amount through AgentPayBillPluginHelper, so encrypted bills are handled,
     * and sums them into payamount. Each amount is also converted with the exchange rate and
     * quotation, at the base currency's precision (10 without one), and summed into localamt. Row
     * local amounts are written only for unencrypted bills. For example, rows of 100 and 200 give
     * payamount 300.
     */
    private void calculateAmount() {
        DynamicObject basecurrency = getDynamicObject("basecurrency");
        BigDecimal exchangeRate = getBigDecimal("exchangerate");
        String quotation = this.getString("payquotation");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }

        int count = getModel().getEntryRowCount("entry");
        BigDecimal sumAmt = BigDecimal.ZERO, sumLocalAmt = BigDecimal.ZERO;
        boolean isNotInAmount = !AgentPayBillPluginHelper.isEncodeAmount(getModel(), getView());
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            BigDecimal amount = AgentPayBillPluginHelper.getEntryAmount(getModel(), getView(), rowInfo);
            sumAmt = sumAmt.add(amount);// 付款总金额
            BigDecimal localamt = QuotationHelper.callToCurrency(amount, exchangeRate, quotation, round);
            if (isNotInAmount) {
                this.setValue("e_localamt", localamt, i);
            }
            sumLocalAmt = sumLocalAmt.add(localamt);// 付款总本位币金额
        }
        this.setValue("payamount", sumAmt);
        this.setValue("localamt", sumLocalAmt);

        this.calculateDpAmt();
    }

    /**
     * Derives the split-currency amounts. payamount, rounded half-up to the bill currency's
     * precision, is converted with the agreed rate into dpamt at dpcurrency precision. dpamt is
     * converted with the payment rate into dplocalamt at base precision. lossamt is localamt minus
     * dplocalamt, for example 1950 − 1940 = 10.
     */
    private void calculateDpAmt() {
        DynamicObject dpcurrency = getDynamicObject("dpcurrency");
        DynamicObject basecurrency = getDynamicObject("basecurrency");
        DynamicObject currency = getDynamicObject("currency");

        String dppayquotation = this.getString("dppayquotation");
        String agreedquotation = this.getString("agreedquotation");

        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }

        int dppayround = 10;
        if (dpcurrency != null) {
            dppayround = dpcurrency.getInt("amtprecision");
        }

        BigDecimal payamount = getBigDecimal("payamount");
        if (currency != null) {
            payamount = payamount.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
        }
        BigDecimal localAmt = getBigDecimal("localamt");
        BigDecimal agreedRate = getBigDecimal("agreedrate");// 约定汇率
        // A zero agreed rate stops here, leaving dpamt, dplocalamt, lossamt and the row split
        // amounts as they were; agreedrate must not be null.
        if (agreedRate.compareTo(new BigDecimal(0)) == 0)
            return;
        BigDecimal dpAmt = QuotationHelper.callToCurrency(payamount, agreedRate, agreedquotation, dppayround);
        BigDecimal dpExchangeRate = getBigDecimal("dpexchangerate");// 支付汇率
        BigDecimal dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, round);

        // Writes the values inside beginInit/endInit so they raise no change events, then
        // refreshes the three fields on screen explicitly.
        getModel().beginInit();

        this.setValue("dpamt", dpAmt);
        this.setValue("dplocalamt", dpLocalAmt);// 实付本位币
        this.setValue("lossamt", localAmt.subtract(dpLocalAmt)); // 汇兑损益金额：原币转本币金额-分币转本币后金额
        getModel().endInit();
        this.getView().updateView("dpamt");
        this.getView().updateView("dplocalamt");
        this.getView().updateView("lossamt");

        this.calculateEntryDpAmt();
    }

    /**
     * Spreads header dpamt and dplocalamt over the rows with a positive amount; rows without one
     * are cleared. For non-split bills the row fields are cleared entirely.
     */
    private void calculateEntryDpAmt() {
        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
        if (!isDiffCur) {
            // 不是分币支付，则清空分录数据
            this.clearEntryField("e_dpamt", "e_dplocalamt");
            return;
        }

        DynamicObjectCollection entry = getModel().getEntryEntity("entry");
        if (entry == null || entry.size() <= 0) {
            return;
        }

        List<Integer> rowIndexs = new ArrayList<>();

        // 找出有金额的行
        for (DynamicObject row : entry) {
            // The row index comes from seq minus one, so seq must follow the grid order starting
            // at 1.
            int rowIdx = row.getInt("seq") - 1;
            BigDecimal amount = AgentPayBillPluginHelper.getEntryAmount(getModel(), getView(), row);
            if (amount != null && amount.compareTo(new BigDecimal(0)) > 0) {
                rowIndexs.add(rowIdx);
            } else {
                // 金额为空的行需要清空可能有值的情况
                this.setValue("e_dpamt", null, rowIdx);
                this.setValue("e_dplocalamt", null, rowIdx);
            }
        }

        int size = rowIndexs.size();
        if (size <= 0) {
            // 没有找到可算分币的行，直接返回
            return;
        }

        BigDecimal dpamt = getBigDecimal("dpamt");
        BigDecimal dplocalamt = getBigDecimal("dplocalamt");
        BigDecimal dpexchangerate = getBigDecimal("dpexchangerate");
        BigDecimal agreedrate = getBigDecimal("agreedrate");
        DynamicObject dpcurrency = getDynamicObject("dpcurrency");
        DynamicObject basecurrency = getDynamicObject("basecurrency");

        String dppayquotation = this.getString("dppayquotation");
        String agreedquotation = this.getString("agreedquotation");

        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }

        int dppayround = 10;
        if (dpcurrency != null) {
            dppayround = dpcurrency.getInt("amtprecision");
        }

        BigDecimal sumDpamt = BigDecimal.ZERO, sumDpLocalamt = BigDecimal.ZERO;
        for (int i = 0; i < size; i++) {
            int rowIdx = rowIndexs.get(i);
            BigDecimal edpamt = BigDecimal.ZERO, edplocalamt = BigDecimal.ZERO;
            // Rows before the last are converted separately, and the last row takes the remainder
            // of both header amounts, so row sums equal the header. For example, a dpamt of 100.00
            // with two earlier rows at 33.33 leaves 33.34 for the last.
            if (i == (size - 1)) {
                // 最后一行倒挤尾差
                edpamt = dpamt.subtract(sumDpamt);
                edplocalamt = dplocalamt.subtract(sumDpLocalamt);
            } else {
                BigDecimal eamount = AgentPayBillPluginHelper.getEntryAmount(getModel(), getView(), rowIdx);
                edpamt = QuotationHelper.callToCurrency(eamount, agreedrate, agreedquotation, dppayround);
                sumDpamt = sumDpamt.add(edpamt);
                edplocalamt = QuotationHelper.callToCurrency(edpamt, dpexchangerate, dppayquotation, round);
                sumDpLocalamt = sumDpLocalamt.add(edplocalamt);
            }

            this.setValue("e_dpamt", edpamt, rowIdx);
            this.setValue("e_dplocalamt", edplocalamt, rowIdx);
        }
    }

    /**
     * Skips the prompt on copy binding with no previous value, and when the pushed-bill flag is
     * set. Otherwise, if some row already has a payee name, payee or account, the user is asked
     * before rows are cleared, and the new and old values are kept in the page cache for
     * confirmCallBack.
     */
    private void beforePayeeTypeChanged(ChangeData changeData) {
        if (isCopy() && changeData.getOldValue() == null) {
            return;
        }

        String isSetDefaultPayeeTypeList = this.getPageCache().get("setdefaultpayeetypelist");
        if (Boolean.parseBoolean(isSetDefaultPayeeTypeList)) {
            return;
        }

        List<Integer> emptyRows = FormUtils.getEmptyRows(getModel(), new String[]{"payeename", "payee", "payeeacctbank"});
        int rowCount = getModel().getEntryRowCount("entry");
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        // emptyRows counts rows where those three fields are empty, so a larger row count means at
        // least one row has data. For example, 3 rows with 2 empty trigger the prompt, while 2
        // rows with 2 empty switch directly.
        if (rowCount > emptyRows.size()) {
            String confirmMessage = ResManager.loadKDString("切换收款人类型后，应维护的分录数据将被清空。是否继续？", "AgentPayBillEdit_4",
                    "fi-cas-formplugin", new Object[0]);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("payeetypechanged", this);
            this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, confirmCallBacks);

            this.getPageCache().put("newpayeetype", newValue.toString());
            this.getPageCache().put("oldpayeetype", oldValue == null ? "" : oldValue.toString());
        } else {
            this.payeeTypeChanged(newValue);
            this.setPayeeTypeImport();
        }
    }

    /**
     * Writes the selected payee type into each row's import payee type, or null when the type is
     * "other", then refreshes the grid. Nothing happens while the selector is empty.
     */
    private void setPayeeTypeImport() {
        if (null != getModel().getValue(PAYEETYPELIST)) {
            DynamicObjectCollection entry = getModel().getEntryEntity("entry");
            int length = entry.size();
            if (length > 0) {
                for (int i = 0; i < entry.size(); i++) {
                    if (!"other".equals(this.getPayeeType())) {
                        this.getModel().setValue("importpayeetype", this.getPayeeType(), i);
                    } else {
                        this.getModel().setValue("importpayeetype", null, i);
                    }
                }
                getView().updateView("entry");
            }
        }
    }

    /**
     * Ignores the argument and takes payeetype from the selector field when it has a value.
     */
    private void payeeTypeChanged(Object value) {
        if (null != getModel().getValue(PAYEETYPELIST)) {
            this.setValue("payeetype", this.getPayeeType());
        }

    }

    /**
     * Does nothing while the custom entry import runs (the cache key set in beforeDoOperation).
     * Otherwise it fills the row's bank and contact fields by payee type, then sets the default
     * address for the current row.
     */
    private void payeeChanged(Object value) {
        if (!CasHelper.isEmpty(this.getPageCache().get("cas_entryimportCache"))) {
            // 分录导入期间不处理
            return;
        }

        if ("bos_user".equals(this.getPayeeType())) {
            // 员工
            this.userF7Changed(value);
        } else if (this.isPayeeOrg()) {
            this.payeeOrgF7Changed(value);
        } else if (this.isPayeeCustomer() || this.isPayeeSupplier()) {
            this.supplierOrCustomerF7Changed(value);
        }
        int entryIndex = this.getModel().getEntryCurrentRowIndex("entry");
        // 设置默认地址
        this.setDefaultAddress(value, entryIndex);
    }

    /**
     * For an org payee, puts the org's default receiving account into the account picker field,
     * whose change handler fills name, number and bank. The org's postcode and contact address go
     * into recemail and recaddress; a cleared payee clears both.
     */
    private void payeeOrgF7Changed(Object value) {
        int entryIndex = this.getModel().getEntryCurrentRowIndex("entry");
        if (value != null) {
            DynamicObject org = (DynamicObject) value;
            DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount(((Long) org.getPkValue()));
            this.setValue(PAYEEACCTBANKF7, defaultRecAccount);
            DynamicObject o = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bos_org",
                    "postcode,contactaddress");
            if (o != null) {
                // 组织邮箱=组织邮编，地址=通讯地址
                this.setValue("recemail", o.getString("postcode"), entryIndex, true);
                this.setValue("recaddress", o.getString("contactaddress"), entryIndex, true);
            }
        } else {
            this.setValue("recemail", null, entryIndex, true);
            this.setValue("recaddress", null, entryIndex, true);
        }
    }

    /**
     * Fills the current row from an employee. It takes the name, then account, encrypted account,
     * bank and account name from the employee's default payee record when one is found, plus the
     * email and, for certificate type "01", the idcard value. A cleared employee writes null into
     * all of these.
     */
    private void userF7Changed(Object value) {
        DynamicObject user = (DynamicObject) value;
        String payeeName = null, payerAccount = null, payerAccount02 = null;
        DynamicObject payerBank = null;
        String recemail = null;
        String idcard = null;
        int entryIndex = this.getModel().getEntryCurrentRowIndex("entry");
        if (user != null) {
            payeeName = user.getLocaleString("name").getLocaleValue();
            Long orgId = getPk("org");// 获取当前操作组织
            DynamicObject payeeInfo = getErPayeeInfo(user, orgId);
            if (payeeInfo != null) {
                payerAccount = payeeInfo.getString("payeraccount");
                payerAccount02 = payeeInfo.getString("payeraccount02");
                payerBank = payeeInfo.getDynamicObject("payerbank");
                payeeName = payeeInfo.getString("payeraccountname");
            }
            // 员工邮箱，证件类型为身份证时带出身份证号码
            DynamicObject u = BusinessDataServiceHelper.loadSingle(user.getPkValue(), "bos_user", "email,idcard");
            if (u != null) {
                recemail = u.getString("email");
                String certType = (String) this.getModel().getValue("certtype");
                if ("01".equals(certType)) {
                    idcard = u.getString("idcard");
                }
            }
        }
        // Most writes use the four-argument setValue with true so their own change handlers do not
        // run. payeebank is written through the plain setter.
        this.setValue("payeename", payeeName, entryIndex, true);
        this.setValue("payeeacctbank", payerAccount, entryIndex, true);
        this.setValue("encryptpayeeacctbank", payerAccount02, entryIndex, true);
        this.setValue("payeebank", payerBank, entryIndex);
        this.setValue("recemail", recemail, entryIndex, true);
        this.setValue("certnum", idcard, entryIndex, true);
    }

    /**
     * Clears account, name, email and address of the current row first. For a customer or supplier
     * it then fills bank details from the default bank info, or, for an internal one, from the
     * internal org's default receiving account. The payee name falls back to the record's name,
     * and email and address come from its default address.
     */
    private void supplierOrCustomerF7Changed(Object value) {
        DynamicObject basedata = (DynamicObject) value;
        int entryIndex = this.getModel().getEntryCurrentRowIndex("entry");
        this.clearField(entryIndex, "payeeacctbank", "payeename", "recemail", "recaddress");
        if (basedata == null) {
            return;
        }

        Long internalOrgId = this.getInternalOrgID(basedata);
        // 内部客户/供应商取内部组织的默认收款账户，否则取往来单位的默认银行信息
        if (internalOrgId == null || internalOrgId == 0) {
            SCAccountInfo defaultBankInfo = BaseDataHelper.getDefaultBankInfo(basedata);
            setSCBankInfo(defaultBankInfo);
        } else {
            DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount(internalOrgId);
            if (defaultRecAccount != null) {
                this.setValue(PAYEEACCTBANKF7, defaultRecAccount);
            }
        }

        if (CasHelper.isEmpty(this.getModel().getValue("payeename", entryIndex))) {
            // 收款人为空则默认添加
            this.setValue("payeename", basedata.getString("name"), entryIndex, true);
        }

        // 邮箱=地址默认行的地址邮箱，地址=地址默认行的详细地址。
        String entity = basedata.getDataEntityType().getName();
        // Suppliers keep addresses under supplieraddress and customers under customeraddress. The
        // address ids from the entry rows are loaded, and the first address flagged default
        // supplies email and detail address.
        String addressPropName = "bd_supplier".equals(entity) ? "supplieraddress" : "customeraddress";
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(basedata.getPkValue(), entity,
                "entry_address." + addressPropName);
        DynamicObjectCollection addressls = supplier.getDynamicObjectCollection("entry_address");
        if (addressls != null && addressls.size() > 0) {
            Set<Object> addressIds = new HashSet<>();
            addressls.forEach(a -> addressIds.add(a.get(addressPropName + "_id")));

            DynamicObject[] addresses = BusinessDataServiceHelper.load("bd_address", "default,detailaddress,addemail",
                    new QFilter[]{new QFilter("id", "in", addressIds)});
            if (addresses != null) {
                for (DynamicObject address : addresses) {
                    if (address.getBoolean("default")) {
                        this.setValue("recemail", address.getString("addemail"), entryIndex, true);
                        this.setValue("recaddress", address.getString("detailaddress"), entryIndex, true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Writes a bank-info result into the current row; null clears account, name and bank. SWIFT,
     * routing and other codes, English address and location are copied from the bd_bebank record.
     */
    private void setSCBankInfo(SCAccountInfo scBankInfo) {
        int entryIndex = this.getModel().getEntryCurrentRowIndex("entry");
        if (scBankInfo == null) {
            this.clearField(entryIndex, "payeeacctbank", "payeename", "payeebank");
            return;
        }

        this.setValue("payeeacctbank", scBankInfo.getAccount(), entryIndex, true);
        DynamicObject beBank = scBankInfo.getBeBank();
        this.setValue("payeebank", beBank, entryIndex);

        if (beBank != null) {
            QFilter[] filters = new QFilter[]{new QFilter("id", "=", beBank.getPkValue())};
            beBank = QueryServiceHelper.queryOne("bd_bebank",
                    "id,name,country.id,provincetxt,citytxt,swift_code,routingnum,other_code,address_eng", filters);
            if (beBank != null) {
                this.setValue("recswiftcode", beBank.getString("swift_code"), entryIndex, true);
                this.setValue("recroutingnum", beBank.getString("routingnum"), entryIndex, true);
                this.setValue("recothercode", beBank.getString("other_code"), entryIndex, true);
                this.setValue("recbankaddress", beBank.getString("address_eng"), entryIndex, true);
                this.setValue("reccountry", beBank.getLong("country.id"), entryIndex);
                this.setValue("recprovince", beBank.getString("provincetxt"), entryIndex);
                this.setValue("reccity", beBank.getString("citytxt"), entryIndex);
            }
        }

        // An empty account name falls back to the name of the row's payee, or null without one.
        String payeeAccountName = scBankInfo.getAccountName();
        if (CasHelper.isEmpty(payeeAccountName)) {
            DynamicObject payee = this.getDynamicObject("payee", entryIndex);
            payeeAccountName = payee != null ? payee.getLocaleString("name").getLocaleValue() : null;
        }
        this.setValue("payeename", payeeAccountName, entryIndex, true);
    }

    /**
     * Copies a chosen payee record's name into the row, then looks up the preferred payee record
     * by that name. When one is found, it overwrites account, encrypted account, bank and account
     * name from it.
     */
    private void payeeNameF7Changed(Object newValue) {
        int entryIndex = this.getModel().getEntryCurrentRowIndex("entry");
        String payeeName = ((DynamicObject) newValue).getLocaleString("name").getLocaleValue();
        this.setValue("payeename", payeeName, entryIndex, true);
        DynamicObject payeeInfo = getErPayeeInfo(payeeName);
        if (payeeInfo != null) {
            this.setValue("payeeacctbank", payeeInfo.getString("payeraccount"), entryIndex, true);
            this.setValue("encryptpayeeacctbank", payeeInfo.getString("payeraccount02"), entryIndex, true);
            this.setValue("payeebank", payeeInfo.getDynamicObject("payerbank"), entryIndex);
            this.setValue("payeename", payeeInfo.getString("payeraccountname"), entryIndex, true);
        }
    }

    /**
     * Loads at most one audited payee record with this name, preferring the one marked default.
     */
    private DynamicObject getErPayeeInfo(String name) {
        DynamicObject dynamicObject = null;
        QFilter uFilter = new QFilter("name", "=", name);
        uFilter = uFilter.and(new QFilter("status", "=", 'C'));
        QFilter[] qFilters = new QFilter[]{uFilter};
        String selectFields = "id,name,payer,creator,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number,payeraccountname";
        String orderBys = "isdefault desc";
        DynamicObject[] defaultAccounts = BusinessDataServiceHelper.load("er_payeer", selectFields, qFilters, orderBys,
                1);
        if (defaultAccounts != null && defaultAccounts.length > 0) {
            dynamicObject = defaultAccounts[0];
        }

        return dynamicObject;
    }

    /**
     * Loads at most one enabled, audited employee payee record of this user, created by an org the
     * current user is authorised for, preferring the default record.
     */
    private DynamicObject getErPayeeInfo(DynamicObject user, Long orgID) {
        DynamicObject dynamicObject = null;

        QFilter payerFilter = new QFilter("payer", "=", user.getPkValue());
        QFilter isemployeeFilter = new QFilter("isemployee", "=", '1');
        QFilter uFilter = new QFilter("status", "=", 'C');
        QFilter eFilter = new QFilter("enable", "=", "1");
        // 获取收款人档案中所有有权限的单位id
        List<Long> allPermCompanyIds = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "em",
                "er_payeer", "47150e89000000ac");
        QFilter useFilter = new QFilter("createorg.id", "in", allPermCompanyIds);

        QFilter[] qFilters = new QFilter[]{payerFilter, isemployeeFilter, uFilter, useFilter, eFilter};
        String selectFields = "id,name,payer,creator,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number,payeraccountname";
        String orderBys = "isdefault desc";
        DynamicObject[] defaultAccounts = BusinessDataServiceHelper.load("er_payeer", selectFields, qFilters, orderBys,
                1);
        if (defaultAccounts != null && defaultAccounts.length > 0) {
            dynamicObject = defaultAccounts[0];
        }

        return dynamicObject;
    }

    /**
     * Copies a picked payee record into the current row with change suppression. It also sets the
     * header bebank, whose handler moves the bank into the row; payeebank is then written directly
     * as well.
     */
    private void erPayeeInfoChanged(Object newValue) {
        int currentIndex = getModel().getEntryCurrentRowIndex("entry");
        DynamicObject payeeInfo = (DynamicObject) newValue;
        if (payeeInfo != null) {
            this.setValue("payee", payeeInfo.get("payer"), currentIndex, true);
            this.setValue("payeename", payeeInfo.getString("payeraccountname"), currentIndex, true);
            this.setValue("payeeacctbank", payeeInfo.getString("payeraccount"), currentIndex, true);
            this.setValue("encryptpayeeacctbank", payeeInfo.getString("payeraccount02"), currentIndex, true);
            DynamicObject payerbank = payeeInfo.getDynamicObject("payerbank");
            this.setValue("bebank", payerbank);
            this.setValue("payeebank", payerbank, currentIndex);
        }
    }

    /**
     * Derives the account name. Bank-interface accounts use their own account name. Otherwise,
     * internal customers and suppliers and org payees use the account name, external customers and
     * suppliers use the payee's name, and other types use the open org's name.
     */
    private void payeeAcctBankChanged(Object newValue, int rowIndex) {
        DynamicObject accountBank = (DynamicObject) newValue;
        if (accountBank == null) {
            return;
        }

        String actName = null;
        if (accountBank.getBoolean("issetbankinterface")) {
            actName = accountBank.getString("acctname");
        } else {
            DynamicObject payee = (DynamicObject) this.getModel().getValue("payee", rowIndex);
            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("org"), payee);

            if (this.isPayeeCustomer() || this.isPayeeSupplier()) {
                // 内部客户、供应商取账户名称，否则取收款人名称
                if (internalOrg != null) {
                    actName = accountBank.getString("acctname");
                } else {
                    actName = this.getDynamicObject("payee").getString("name");
                }
            } else if (this.isPayeeOrg()) {
                // 组织取账户名称
                actName = accountBank.getString("acctname");
            } else {
                // 其他类型取开户组织名称
                actName = accountBank.getString("openorg.name");
            }
        }

        int currentIndex = this.getModel().getEntryCurrentRowIndex("entry");
        this.setValue("payeename", actName, currentIndex, true);
        this.setValue("payeeacctbank", accountBank.getString("bankaccountnumber"), currentIndex, true);
        // 重置
        this.getModel().beginInit();
        // Clears the picker field without raising a change event, so picking the same account next
        // time is still seen as a change.
        this.setValue(PAYEEACCTBANKF7, null);
        this.getModel().endInit();
        this.getView().updateView(PAYEEACCTBANKF7);

        // The account's bank record supplies the bank name, the union number and the header
        // bebank, whose change handler puts the bank into the current row.
        DynamicObject bank = BusinessDataServiceHelper.loadSingleFromCache(accountBank.getLong("bank.id"),
                "bd_finorginfo", "name,union_number,bebank");
        this.setValue("payeebankname", bank.getString("name"), currentIndex, true);

        this.setValue("bebank", bank.getDynamicObject("bebank"));
        this.setValue("payeebanknumber", bank.getString("union_number"), currentIndex);
    }

    /**
     * Copies the header bebank, or null, into the current row's payee bank.
     */
    private void beBankChanged(Object newValue) {
        int currentIndex = this.getModel().getEntryCurrentRowIndex("entry");
        if (newValue == null) {
            this.setValue("payeebank", null, currentIndex);
        } else {
            this.setValue("payeebank", (DynamicObject) newValue, currentIndex);
        }
    }

    /**
     * Clearing the bank clears number, name and all location and code fields of the row with
     * events suppressed. A chosen bank fills the name silently and sets the union number through
     * the normal setter, so payeeBankNumberChanged fills the remaining details.
     */
    private void payeeBankChanged(Object newValue, int entryIndex) {
        // 收款银行清空时同步清空行号、国家、省、市、SWIFT CODE、ROUTING NUMBER、OTHER CODE、BANK ADDRESS
        if (newValue == null) {
            this.setValue("payeebanknumber", null, entryIndex, true);
            this.setValue("payeebankname", null, entryIndex, true);
            this.setValue("reccountry", null, entryIndex, true);
            this.setValue("recprovince", null, entryIndex, true);
            this.setValue("reccity", null, entryIndex, true);
            this.setValue("recswiftcode", null, entryIndex, true);
            this.setValue("recroutingnum", null, entryIndex, true);
            this.setValue("recothercode", null, entryIndex, true);
            this.setValue("recbankaddress", null, entryIndex, true);
            return;
        }

        DynamicObject bankInfo = (DynamicObject) newValue;
        getModel().beginInit();
        this.setValue("payeebankname", bankInfo.getString("name"), entryIndex, true);
        getModel().endInit();
        this.getView().updateView("payeebankname", entryIndex);
        this.setValue("payeebanknumber", bankInfo.getString("union_number"), entryIndex);
    }

    /**
     * A blank name clears bank and number. Otherwise an enabled, audited bank with exactly this
     * name becomes the row's bank and supplies its union number; with no match the bank is
     * cleared.
     */
    private void payeeBankNameChanged(Object newValue, int entryIndex) {
        if (newValue == null || StringUtils.isBlank(newValue.toString())) {
            this.setValue("payeebank", null, entryIndex, true);
            this.setValue("payeebanknumber", null, entryIndex);
            return;
        }

        // 按名称查找收款银行
        QFilter[] qFilters = new QFilter[]{new QFilter("name", "=", newValue),
                new QFilter("enable", "=", "1"), new QFilter("status", "=", 'C')};
        DynamicObject loadBank = BusinessDataServiceHelper.loadSingleFromCache("bd_bebank",
                "id, name, number,union_number", qFilters);
        DynamicObject beBank = null;
        if (loadBank != null) {
            beBank = loadBank;
        }
        this.setValue("payeebank", beBank, entryIndex, true);
        if (beBank != null) {
            this.setValue("payeebanknumber", beBank.getString("union_number"), entryIndex);
        }
    }

    /**
     * With a non-empty number and a bank on the row, location and code fields come from that bank.
     * Otherwise they are cleared, except during custom entry import, where imported values are
     * kept.
     */
    private void payeeBankNumberChanged(Object newValue, int entryIndex) {
        String bankNumber = (String) newValue;
        DynamicObject beBank = null;
        // 行号变化时同步带出国家、省、市、SWIFT CODE、ROUTING NUMBER、OTHER CODE、BANK ADDRESS
        if (EmptyUtil.isNoEmpty(bankNumber)) {
            DynamicObject selectedBeBank = (DynamicObject) this.getModel().getValue("payeebank", entryIndex);
            if (selectedBeBank != null) {
                QFilter[] filters = new QFilter[]{new QFilter("id", "=", selectedBeBank.getPkValue())};
                beBank = QueryServiceHelper.queryOne("bd_bebank",
                        "id,name,country.id,provincetxt,citytxt,swift_code,routingnum,other_code,address_eng", filters);
            }
        }

        if (beBank != null) {
            this.setValue("recswiftcode", beBank.getString("swift_code"), entryIndex, true);
            this.setValue("recroutingnum", beBank.getString("routingnum"), entryIndex, true);
            this.setValue("recothercode", beBank.getString("other_code"), entryIndex, true);
            this.setValue("recbankaddress", beBank.getString("address_eng"), entryIndex, true);
            this.setValue("reccountry", beBank.getLong("country.id"), entryIndex);
            this.setValue("recprovince", beBank.getString("provincetxt"), entryIndex);
            this.setValue("reccity", beBank.getString("citytxt"), entryIndex);
        } else if (CasHelper.isEmpty(this.getPageCache().get("cas_entryimportCache"))) {
            // 分录导入期间不清空
            this.setValue("recswiftcode", null, entryIndex, true);
            this.setValue("recroutingnum", null, entryIndex, true);
            this.setValue("recothercode", null, entryIndex, true);
            this.setValue("recbankaddress", null, entryIndex, true);
            this.setValue("reccountry", null, entryIndex);
            this.setValue("recprovince", null, entryIndex);
            this.setValue("reccity", null, entryIndex);
        }

    }

    /**
     * A click on the account fields opens the payee account selection. A click on the bank name
     * clears bebank and opens its picker, and a click on the applicant name opens the applicant
     * picker.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        if ("payeeacctbank".equals(key) || "encryptpayeeacctbank".equals(key)) {
            this.addPayeeAccountBank();
        } else if ("payeebankname".equals(key)) {
            this.setValue("bebank", null);
            BasedataEdit beBankF7 = this.getControl("bebank");
            beBankF7.click();
        } else if ("applyname".equals(key)) {
            BasedataEdit applyF7 = this.getControl("applyid");
            applyF7.click();
        }
    }

    /**
     * Payee type "other" has no selection, and a row without a payee shows a hint. Salary bills
     * and employee payees open the payee-record picker, and non-customer/supplier types open the
     * account picker. For customers and suppliers the choice depends on whether they map to an
     * internal org.
     */
    private void addPayeeAccountBank() {
        if ("other".equals(this.getPayeeType())) {
            return;
        }
        DynamicObject basedata = this.getDynamicObject("payee",
                this.getModel().getEntryCurrentRowIndex("entry"));
        if (basedata == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择收款人。", "AgentPayBillEdit_5", "fi-cas-formplugin", new Object[0]));
            return;
        }

        if (this.isPaySalary()) {
            BasedataEdit erPayeeF7 = this.getControl("erpayeef7");
            erPayeeF7.click();
        } else if ("bos_user".equals(this.getPayeeType())) {
            // 员工
            BasedataEdit erPayeeF7 = this.getControl("erpayeef7");
            erPayeeF7.click();
        } else if (!this.isPayeeCustomer() && !this.isPayeeSupplier()) {
            BasedataEdit payeeAccountF7 = this.getControl("payeeaccountf7");
            payeeAccountF7.click();
        } else {
            // 客户、供应商
            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(basedata);
            // 内部客户/供应商的收款账户来源
            int internalAccSource = BaseDataHelper.getCS126Param(this.getDynamicObject("org"));
            // For internal customers and suppliers, the org's CS126 parameter decides: 1 opens the
            // internal account picker, 2 the external bank-info list, and 3 the free-choice form
            // with serialized account filters and the payee. Other values open nothing. External
            // ones always get the bank-info list.
            if (internalOrg != null) {
                if (internalAccSource == 1) {
                    BasedataEdit payeeAccountF7 = this.getControl("payeeaccountf7");
                    payeeAccountF7.click();
                } else if (internalAccSource == 2) {
                    if (isPayeeCustomer()) {
                        this.showOuterCustomerBankInfoF7(basedata.getPkValue());
                    } else {
                        this.showOuterSupplierBankInfoF7(basedata.getPkValue());
                    }
                } else if (internalAccSource == 3) {
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("bd_freechoice");
                    List<QFilter> bankAccountFilters= this.getPayeeAccBankQFilter();
                    fsp.setCustomParam( "bankAccountFilters", bankAccountFilters.stream().map(QFilter::toSerializedString).collect(Collectors.toList()));
                    fsp.setCustomParam("payeeId" , basedata.getPkValue());
                    fsp.setCustomParam("payeeType", isPayeeSupplier() ? "bd_supplier" :"bd_customer");
                    fsp.setCustomParam("systemName", "cas");
                    CloseCallBack closeCallBack = new CloseCallBack(this, "freeSelect");
                    fsp.setCloseCallBack(closeCallBack);
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(fsp);
                }
            } else {
                if (isPayeeCustomer()) {
                    this.showOuterCustomerBankInfoF7(basedata.getPkValue());
                } else {
                    this.showOuterSupplierBankInfoF7(basedata.getPkValue());
                }
            }
        }
    }

    /**
     * Returns the id of the internal org linked to the given basedata for the current payer org,
     * or null.
     */
    private Long getInternalOrgID(DynamicObject basedata) {
        DynamicObject org = BaseDataHelper.getInternalOrg(this.getDynamicObject("org"), basedata);
        return org == null ? null : (Long) org.getPkValue();
    }

    /**
     * Both bank-info lists return under the "payeeaccountbank" callback id, which closedCallBack
     * turns into bank info for the current row.
     */
    private void showOuterSupplierBankInfoF7(Object pk) {
        // 供应商银行信息列表
        ListShowParameter lsp = DynamicListHelper.getSupplierBankInfoShowParameter(pk);
        CloseCallBack closeCallBack = new CloseCallBack(this, "payeeaccountbank");
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    private void showOuterCustomerBankInfoF7(Object pk) {
        // 客户银行信息列表
        ListShowParameter lsp = DynamicListHelper.getCustomerBankInfoShowParameter(pk);
        CloseCallBack closeCallBack = new CloseCallBack(this, "payeeaccountbank");
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    /**
     * Builds account filters for the payee account picker. Payee type bank account gets none. With
     * no payee chosen, normal or frozen accounts are allowed. A payee with an org (internal
     * customer/supplier, or org type) gets accounts of that company with normal or frozen status.
     * Other payees get no filters.
     */
    private List<QFilter> getPayeeAccBankQFilter() {
        List<QFilter> qFilters = new ArrayList<>(10);
        if (!"bd_accountbanks".equals(this.getPayeeType())) {
            int index = this.getModel().getEntryCurrentRowIndex("entry");
            DynamicObject payee = this.getDynamicObject("payee", index);
            if (payee != null) {
                Long orgId = null;
                if (this.isPayeeCustomer() || this.isPayeeSupplier()) {
                    orgId = this.getInternalOrgID(payee);
                } else if (this.isPayeeOrg()) {
                    orgId = (Long) payee.getLong("id");
                }
                if (EmptyUtil.isNoEmpty(orgId)) {
                    if (this.isPayeeCustomer() || this.isPayeeSupplier() || this.isPayeeOrg()) {
                        QFilter tempQ = new QFilter("company", "in", orgId);
                        qFilters.add(tempQ);
                        String[] temp = {"normal", "freeze"};
                        QFilter qFilter = new QFilter("acctstatus", "in", temp);
                        qFilters.add(qFilter);
                    } else {
                        qFilters.addAll(Arrays.asList(AccountBankHelper.getUsableAccountFilter(orgId)));
                    }
                }
            } else {
                String[] temp = {"normal", "freeze"};
                QFilter qFilter = new QFilter("acctstatus", "in", temp);
                qFilters.add(qFilter);

            }
        }

        return qFilters;
    }

    /**
     * Dispatches on the action id of the form that closed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        if ("payeeaccountbank".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }

            ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
            // Uses only the first selected row; its entry key and the payee type select the bank
            // info written into the current row.
            Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
            SCAccountInfo scBankinfo = BaseDataHelper.loadBankInfo(this.getPayeeType(), (Long) entryKey);
            this.setSCBankInfo(scBankinfo);
        } else if ("beforesubmit".equals(actionId)) {
            // Submit runs only when the closed form returns "ok".
            String confirm = (String) closedCallBackEvent.getReturnData();
            if (confirm != null && confirm.equals("ok")) {
                this.getView().invokeOperation("submit");// 调用提交操作
            }
        } else if ("cas_entryimport".equals(actionId)) {
            // After the custom entry import dialog closes, writes the returned rows into the grid
            // and refreshes encrypted fields for encrypted bills. It then recalculates totals once
            // and removes the import marker, so payee and bank-number handlers work normally
            // again.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();// 获取导入的数据
            if (returnData == null) {
                return;
            }

            logger.info("EntryImport >> Data>> {}", SerializationUtils.toJsonString(returnData));
            this.entryImportDataHandler(returnData);// 处理自定义模板导入
            if (AgentPayBillPluginHelper.isEncodeAmount(this.getModel(), this.getView())) {
                AgentPayBillPluginHelper.setEncodeField(this.getModel(), this.getView());
            }
            this.calculateAmount();// 重新计算汇总数据

            this.getPageCache().remove("cas_entryimportCache");
        } else if (StringUtils.equals(actionId, KEY_DIFFPAY_CALLBACK)) {
            // Passes the split-payment dialog's agreed rate, amount, fee and quotation as operate
            // variables, together with the manual pay date stored by pay(), and invokes pay.
            Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (data != null) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("agreedrate", data.get("agreedrate").toString());
                option.setVariableValue("dpamt", data.get("dpamt").toString());
                option.setVariableValue("fee", data.get("fee").toString());
                option.setVariableValue("agreedquotation", data.get("agreedquotation").toString());
                String payDateByHand = getPageCache().get("paydateByHand");
                if (payDateByHand != null) {
                    option.setVariableValue("paydateByHand", payDateByHand);
                }
                this.getView().invokeOperation("pay", option);
            }
        } else if ("freeSelect".equalsIgnoreCase(actionId)) {
            // Free choice returns an entity name and an id. A bank account goes into the account
            // picker field; any other entity is loaded as bank info into the current row.
            Map<String, Object> returnMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnMap != null) {
                Object id = returnMap.get("id");
                Object entity = returnMap.get("entity");
                if ("bd_accountbanks".equals(entity)) {
                    this.getModel().setValue(PAYEEACCTBANKF7, id);
                } else {
                    SCAccountInfo scAccountInfo = BaseDataHelper.loadBankInfo(entity.toString(), (Long) id);
                    setSCBankInfo(scAccountInfo);
                }
            }

        } else if (KEY_CONFIRM_DATE_CALLBACK.equals(actionId)) {
            // Formats the confirmed date to millisecond text and hands it to pay(), which can
            // still open the split-payment dialog before paying.
            Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (data != null) {
                OperateOption option = OperateOption.create();
                Date payDate = (Date) data.get("paydate");
                option.setVariableValue("paydateByHand", DateUtils.formatString(payDate, "yyyy-MM-dd HH:mm:ss.SSS"));
                this.pay(null, option);
            }
        }
    }

    /**
     * 处理分录导入返回的数据
     *
     * @param returnData 导入返回的数据
     */
    @SuppressWarnings({"unchecked"})
    private void entryImportDataHandler(Map<String, Object> returnData) {
        // Works in two passes. First it collects payee numbers, payee names, bank names and fund
        // flow item names from the rows and resolves each kind with one query. Then it creates the
        // rows and fills them field by field. "cover" mode deletes the existing rows first.
        Object imptMethod = returnData.get("imptmethod");
        if (imptMethod != null && "cover".equals(imptMethod)) {
            this.getModel().deleteEntryData("entry");// 覆盖
        }

        Boolean isHeadPush = (Boolean) this.getValue("isheadpush");
        List<Map<String, String>> rowDatas = (List<Map<String, String>>) returnData.get("rowDatas");
        StringBuilder errorInfo = new StringBuilder();

        Set<String> payeeNumberSet = new HashSet<>(16);
        Set<String> payeeNameSet = new HashSet<>(16);
        Set<String> payeeBankNameSet = new HashSet<>(16);
        Set<String> fundFlowItemNameSet = new HashSet<>(16);
        // 先收集需要批量查询的编码和名称
        for (Map<String, String> row : rowDatas) {
            for (Map.Entry<String, String> r : row.entrySet()) {
                String key = r.getKey();
                String value = r.getValue();
                // A field is handled when its value is non-blank, or when it is payeename even if
                // blank.
                if ((value != null && !"".equals(value.trim()))
                        || "payeename".equals(key)) {
                    IDataEntityProperty property;
                    // Keys like "payee.number" or "payeebank.name" resolve to the property before
                    // the suffix. Fields without a property are skipped, and this pass collects
                    // basedata fields only.
                    if (key.contains(".number")) {
                        String keyNum = key.replace(".number", "");
                        property = this.getModel().getProperty(keyNum);
                    } else if (key.contains(".name")) {
                        String keyName = key.replace(".name", "");
                        property = this.getModel().getProperty(keyName);
                    } else {
                        property = this.getModel().getProperty(key);
                    }
                    if (property == null) {
                        continue;
                    }
                    if (!(property instanceof BasedataProp)) {
                        continue;
                    }

                    // Collects payee numbers only for rows without a payee name, because the name
                    // is derived from the number only in that case.
                    if (key.equals("payee.number") && row.get("payee.number") != null) {
                        String payeeNameValue = row.get("payeename");
                        if (EmptyUtil.isEmpty(payeeNameValue)) {
                            payeeNumberSet.add(value);
                        }
                    }

                    if (key.contains(".name")) {
                        if (key.equals("payee.name") && row.get("payee.name") != null) {
                            payeeNameSet.add(value);
                        }
                        if (key.equals("payeebank.name") && row.get("payeebank.name") != null) {
                            payeeBankNameSet.add(value);
                        }
                        if (key.equals("e_fundflowitem.name") && row.get("e_fundflowitem.name") != null) {
                            fundFlowItemNameSet.add(value);
                        }
                    }

                }
            }
        }

        // The lookups query the entity named by the bill's payee type and keep the first record
        // for duplicate numbers or names.
        String payeeType = (String) this.getModel().getValue("payeetype");
        Map<String, DynamicObject> payeeNumberAndDyMap = null;
        if (EmptyUtil.isNoEmpty(payeeNumberSet)) {
            DynamicObjectCollection payeeList = QueryServiceHelper.query(payeeType, "id,number,name",
                    new QFilter[]{new QFilter("number", "in", payeeNumberSet),
                            new QFilter("enable", "=", "1")});
            payeeNumberAndDyMap = payeeList.stream().collect(Collectors.toMap(o -> o.getString("number"), Function.identity(), (o1, o2) -> o1, HashMap::new));
        }

        Map<String, DynamicObject> payeeNameAndDyMap = null;
        if (EmptyUtil.isNoEmpty(payeeNameSet)) {
            DynamicObjectCollection payeeList = QueryServiceHelper.query(payeeType, "id,number,name",
                    new QFilter[]{new QFilter("name", "in", payeeNameSet),
                            new QFilter("enable", "=", "1")});
            payeeNameAndDyMap = payeeList.stream().collect(Collectors.toMap(o -> o.getString("name"), Function.identity(), (o1, o2) -> o1, HashMap::new));
        }

        Map<String, DynamicObject> payeeBankNameAndDyMap = null;
        if (EmptyUtil.isNoEmpty(payeeBankNameSet)) {
            DynamicObjectCollection beBankList = QueryServiceHelper.query("bd_bebank", "id,number,name",
                    new QFilter[]{new QFilter("name", "in", payeeBankNameSet),
                            new QFilter("enable", "=", "1")});
            payeeBankNameAndDyMap = beBankList.stream().collect(Collectors.toMap(o -> o.getString("name"), Function.identity(), (o1, o2) -> o1, HashMap::new));
        }

        Map<String, DynamicObject> fundFlowItemNameAndDyMap = null;
        if (EmptyUtil.isNoEmpty(fundFlowItemNameSet)) {
            DynamicObjectCollection fundFlowItemList = QueryServiceHelper.query("cas_fundflowitem", "id,number,name",
                    new QFilter[]{new QFilter("name", "in", fundFlowItemNameSet),
                            new QFilter("enable", "=", "1")});
            fundFlowItemNameAndDyMap = fundFlowItemList.stream().collect(Collectors.toMap(o -> o.getString("name"), Function.identity(), (o1, o2) -> o1,
                    HashMap::new));
        }

        // 批量创建分录行
        int[] rows = this.getModel().batchCreateNewEntryRow("entry", rowDatas.size());
        Set<Integer> deleteRowIndexSet = new HashSet<>(16);
        for (int rowNum = 0; rowNum < rowDatas.size(); rowNum++) {
            Map<String, String> row = rowDatas.get(rowNum);
            if (rowNum >= rows.length) {
                // 只处理已创建的行
                break;
            }

            int rowIndex = rows[rowNum];
            try {
                for (Map.Entry<String, String> r : row.entrySet()) {
                    String key = r.getKey();
                    String value = r.getValue();
                    if ((value != null && !"".equals(value.trim()))
                            || "payeename".equals(key)) {
                        IDataEntityProperty property = null;
                        if (key.contains(".number")) {
                            String keyNum = key.replace(".number", "");
                            property = this.getModel().getProperty(keyNum);
                        } else if (key.contains(".name")) {
                            String keyName = key.replace(".name", "");
                            property = this.getModel().getProperty(keyName);
                        } else {
                            property = this.getModel().getProperty(key);
                        }
                        if (property == null) {
                            continue;
                        }
                        // Cuts remarks and payee names longer than the property's maximum length
                        // and adds a warning, but keeps the row. For example, with a limit of 10 a
                        // 12-character name keeps its first 10 characters. A property that is not
                        // a text area is checked against a new TextAreaProp's limit.
                        if ("e_remark".equals(key) || "payeename".equals(key)) {
                            // 字段长度限制
                            TextAreaProp text = new TextAreaProp();
                            if (property instanceof TextAreaProp) {
                                text = (TextAreaProp) property;
                            }

                            if (text.getMaxLenth() > 0 && value != null && value.length() > text.getMaxLenth()) {
                                value = value.substring(0, text.getMaxLenth());
                                String agentPayBillEdit_16 = String.format(
                                        ResManager.loadKDString("第%1$s行：%2$s字段数据超出最大限制，已截取有效部分。",
                                                "AgentPayBillEdit_16", "fi-cas-formplugin", new Object[0]),
                                        row.get("excelrow"), property.getDisplayName().getLocaleValue());
                                errorInfo.append(agentPayBillEdit_16);
                            }
                        }
                        // Numbers must parse and be non-negative. Otherwise the row is marked for
                        // deletion, an error is recorded and the rest of that row's fields are
                        // skipped. e_amount is written with skipPropChange set, so calculateAmount
                        // does not run per row; the total is recomputed after the import.
                        if (property instanceof AmountProp || property instanceof DecimalProp) {
                            BigDecimal amount = BigDecimal.ZERO;
                            try {
                                amount = new BigDecimal(value);
                                if (amount.compareTo(BigDecimal.ZERO) < 0) {
                                    throw new KDBizException(ResManager.loadKDString("输入的数据格式不正确。",
                                            "AgentPayBillEdit_17", "fi-cas-formplugin", new Object[0]));
                                }
                                if ("e_amount".equals(key)) {
                                    this.skipPropChange = true;
                                    this.getModel().setValue(key, amount, rowIndex);
                                    this.skipPropChange = false;
                                } else {
                                    this.getModel().setValue(key, amount, rowIndex);
                                }
                            } catch (Exception exception) {
                                deleteRowIndexSet.add(rowIndex);
                                String agentPayBillEdit_18 = String.format(
                                        ResManager.loadKDString("第%1$s行：%2$s字段，输入数据格式有误。",
                                                "AgentPayBillEdit_18", "fi-cas-formplugin", new Object[0]),
                                        row.get("excelrow"), property.getDisplayName().getLocaleValue());
                                errorInfo.append(agentPayBillEdit_18);
                                break;
                            }
                        } else {
                            if (property instanceof BasedataProp) {
                                String payeetype = this.getModel().getValue("payeetype").toString();
                                if (key.contains(".number")) {
                                    // A payee number sets the payee by number and, when no payee
                                    // name was imported, the name from the prefetched number map.
                                    // Other basedata numbers are set by number directly.
                                    if (key.equals("payee.number") && row.get("payee.number") != null) {
                                        if (!"other".equals(payeetype)) {
                                            this.getModel().setValue("importpayeetype", payeetype, rowIndex);
                                        }
                                        this.getModel().setItemValueByNumber("payee", value, rowIndex);
                                        // 未填收款人名称时按编码带出名称
                                        String payeeNameValue = row.get("payeename");
                                        if (payeeNameValue == null || "".equals(payeeNameValue.trim())) {
                                            String payName = null;
                                            if (payeeNumberAndDyMap != null) {
                                                DynamicObject payee = payeeNumberAndDyMap.get(value);
                                                payName = EmptyUtil.isNoEmpty(payee) ? payee.getString("name") : null;
                                            }
                                            this.getModel().setValue("payeename", payName, rowIndex);
                                        }
                                    } else {
                                        // 其余基础资料字段按编码赋值
                                        this.getModel().setItemValueByNumber(key.replace(".number", ""), value, rowIndex);
                                    }
                                }

                                if (key.contains(".name")) {
                                    // A payee name is used to find the payee only when the number
                                    // did not already set one, and unknown names write 0L. The
                                    // imported name becomes the payee name when none was given.
                                    if (key.equals("payee.name") && row.get("payee.name") != null) {
                                        if (!"other".equals(payeetype)) {
                                            this.getModel().setValue("importpayeetype", payeetype, rowIndex);
                                        }
                                        // 未按编码带出收款人时按名称带出
                                        Object payee = this.getModel().getValue("payee", rowIndex);
                                        if (null == payee) {
                                            long payeeId = 0L;
                                            if (payeeNameAndDyMap != null) {
                                                DynamicObject payeeDy = payeeNameAndDyMap.get(value);
                                                payeeId = EmptyUtil.isNoEmpty(payeeDy) ? payeeDy.getLong("id") : 0L;
                                            }
                                            this.getModel().setValue("payee", payeeId, rowIndex);
                                        }

                                        // 未填收款人名称时取导入的名称
                                        String payeeNameValue = row.get("payeename");
                                        if (payeeNameValue == null || "".equals(payeeNameValue.trim())) {
                                            this.getModel().setValue("payeename", value, rowIndex);
                                        }
                                    }

                                    // 收款银行按名称导入
                                    if (key.equals("payeebank.name") && row.get("payeebank.name") != null) {
                                        // Resolves bank and fund flow item names from the
                                        // prefetched maps; unknown names write 0L.
                                        long payeeBeBankId = 0L;
                                        if (payeeBankNameAndDyMap != null) {
                                            DynamicObject payeeBeBank = payeeBankNameAndDyMap.get(value);
                                            payeeBeBankId = EmptyUtil.isNoEmpty(payeeBeBank) ? payeeBeBank.getLong("id") : 0L;
                                        }
                                        this.getModel().setValue("payeebank", payeeBeBankId, rowIndex);
                                    }

                                    // 资金流向项目按名称导入
                                    if (key.equals("e_fundflowitem.name") && row.get("e_fundflowitem.name") != null) {
                                        long fundFlowItemId = 0L;
                                        if (fundFlowItemNameAndDyMap != null) {
                                            DynamicObject fundFlowItem = fundFlowItemNameAndDyMap.get(value);
                                            fundFlowItemId = EmptyUtil.isNoEmpty(fundFlowItem) ? fundFlowItem.getLong("id") : 0L;
                                        }
                                        this.getModel().setValue("e_fundflowitem", fundFlowItemId, rowIndex);
                                    }
                                }

                            } else {
                                if (property instanceof DateProp) {
                                    try {
                                        this.getModel().setValue(key, value, rowIndex);
                                    } catch (Exception msg) {
                                        deleteRowIndexSet.add(rowIndex);
                                        String agentPayBillEdit_19 = String.format(
                                                ResManager.loadKDString("第%1$s行：%2$s字段格式不正确。（示例：2020-01-01）",
                                                        "AgentPayBillEdit_19", "fi-cas-formplugin", new Object[0]),
                                                row.get("excelrow"), property.getDisplayName().getLocaleValue());
                                        errorInfo.append(agentPayBillEdit_19);
                                        break;
                                    }
                                } else {
                                    if ("payeename".equals(key)) {
                                        if (value != null && !"".equals(value.trim())) {
                                            this.getModel().setValue(key, value, rowIndex);
                                        }
                                    } else {
                                        this.getModel().setValue(key, value, rowIndex);
                                    }
                                }
                            }
                        }

                        // Certificate type cells hold the option's display name, which is mapped
                        // back to the option value.
                        if ("certtype".equals(key)) {
                            // 证件类型按下拉项名称赋值
                            List<ValueMapItem> comboItems = ((ComboProp) this.getModel().getProperty(key)).getComboItems();
                            for (ValueMapItem item : comboItems) {
                                if (value != null && value.equals(item.getName().getLocaleValue())) {
                                    this.getModel().setValue(key, item.getValue(), rowIndex);
                                    break;
                                }
                            }
                        }

                    }

                }
                // 表头下推时带上源单信息
                if (isHeadPush) {
                    // Head-pushed bills link each imported row to the header's source bill and
                    // entry.
                    this.getModel().setValue("sourcebillid", this.getValue("hsourcebillid"), rowIndex);
                    this.getModel().setValue("sourceentryid", this.getValue("hsourceentryid"), rowIndex);
                }
                // 加密
                BigDecimal amount = this.getBigDecimal("e_amount", rowIndex);
                // Also stores the imported amounts in their encoded fields.
                if (amount != null) {
                    String encrptyAmountStr = AgentPayBillHelper.encodeAmount(amount);
                    getModel().setValue("e_encryptamount", encrptyAmountStr, rowIndex);
                }

                // 加密
                BigDecimal loaclAmount = this.getBigDecimal("e_localamt", rowIndex);
                if (loaclAmount != null) {
                    String encrptyLocalAmountStr = AgentPayBillHelper.encodeAmount(loaclAmount);
                    getModel().setValue("e_encryptlocalamt", encrptyLocalAmountStr, rowIndex);
                }

            } catch (KDBizException bizExp) {
                // A business exception or any other failure drops the row and records its Excel
                // row number with the message.
                deleteRowIndexSet.add(rowIndex);
                String agentPayBillEdit_20 = String.format(ResManager.loadKDString("第%1$s行：%2$s。", "AgentPayBillEdit_20",
                        "fi-cas-formplugin", new Object[0]), row.get("excelrow"), bizExp.getMessage());
                errorInfo.append(agentPayBillEdit_20);
                logger.info("EntryImport >> data >> {}", bizExp);
            } catch (Exception e) {
                deleteRowIndexSet.add(rowIndex);
                String agentPayBillEdit_20 = String.format(ResManager.loadKDString("第%1$s行：%2$s。", "AgentPayBillEdit_20",
                        "fi-cas-formplugin", new Object[0]), row.get("excelrow"), e.getMessage());
                errorInfo.append(agentPayBillEdit_20);
                logger.error("EntryImport >> data >> ", e);
            }
        }
        // 删除导入失败的行
        if (EmptyUtil.isNoEmpty(deleteRowIndexSet)) {
            this.getModel().deleteEntryRows("entry",
                    deleteRowIndexSet.stream().mapToInt(Integer::intValue).toArray());
        }

        if (!"".equals(errorInfo.toString())) {
            this.getView().showMessage(
                    ResManager.loadKDString("部分数据导入异常。请点击“展示详情”查看。", "AgentPayBillEdit_21",
                            "fi-cas-formplugin", new Object[0]),
                    errorInfo.toString(), MessageTypes.Default);
        }
    }

    /**
     * Recomputes totals after a row is removed.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        calculateAmount();
    }

    /**
     * Chooses the currency (dpcurrency for split bills), the account (the argument or the payer
     * account), and a caption with tip for cash or bank. The balance is fetched only when org, an
     * account and currency are set; otherwise it is 0.
     */
    private void showBalance(DynamicObject acctbank) {
        boolean isDiffCur = (Boolean) this.getModel().getValue("isdiffcur");
        DynamicObject currency = getDynamicObject("currency");
        if (isDiffCur) {
            currency = getDynamicObject("dpcurrency");
        }

        if (acctbank == null) {
            acctbank = getDynamicObject("payeracctbank");
        }

        DynamicObject acctCash = getDynamicObject("accountcash");
        DynamicObject org = getDynamicObject("org");
        BigDecimal balance = BigDecimal.ZERO;
        AmountEdit control = this.getControl("balance");
        if (acctCash != null) {
            control.setCaption(
                    new LocaleString(ResManager.loadKDString("账面余额", "AgentPayBillEdit_8", "fi-cas-formplugin", new Object[0])));
            LocaleString content = new LocaleString(ResManager.loadKDString(
                    "付款账户为现金账户时，账面余额即为当前时点现金日记账的余额。", "AgentPayBillEdit_2", "fi-cas-formplugin", new Object[0]));
            control.addTips(new Tips("text", null, content, false, null));
        } else {
            control.setCaption(
                    new LocaleString(ResManager.loadKDString("即时余额", "AgentPayBillEdit_7", "fi-cas-formplugin", new Object[0])));
            LocaleString content = new LocaleString(ResManager.loadKDString(
                    "付款账户当前时点余额。付款账户即时余额取值来源有银企互联余额表、出纳/资金结算日记账；系统支持四种取值模式：（1）完全取自余额表；（2）完全取自日记账；（3）优先取余额表，再取日记账；（4）开通银企取余额表，未开通银企取日记账。具体采取何种模式请前往【系统服务云】-【配置工具】-【系统参数】-【资金云】-【资金公共服务】中查看。",
                    "AgentPayBillEdit_3", "fi-cas-formplugin", new Object[0]));
            control.addTips(new Tips("text", null, content, false, null));
        }
        if (org != null && (acctbank != null || acctCash != null) && currency != null) {
            try {
                // The bank balance comes from the balance model service using the org's
                // balance-value parameter and is converted through JSON into BizBalanceModelBean.
                // The cash balance comes from the cash journal as of now.
                if (acctbank != null && acctCash == null) {
                    // 获取系统参数 余额取值方式
                    String balanceType = SystemParameterFcsHelper.getParameterString(org.getLong("id"),
                            "balancevalue");
                    Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService",
                            "getRunningBalance",
                            new Object[]{balanceType, acctbank.getLong("id"), currency.getLong("id")});
                    BizBalanceModelBean bizBalanceModelBean = SerializationUtils
                            .fromJsonString(SerializationUtils.toJsonString(result), BizBalanceModelBean.class);
                    balance = bizBalanceModelBean.getAmount();
                } else {
                    balance = AcctBalanceHelper.getAccountCashCurrBalance(org.getLong("id"), acctCash.getLong("id"),
                            currency.getLong("id"), new Date());
                }
            } catch (Exception e) {
                // A failed lookup is logged, and the balance ends as zero.
                logger.error("showBalance error", e);
                this.getModel().setValue("balance", BigDecimal.ZERO);
            }

        }
        this.getModel().setValue("balance", balance);
    }

    /**
     * Handles operations before they run, by key. Save and submit prepare and trim data, and
     * invalid is turned into a confirm. deleteentry is blocked for matched rows, viewreceipt opens
     * receipts, entryimport opens the import dialog, and submit removes empty rows.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("save".equals(operateKey)) {
            this.doBeforeSave();
            this.removeSpaces();
        } else if ("invalid".equals(operateKey)) {
            // Cancels the first invalid. A multi-row selection in the list control is rejected;
            // otherwise the confirm is shown, and confirmCallBack re-invokes invalid with the
            // option variable.
            boolean result = op.getOption().tryGetVariableValue(KEY_CANCELLATION, new RefObject<>());
            if (!result) {
                BillList list = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection lstCollection = list.getSelectedRows();
                args.setCancel(true);
                if (lstCollection.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("作废仅支持对单张单据处理，请修改选择范围。", "AgentPayBillEdit_10", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("作废选中记录后，将无法恢复。是否继续？", "AgentPayBillEdit_11", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(KEY_CANCELLATION, this));
            }
        } else if ("submit".equals(operateKey)) {
            // Keeps an earlier cancel. confirmSubmitInfo may cancel and show its confirm, while
            // the preparation steps below still run.
            args.setCancel(args.isCancel() || !this.confirmSubmitInfo());
            this.doBeforeSave();
            this.removeSpaces();
            op.getOption().setVariableValue("showwarnmsg", "true");
        } else if ("deleteentry".equals(operateKey)) {
            // The current row's match flag blocks deleting it.
            Object value = this.getModel().getValue("e_bankcheckflag");
            // 分录已被匹配成功,不允许删除
            if (null != value && StringUtils.isNotEmpty(value.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("该分录已匹配交易明细，无法删除。",
                        "AgentPayBillEdit_24", "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if ("viewreceipt".equalsIgnoreCase(operateKey)) {
            // A bill without an id shows a hint; otherwise the receipts for this bill are shown.
            Long billId = (Long) this.getModel().getDataEntity().getPkValue();
            if (EmptyUtil.isEmpty(billId)) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无电子回单记录。",
                        "ViewReceiptService_0", "fi-cas-business", new Object[0]));
                return;
            }
            Object[] billIds = new Object[]{billId};
            showReviceNo(billIds);
        }

        // Sets the import marker that makes payee and bank-number handlers skip their work, then
        // opens the import form with payee type, form id and entry key; closedCallBack handles the
        // result.
        if ("entryimport".equals(operateKey)) {// 自定义模板导入
            getPageCache().put("cas_entryimportCache", "true");
            FormShowParameter showForm = new FormShowParameter();
            Object payeetype = this.getModel().getValue("payeetype");
            showForm.setFormId("cas_entryimport");
            showForm.getOpenStyle().setShowType(ShowType.Modal);
            String billFormId = this.getModel().getDataEntityType().getName();
            Map<String, Object> params = new HashMap<>();
            params.put("payeetype", payeetype);
            params.put("BillFormId", billFormId);
            params.put("BillEntryId", "entry");
            showForm.setCustomParams(params);
            showForm.setCloseCallBack(new CloseCallBack(this, "cas_entryimport"));
            this.getView().showForm(showForm);
        }

        // Removes empty rows before submit. Encrypted bills decode each row's amount and delete
        // rows whose decoded value is empty, advancing the index only when a row stays. With rows
        // [empty, 5], row 0 is deleted, and the 5 moves to index 0 and is checked next. Plain
        // bills delete rows without e_amount.
        if ("beforesubmit".equals(operateKey) || "submit".equals(operateKey)) {
            if ((Boolean) this.getModel().getValue("isencryption")) {
                for (int i = 0; i < this.getModel().getEntryRowCount("entry"); ) {
                    if (CasHelper.isEmpty(
                            AgentPayBillHelper.decodeAmount((String) this.getModel().getValue("e_encryptamount", i)))) {
                        this.getModel().deleteEntryRow("entry", i);
                    } else {
                        i++;
                    }
                }
            } else {
                FormUtils.deleteEmptyRows(this.getModel(), new String[]{"e_amount"});
            }
        }
    }

    /**
     * Delegated bills keep their accounts. Cash settlement clears the bank account, fills a
     * default cash account if empty, and turns split-currency off and hides it. Other settlement
     * types clear the cash account and show the split option.
     */
    private void setDefaultValueByCash() {
        if (getDynamicObject("delegorg") != null) {
            return;
        }

        DynamicObject settleType = this.getDynamicObject("settletype");
        boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
        if (isCash) {
            this.setValue("payeracctbank", null);
            DynamicObject accountCash = getDynamicObject("accountcash");
            if (accountCash == null) {
                setValue("accountcash", AccountCashHelper.getDefaultAccountcash(getPk("org"), "payer"));
            }
            this.setValue("isdiffcur", "0");
            this.getView().setVisible(false, "isdiffcur");
        } else {
            this.setValue("accountcash", null);
            this.getView().setVisible(true, "isdiffcur");
        }
    }

    /**
     * On success, beforesubmit chains into submit when it returned saved ids, pay and cancelpay
     * refresh the form, save and submit refresh the delegating org, and menus are updated. On
     * failure of pay or cancelpay, the status field is set back.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        OperationResult result = args.getOperationResult();
        if (result != null) {
            boolean isSuccess = result.isSuccess();
            if (isSuccess) {
                if ("beforesubmit".equals(key)) {
                    List<Object> pks = result.getSuccessPkIds();
                    if (!EmptyUtil.isEmpty(pks)) {
                        this.getView().invokeOperation("submit");
                    }
                }
                if ("pay".equals(key) || "cancelpay".equals(key)) {
                    this.getView().invokeOperation("refresh");
                }
                if (Arrays.asList("save", "submit").contains(key)) {
                    this.getView().updateView("delegorg");
                }
                AgentPayBillPluginHelper.setMenuVisibility(this, this.getModel(), this.getView());
            } else {
                // A failed pay sets the status field to AUDIT, and a failed cancelpay sets it to
                // PAY.
                if ("pay".equals(key) || "cancelpay".equals(key)) {
                    this.getModel().setValue("billstatus",
                            "pay".equals(key) ? BillStatusEnum.AUDIT.getValue() : BillStatusEnum.PAY.getValue());
                }
            }
        }
        // For delegated bills, clears payer account, cash account and settlement type after save,
        // submit or audit, whether or not the operation succeeded.
        if (this.getModel().getValue("delegorg") != null
                && Arrays.asList("save", "submit", "audit").contains(key)) {
            this.getModel().setValue("payeracctbank", null);
            this.getModel().setValue("accountcash", null);
            this.getModel().setValue("settletype", null);
        }
    }

    /**
     * Collects transaction details and receipt ids linked to the bills. With neither, a hint is
     * shown. Otherwise a multi-tab form opens in a new main tab with the sorted ids as JSON.
     */
    private void showReviceNo(Object[] billIds) {
        // 批量查询明细
        List<Long> pkList = Arrays.stream(billIds).map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());
        Map<Long, List<Long>> bizBillToDetails = HandLinkBillHelper.showBotpRtansDetails(pkList, "cas_agentpaybill");
        List<Long> sortDetailIds = HandLinkBillHelper.sortDetailIdsByBizBillIds(pkList, bizBillToDetails);

        List<Object> receiptIds = HandLinkBillHelper.getReceiptIdsByInvokeBeiService("cas_agentpaybill", pkList);
        if (CasHelper.isEmpty(sortDetailIds) && CasHelper.isEmpty(receiptIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无关联的电子回单。",
                    "PayBillViewReceiptOp_0", "fi-cas-opplugin", new Object[0]));
            return;
        }
        FormShowParameter para = new FormShowParameter();
        para.setFormId("cas_multitag");
        // 应用为cas时传递cbei，否则传递bei，用于权限校验
        String appId = this.getView().getFormShowParameter().getAppId();
        // Permission checks use "cbei" when the form was opened from the cas app and "bei"
        // otherwise.
        if (appId != null && "cas".equals(appId)) {
            appId = "cbei";
        } else {
            appId = "bei";
        }
        para.getCustomParams().put("checkRightAppId", appId);
        if (!EmptyUtil.isEmpty(receiptIds)) {
            para.setCustomParam("sortreceiptids", JSON.toJSONString(receiptIds));
        }

        if (sortDetailIds.size() > 0) {
            para.setCustomParam("detailIds", JSON.toJSONString(sortDetailIds));
        }
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(para);

    }

    /**
     * For pay, orgs whose cs1050 parameter includes PAYDATE first get a date dialog, and the click
     * is cancelled; the date callback continues through pay(). Otherwise pay() checks the bill and
     * either opens the split-payment dialog or lets the click continue.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String opKey = evt.getOperationKey();
        if ("pay".equals(opKey)) {
            // 参数要求手工确认付款日期时先弹出日期确认界面
            long orgId = (Long) this.getDynamicObject("org").getPkValue();
            Set<String> cs1050 = SystemParameterHelper.getParameterComboxs(orgId, "cs1050");
            if (!cs1050.isEmpty() && cs1050.contains(SysParamCs1050Enum.PAYDATE.getValue())) {
                FormShowParameter para = new FormShowParameter();
                para.setFormId("cas_agentsingle_paydate");
                para.setCloseCallBack(new CloseCallBack(this, KEY_CONFIRM_DATE_CALLBACK));
                para.getOpenStyle().setShowType(ShowType.Modal);

                para.setCustomParam("payamount", getModel().getValue("dpamt"));
                DynamicObject currencyObject = (DynamicObject) getModel().getValue("dpcurrency");
                if (currencyObject != null) {
                    para.setCustomParam("currency", currencyObject.getLong("id"));
                }

                this.getView().showForm(para);
                evt.setCancel(true);
                return;
            }
            // With a null option, pay() does not invoke pay itself when no split dialog is needed,
            // so the toolbar's own pay operation proceeds; a failed check throws a business
            // exception instead.
            this.pay(evt, null);
        }

        // Bills not on the bank-enterprise channel cannot be committed; otherwise the commit goes
        // through the signing helper with this bill's id.
        if ("commitbe".equals(opKey)) {
            // 非银企互联渠道不允许提交银企
            if (AgentPayBillHelper.isNonBeiChannel(new DynamicObject[]{getModel().getDataEntity()}, getView())) {
                evt.setCancel(true);
                return;
            }

            PluginSignHelper.signOperate(evt, this, new Object[]{this.getModel().getDataEntity().getPkValue()},
                    this.getView(), "cas_agentpaybill", false);
        }

    }

    /**
     * Cancel pay goes through cancelPay, which may ask for confirmation first.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        if (CANCELPAY.equals(itemKey)) {
            cancelPay();
        }
    }

    /**
     * Handles the confirms raised by this form, keyed by their callback ids.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("beforesubmit".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Sets both skip flags while beforesubmit is re-invoked, so confirmSubmitInfo does
                // not ask again, and resets them afterwards.
                this.setIgnoreEmptyBEInfo(true);
                this.setIgnoreEmptyRow(true);
                this.getView().invokeOperation("beforesubmit", this.getOperteOption("beforesubmit"));
                this.setIgnoreEmptyRow(false);
                this.setIgnoreEmptyBEInfo(false);
            }
        } else if ("payeetypechanged".equals(callBackId)) {
            // Confirming a payee type switch deletes all rows, zeroes the totals and applies the
            // new type. Cancelling writes the old type back into the selector without raising
            // another change.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getModel().deleteEntryData("entry");
                setValue("payamount", BigDecimal.ZERO);
                setValue("localamt", BigDecimal.ZERO);

                String payeeType = this.getPageCache().get("newpayeetype");
                this.payeeTypeChanged(payeeType);
            } else {
                String payeeType = this.getPageCache().get("oldpayeetype");
                this.setValue(PAYEETYPELIST, payeeType, 0, true);
            }
        } else if (StringUtils.equals(callBackId, KEY_CANCELLATION) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(KEY_CANCELLATION, "yes");
            this.getView().invokeOperation("invalid", operateOption);
        } else if (callBackId.equals("CONFIRM_CANCELPAY_CALLBACK")) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().invokeOperation("cancelpay");
            }
        }
    }

    /**
     * 提交前检查银企支付时分录银行信息是否完整，不完整时弹出确认。
     */
    private boolean confirmSubmitInfo() {
        // The check passes when both skip flags are set. Otherwise, for bank-enterprise payments
        // that are not cross-border, a row missing bank number, province, city or remark triggers
        // the confirm and blocks submit, unless the cross-border type number is "BOCHK05".
        if (this.ignoreEmptyBEInfo() && this.ignoreEmptyRow()) {
            // 已经提示过跳过
            return true;
        }

        if (!this.ignoreEmptyBEInfo() && this.isBEPay()) {
            // 是否跨境支付
            Boolean isCrossPay = (Boolean) this.getValue("iscrosspay");
            if (!isCrossPay) {
                boolean emptyBeInfo = false;
                DynamicObject type = (DynamicObject) this.getValue("crosstrantype");
                // 检查分录中的银行信息
                DynamicObjectCollection entry = getModel().getEntryEntity("entry");
                for (DynamicObject one : entry) {
                    String bankNum = one.getString("payeebanknumber");
                    String province = one.getString("recprovince");
                    String city = one.getString("reccity");
                    String usage = one.getString("e_remark");
                    if ((CasHelper.isEmpty(bankNum) || CasHelper.isEmpty(province) || CasHelper.isEmpty(city) || CasHelper.isEmpty(usage))
                            && (null == type || !"BOCHK05".equals(type.getString("number")))) {
                        emptyBeInfo = true;
                        break;
                    }
                }

                if (emptyBeInfo) {
                    String confirmMessage = ResManager.loadKDString(
                            "转账附言、收款行行号或者收款省市为空将不能正常提交银企，是否继续提交？", "AgentPayBillEdit_12",
                            "fi-cas-formplugin", new Object[0]);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("beforesubmit", this);
                    this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, confirmCallBacks);
                    return false;
                } else {
                    return true;
                }
            }
        }

        return true;
    }

    /**
     * Stored in the page cache as "true" or "false"; a missing value reads as false.
     */
    private void setIgnoreEmptyBEInfo(boolean ignore) {
        this.getPageCache().put("IgnoreEmptyBEInfo", String.valueOf(ignore));
    }

    private boolean ignoreEmptyBEInfo() {
        String value = this.getPageCache().get("IgnoreEmptyBEInfo");
        return value == null ? false : Boolean.parseBoolean(value);
    }

    /**
     * Encodes plain amounts when the bill is not in encrypted mode, applies cash or bank account
     * defaults, and fixes row links to the source bill for head-pushed bills.
     */
    private void doBeforeSave() {
        if (!AgentPayBillPluginHelper.isEncodeAmount(this.getModel(), this.getView())) {
            // 非加密状态时，保存前将明文金额转为加密字段
            AgentPayBillPluginHelper.setEncodeAmount(this.getModel(), false);
        }

        // 按结算方式设置现金/银行账户
        this.setDefaultValueByCash();

        Boolean isHeadPush = (Boolean) this.getValue("isheadpush");
        if (isHeadPush) {
            // 修复分录与源单的关联
            new BotpFixLinkHelper().fixRowLink(this.getModel().getDataEntity(),
                    "entry",
                    "sourcebilltype",
                    String.valueOf(this.getValue("hsourcebillid")),
                    this.getString("hsourceentry"),
                    "sourceentryid");
        }
    }

    /**
     * These payee type predicates read the selector field, not payeetype.
     */
    private boolean isPayeeCustomer() {
        return "bd_customer".equals(this.getPayeeType());
    }

    private boolean isPayeeSupplier() {
        return "bd_supplier".equals(this.getPayeeType());
    }

    private boolean isPayeeOrg() {
        return "bos_org".equals(this.getPayeeType());
    }

    private String getPayeeType() {
        return this.getString(PAYEETYPELIST);
    }

    /**
     * The bill type must be set; the result compares its id with the salary bill type.
     */
    private boolean isPaySalary() {
        DynamicObject billType = this.getDynamicObject("billtype");
        return billType.getLong("id") == AgentPayBillModel.ENUM_SALARY;
    }

    /**
     * True when the form was opened with a billtype parameter; createNewModel then uses that
     * parameter instead of the cached type.
     */
    private boolean isAddNew() {
        return getView().getFormShowParameter().getCustomParam("billtype") != null;
    }

    /**
     * Set by afterLoadData through the "loaddata" page-cache key.
     */
    private boolean isLoadData() {
        return "true".equalsIgnoreCase(this.getPageCache().get("loaddata"));
    }

    /**
     * Sets cancelProChangedOnce only for this write, so the next propertyChanged is skipped, and
     * resets it afterwards so it does not carry over when no event fires. DynamicObjects are
     * replaced by their primary key.
     */
    private void setValue(final String key, Object value, int rowIndex, boolean cancelProChanged) {
        this.cancelProChangedOnce = cancelProChanged;
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        this.getModel().setValue(key, value, rowIndex);
        this.cancelProChangedOnce = false;
    }

    /**
     * Names the payer account field for the base class.
     */
    @Override
    protected String recPayAccount() {
        return "payeracctbank";
    }

    /**
     * A delegating org marks a delegated bill; pay() refuses such bills, and several defaults are
     * skipped for them.
     */
    private boolean isDelegAgent() {
        return getValue("delegorg") != null;
    }

    /**
     * Any non-empty source bill type counts.
     */
    private boolean isDelegPush() {
        String sourceBillType = this.getString("sourcebilltype");
        return !CasHelper.isEmpty(sourceBillType);
    }

    /**
     * Errors from the standard-currency lookup leave the base currency empty.
     */
    private void setBaseCurrency() {
        Long orgId = getPk("org");
        DynamicObject standardCurrency = null;

        try {
            standardCurrency = SystemStatusCtrolHelper.getStandardCurrency(orgId);
        } catch (Exception ex) {
        }
        this.setValue("basecurrency", standardCurrency);
    }

    /**
     * 关闭前事件
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        try {
            BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            // 非暂存状态或查看态不需要校验数据变化
            String billStatus = (String) this.getModel().getValue("billstatus");
            // Turns off the unsaved-changes check unless the bill is in saved state and the form
            // is not in view mode. Errors here, such as a form parameter of another type, are
            // ignored.
            if (!BillStatusEnum.SAVE.getValue().equals(billStatus) || billShowParameter.getStatus() == OperationStatus.VIEW) {
                e.setCheckDataChange(false);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * True when the iscopy parameter reads "true".
     */
    private boolean isCopy() {
        Object value = getView().getFormShowParameter().getCustomParam("iscopy");
        return value != null && "true".equals(value.toString());
    }

    /**
     * Reloads the bill by number to read its current status and voucher flag. A status other than
     * "D" cancels payment at once; status "D" with a voucher asks first.
     */
    private void cancelPay() {
        String billno = (String) this.getModel().getValue("billno");
        DynamicObject payObj = BusinessDataServiceHelper.loadSingle("cas_agentpaybill", "id,billno,isvoucher,billstatus",
                new QFilter[]{new QFilter("billno", "=", billno)});
        if (payObj != null) {
            String billstatus = payObj.getString("billstatus");
            if (!billstatus.equals("D")) {
                this.getView().invokeOperation("cancelpay");
            } else {
                Boolean isv = payObj.getBoolean("isvoucher");
                if (isv) {
                    this.getView().showConfirm(
                            String.format(ResManager.loadKDString("(%s)单据已经生成凭证，是否继续取消付款？",
                                    "PaymentBillEdit_15", "fi-cas-formplugin", new Object[0]), billno),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
                } else {
                    this.getView().invokeOperation("cancelpay");
                }
            }
        }

    }

    /**
     * Checks these in order and throws on the first failure: channel not "bei", status audited,
     * org initialised, bill not delegated. Split bills with cs1046 DIFF open the split-payment
     * dialog, remember or clear the manual pay date, and cancel the click. Otherwise pay runs only
     * when an option was passed.
     */
    private void pay(BeforeItemClickEvent evt, OperateOption option) {
        // 支付渠道为银企互联时需通过提交银企付款
        if ("bei".equals(this.getString("paymentchannel"))) {
            throw new KDBizException(ResManager.loadKDString("支付渠道为银企互联，请提交银企进行付款。",
                    "AgentPayBillList_17", "fi-cas-formplugin", new Object[0]));
        }

        // 付款
        if (!BillStatusEnum.AUDIT.getValue().equals(this.getString("billstatus"))) {
            throw new KDBizException(new AgentPayErrorCode().STATUS_CANNOT_PAY());
        }

        // 操作组织初始化检查
        if (!SystemStatusCtrolHelper.isInitEnable(this.getDynamicObject("org").getLong("id"))) {
            throw new KDBizException(
                    SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(getDynamicObject("org"), "name")));
        }

        if (isDelegAgent()) {
            throw new KDBizException(new AgentPayErrorCode().DELEG_AGENTPAY());
        }

        long orgId = (Long) this.getDynamicObject("org").getPkValue();
        Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
        boolean isDiffPay = (Boolean) this.getValue("isdiffcur");
        if (isDiffPay && cs1046.contains(SysParamCs1046Enum.DIFF.getValue())) {
            // 分币支付时弹出分币支付确认界面
            FormShowParameter para = new FormShowParameter();
            para.setFormId("cas_agentpaybill_diffpay");
            para.setCloseCallBack(new CloseCallBack(this, KEY_DIFFPAY_CALLBACK));
            para.getOpenStyle().setShowType(ShowType.Modal);

            para.setCustomParam("dpcurrency", getDynamicObject("dpcurrency").getPkValue());
            para.setCustomParam("payamount", getBigDecimal("payamount")); // 原币金额
            para.setCustomParam("payamt", getBigDecimal("dpamt")); // 实付金额
            para.setCustomParam("agreedrate", getBigDecimal("agreedrate")); // 约定汇率
            para.setCustomParam("agreedquotation", getString("agreedquotation"));
            if (option != null) {
                getPageCache().put("paydateByHand", option.getVariableValue("paydateByHand"));
            } else {
                getPageCache().remove("paydateByHand");
            }

            this.getView().showForm(para);
            if (evt != null) {
                evt.setCancel(true);
            }
            return;
        }

        if (option != null) {
            this.getView().invokeOperation("pay", option);
        }
    }

    private void setExchangerateEditable() {
        DynamicObject srcCurrency = getDynamicObject("currency");
        DynamicObject destCurrency = getDynamicObject("basecurrency");

        // When either currency is missing, editability is left unchanged.
        if (srcCurrency == null || destCurrency == null) {
            return;
        }

        // Exchange-rate editing is disabled when the currencies match and enabled again when they
        // differ.
        if (srcCurrency.getLong("id") == destCurrency.getLong("id")) {
            this.getView().setEnable(false, "exchangerate");
        } else {
            this.getView().setEnable(true, "exchangerate");
        }
    }

    /**
     * Copies the value only for single-currency bills, so split bills keep their own dpcurrency.
     */
    private void setRecInfo(String key, Object value) {
        Boolean isDiffCur = (Boolean) this.getModel().getValue("isdiffcur");
        if (!isDiffCur) {
            this.getModel().setValue(key, value);
        }
    }

    /*
     * 非分币支付时设置分币支付默认值
     */
    private void setDiffCurInfo() {
        // For single-currency bills, fills empty split fields from the bill's currency and amount.
        // Unless the receiver pays fees, it also fills empty fee account and fee currency from the
        // payer account and currency.
        Boolean isDiffCur = (Boolean) this.getModel().getValue("isdiffcur");
        if (isDiffCur) {
            return;
        }

        this.setValueIfAbsent("dpcurrency", this.getModel().getValue("currency"));
        this.setValueIfAbsent("dpamt", this.getModel().getValue("payamount"));

        // 费用承担方为收款方时不带出费用账户和费用币别
        if (!FeePayerEnum.REC.getValue().equals(this.getString("feepayer"))) {
            this.setValueIfAbsent("feeactbank", this.getModel().getValue("payeracctbank"));
            this.setValueIfAbsent("feecurrency", (DynamicObject) this.getModel().getValue("currency"));
        }
    }

    /*
     * 付款币别或分币支付币别与本位币不同时显示汇率表和汇率日期
     */
    private void setExratetableVisibility() {
        // Example: a currency equal to the base and an empty dpcurrency hide both fields, while a
        // dpcurrency different from the base shows them.
        Long currencyId = this.getPk("currency");
        Long dpCurrencyId = this.getPk("dpcurrency");
        Long basecurrencyId = this.getPk("basecurrency");

        if ((currencyId != null && !currencyId.equals(basecurrencyId))
                || (dpCurrencyId != null && !dpCurrencyId.equals(basecurrencyId))) {
            this.getView().setVisible(true, "exratetable");
            this.getView().setVisible(true, "exratedate");
        } else {
            this.getView().setVisible(false, "exratetable");
            this.getView().setVisible(false, "exratedate");
        }
    }

    /**
     * 根据付款银行账户填充结算方式，
     * 结算方式唯一时直接带出；当前结算方式不在账户结算方式中时清空。
     *
     * @param payerAcctBank 付款银行账户
     */
    private void setSettleTypeValue(DynamicObject payerAcctBank) {
        if (payerAcctBank != null) {
            DynamicObjectCollection settlementypes = payerAcctBank.getDynamicObjectCollection("settlementtype");
            if (settlementypes != null && settlementypes.size() > 0) {
                Set<Long> idSet = new HashSet<>();
                for (DynamicObject settlementype : settlementypes) {
                    idSet.add(((DynamicObject) settlementype.get("fbasedataid")).getLong("id"));
                }

                DynamicObject settleType = this.getDynamicObject("settletype");
                // Example: an account that allows one settlement type sets it directly. With two
                // types, a current type outside them is cleared, and one inside is kept.
                if (idSet.size() == 1) {
                    this.setValue("settletype", idSet.iterator().next());
                } else if (settleType != null && !idSet.contains((Long) settleType.getPkValue())) {
                    this.setValue("settletype", null);
                }
            }
        }
    }

    /**
     * Keeps the field enabled. When the org's autoopencrosspay parameter is on, ticks cross-border
     * if the payer bank country or some payee bank country is not China, and unticks it otherwise;
     * with the parameter off the value is left as is.
     */
    private void setCrossPayValue() {
        this.getView().setEnable(true, "iscrosspay");
        DynamicObject payerBank = this.getDynamicObject("payerbank");// 付款银行
        DynamicObject payCountry = payerBank != null ? payerBank.getDynamicObject("country") : null;// 付款国家

        DynamicObject org = getDynamicObject("org");
        if (org != null) {
            long orgId = (Long) org.getPkValue();
            boolean autoOpenCrossPay = SystemParameterHelper.getParameterBoolean(orgId, "autoopencrosspay");
            if (autoOpenCrossPay) {
                // 付款国家或收款银行国家不是中国时勾选跨境，否则不勾选
                if ((payCountry != null && !CountryHelper.isChina(payCountry)) || isRecCountryCross()) {
                    this.setValue("iscrosspay", true);
                } else {
                    this.setValue("iscrosspay", false);
                }
            }
        }
    }

    /**
     * 显示是否跨境字段
     */
    private void isCrossPayVisibility() {
        this.getView().setVisible(true, "iscrosspay");
    }

    /**
     * Cash settlement forces split-currency off and hides it; otherwise the option is shown.
     */
    private void isDiffCurVisibility() {
        DynamicObject settleType = this.getDynamicObject("settletype");
        if (CasHelper.isNotEmpty(settleType) && BaseDataHelper.isSettleTypeCash(settleType)) {
            this.setValue("isdiffcur", "0");
            this.getView().setVisible(false, "isdiffcur");
        } else {
            this.getView().setVisible(true, "isdiffcur");
        }
    }

    /**
     * Copies the payer bank's country; with no payer bank the field is left alone.
     */
    private void setCountryValue() {
        DynamicObject payerBank = this.getDynamicObject("payerbank");
        if (payerBank != null) {
            this.setValue("paycountry", payerBank.getDynamicObject("country"));
        }
    }

    /**
     * 按照key 清空分录字段
     *
     * @param keys
     */
    private void clearEntryField(String... keys) {
        for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
            for (String key : keys) {
                this.setValue(key, null, i);
            }
        }
    }

    /**
     * 分录填充默认资金流向项目
     *
     * @param isCover           是否覆盖
     * @param defaultFundsItem  默认值
     */
    private void fillFundflowItem(boolean isCover, DynamicObject defaultFundsItem) {
        // A null default does nothing. Cover mode overwrites every row's fund flow item; otherwise
        // only empty rows are filled.
        if (defaultFundsItem == null) {
            return;
        }
        for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
            if (isCover) {
                this.setValue("e_fundflowitem", defaultFundsItem.getPkValue(), i);
            } else {
                this.setValueIfAbsent("e_fundflowitem", defaultFundsItem.getPkValue(), i);
            }
        }
    }

    /**
     * 保存/提交 去空格
     */
    private void removeSpaces() {
        // Runs before save and submit: account numbers go through bankNumberCheck and names
        // through removeSpaces, row by row.
        for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
            this.setValue("payeeacctbank", CheckUtils.bankNumberCheck((String) this.getModel().getValue("payeeacctbank", i)), i);

            this.setValue("payeename", CheckUtils.removeSpaces((String) this.getModel().getValue("payeename", i)), i);

            this.setValue("payeebankname", CheckUtils.removeSpaces((String) this.getModel().getValue("payeebankname", i)), i);
        }
    }

    /**
     * 单据导入后处理
     */
    private void afterImport() {
        // Salary bills get the salary payment type and the employee payee type; other bills only
        // take the fee bill type id. Then the selector defaults to "other", payeetype and row
        // import types are synchronised, source is marked "import", payee names are filled from
        // payees, encryption is defaulted from the bill type, and amounts are encoded before the
        // remaining properties are filled.
        Long billtypeId = 0L;
        if (this.isPaySalary()) {
            QFilter[] filters = {new QFilter("biztype", "=", "997")};
            DynamicObject paymentType = BusinessDataServiceHelper.loadSingle("cas_paymentbilltype",
                    "id,name,number,fundflowitem",
                    filters);
            setValue("paymenttype", paymentType);
            this.setValue(PAYEETYPELIST, "bos_user");
            billtypeId = AgentPayBillModel.ENUM_SALARY;
        } else {
            billtypeId = AgentPayBillModel.ENUM_FEE;
        }

        // 默认为其它收款人类型
        this.setValueIfAbsent(PAYEETYPELIST, "other");
        this.payeeTypeChanged(null);
        // Marking the source as import makes propertyChanged ignore edits until the "loaddata"
        // flag is set by a load.
        this.setValue("source", "import");// 标记来源为导入
        this.setPayeeTypeImport();

        int entryRowCount = getModel().getEntryRowCount("entry");
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject payee = this.getDynamicObject("payee", i);
            if (payee != null) {
                this.setValueIfAbsent("payeename", payee.getString("name"), i);
            }
        }
        if (CasHelper.isNotEmpty(billtypeId)) {
            DynamicObject dyBilltype = BusinessDataServiceHelper.loadSingle(billtypeId, "bos_billtype");
            DynamicObjectCollection coll = dyBilltype.getDynamicObjectCollection("fieldcontrolentry");
            List<String> value = coll.stream().filter(field -> "isencryption".equals(field.get("fieldkey").toString()))
                    .map(dy -> dy.get("defaultvalue").toString()).collect(Collectors.toList());
            if (value.size() == 1) {
                // 获取业务规则中默认值
                boolean isencryption = value.get(0) != null && "true".equals(value.get(0)) ? true : false;
                // 设置默认值
                this.setValue("isencryption", isencryption);
            }
        }
        AgentPayBillPluginHelper.setEncodeAmount(getModel(), false);

        AgentFillPropHelper.fillProp(this.getModel().getDataEntity());
    }

    /*
     * 已匹配交易明细时的界面控制：隐藏新增、删除、导入行按钮，锁定已匹配分录字段
     */
    private void smartMatchInfoHandel() {
        // A bill with a bank check flag and matched rows hides the add, delete and import row
        // buttons. A matched bill shows the match card and locks the main panels, and each matched
        // row gets its payee, amount and bank fields locked.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String bankFlag = dataEntity.getString("bankcheckflag");
        DynamicObjectCollection entryInfo = dataEntity.getDynamicObjectCollection("entry");
        List<DynamicObject> matchedEntryInfo = entryInfo.stream()
                .filter(item -> StringUtils.isNotEmpty(item.getString("e_bankcheckflag")))
                .collect(Collectors.toList());
        if (StringUtils.isNotEmpty(bankFlag) && matchedEntryInfo.size() != 0) {
            this.getView().setVisible(false, "m_addrow", "m_deleterow", "m_entryimport");
        }
        boolean matched = AgentPayBillHelper.isMatched(dataEntity);
        if (matched) {
            this.getView().setVisible(true, "matchhitinfo");// 显示智能匹配卡片
            this.getView().setEnable(false, "fs_baseinfo", "agentinfo", "actpayinfo", "agententry", "attachmentpanel");
        } else {
            this.getView().setVisible(false, "matchhitinfo");// 隐藏智能匹配卡片
        }

        // 分录单独处理
        for (int i = 0; i < entryInfo.size(); i++) {
            DynamicObject currEntry = entryInfo.get(i);
            if (StringUtils.isNotEmpty(currEntry.getString("e_bankcheckflag"))) {
                this.getView().setEnable(false, i, "payee", "payeename", "payeeacctbank",
                        "encryptpayeeacctbank", "payeebankname", "e_amount", "payeebanknumber", "e_fundflowitem","e_remark",
                        "recprovince", "reccity");
            }
        }
    }

    /**
     * 签名回调动作
     *
     * @param evt
     */
    @Override
    public void signCallback(SignCallbackEvent evt) {
        // Hands the signing result to PluginSignHelper.
        PluginSignHelper.signCallBack(evt, this.getView(), false);
    }

    /**
     * 根据收款人类型带出收款人默认地址
     * @param payee
     * @param entryIndex
     */
    private void setDefaultAddress(Object payee, int entryIndex) {
        // Skips an empty payee or one with id 0; otherwise takes the address for the payee type
        // and id and writes it with change suppression.
        if (EmptyUtil.isNoEmpty(payee)) {
            DynamicObject payeeObj = (DynamicObject) payee;
            long payeeId = payeeObj.getLong("id");
            if (EmptyUtil.isEmpty(payeeId)) {
                return;
            }
            String payeeType = (String) this.getValue("payeetypelist");

            String address = AsstActTypeAddressEnum.getAddressByAsstActType(payeeType, payeeId);
            this.setValue("recaddress", address, entryIndex, true);
        }
    }

    /**
     * Sets addresses directly on the row objects, bypassing model events, then refreshes the grid.
     */
    private void clearDefaultAddress() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");
        if (EmptyUtil.isEmpty(entryEntity)) {
            return;
        }
        for (DynamicObject row : entryEntity) {
            row.set("recaddress", null);
        }
        this.getView().updateView("entry");
    }

    /*
     * 收款银行为空时，按收款银行名称带出收款银行
     */
    private void setDefaultPayeeBank(int i) {
        // Fills an empty payee bank from an enabled, audited bank whose name equals the row's bank
        // name.
        DynamicObject entryObj = getModel().getEntryRowEntity("entry", i);
        DynamicObject bebank = entryObj.getDynamicObject("payeebank");
        String payeeBankName = entryObj.getString("payeebankname");
        if (EmptyUtil.isEmpty(bebank) && EmptyUtil.isNoEmpty(payeeBankName)) {
            QFilter filter = new QFilter("name", "=", payeeBankName)
                    .and("enable", "=", "1")
                    .and("status", "=", "C");
            DynamicObject bebankNew = BusinessDataServiceHelper.loadSingle("bd_bebank",
                    "id,name,number,union_number,country,provincetxt,citytxt",
                    new QFilter[]{filter});
            if (bebankNew != null) {
                getModel().setValue("payeebank", bebankNew, i);
            }
        }

    }

}
