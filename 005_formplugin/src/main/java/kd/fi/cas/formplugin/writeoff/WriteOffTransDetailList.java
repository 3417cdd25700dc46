/*
 * Drives a list of transaction detail records used to claim receipts or payments, with
 * organization, bank account, currency, direction and business date filter fields above it. On
 * first data creation it limits the organization picker to orgs authorized for either of two bank
 * bill types, prefills the filters from the opening parameters and refreshes the list. The filters
 * cascade: a new organization clears accounts and currencies, and a change of accounts narrows
 * currencies, while the pickers are limited the same way. The list's query filters are built in
 * setFilter, either from the filter fields or, in accurate query mode, from authorized orgs and
 * direction. When no organization is chosen, write-off configuration adds an org limit.
 */
package kd.fi.cas.formplugin.writeoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.tmc.utils.commitToBe.enums.TmcAppEnum;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.ManualWriteOffHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 收款单认领或付款单认领显示的列表
 *
 */
public class WriteOffTransDetailList extends AbstractListPlugin implements SetFilterListener, BeforeF7SelectListener {
    /**
     * 页面首次加载标识
     */
    public static final String IS_TRANS_FIRST = "isTransFirst";

    /**
     * Registration is what makes setFilter, listRowClick and beforeF7Select run for the list and
     * the two filter pickers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList transList = getTransDetailList();
        transList.addSetFilterListener(this);
        transList.addListRowClickListener(this);

        // Selecting all rows always hides the accurate filter panel through the force flag, while
        // clearing the selection recomputes it from the selected count.
        transList.addListRowSelectAllListeners(t -> setChooseTransVisible(transList, true));

        transList.addClearSelectionListener(t -> setChooseTransVisible(transList, false));

        BasedataEdit accountBankCtrl = this.getControl("filter_accountbank");
        accountBankCtrl.addBeforeF7SelectListener(this);

        BasedataEdit currencyBankCtrl = this.getControl("filter_currency");
        currencyBankCtrl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initFilterOrgF7();
        IPageCache pageCache = this.getPageCache();
        // The flag is missing only on the first creation for this page. Later calls find it and
        // skip the prefill and refresh, so the user's filters survive.
        String isTransFirst = pageCache.get(IS_TRANS_FIRST);
        if (null == isTransFirst) {
            pageCache.put(IS_TRANS_FIRST, Boolean.TRUE.toString());
            initFormParam();
            refreshTransDetailList();
        }
    }

    /**
     * 设置资金组织F7
     */
    private void initFilterOrgF7() {
        BasedataEdit orgCtrl = this.getControl("filter_org");
        // Only orgs in the union of both authorizations can be picked.
        orgCtrl.setQFilter(new QFilter("id", "in", getAllOrgIds()));
    }

