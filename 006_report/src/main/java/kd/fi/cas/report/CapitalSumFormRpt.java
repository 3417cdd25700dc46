/*
 * Drives the filter panel and column layout of a capital summary report. When the panel loads, it
 * picks a default organization: the current organization if it is flagged fisbankroll and its cash
 * initialization is finished, otherwise the first authorized organization with finished
 * initialization. From that organization's cash initialization record it fills the period type,
 * current period, date range, calculation currency and exchange rate table. F7 listeners narrow
 * each lookup list by the selected organizations, and property-change handlers keep dependent
 * fields consistent. verifyQuery checks the filter before a query runs, and afterCreateColumn
 * prunes report columns by time type and account category; all methods share state only through
 * the form model.
 */
package kd.fi.cas.report;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.IBaseColumn;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.F7FilterUtil;

public class CapitalSumFormRpt extends AbstractReportFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Applies the required-field and visibility rules for whatever time type the new data starts
     * with, so the panel matches the default value before the user changes anything.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 查询方式 1：期间 2：日期
        timeTypeChange(getModel().getValue(TIMETYPE));
    }

    /**
     * 在加载数据之前
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs the organization defaulting on every bind, but defaultOrg only writes values while
        // the org field is still empty, so a user's choice is not replaced.
        defaultOrg();
    }

    /**
     * Fills in the organization and the fields derived from it, only when org is empty and the
     * user has at least one authorized organization. All defaulting sits inside the fisBankRollOrg
     * != null branch, so if getFisBankRollOrg returns null nothing is set here. Otherwise that
     * organization is used when its cash initialization is finished. If it is not finished, the
     * first row of the finished-init query is used instead.
     */
    private void defaultOrg() {
        // 设置默认使用组织
        Object org = getModel().getValue("org");
        // Resolves the application id from the show parameter and falls back to the cas
        // application when the form was opened without one. The same lookup is repeated in
        // getFisBankRollOrg, the org F7 listener and initDefaultQueryParam.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        // Organization ids the current user may use for this report entity and permission item. An
        // empty list skips all defaulting below.
        List<Long> orgList = OrgHelper.getAuthorizedBankOrgId(
                Long.valueOf(RequestContext.get().getUserId()),
                appId,
                "cas_capitalsumrpt",
                "47150e89000000ac");
        Long fisBankRollOrg = getFisBankRollOrg();
        if (org == null && orgList.size() > 0) {
            // Authorized organizations whose cash management initialization is finished. The
            // result is read only in the fallback branch, when the preferred organization has no
            // finished initialization.
            DynamicObjectCollection coll = QueryServiceHelper.query(
                    "cas_cashmgtinit",
                    "org as id",
                    new QFilter[]{
                            new QFilter("org", "in", orgList),
                            new QFilter("isfinishinit", "=", "1")
                    }, null);
            // 优先默认已完成初始化的资金组织，否则取第一个已完成初始化的授权组织
            if (fisBankRollOrg != null) {
                // Checks that the preferred organization has itself finished cash initialization.
                // If not, it is not defaulted, even though getFisBankRollOrg chose it.
                DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit",
                        "org as id",
                        new QFilter[]{
                                new QFilter("org", QCP.in, new Long[]{fisBankRollOrg}),
                                new QFilter("isfinishinit", QCP.equals, "1"),}, null);
                if (queryFisBankRollOrg.size() > 0) {
                    // The org field is multi-select, so the single id is wrapped in an array.
                    getModel().setValue("org", new Object[]{fisBankRollOrg});
                    // 设置期间类型
                    long periodTypeId = PeriodHelper.getPeriodTypeId(fisBankRollOrg);
                    getModel().setValue("periodtype", periodTypeId);
                    // With one organization the period type follows from it, so the field is
                    // filled and hidden rather than left to the user.
                    getView().setVisible(false, "periodtype");
                    // The cash initialization record supplies the current period, standard
                    // currency and exchange rate table. Both dates come from the current period's
                    // begin and end dates, so period and date queries start out covering the same
                    // span.
                    DynamicObject initObj = PeriodHelper.getCasInitInfo(fisBankRollOrg);
                    // 默认当前期间
                    DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");
                    if (currentPeriod != null) {
                        getModel().setValue("periodfrom", currentPeriod.getPkValue());
                        getModel().setValue("periodto", currentPeriod.getPkValue());
                        getModel().setValue(DATEFROM, currentPeriod.getDate("begindate"));
                        getModel().setValue(DATETO, currentPeriod.getDate("enddate"));
                    }
                    getView().setVisible(true, "periodfrom");
                    getView().setVisible(true, "periodto");
                    getView().setVisible(true, "bank");
                    getView().setVisible(true, "accountproperty");
                    // 指定币别、汇率表为启用会计主体的本位币、账簿汇率表
                    getView().setEnable(true, "accountproperty");
                    Object baseCurrency = initObj.getDynamicObject("standardcurrency").getPkValue();
                    getModel().setValue("calccurrency", baseCurrency);
                    getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
                } else {
                    // Fallback: take the first initialized authorized organization in query order
                    // and derive the same fields from it. If no organization is initialized, the
                    // panel stays empty.
                    if (coll.size() > 0) {
                        long orgId = coll.get(0).getLong("id");
                        Object[] arrObj = new Object[]{orgId};
                        getModel().setValue("org", arrObj);
                        // 设置期间类型
                        long periodTypeId = PeriodHelper.getPeriodTypeId(orgId);
                        getModel().setValue("periodtype", periodTypeId);
                        getView().setVisible(false, "periodtype");
                        DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);
                        // 默认当前期间
                        DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");
                        if (currentPeriod != null) {
                            getModel().setValue("periodfrom", currentPeriod.getPkValue());
                            getModel().setValue("periodto", currentPeriod.getPkValue());
                            getModel().setValue(DATEFROM, currentPeriod.getDate("begindate"));
                            getModel().setValue(DATETO, currentPeriod.getDate("enddate"));
                        }
                        getView().setVisible(true, "periodfrom");
                        getView().setVisible(true, "periodto");
                        getView().setVisible(true, "bank");
                        getView().setVisible(true, "accountproperty");
                        // 指定币别、汇率表为启用会计主体的本位币、账簿汇率表
                        getView().setEnable(true, "accountproperty");
                        Object baseCurrency = initObj.getDynamicObject("standardcurrency").getPkValue();
                        getModel().setValue("calccurrency", baseCurrency);
                        getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
                    }
                }
            }
        }

    }

    /**
     * Returns the current organization's id when checkCurrentBankOrg accepts it. Otherwise it
     * returns the first id from the user's authorized organizations for this form's entity, or
     * null when that list is empty or null.
     */
    public Long getFisBankRollOrg() {
        RequestContext requestContext = RequestContext.get();
        DynamicObject currentOrg = checkCurrentBankOrg();
        // checkCurrentBankOrg already returns only organizations with fisbankroll set, so a
        // non-null result is enough to pick it here.
        if (currentOrg != null && currentOrg.getBoolean("fisbankroll")) {
            //自动分配组织
            return currentOrg.getLong("id");
        }
        // 否则取操作员被授权的第一个资金组织；如未找到则为空
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        // Unlike defaultOrg, the entity name is read from the model, so the authorization check
        // follows whichever form this plugin is attached to.
        List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(
                Long.valueOf(requestContext.getUserId()),
                appId,
                this.getModel().getDataEntityType().getName(),
                "47150e89000000ac");
        if (authorizedBankOrgId != null && authorizedBankOrgId.size() > 0) {
            return authorizedBankOrgId.get(0);
        }
        return null;
    }

    /**
     * Loads the organization from the request context through the cache and returns it only when
     * its fisbankroll flag is true, otherwise null. The loaded object is assumed to exist, since
     * its flag is read with no null check.
     */
    public DynamicObject checkCurrentBankOrg() {
        RequestContext requestContext = RequestContext.get();
        long orgId = requestContext.getOrgId();
        // 加载当前组织
        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
        DynamicObject currentOrg = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(
                orgId,
                orgType);
        if (currentOrg.getBoolean("fisbankroll")) {
            return currentOrg;
        }

        return null;
    }

    /**
     * F7 listeners are attached here so they are in place before any lookup button can be clicked.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initF7();
    }

    /**
     * Attaches before-select listeners to the lookup fields. Each listener reads the current model
     * values when the lookup opens, so its filter always reflects the latest organization,
     * category and period type.
     */
    private void initF7() {
        // 使用组织F7
        BasedataEdit orgCtrl = (BasedataEdit) this.getControl(ORG);
        // Organization lookup: when the control has no filter of its own, the candidate list is
        // limited to organizations whose cash initialization is finished. F7FilterUtil applies
        // this together with the same app and permission item used for defaulting.
        orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if (orgCtrl.getQFilter() == null) {
                DynamicObjectCollection coll = QueryServiceHelper.query(
                        "queryCashInit", "cas_cashmgtinit",
                        "org as id",
                        new QFilter[]{
                                new QFilter("isfinishinit", QCP.equals, Boolean.TRUE)
                        }, null);
                String appId = this.getView().getFormShowParameter().getAppId();
                if (EmptyUtil.isNotEmpty(appId)) {
                    appId = AppMetadataCache.getAppInfo(appId).getId();
                } else {
                    appId = AppMetadataCache.getAppInfo("cas").getId();
                }
                F7FilterUtil.bankrollOrgF7QFilter(
                        beforeF7SelectEvent, appId,
                        "cas_capitalsumrpt",
                        "47150e89000000ac",
                        OrgHelper.getIdList(coll));
            }
        });
        BasedataEdit bankNum = (BasedataEdit) this.getControl("filter_bankaccountnumber");
        // Bank account number lookup, limited to accounts the selected organizations may use, with
        // virtual accounts excluded by getAcctFilter.
        bankNum.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue("org");
            // An empty but non-null selection gets an IN filter on an empty list, so no account is
            // offered until an organization is chosen.
            if (null != orgColl && orgColl.size() == 0) {
                QFilter qFilter = new QFilter("org.id", QCP.in, new ArrayList<>());
                new LspWapper(beforeF7SelectEvent).setFilters(new QFilter[]{qFilter});
            } else {
                new LspWapper(beforeF7SelectEvent).setFilters(getAcctFilter(getIdList(orgColl)));
            }
        });
        BasedataEdit accountcash = (BasedataEdit) this.getControl("filter_accountcash");
        // Cash account lookup limited to the selected organizations. Ids are read from each
        // multi-select row's fbasedataid_id property rather than through getIdList.
        accountcash.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter lsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObjectCollection filter_company = (DynamicObjectCollection) getModel().getValue("org");
            QFilter qFilter = new QFilter("org.id", QCP.in, filter_company.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList()));
            lsp.getListFilterParameter().setFilter(qFilter);
        });
        // 账户F7
        BasedataEdit bankCtrl = (BasedataEdit) this.getControl("bank");
        // Bank lookup: when VisibleVirtualAcctHelper supplies a non-empty filter, it is set on the
        // list to keep virtual banks out.
        bankCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter lsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter notVirtualBankQf = VisibleVirtualAcctHelper.notVirtualBankQf();
            if (CasHelper.isNotEmpty(notVirtualBankQf)) {
                lsp.getListFilterParameter().setFilter(notVirtualBankQf);
            }
        });
        // 币别F7
        BasedataEdit currencyCtrl = (BasedataEdit) this.getControl("currency");
        // Currency lookup, limited to currencies actually held by the selected organizations'
        // accounts of the chosen category.
        currencyCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue("org");
            if (orgColl.size() > 0) {
                // Category "1" takes currencies from the cash accounts owned by the selected
                // organizations. If those organizations have no cash account, an id-equals-null
                // filter is set in place of an IN list.
                if (getModel().getValue("category").equals("1")) {//现金账户
                    DynamicObjectCollection coll = QueryServiceHelper.query("cas_accountcash", "id",
                            new QFilter[]{
                                    new QFilter("org", QCP.in, getIdList(orgColl))
                            });
                    Set<Long> cashList = coll.stream().map(cash -> cash.getLong("id")).collect(Collectors.toSet());
                    if (cashList != null && cashList.size() > 0) {
                        List<Long> currencyIdSet = AccountCashHelper.getCurrencys(cashList);
                        QFilter qFilter = new QFilter("id", QCP.in, currencyIdSet);
                        showParameter.getListFilterParameter().setFilter(qFilter);
                    } else {
                        showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.equals, null));
                    }
                } else if (getModel().getValue("category").equals("0")) {//银行账户
                    Set<Long> currencyIds = AccountBankHelper.getCurrencyPksByOrg(getIdList(orgColl));
                    if (currencyIds != null && currencyIds.size() > 0) {
                        QFilter qFilter = new QFilter("id", QCP.in, currencyIds);
                        showParameter.getListFilterParameter().setFilter(qFilter);
                    } else {
                        showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.equals, null));
                    }
                }
            } else {
                // With no organization selected, the id-equals-null filter is set instead of an IN
                // list.
                showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.equals, null));
            }
        });
        // 期间起
        BasedataEdit periodfromCtrl = (BasedataEdit) this.getControl(PERIODFROM);
        // Start period lookup: cancelled with a three-second tip while no period type is chosen,
        // because getprdIDs needs a period type to build its list.
        periodfromCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 选择期间类型后才可再选择期间
            if (getModel().getValue(PERIODTYPE) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择期间类型。", "CapitalSumFormRpt_0", "fi-cas-report"), 3000);
                beforeF7SelectEvent.setCancel(true);
            } else {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Only periods between the start period and current period of the selected
                // organizations with the chosen period type are offered.
                QFilter qFilter = new QFilter("id", QCP.in, getprdIDs());
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
        // 期间至
        BasedataEdit periodtoCtrl = (BasedataEdit) this.getControl(PERIODTO);
        // End period lookup uses the same rule and candidate set as the start period, so both ends
        // are drawn from one range.
        periodtoCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 选择期间类型后才可再选择期间
            if (getModel().getValue(PERIODTYPE) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择期间类型。", "CapitalSumFormRpt_0", "fi-cas-report"), 3000);
                beforeF7SelectEvent.setCancel(true);
            } else {
                QFilter qFilter = new QFilter("id", QCP.in, getprdIDs());
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
        // 账户--只显示和使用组织相同的账户
        bankCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Second listener on the bank control. For category "2" with at least one
            // organization, it limits banks to those of the organizations' accounts, or sets an
            // id-equals-null filter if there are none.
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue("org");
            QFilter notVirtualBankQf = VisibleVirtualAcctHelper.notVirtualBankQf();
            if ((orgColl.size() > 0) && getModel().getValue("category").equals("2")) {
                Set<Long> bankIdSet = AccountBankHelper.getBanksByOrg(getIdList(orgColl));
                if (bankIdSet != null && bankIdSet.size() > 0) {
                    QFilter qFilter = new QFilter("id", QCP.in, bankIdSet);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                } else {
                    QFilter qFilter = new QFilter("id", QCP.equals, null);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }

            }
            // The non-virtual filter is passed to setFilter after the organization-based filter in
            // this listener.
            if (CasHelper.isNotEmpty(notVirtualBankQf)) {
                showParameter.getListFilterParameter().setFilter(notVirtualBankQf);
            }
        });
        // 期间类型--关联使用组织过滤
        BasedataEdit pTypeCtrl = (BasedataEdit) this.getControl(PERIODTYPE);
        // Period type lookup, limited to the distinct period types of the selected organizations.
        // An empty selection gives an empty list and thus the id-equals-null filter.
        pTypeCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue("org");
            List<Long> periodTypeList = getPeriodTypeList(orgColl);
            if (periodTypeList.size() > 0) {
                QFilter qFilter = new QFilter("id", QCP.in, periodTypeList);
                showParameter.getListFilterParameter().setFilter(qFilter);
            } else {
                showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.equals, null));
            }
        });

    }

    /**
     * Builds a two-element filter array. The first element keeps bank accounts the given
     * organizations are authorized to use; the second excludes virtual accounts.
     */
    protected QFilter[] getAcctFilter(List<Long> orgPks) {
        QFilter[] accountFilter = new QFilter[]{AccountBankHelper.getUseAuthAccountBankFilterByOrg(orgPks)};
        ArrayList<QFilter> qFilterArrayList = new ArrayList<>(2);
        Collections.addAll(qFilterArrayList, accountFilter);
        qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        accountFilter = qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);
        return accountFilter;
    }

    /**
     * Sets the initial query parameters with the same preference order as defaultOrg. It differs
     * in three ways: it uses the Set returned by getAuthBankOrgIds, it does not check whether org
     * is already filled, and it ends by applying the defaulttime switch.
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        //设置默认，如果有多个启用资金组织，有一个启用银资司默认启用银资司；如果无启用的银行组织又无多余的启用资金组织默认第一个
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        // A Set here, so "first" in the fallback means the first row of the init query, not an
        // order of this set.
        Set<Long> orgList = OrgHelper.getAuthBankOrgIds(
                RequestContext.get().getCurrUserId(),
                appId,
                "cas_capitalsumrpt",
                "47150e89000000ac");

        Long fisBankRollOrg = getFisBankRollOrg();
        if (orgList.size() > 0) {
            DynamicObjectCollection coll = QueryServiceHelper.query(
                    "cas_cashmgtinit",
                    "org as id",
                    new QFilter[]{
                            new QFilter("org", "in", orgList),
                            new QFilter("isfinishinit", "=", "1")
                    }, null);
            // As in defaultOrg, nothing is defaulted when no preferred organization is found. This
            // happens even if other authorized organizations have finished initialization.
            if (fisBankRollOrg != null) {
                DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit",
                        "org as id",
                        new QFilter[]{
                                new QFilter("org", QCP.in, new Long[]{fisBankRollOrg}),
                                new QFilter("isfinishinit", QCP.equals, "1"),}, null);
                if (queryFisBankRollOrg.size() > 0) {
                    getModel().setValue("org", new Object[]{fisBankRollOrg});
                    // 设置期间类型
                    long periodTypeId = PeriodHelper.getPeriodTypeId(fisBankRollOrg);
                    getModel().setValue("periodtype", periodTypeId);
                    getView().setVisible(false, "periodtype");
                    DynamicObject initObj = PeriodHelper.getCasInitInfo(fisBankRollOrg);
                    // 默认当前期间
                    DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");
                    if (currentPeriod != null) {
                        getModel().setValue("periodfrom", currentPeriod.getPkValue());
                        getModel().setValue("periodto", currentPeriod.getPkValue());
                        getModel().setValue(DATEFROM, currentPeriod.getDate("begindate"));
                        getModel().setValue(DATETO, currentPeriod.getDate("enddate"));
                    }
                    // In this branch the period fields are shown only when the time type is
                    // currently "1" (period). The fallback branch below shows them
                    // unconditionally.
                    String type = getModel().getValue(TIMETYPE).toString();
                    if ("1".equals(type)) {
                        getView().setVisible(true, "periodfrom");
                        getView().setVisible(true, "periodto");
                    }
                    getView().setVisible(true, "bank");
                    getView().setVisible(true, "accountproperty");
                    // 指定币别、汇率表为启用会计主体的本位币、账簿汇率表
                    getView().setEnable(true, "accountproperty");
                    Object baseCurrency = initObj.getDynamicObject("standardcurrency").getPkValue();
                    getModel().setValue("calccurrency", baseCurrency);
                    getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
                } else {
                    // Fallback to the first initialized authorized organization, filling the same
                    // fields as the preferred branch.
                    if (coll.size() > 0) {
                        long orgId = coll.get(0).getLong("id");
                        Object[] arrObj = new Object[]{orgId};
                        getModel().setValue("org", arrObj);
                        // 设置期间类型
                        long periodTypeId = PeriodHelper.getPeriodTypeId(orgId);
                        getModel().setValue("periodtype", periodTypeId);
                        getView().setVisible(false, "periodtype");
                        DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);
                        // 默认当前期间
                        DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");
                        if (currentPeriod != null) {
                            getModel().setValue("periodfrom", currentPeriod.getPkValue());
                            getModel().setValue("periodto", currentPeriod.getPkValue());
                            getModel().setValue(DATEFROM, currentPeriod.getDate("begindate"));
                            getModel().setValue(DATETO, currentPeriod.getDate("enddate"));
                        }
                        getView().setVisible(true, "periodfrom");
                        getView().setVisible(true, "periodto");
                        getView().setVisible(true, "bank");
                        getView().setVisible(true, "accountproperty");
                        // 指定币别、汇率表为启用会计主体的本位币、账簿汇率表
                        getView().setEnable(true, "accountproperty");
                        Object baseCurrency = initObj.getDynamicObject("standardcurrency").getPkValue();
                        getModel().setValue("calccurrency", baseCurrency);
                        getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
                    }
                }
            }

        }
        // 默认按日期查询时，查询方式设为日期
        boolean defaulttime = (Boolean) getModel().getValue("defaulttime");
        // When the defaulttime flag is set, the time type is switched to 2 (date) after all period
        // defaults are written, so the date range filled from the current period becomes the
        // active filter.
        if (defaulttime) {
            getModel().setValue(TIMETYPE, 2);
        }

    }

    /**
     * Collects the period ids selectable for the chosen period type, as a union over the selected
     * organizations. A period counts when it falls between an organization's start period and
     * current period, both inclusive. Example: org A started at P3 and is now at P5, org B started
     * at P1 and is now at P2, both of the chosen type; the result is {P1..P5}. Organizations of
     * another period type add nothing, and an empty organization selection returns an empty set.
     */
    private Set<Long> getprdIDs() {
        Set<Long> periodIDs = new HashSet<>(16);
        DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue(ORG);
        if (orgColl != null && orgColl.size() > 0) {
            // Requires a period type to be chosen; both period listeners check this before
            // calling.
            long selPeriodtype = ((DynamicObject) this.getModel().getValue(PERIODTYPE)).getLong("id");
            DynamicObjectCollection periodColl = PeriodHelper.getPeriodList(selPeriodtype);

            for (int k = 0; k < orgColl.size(); k++) {
                // Each organization's own period type is looked up, so a mixed selection
                // contributes only the organizations that match the chosen type.
                long periodTypeId = PeriodHelper.getPeriodTypeId(Long.parseLong(orgColl.get(k).getDynamicObject("fbasedataid").getPkValue().toString()));
                if (periodTypeId == selPeriodtype) {
                    DynamicObject initObj = PeriodHelper.getCasInitInfo(Long.parseLong(orgColl.get(k).getDynamicObject("fbasedataid").getPkValue().toString()));
                    // 可选期间须在启用期间与当前期间之间
                    DynamicObject beginPeriod = initObj.getDynamicObject("startperiod");
                    DynamicObject endPeriod = initObj.getDynamicObject("currentperiod");
                    // The candidate periods come from the chosen period type's full list and are
                    // compared with PeriodHelper's before, after and equal tests, not by id.
                    for (DynamicObject period : periodColl) {
                        if ((PeriodHelper.after(period, beginPeriod) || PeriodHelper.equal(period, beginPeriod))
                                && (PeriodHelper.before(period, endPeriod) || PeriodHelper.equal(period, endPeriod))) {
                            if (!periodIDs.contains(period.getLong("id"))) {
                                periodIDs.add(period.getLong("id"));
                            }
                        }
                    }
                }
            }
        }
        return periodIDs;
    }

    /**
     * Dispatches changes of filter fields to their handlers. Only the first entry of the change
     * set is read, so old and new values refer to one row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object oldValue = valueSet[0].getOldValue();// 改变前
        Object propValue = valueSet[0].getNewValue();// 改变后
        switch (propName) {
            // After an organization change the derived fields are reset by orgChange. The bank
            // account number and cash account filters are cleared because they may belong to the
            // previous organizations.
            case ORG:
                DynamicObjectCollection orgColl = (DynamicObjectCollection) propValue;
                orgChange(orgColl);
                getModel().setValue("filter_bankaccountnumber", null);
                getModel().setValue("filter_accountcash", null);
                break;
            case TIMETYPE: // 查询方式：1-期间 2-日期
                timeTypeChange(propValue);
                break;
            case CATEGORY:// 账户类型： 1-现金账户 2-银行账户 3-全部
                categoryChange(propValue);
                break;
            case PERIODTYPE:
                periodtypeChange(oldValue, propValue);
                break;
            case DATEFROM:
                dateFromChange((Date) propValue);
                break;
            case DATETO:
                dateToChange((Date) propValue);
                break;
        }
    }

    /**
     * Keeps the range ordered by moving the end date up. Example: with dateto 10 March, picking
     * datefrom 15 March sets dateto to 15 March. Nothing happens while either date is null.
     */
    private void dateFromChange(Date dateFrom) {
        Date dateTo = (Date) getModel().getValue(DATETO);
        if (dateFrom != null && dateTo != null && dateFrom.after(dateTo)) {
            getModel().setValue(DATETO, dateFrom);
        }
    }

    /**
     * Mirror of dateFromChange: an end date before the start date pulls datefrom back to it, so
     * the start never exceeds the end.
     */
    private void dateToChange(Date dateTo) {
        Date dateFrom = (Date) getModel().getValue(DATEFROM);
        if (dateFrom != null && dateTo != null && dateFrom.after(dateTo)) {
            getModel().setValue(DATEFROM, dateTo);
        }
    }

    /**
     * Re-derives period type, periods, currency and exchange rate table from a new organization
     * selection, and clears the bank. An empty selection returns at once and leaves every
     * dependent field as it was.
     */
    private void orgChange(DynamicObjectCollection orgColl) {
        if (EmptyUtil.isEmpty(orgColl)) {
            return;
        }
        // The first organization's period type is used only when exactly one organization is
        // selected; multi-organization cases go through the distinct list below.
        long selFirstOrg = Long.parseLong(orgColl.get(0).getDynamicObject("fbasedataid").getPkValue().toString());
        long periodTypeId = PeriodHelper.getPeriodTypeId(selFirstOrg);
        List<Long> periodTypeList = getPeriodTypeList(orgColl);
        // 如果使用组织只选择了一个
        if (orgColl.size() == 1) {
            getModel().setValue(PERIODTYPE, periodTypeId);
            getView().setVisible(false, PERIODTYPE);
        } else {
            // 如果使用组织选择了多个
            // 如果这些组织的期间类型是一致的 带出该期间类型
            if (periodTypeList.size() == 1) {
                // Several organizations sharing one period type behave like a single organization.
                // Example: orgs A and B both use T1, so the list is [T1], T1 is set and the field
                // stays hidden.
                getModel().setValue(PERIODTYPE, periodTypeList.get(0));
                getView().setVisible(false, PERIODTYPE);
            } else {
                // 否则按期间查询时，期间类型需显示并必录
                if (periodTypeList.size() > 1 && getModel().getValue(TIMETYPE).toString().equals("1")) {
                    // Mixed period types in period mode cannot be resolved automatically, so the
                    // field is shown, cleared and made mandatory. In date mode it is only cleared.
                    getView().setVisible(true, PERIODTYPE);
                    getModel().setValue(PERIODTYPE, null);
                    ((FieldEdit) this.getView().getControl(PERIODTYPE)).setMustInput(true);
                } else {
                    getModel().setValue(PERIODTYPE, null);
                }
            }
        }
        // 期间： 如果使用组织为一个，或其期间类型只有一个，默认当前期间
        if (orgColl.size() == 1 || periodTypeList.size() == 1) {
            // The defaults come from the first organization's initialization record, even when
            // several organizations share the period type. A missing record skips all of these
            // defaults.
            DynamicObject initObj = PeriodHelper.getCasInitInfo((Long) orgColl.get(0).getDynamicObject("fbasedataid").getPkValue());
            if (initObj != null) {
                // 默认当前期间
                DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");
                if (currentPeriod != null) {
                    getModel().setValue(PERIODFROM, currentPeriod.getPkValue());
                    getModel().setValue(PERIODTO, currentPeriod.getPkValue());
                    getModel().setValue(DATEFROM, currentPeriod.getDate("begindate"));
                    getModel().setValue(DATETO, currentPeriod.getDate("enddate"));
                }
                // 指定币别、汇率表为启用会计主体的本位币、账簿汇率表
                Object baseCurrency = initObj.getDynamicObject("standardcurrency").getPkValue();
                getModel().setValue("calccurrency", baseCurrency);
                getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
            }
        } else {
            // With mixed period types there is no common current period, so both period ends are
            // cleared.
            getModel().setValue(PERIODFROM, null);
            getModel().setValue(PERIODTO, null);
        }
        // 账户：置空
        getModel().setValue("bank", null);
    }

    /**
     * Returns the distinct period type ids of the selected organizations in selection order.
     * Example: types T1, T2, T1 give [T1, T2]. Null or empty input gives an empty list.
     */
    private List<Long> getPeriodTypeList(DynamicObjectCollection orgColl) {
        List<Long> periodTypeList = new ArrayList<>();
        if (orgColl != null && orgColl.size() > 0) {
            for (int i = 0; i < orgColl.size(); i++) {
                long periodTypeId = PeriodHelper.getPeriodTypeId(Long.parseLong(orgColl.get(i).getDynamicObject("fbasedataid").getPkValue().toString()));
                if (!periodTypeList.contains(periodTypeId)) {
                    periodTypeList.add(periodTypeId);
                }
            }
        }
        return periodTypeList;
    }

    /**
     * Switches which range is mandatory. Time type 1 requires periods and frees the dates; any
     * other value does the reverse. An empty value does nothing, and the value must parse as an
     * integer.
     */
    private void timeTypeChange(Object propValue) {
        if (EmptyUtil.isEmpty(propValue)) {
            return;
        }

        if (1 == Integer.parseInt(propValue.toString())) {
            ((FieldEdit) this.getView().getControl("datefrom")).setMustInput(false);
            ((FieldEdit) this.getView().getControl("dateto")).setMustInput(false);
            ((FieldEdit) this.getView().getControl("periodfrom")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("periodto")).setMustInput(true);

            // In period mode the period type is shown only when the selected organizations have
            // more than one type. With a single type it stays hidden, because orgChange has
            // already filled it.
            DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue(ORG);
            List<Long> prdTypeList = getPeriodTypeList(orgColl);
            if (prdTypeList.size() > 1) {
                getView().setVisible(true, PERIODTYPE);
            }

        } else {
            ((FieldEdit) this.getView().getControl("periodfrom")).setMustInput(false);
            ((FieldEdit) this.getView().getControl("periodto")).setMustInput(false);
            // Date queries do not use a period type, so the field is hidden whatever the
            // organizations are.
            getView().setVisible(false, PERIODTYPE);

            ((FieldEdit) this.getView().getControl("datefrom")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("dateto")).setMustInput(true);
        }
    }

    /**
     * Adjusts the account fields for the chosen category. Value "1" fixes the account property to
     * one preset id, locks and hides it, and hides the bank and bank number filters. Value "2"
     * shows the bank-side filters and hides the cash account filter. Any other value shows all of
     * them.
     */
    private void categoryChange(Object propValue) {
        if (propValue.equals("1")) {
            getModel().setValue("seldimension", 1);
            getModel().setValue("accountproperty", new Object[]{"183705600155241472"});
            getView().setEnable(false, "accountproperty");
            getView().setVisible(false, "accountproperty");
            getView().setVisible(false, "bank");
            getView().setVisible(true, "filter_accountcash");
            getView().setVisible(false, "filter_bankaccountnumber");
        } else if (propValue.equals("2")) {
            getView().setEnable(true, "accountproperty");
            getModel().setValue("accountproperty", new Object[]{});
            getView().setVisible(true, "accountproperty");
            getView().setVisible(true, "bank");
            getView().setVisible(false, "filter_accountcash");
            getView().setVisible(true, "filter_bankaccountnumber");
        } else {
            getView().setEnable(true, "accountproperty");
            getModel().setValue("accountproperty", new Object[]{});
            getView().setVisible(true, "accountproperty");
            getView().setVisible(true, "bank");
            getView().setVisible(true, "filter_accountcash");
            getView().setVisible(true, "filter_accountcash");
            getView().setVisible(true, "filter_bankaccountnumber");
        }
    }


    /**
     * Clears both period ends whenever the period type is set, removed or changed, because periods
     * chosen under the old type would not fit the new one.
     */
    private void periodtypeChange(Object oldValue, Object propValue) {
        // 改变期间类型时，清空期间相关字段
        if ((oldValue == null && propValue != null)
                || (oldValue != null && propValue == null)
                || (oldValue != null && propValue != null && ((DynamicObject) oldValue).getPkValue() != ((DynamicObject) propValue).getPkValue())) {
            getModel().setValue(PERIODFROM, null);
            getModel().setValue(PERIODTO, null);
        }
    }

    /**
     * Validates the filter before the query runs: organizations, the time-type-specific range,
     * exchange rate table, report currency, and exchange rates for any selected currencies. It
     * returns false at the first failure after showing a three-second tip, and delegates to the
     * superclass only when every check passes. A null filter returns false without any message.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo != null) {
            DynamicObjectCollection org = (DynamicObjectCollection) filterInfo.getValue("org");
            if (org != null && org.size() >= 1) {
                // Time type 0 means no query mode was chosen. A value of 1 checks periods, and any
                // other value is treated as a date query.
                int timeType = filterInfo.getInt("timetype");
                if (timeType == 0) {// 查询条件，查询日期维度必填：0-空 1-期间 2-日期
                    this.getView().showTipNotification(ResManager.loadKDString("查询方式不能为空。", "CapitalSumFormRpt_15", "fi-cas-report"), 3000);
                    return false;
                } else if (timeType == 1) {// 期间
                    DynamicObject beginPeriod = filterInfo.getDynamicObject("periodfrom");
                    DynamicObject endPeriod = filterInfo.getDynamicObject("periodto");
                    if (beginPeriod == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写开始期间。", "CapitalSumFormRpt_2", "fi-cas-report"), 3000);
                        return false;
                    }

                    if (endPeriod == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("结束期间不可为空。", "CapitalSumFormRpt_3", "fi-cas-report"), 3000);
                        return false;
                    }

                    // Periods are compared by their id values: an end period whose id is smaller
                    // than the start period's id is rejected.
                    if (endPeriod.getLong("id") < beginPeriod.getLong("id")) {
                        this.getView().showTipNotification(ResManager.loadKDString("结束期间不能早于开始期间。", "CapitalSumFormRpt_4", "fi-cas-report"), 3000);
                        return false;
                    }
                } else {
                    Date beginDate = filterInfo.getDate("datefrom");
                    Date endDate = filterInfo.getDate("dateto");
                    if (beginDate == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("开始日期不能为空。", "CapitalSumFormRpt_5", "fi-cas-report"), 3000);
                        return false;
                    }

                    if (endDate == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写结束日期。", "CapitalSumFormRpt_6", "fi-cas-report"), 3000);
                        return false;
                    }

                    // The same start and end date is accepted; only a start strictly after the end
                    // fails.
                    if (beginDate.after(endDate)) {
                        this.getView().showTipNotification(ResManager.loadKDString("结束日期不能早于开始日期。", "CapitalSumFormRpt_7", "fi-cas-report"), 3000);
                        return false;
                    }
                }

                // 汇率表、币别折算
                DynamicObjectCollection currency = (DynamicObjectCollection) filterInfo.getValue("currency");// 币别
                // exratetable 汇率表
                DynamicObject exratetable = (DynamicObject) filterInfo.getValue("exratetable");
                // The exchange rate table and report currency are required even when no currency
                // filter is selected, since they are checked before the currency list is looked
                // at.
                if (exratetable == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("汇率表条件不能为空。", "CapitalSumFormRpt_9", "fi-cas-report"), 3000);
                    return false;
                }

                // calccurrency 报告币种
                DynamicObject calccurrency = (DynamicObject) filterInfo.getValue("calccurrency");
                if (calccurrency == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("报告币种条件不能为空。", "CapitalSumFormRpt_10", "fi-cas-report"), 3000);
                    return false;
                }
                // Collects the display names of selected currencies that have no rate to the
                // report currency in the chosen table. An empty currency filter skips the rate
                // lookup entirely.
                List<String> noCurList = new ArrayList<>();
                if (EmptyUtil.isNoEmpty(currency)) {
                    // try-with-resources closes the DataSet once the rate pairs have been copied
                    // into the map.
                    try (DataSet currencyDataSet = CapitalSumSet.getCurExr(exratetable.getLong("id"), calccurrency.getLong("id"))) {
                        Map<Long, Long> curRelation = new HashMap<>();
                        if (currencyDataSet != null) {
                            Iterator<Row> it = currencyDataSet.iterator();

                            Row row;
                            while (it.hasNext()) {
                                row = it.next();
                                // Each row maps a source currency (orgcurid) to its target
                                // (curid). Only the keys are used afterwards, to test whether a
                                // selected currency is covered.
                                curRelation.put(row.getLong("orgcurid"), row.getLong("curid"));
                            }
                            for (int i = 0; i < currency.size(); i++) {
                                // Example: selected currencies USD and EUR with only a USD row
                                // returned gives noCurList [EUR], so the query is blocked with a
                                // message naming EUR.
                                if (!curRelation.containsKey(currency.get(i).getLong("id"))) {
                                    noCurList.add(currency.get(i).getLocaleString("name").getLocaleValue());
                                }
                            }

                        }
                    }
                }
                // The message starts with one general sentence and then repeats the "maintain
                // rate" phrase once per missing currency name, so every gap is reported in one
                // tip.
                if (noCurList.size() > 0) {
                    String msg = ResManager.loadKDString("为了能计算数据准确，统计无误。", "CapitalSumFormRpt_11", "fi-cas-report");
                    StringBuilder strMsg = new StringBuilder(msg);
                    for (int j = 0; j < noCurList.size(); j++) {
                        strMsg.append(ResManager.loadKDString("请维护汇率表", "CapitalSumFormRpt_12", "fi-cas-report")).append(noCurList.get(j)).append(ResManager.loadKDString("汇率。", "CapitalSumFormRpt_13", "fi-cas-report"));

                    }
                    this.getView().showTipNotification(strMsg.toString(), 3000);
                    return false;
                }
                // Reached only after every check above passed.
                return super.verifyQuery(queryParam);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("“使用组织”条件不能为空。", "CapitalDayFormListPlugin_3", "fi-cas-report"), 3000);
                return false;
            }
        } else {
            // A missing filter object fails silently, with no tip.
            return false;
        }
    }

    /**
     * Reads the primary key of each row's fbasedataid object and casts it to Long. The list is
     * presized to the collection size, and a null collection is not accepted.
     */
    private List<Long> getIdList(DynamicObjectCollection coll) {
        List<Long> idList = new ArrayList<>(coll.size());
        for (int i = 0; i < coll.size(); i++) {
            idList.add((Long) coll.get(i).getDynamicObject("fbasedataid").getPkValue());
        }
        return idList;
    }

    /**
     * Prunes the generated report columns in three passes: fixed technical columns, then columns
     * for the unused time mode, then columns for the other account category. The superclass is
     * called last with the pruned list.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        ReportQueryParam queryParam = event.getQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        // Removes orgid, period and currencyid, plus periodname in date mode, from the top level
        // before the mode-specific passes run.
        this.removeColumn(event.getColumns(), filterInfo.getInt("timetype"));

        // Date mode drops the year and month summary groups and the period, unit, level, sumlevel
        // and calccurrency1 leaf columns, leaving the day columns.
        if (filterInfo.getInt("timetype") == 2) {
            List<AbstractReportColumn> columns = event.getColumns();
            // Iterating from the end lets columns be removed without shifting the entries still to
            // be visited. Entries that are not ReportColumnGroup are cast to ReportColumn, so the
            // list is expected to hold only these two kinds.
            for (int i = columns.size() - 1; i >= 0; i--) {
                if (columns.get(i) instanceof ReportColumnGroup) {
                    ReportColumnGroup column = (ReportColumnGroup) columns.get(i);
                    if ("yearstart3".equals(column.getFieldKey()) ||
                            "monthstart3".equals(column.getFieldKey()) ||
                            "debitamount3".equals(column.getFieldKey()) ||
                            "creditamount3".equals(column.getFieldKey()) ||
                            "yeardebit3".equals(column.getFieldKey()) ||
                            "yearcredit3".equals(column.getFieldKey()) ||
                            "monthbalance3".equals(column.getFieldKey())) {
                        columns.remove(columns.get(i));
                    }
                } else {
                    ReportColumn column = (ReportColumn) columns.get(i);
                    if ("period".equals(column.getFieldKey()) ||
                            "unit".equals(column.getFieldKey()) ||
                            "level".equals(column.getFieldKey()) ||
                            "sumlevel".equals(column.getFieldKey()) ||
                            "calccurrency1".equals(column.getFieldKey())) {
                        columns.remove(columns.get(i));
                    }
                }
            }
        } else {
            // Period mode keeps the year and month groups and drops the day groups, plus the unit
            // and calccurrency1 leaf columns.
            List<AbstractReportColumn> columns = event.getColumns();
            for (int i = columns.size() - 1; i >= 0; i--) {
                if (columns.get(i) instanceof ReportColumnGroup) {
                    ReportColumnGroup column = (ReportColumnGroup) columns.get(i);
                    if ("daystart3".equals(column.getFieldKey()) ||
                            "daydebitamount3".equals(column.getFieldKey()) ||
                            "daycreditamount3".equals(column.getFieldKey()) ||
                            "daybalance3".equals(column.getFieldKey())) {
                        columns.remove(columns.get(i));
                    }
                } else {
                    ReportColumn column = (ReportColumn) columns.get(i);
                    if ("unit".equals(column.getFieldKey()) ||
                            "calccurrency1".equals(column.getFieldKey())) {
                        columns.remove(columns.get(i));
                    }
                }
            }
        }

        // 账户类型，1-现金账户 2-银行账户 3-全部
        if (filterInfo.getString("category").equals("1")) { // 现金账户：移除银行账户相关列
            // Category "1" removes the bank account leaf columns such as accountbank and bankid.
            // Groups are left in place in both time modes; only the path used to test the column
            // type differs.
            List<AbstractReportColumn> columns = event.getColumns();
            for (int i = columns.size() - 1; i >= 0; i--) {
                // Time type is re-read for every column. It decides only whether the entry is
                // first cast to IBaseColumn before the ReportColumn test.
                if (filterInfo.getInt(TIMETYPE) == 1) {
                    IBaseColumn _column = (IBaseColumn) columns.get(i);
                    if (_column instanceof ReportColumn) {
                        ReportColumn column = (ReportColumn) columns.get(i);
                        if ("accountbank".equals(column.getFieldKey()) ||
                                "acctpurpose".equals(column.getFieldKey()) ||
                                "acctstyle".equals(column.getFieldKey()) ||
                                "accttype".equals(column.getFieldKey()) ||
                                "bankid".equals(column.getFieldKey())) {
                            columns.remove(columns.get(i));
                        }
                    }
                } else {
                    if (columns.get(i) instanceof ReportColumn) {
                        ReportColumn column = (ReportColumn) columns.get(i);
                        if ("accountbank".equals(column.getFieldKey()) ||
                                "acctpurpose".equals(column.getFieldKey()) ||
                                "acctstyle".equals(column.getFieldKey()) ||
                                "accttype".equals(column.getFieldKey()) ||
                                "bankid".equals(column.getFieldKey())) {
                            columns.remove(columns.get(i));
                        }
                    }
                }

            }
        } else { // 其他账户类型：移除现金账户列
            // Every category other than "1" drops the accountcash column, whether it appears as a
            // group or as a leaf.
            List<AbstractReportColumn> columns = event.getColumns();
            for (int i = columns.size() - 1; i >= 0; i--) {
                if (columns.get(i) instanceof ReportColumnGroup) {
                    ReportColumnGroup column = (ReportColumnGroup) columns.get(i);
                    if ("accountcash".equals(column.getFieldKey())) {
                        columns.remove(columns.get(i));
                    }
                } else {
                    ReportColumn column = (ReportColumn) columns.get(i);
                    // Category "3" and the remaining values remove the same accountcash leaf
                    // column; the two branches differ only in how the key is read.
                    if (filterInfo.getString("category").equals("3")) { // 全部
                        String fieldKey = column.getFieldKey();
                        if ("accountcash".equals(fieldKey)) {
                            columns.remove(columns.get(i));
                        }
                    } else {
                        if ("accountcash".equals(column.getFieldKey())) {
                            columns.remove(columns.get(i));
                        }
                    }
                }
            }
        }
        // Called after pruning, so the superclass receives the reduced column list.
        super.afterCreateColumn(event);
    }

    /**
     * 移除报表动态列
     */
    private void removeColumn(List<AbstractReportColumn> columns, int timetype) {
        // 移除组织id、期间、币别id列；按日期查询时再移除期间名称列
        Set<String> remove_fields = null;
        // These keys are matched only among top-level ReportColumn entries; columns nested in
        // groups are not searched.
        remove_fields = Sets.newHashSet("orgid", "period", "currencyid");
        for (int i = columns.size() - 1; i >= 0; i--) {
            if (columns.get(i) instanceof ReportColumn) {
                ReportColumn column = (ReportColumn) columns.get(i);
                if (remove_fields.contains(column.getFieldKey())) {
                    columns.remove(columns.get(i));
                }
                // periodname is matched ignoring case and removed only in date mode. It is checked
                // after the set test, on the same column object.
                if (timetype == 2) {
                    if ("periodname".equalsIgnoreCase(column.getFieldKey())) {
                        columns.remove(columns.get(i));
                    }
                }
            }
        }
    }

    /**
     * Field keys used by the property-change dispatch and the F7 listeners. Several methods also
     * write the same keys as string literals, so renaming a field means changing both.
     */
    private static final String PERIODTYPE = "periodtype";
    private static final String CATEGORY = "category";// 账户类型：1-现金账户 2-银行账户 3-全部
    private static final String TIMETYPE = "timetype";// 查询日期维度必填：1-期间 2-日期
    private static final String PERIODTO = "periodto";// 结束期间
    private static final String PERIODFROM = "periodfrom";// 起始期间
    private static final String DATETO = "dateto";// 结束日期
    private static final String DATEFROM = "datefrom";// 开始日期
    private static final String ORG = "org";// 使用组织

}