    private Set<Long> getAllOrgIds() {
        // Reads the current user's authorized bank orgs for bei_intelrec and bei_intelpay under
        // the BEI app. Merging them in a set lists an org authorized for both only once. The same
        // set also limits accurate queries in setFilter.
        List<Long> recOrgIdList = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getCurrUserId()),
                AppMetadataCache.getAppInfo(TmcAppEnum.BEI.getValue()).getId(), "bei_intelrec",
                "4GF1DJQRCG5J");
        List<Long> payOrgIdList = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getCurrUserId()),
                AppMetadataCache.getAppInfo(TmcAppEnum.BEI.getValue()).getId(), "bei_intelpay",
                "4GF1DJQRCG5J");
        Set<Long> allOrgIdList = new HashSet<>(recOrgIdList);
        allOrgIdList.addAll(payOrgIdList);
        return allOrgIdList;
    }

    /**
     * 若是列表（未认领）选择单据发起的认领,则通过传递的参数，带出条件，并限定列表
     */
    private void initFormParam() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String sourceBill = (String) parameter.getCustomParam("sourcebill");
        List<Object> billIds = (List<Object>) parameter.getCustomParam("billids");

        IDataModel model = this.getModel();
        // Nothing is prefilled unless both the bill ids and the source bill are given. Otherwise
        // the list opens with empty filters.
        if (EmptyUtil.isNoEmpty(billIds) && StringUtils.isNotBlank(sourceBill)) {
            model.setValue("sourcebill", sourceBill);
            // For the two bank bills the passed ids are transaction detail records themselves.
            // Direction is pay for bei_intelpay and rec for bei_intelrec.
            if (StringUtils.equalsAny(sourceBill, "bei_intelpay", "bei_intelrec")) {
                String direction = "bei_intelpay".equals(sourceBill) ? "pay" : "rec";
                model.setValue("fitler_direction", direction);
                String selectProp = "company,accountbank,currency";
                DynamicObjectCollection bill = QueryServiceHelper.query("bei_transdetail_cas",
                        selectProp, new QFilter[]{new QFilter("id", "in", billIds)});
                // The accounts and currencies of all queried records become the filters, and the
                // first record's company becomes the organization. With no matching records, only
                // the source bill and direction are set.
                if (!bill.isEmpty()) {
                    Object[] accountIds = bill.stream()
                            .map(t -> t.getLong("accountbank")).toArray();

                    Object[] currencyIds = bill.stream()
                            .map(t -> t.getLong("currency")).toArray();

                    // Order matters: propertyChanged clears accounts and currencies when
                    // filter_org changes, so they are set after it.
                    model.setValue("filter_org", bill.get(0).get("company"));
                    model.setValue("filter_accountbank", accountIds);
                    model.setValue("filter_currency", currencyIds);
                }
            } else {
                // Any other source bill takes its filters from the opener's parameters, with
                // autofilter fixed to bizbill and locked against edits.
                model.setValue("autofilter", "bizbill");
                this.getView().setEnable(Boolean.FALSE, "autofilter");
                model.setValue("filter_org", parameter.getCustomParam("filter_org"));

                // The account and currency parameters must be Lists when present. An absent one
                // leaves its field empty.
                Object accountParam = parameter.getCustomParam("filter_accountbank");
                if (accountParam != null) {
                    Object[] acctBankId = ((List<Object>) accountParam).toArray();
                    model.setValue("filter_accountbank", acctBankId);
                }

                Object currencyParam = parameter.getCustomParam("filter_currency");
                if (null != currencyParam) {
                    Object[] currencyId = ((List<Object>) currencyParam).toArray();
                    model.setValue("filter_currency", currencyId);
                }

                model.setValue("fitler_direction", parameter.getCustomParam("fitler_direction"));
                model.setValue("bizstartdate", parameter.getCustomParam("bizstartdate"));
                model.setValue("bizenddate", parameter.getCustomParam("bizenddate"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // A new organization invalidates the chosen accounts and currencies. Both are cleared on
        // the entity directly, which is why the view must be updated by hand.
        if ("filter_org".equals(name)) {
            dataEntity.set("filter_currency", null);
            dataEntity.set("filter_accountbank", null);
            this.getView().updateView("filter_currency");
            this.getView().updateView("filter_accountbank");
        } else if ("filter_accountbank".equals(name)) {
            filterAccountBankChg();
        }
    }

    /**
     * 过滤银行账号变化后逻辑
     */
    private void filterAccountBankChg() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObjectCollection accountBank = dataEntity.getDynamicObjectCollection("filter_accountbank");
        DynamicObjectCollection currency = dataEntity.getDynamicObjectCollection("filter_currency");
        // The currencies already chosen are captured before anything below changes them, so they
        // can be compared with what the accounts offer.
        Set<Long> frontCurrencySet = currency.stream().map(currencyRow -> currencyRow.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toSet());
        if (accountBank == null || accountBank.isEmpty()) {
            model.setValue("filter_currency", null);
        } else {
            // Collects the distinct currency ids offered by the selected accounts, skipping
            // accounts that have no currency rows.
            Set<Long> currencyIdSet = accountBank.stream().map(t -> t.getDynamicObject("fbasedataid"))
                    .filter(t -> EmptyUtil.isNoEmpty(t.getDynamicObjectCollection("currency")))
                    .flatMap(t -> t.getDynamicObjectCollection("currency").stream())
                    .map(t -> t.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            // When the accounts offer exactly one currency, that currency is filled in. For
            // example, two accounts both in the same single currency give a set of size 1.
            if (currencyIdSet.size() == 1) {
                //对应币种只涉及1个币种，直接带入
                model.setValue("filter_currency", currencyIdSet.toArray());
            } else if (currencyIdSet.size() > 1 && frontCurrencySet.size() > 0) {
                // When several currencies are offered and some are already chosen, the choice is
                // kept if every chosen currency is offered; otherwise it shrinks to the overlap.
                // Example: offered {1,2,3} with chosen {2,4} becomes {2}, while chosen {2,3} stays
                // as it is.
                if (!currencyIdSet.containsAll(frontCurrencySet)) {
                    //取已选币种与银行账号币种的交集
                    Set<Long> retainCurrencyIdSet = new HashSet<>(frontCurrencySet);
                    retainCurrencyIdSet.retainAll(currencyIdSet);
                    model.setValue("filter_currency", retainCurrencyIdSet.toArray());
                }
            } else {
                // All remaining cases clear the currency. This includes an account set that offers
                // no currencies.
                model.setValue("filter_currency", null);
            }
        }
        // The view is updated in every branch, including the one where the kept choice is left
        // untouched.
        this.getView().updateView("filter_currency");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject filterOrg = dataEntity.getDynamicObject("filter_org");
        // Both the account and the currency pickers need an organization first. Without one the
        // picker is cancelled and a tip is shown.
        if (StringUtils.equalsAny(name, "filter_accountbank", "filter_currency") && null == filterOrg) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择资金组织。", "WriteOffTransDetailList_0", "fi-cas-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        if ("filter_accountbank".equals(name)) {
            // Only accounts belonging to the chosen organization can be picked.
            qFilters.add(AccountBankHelper.getAccountBankFilterByOrg(filterOrg.getLong("id")));
        } else if ("filter_currency".equals(name)) {
            DynamicObjectCollection accountBank = dataEntity.getDynamicObjectCollection("filter_accountbank");
            // Currency choice also needs accounts, because the offered currencies come from them.
            if (accountBank == null || accountBank.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择银行账号。", "WriteOffTransDetailList_1", "fi-cas-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            } else {
                // Builds the same offered-currency set as filterAccountBankChg, so the picker and
                // the automatic narrowing agree. If no selected account has currencies, the set is
                // empty.
                Set<Long> currencyIdSet = accountBank.stream().map(t -> t.getDynamicObject("fbasedataid"))
                        .filter(t -> EmptyUtil.isNoEmpty(t.getDynamicObjectCollection("currency")))
                        .flatMap(t -> t.getDynamicObjectCollection("currency").stream())
                        .map(t -> t.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                qFilters.add(new QFilter("id", "in", currencyIdSet));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        boolean isOpSuccess = null != args.getOperationResult() && args.getOperationResult().isSuccess();
        // A successful query operation leaves accurate query mode before refreshing, so setFilter
        // builds its filters from the filter fields again.
        if (isOpSuccess && "transquery".equals(args.getOperateKey())) {
            this.getModel().getDataEntity().set("isaccuquery", Boolean.FALSE);
            refreshTransDetailList();
        }
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        String listKey = ((BillList) evt.getSource()).getKey();
        List<QFilter> qFilters = evt.getQFilters();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Filters are added only for the transaction detail list; other lists on the form are left
        // alone.
        if ("list_bei_transdetail_cas".equals(listKey)) {
            Boolean isAccuQuery = dataEntity.getBoolean("isaccuquery");
            // Accurate query ignores every filter field except direction and limits the list only
            // to the orgs the user is authorized for.
            if (isAccuQuery) {
                qFilters.add(new QFilter("company.id", "in", getAllOrgIds()));
                addDirectionFilter(qFilters, dataEntity);
            } else {
                List<QFilter> filters = getTransDetailListFilter();
                if (!filters.isEmpty()) {
                    qFilters.addAll(filters);
                }
            }

            Long transOrgId = getTransOrgId();
            // An org id of 0 means no organization has been chosen, in either query mode.
            if (0L == transOrgId) {
                //未选资金组织时按核销配置限定组织
                Set<String> allBillType = ManualWriteOffHelper.getAllBillType(this.getPageCache());
                List<QFilter> configFilters = new ArrayList<>(10);
                QFilter directFilter = getDirectFilter();
                configFilters.add(directFilter);
                if (!allBillType.isEmpty()) {
                    QFilter billTypeFilter = new QFilter("writeoffbill", "in", allBillType);
                    configFilters.add(billTypeFilter);
                }
                Set<Long> allOrgs = ManualWriteOffHelper.loadConfigFromDb(transOrgId, configFilters.toArray(new QFilter[0]))
                        .stream().flatMap(t -> t.getOrgIds().stream()).collect(Collectors.toSet());
                if (!allOrgs.isEmpty() && !allOrgs.contains(0L)) {
                    qFilters.add(new QFilter("company.id", "in", allOrgs));
                }
            }
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = (BillList) evt.getSource();
        if ("list_bei_transdetail_cas".equals(billList.getKey())) {
            // The accurate filter panel is shown for zero or one selected row and hidden for more.
            this.getView().setVisible(billList.getSelectedRows().size() <= 1, "accufilterap");
            // When autofilter is transdetail, this call applies the same rule again.
            setChooseTransVisible(billList, false);
        }
    }

    /**
     * 根据交易明细选中行数控制精确筛选面板的显示
     */
    private void setChooseTransVisible(BillList billList, boolean isForce) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Visibility is managed only when autofilter is transdetail. With force set the panel is
        // always hidden; otherwise it shows for at most one selected row.
        if ("transdetail".equals(dataEntity.getString("autofilter"))) {
            boolean visible = false;
            if (!isForce) {
                visible = billList.getSelectedRows().size() <= 1;
            }
            this.getView().setVisible(visible, "accufilterap");
        }
    }

    /**
     * Returns 0 rather than null when no organization is chosen, and setFilter checks for that 0.
     */
    protected Long getTransOrgId() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("filter_org");
        return null != org ? org.getLong("id") : 0L;
    }

    protected QFilter getDirectFilter() {
        // Compares the direction field's value as is. Returns null when it is blank.
        String direction = this.getModel().getDataEntity().getString("fitler_direction");
        if (StringUtils.isNotBlank(direction)) {
            return new QFilter("direction", "=", direction);
        }
        return null;
    }

    /**
     * 获取流水列表过滤条件
     */
    protected List<QFilter> getTransDetailListFilter() {
        List<QFilter> qFilters = new ArrayList<>(10);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        IFormView view = this.getView();
        FormShowParameter parameter = view.getFormShowParameter();

        String sourceBill = dataEntity.getString("sourcebill");
        List<Object> billIds = (List<Object>) parameter.getCustomParam("billids");
        // Transactions opened from one of the two bank bills are limited to exactly the passed
        // ids, and no other filter field applies.
        boolean isCheckTransIds = EmptyUtil.isNoEmpty(billIds) && StringUtils.isNotBlank(sourceBill)
                && StringUtils.equalsAny(sourceBill, "bei_intelpay", "bei_intelrec");
        if (isCheckTransIds) {
            qFilters.add(new QFilter("id", "in", billIds));
        } else {
            DynamicObject filterOrg = dataEntity.getDynamicObject("filter_org");
            if (EmptyUtil.isNoEmpty(filterOrg)) {
                qFilters.add(new QFilter("company", "=", filterOrg.getLong("id")));
            } else if (StringUtils.isBlank(sourceBill)) {
                qFilters.add(new QFilter("id", "=", 0L));
            }
            // The direction is turned into an amount condition on debit or credit.
            addDirectionFilter(qFilters, dataEntity);
            // Empty multi-select fields give empty lists, and empty lists add no filter.
            List<Long> accountIds = dataEntity.getDynamicObjectCollection("filter_accountbank").stream().
                    map(t -> t.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());
            List<Long> currIds = dataEntity.getDynamicObjectCollection("filter_currency").stream().
                    map(t -> t.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());
            if (!accountIds.isEmpty()) {
                qFilters.add(new QFilter("accountbank", "in", accountIds));
            }
            if (!currIds.isEmpty()) {
                qFilters.add(new QFilter("currency", "in", currIds));
            }
            Date startDate = dataEntity.getDate("bizstartdate");
            Date endDate = dataEntity.getDate("bizenddate");

            // Each date bound is optional and inclusive. With only a start date, for example, the
            // range has no upper end.
            if (EmptyUtil.isNoEmpty(startDate)) {
                QFilter qFilter = new QFilter("bizdate", ">=", startDate);
                qFilters.add(qFilter);
            }
            if (EmptyUtil.isNoEmpty(endDate)) {
                QFilter qFilter = new QFilter("bizdate", "<=", endDate);
                qFilters.add(qFilter);
            }
        }
        return qFilters;
    }

    private void addDirectionFilter(List<QFilter> qFilters, DynamicObject dataEntity) {
        // Pay requires debitamount above zero and rec requires creditamount above zero. Any other
        // value, including blank, adds nothing.
        String direction = dataEntity.getString("fitler_direction");
        if ("pay".equals(direction)) {
            qFilters.add(new QFilter("debitamount", ">", BigDecimal.ZERO));
        } else if ("rec".equals(direction)) {
            qFilters.add(new QFilter("creditamount", ">", BigDecimal.ZERO));
        }
    }

    protected BillList getTransDetailList() {
        return this.getControl("list_bei_transdetail_cas");
    }

    protected void refreshTransDetailList() {
        List<QFilter> filters = getTransDetailListFilter();
        refreshTransDetailList(filters);
    }

    protected void refreshTransDetailList(List<QFilter> filters) {
        BillList transList = getTransDetailList();
        // The selection is cleared before refiltering, so rows picked under the old filters are
        // not carried over.
        transList.clearSelection();
        if (!filters.isEmpty()) {
            // All filters are and-ed into one. With an empty list, setFilter is not called and
            // only the refresh happens.
            transList.setFilter(filters.stream().reduce((p, q) -> p.and(q)).get());
        }
        transList.refresh();
    }
}
