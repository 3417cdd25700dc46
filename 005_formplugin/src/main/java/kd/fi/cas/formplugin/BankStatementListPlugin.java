/*
 * Runs the bank statement list page: it sets default organization and date filters, narrows F7
 * lookups to the chosen organizations, checks permissions and selected rows before operations, and
 * opens related forms from toolbar items. Most flows go through callbacks. An item click or
 * operation opens a confirm box or a form, confirmCallBack turns the answer into the next form,
 * and closedCallBack refreshes the list based on the action id given when that form was opened.
 * State is shared through the page cache, which holds the selected organization ids read for F7
 * filtering and the default organization id written at init, and through the list control
 * "billlistap".
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.formplugin.common.CasCommonFilterListPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * List plugin for bank statements, built on the shared filter list plugin, which supplies the
 * cached organization list and the account loading hooks overridden here.
 */
public class BankStatementListPlugin extends CasCommonFilterListPlugin {
    /**
     * Toolbar item key that itemClick matches to open the statement download dialog.
     */
    private static final String DOWNLOAD = "download";
    /**
     * Primary key of the preset import scheme record that the "setimportscheme" operation opens
     * directly.
     */
    public static final String PRESETSCHEMEID = "1655930839483220992";

    /**
     * Names the account entity the parent uses for account lookups; getAcctsShowByOrg branches on
     * this value, so with "bd_accountbanks" the bank account branch always runs.
     */
    @Override
    protected String getAcctEntity() {
        return "bd_accountbanks";
    }

    /**
     * Sets filter defaults when the list opens: first the default organization, then, if the list
     * was opened from a track, values taken from the show parameters that override the common
     * columns.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // The organization is chosen by getDefalutOrgId for this permission item; when no
        // organization qualifies the result is null and the org filter keeps whatever default the
        // parent set.
        Long defalutOrgId = getDefalutOrgId("47150e89000000ac");
        if (defalutOrgId != null) {
            FilterColumn orgFilter = args.getFilterColumn("org.id");
            orgFilter.setDefaultValue(String.valueOf(defalutOrgId));
            this.getView().getPageCache().put("defaultOrgID", String.valueOf(defalutOrgId)); // 缓存id值
        }
        if (isTrack()) {
            // insert trackinfo to filter
            // 1. selectedOrg
            // 2. accountbank
            // 3. date(yyyy-mm-dd,yyyy-mm-dd)
            // 4. Currency
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Track values are applied after the default organization above, so for the common org
            // column the track organization wins; the trackOrg parameter must be present because
            // toString is called on it directly.
            for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
                if ("org.id".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue(formShowParameter.getCustomParam("trackOrg").toString()); //组织
                } else if ("accountbank.id".equals(filterColumn.getFieldName())) {
                    // Account and currency are reset to blank so a track opening is not narrowed
                    // by an earlier account or currency choice; only the organization and the
                    // bizdate range carry over.
                    filterColumn.setDefaultValues(new Object[]{""});    //银行账号
                } else if ("bizdate".equals(filterColumn.getFieldName())) {
                    String startDate = (String) formShowParameter.getCustomParam("trackStartDate");
                    String endDate = (String) formShowParameter.getCustomParam("trackEndDate");
                    // The bizdate column takes a two-element range, start first and end second,
                    // read as strings from the track parameters.
                    filterColumn.setDefaultValues(new Object[]{startDate, endDate});   //业务日期
                } else if ("currency.id".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue(""); //币别
                }
            }
        }
    }

    @Override
    protected void cacheFirstSelectedOrg(FilterContainerInitArgs args) {
        super.cacheFirstSelectedOrg(args);
    }

    /**
     * F7过滤
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Only lookups on bank or cash accounts are narrowed by organization here; the
        // virtual-account exclusion at the end applies to every field whose name starts with
        // "accountbank", whatever entity it refers to.
        String refEntityId = args.getRefEntityId();
        String fieldName = args.getFieldName();
        if ("bd_accountbanks".equals(refEntityId)
                || "cas_accountcash".equals(refEntityId)) {
            //根据选择的组织
            String orgIdsStr = this.getPageCache().get("selectedOrgIdList");
            // A cached value of a JSON list holding just one empty string counts as "no
            // organization selected", the same as no cache entry, and falls through to the
            // authorized-organization branch.
            if (orgIdsStr != null && !"[\"\"]".equals(orgIdsStr)) {
                // Example: a cached value of ["101","102"] becomes the Long list [101, 102], which
                // then drives either the use-authorization filter or an "org in" filter.
                List<Object> orgIds = (List) SerializationUtils.fromJsonString(orgIdsStr, List.class);

                List<Long> orgIdList = orgIds.stream().map(orgId -> {
                    return Long.parseLong(orgId.toString());
                }).collect(Collectors.toList());

                //银行户口字段过滤
                if (StringUtils.startsWith(fieldName, "accountbank")) {
                    // For account fields the existing filter list is replaced, not extended, by
                    // the use-authorization filter for the selected organizations.
                    List<QFilter> qFilterList = new ArrayList(10);
                    //银行账号过滤，使用权过滤
                    qFilterList.add(AccountBankHelper.getUseAuthAccountBankFilterByOrg(orgIdList));

                    // This replacement runs before the virtual-account filter is added below, so
                    // that filter is kept; reversing the order would drop it.
                    args.setQfilters(qFilterList);
                } else {
                    //其他字段按所选组织过滤
                    args.getQfilters().add(new QFilter("org", "in", orgIdList));
                }
            } else {
                // With no usable selection, lookups are limited to bank organizations the current
                // user is authorized for in this list's bill form.
                ListShowParameter listParam = (ListShowParameter) this.getView().getFormShowParameter();
                // The app id comes from the view when set and is resolved through app metadata;
                // otherwise the "cas" app is used.
                String appId = this.getView().getFormShowParameter().getAppId();
                if(EmptyUtil.isNotEmpty(appId)){
                    appId = AppMetadataCache.getAppInfo(appId).getId();
                } else {
                    appId = AppMetadataCache.getAppInfo("cas").getId();
                }

                List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId, listParam.getBillFormId(), "47150e89000000ac");
                args.getQfilters().add(new QFilter("org", "in", orgIds));
            }
        }

        // 银行账号字段过滤，过滤虚拟银行账号
        if (StringUtils.startsWith(fieldName, "accountbank")) {
            // Added after any replacement above, so virtual bank accounts are excluded from every
            // account-field lookup, with or without a selected organization.
            args.getQfilters().add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        }
    }

    /**
     * Loads the accounts available for the selected organizations, with their currency fields, for
     * the parent's account display.
     */
    @Override
    protected DynamicObject[] getAcctsShowByOrg(List<Object> selectedOrgIdList) {
        DynamicObject[] acctsShow = null;
        if ("cas_accountcash".equals(this.getAcctEntity())) {
            //现金过滤
            acctsShow = BusinessDataServiceHelper.load(this.getAcctEntity(), "id,name,number,isbycurrency,defaultcurrency.id,defaultcurrency.name,currency.fbasedataid.*", new QFilter[]{new QFilter("org", "in", selectedOrgIdList)});
        } else {
            // Each selected org id, blanks left out, must be numeric text; it is converted to Long
            // for the helper filters.
            List<Long> orgPks = selectedOrgIdList.stream().filter(EmptyUtil::isNoEmpty).map(orgId -> {
                return Long.parseLong(orgId.toString());
            }).collect(Collectors.toList());


            // Starts from the create-organization filter; for bank accounts this is replaced
            // below, so it is only used when the entity is neither cash nor bank accounts.
            QFilter[] accountFilter = AccountBankHelper.getCreateOrgAccountFilter(orgPks);

            if ("bd_accountbanks".equals(this.getAcctEntity())) {
                // 银行账号按使用组织的使用权过滤，并排除虚拟银行账号
                ArrayList<QFilter> qFilterArrayList = new ArrayList(2);
                // The result has the use-authorization filter for the organizations plus the
                // virtual-account exclusion, matching the rules used for F7 lookups on account
                // fields.
                Collections.addAll(qFilterArrayList, AccountBankHelper.getUseAuthAccountBankFilterByOrg(orgPks));
                qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                accountFilter = qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);
            }

            acctsShow = BusinessDataServiceHelper.load(this.getAcctEntity(), "id,name,number,ismulcurrency,defaultcurrency.id,defaultcurrency.name,currency.fbasedataid.*", accountFilter);
        }
        return acctsShow;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The parent handles the click first; the branches below only add behavior for the three
        // keys they match.
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (DOWNLOAD.equals(key)) {
            //下载银行对账单
            this.showDownloadView();
        } else if ("introduce".equals(key)) {
            // 手工导入
            // 有警告消息需要您确认，是否继续？
            // 为避免数据重复，系统建议您在“银企互联>离线明细导入”功能中导入交易明细信息后，
            // 再通过“下载”功能获取银行对账单信息。
            // 点“是”跳转“离线明细导入”页面，点“否”跳转“数据导入”页面。

            this.getView().showConfirm(
                    ResManager.loadKDString("有警告消息需要您确认，是否继续？", "BankStatementListPlugin_3", "fi-cas-formplugin", new Object[0])
                    , ResManager.loadKDString("为避免数据重复，系统建议您在“银企互联>离线明细导入”功能中导入交易明细信息后，再通过“下载”功能获取银行对账单信息。"
                            + "点“是”跳转“离线明细导入”页面，点“否”跳转“数据导入”页面。"
                            , "BankStatementListPlugin_2", "fi-cas-formplugin", new Object[0]),
                    MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener(
                            "CONFIRM_ INTRODUCE_CALLBACK", this));
        } else if ("importLog".equals(key)) {
            // The import-log permission is checked against the current login organization, not
            // against the organizations selected in the filter.
            long orgId = RequestContext.get().getOrgId();
            boolean hasPerm = PermissionHelper.checkCurrentUserPermission(orgId, "cas_bankstatement", "4COPGJV1BJHR");
            if (!hasPerm) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“银行对账单”的“导入银行对账单”权限，请联系管理员。", "BankStatementImportEdit_17", "fi-cas-formplugin", new Object[0]));
                return;
            }

            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setHasRight(true);
            listShowParameter.setBillFormId("cas_bankstatement_imlog");
            List<QFilter> qFilters = new ArrayList<>();
            // An "id != 0" filter limits the import log list to records whose id is not zero; the
            // list opens read-only in a new main tab.
            qFilters.add(new QFilter("id", "!=", 0));
            listShowParameter.getListFilterParameter().setQFilters(qFilters);
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 下载银行对账单
     */
    private void showDownloadView() {
        // A null organization means the user has no authorized organization for this permission
        // item; getDefalutOrgId has already shown the error, so this returns without opening
        // anything.
        Long defalutOrgId = this.getDefalutOrgId("4730fc9f000007ae");
        if (defalutOrgId == null) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_downbankstate");
        showParameter.getCustomParams().put("defaultorg", defalutOrgId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback is tied to the list control with action id "listoperation"; the
        // dialog receives the default organization through the "defaultorg" custom parameter.
        CloseCallBack callBack = new CloseCallBack(this, "listoperation");
        callBack.setControlKey("billlistap");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 操作前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Validates or redirects three operations. For "modifynew" it can cancel the operation;
        // the other two open forms without cancelling.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("modifynew".equals(operateKey)) {
            //修改
            //校验银行对账单
            BillList list = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // Example: if no rows are selected, pkSet is empty, the query finds nothing, both id
            // sets stay empty and no error is raised, so the operation goes on.
            Set<Object> pkSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            DynamicObjectCollection statements = QueryServiceHelper.query("cas_bankstatement", "id, ischeck, source, accountbank, currency,org,bizdate,period", new QFilter[]{new QFilter("id", "in", pkSet)});
            // Account and currency ids are collected for every statement, even after an error, so
            // the same-account and same-currency rule below still sees all selected rows.
            Set<Long> accountIds = new HashSet<>(statements.size());
            Set<Long> currencyIds = new HashSet<>(statements.size());
            boolean isError = false;
            StringBuilder sb = new StringBuilder();
            for (DynamicObject bankStatement : statements) {
                Long accountbank = DynamicObjectHelper.getPk(bankStatement, "accountbank");
                Long currency = DynamicObjectHelper.getPk(bankStatement, "currency");
                accountIds.add(accountbank);
                currencyIds.add(currency);
                // Once one statement fails, later ones skip checkModifyProps, so the messages in
                // sb come only from the first failing statement.
                if (isError) {
                    // 遍历一个错误之后，后续的就不再重复做无用的判断，节省性能
                    continue;
                }
                //数据来源仅限为“手工导入”、“手工新增”
                //未整单对账、部分对账
                //【银行流水】“银行账号”+“业务日期”+”币别 相同的数据 本次修改后“年初余额（期间余额）”保持相同
                isError = checkModifyProps(isError, sb, bankStatement, accountbank, currency);
            }
            StringBuilder errorMsg = new StringBuilder();
            // 修改的账户不同
            if (accountIds.size() > 1 || currencyIds.size() > 1) {
                errorMsg.append(ResManager.loadKDString("只允许修改相同账号、相同币种的银行对账单数据。", "BankStatementListPlugin_7", "fi-cas-formplugin", new Object[0])).append("\n");
            }
            // 账户不满足修改条件
            if (EmptyUtil.isNotEmpty(sb.toString())) {
                errorMsg.append(sb);
            }
            if (EmptyUtil.isNotEmpty(errorMsg.toString())) {
                this.getView().showErrorNotification(errorMsg.toString());
                // Cancelling here means afterDoOperation sees no successful keys for "modifynew"
                // and the edit form does not open.
                args.setCancel(true);
            }
        } else if ("setimportscheme".equals(operateKey)) {
            //导入方案
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("cas_bankstaimpsche");

            //权限过滤，查看权限才能打开预设方案，修改权限才能修改预设方案
            long orgId = RequestContext.get().getOrgId();
            // Without view permission an error is shown and the method returns before the scheme
            // form opens.
            boolean hasPerm = PermissionHelper.checkCurrentUserPermission(orgId, "cas_bankstaimpsche", "47150e89000000ac");
            if (!hasPerm) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有“银行对账单导入方案”的“查看”权限。", "BankStatementListPlugin_12", "fi-cas-formplugin", new Object[0]));
                return;
            }

            // Edit permission decides whether the preset scheme opens editable or read-only; both
            // bill status and page status are set to match.
            hasPerm = PermissionHelper.checkCurrentUserPermission(orgId, "cas_bankstaimpsche", "4715a0df000000ac");
            if (hasPerm) {
                billShowParameter.setBillStatus(BillOperationStatus.EDIT);
                billShowParameter.setStatus(OperationStatus.EDIT);
            } else {
                billShowParameter.setBillStatus(BillOperationStatus.VIEW);
                billShowParameter.setStatus(OperationStatus.VIEW);
            }
            billShowParameter.setPkId(PRESETSCHEMEID);

            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The close callback reuses action id "barnew", so closing the scheme form with return
            // data refreshes the list and shows the save-success message.
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "barnew"));
            this.getView().showForm(billShowParameter);
        } else if ("importbankstatement".equals(operateKey)) {
            //导入银行账单
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("cas_bankstatementimp");
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setCaption(ResManager.loadKDString(
                    "请导入银行对账单",
                    "BankStatementListPlugin_5", "fi-cas-formplugin", new Object[0]));
            // Opens the import form in a new main tab with action id "cas_bankstatementimp" for
            // its close callback.
            CloseCallBack closeCallBack = new CloseCallBack(this, "cas_bankstatementimp");
            fsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(fsp);
        }
    }

    /**
     * 判断银行对账单修改的业务入参是否正确
     *
     * @param isError       是否已经错误
     * @param sb            校验错误信息
     * @param bankStatement 银行对账单
     * @param accountbank   银行账号
     * @param currency      币别
     * @return 校验结果
     */
    private boolean checkModifyProps(boolean isError, StringBuilder sb, DynamicObject bankStatement,
                                     Long accountbank, Long currency) {
        // 只允许修改“手工导入”、“手工新增”数据源类型的数据
        String source = bankStatement.getString("source");
        // The source code must be exactly "3" or "4"; any other value, including null, adds the
        // source message.
        if (!Arrays.asList("3", "4").contains(source)) {
            isError = true;
            sb.append(ResManager
                    .loadKDString("只允许修改来源为“手工导入”或“手工新增”的银行对账单数据。",
                            "BankStatementListPlugin_8", "fi-cas-formplugin", new Object[0]))
                    .append("\n");
        }
        // 只允许修改未整单对账数据
        boolean isCheck = bankStatement.getBoolean("ischeck");
        // A statement already checked off fails; this check is independent of the source check, so
        // one statement can add up to three messages.
        if (isCheck) {
            isError = true;
            sb.append(ResManager.loadKDString("只允许修改未勾对的银行对账单数据。", "BankStatementListPlugin_9", "fi-cas-formplugin", new Object[0]))
                    .append("\n");

        }
        // 【银行流水】“银行账号”+“业务日期”+”币别 相同的数据 本次修改后期初余额（期间余额）保持相同
        Long org = DynamicObjectHelper.getPk(bankStatement, "org");
        Date bizDate = bankStatement.getDate("bizdate");
        // The balance check uses the statement's organization, account, currency and bizdate; any
        // non-empty message it returns counts as a failure and is appended as is.
        String errorMessage = AccountBankHelper.checkBalanceAdjustOfStatement(org, accountbank, currency, bizDate,
                false, true);
        if (EmptyUtil.isNotEmpty(errorMessage)) {
            isError = true;
            sb.append(errorMessage).append("\n");
        }
        return isError;
    }

    /**
     * 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Reacts after an operation has run. The "barnew" prompt here and the "introduce" prompt
        // in itemClick use different callback ids, so confirmCallBack routes them separately.
        OperationResult operationResult = args.getOperationResult();

        switch (args.getOperateKey()) {
            // The confirm box offers Yes, No and Cancel; confirmCallBack handles Yes and No for
            // "CONFIRM_ADD_CALLBACK", and Cancel opens nothing.
            case "barnew":
                //银行对账单手工新增、手工导入弹出提示
                this.getView().showConfirm(
                        ResManager.loadKDString("有警告消息需要您确认，是否继续？", "BankStatementListPlugin_3", "fi-cas-formplugin", new Object[0])
                        , ResManager.loadKDString("为避免数据重复，系统建议您在“银企互联>离线明细导入”功能中导入交易明细信息后，再通过“下载”功能获取银行对账单信息。"
                                + "点“是”跳转“离线明细导入”页面，点“否”跳转“银行对账单手工新增”页面。"
                                , "BankStatementListPlugin_1", "fi-cas-formplugin", new Object[0]),
                        MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener(
                                "CONFIRM_ADD_CALLBACK", this));
                break;
            //银行对账单-修改
            case "modifynew":
                // The edit form opens only when the operation succeeded and returned at least one
                // key; those keys are passed as "selectids" along with the "isModify" flag.
                if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                    //打开手工新增页面
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("cas_bankstatement_manual");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.getCustomParams().put("isModify", true);
                    showParameter.setCaption(ResManager.loadKDString("银行对账单（修改）", "BankStatementListPlugin_6", "fi-cas-formplugin", new Object[0]));
                    showParameter.getCustomParams().put("selectids", operationResult.getSuccessPkIds());
                    showParameter.setCloseCallBack(new CloseCallBack(this, "modifynew"));
                    this.getView().showForm(showParameter);
                }
                break;
            case "updatedata":
                if (operationResult.isSuccess()) {
                    // A successful "updatedata" reloads the list through the standard refresh
                    // operation.
                    this.getView().invokeOperation("refresh");
                }
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles closed child forms by the action id set when each was opened.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "modifynew":
                String msg = ResManager.loadKDString("修改成功", "BankStatementManualEdit_22", "fi-cas-formplugin", new Object[0]);
                refreshAndShowMsg(closedCallBackEvent, msg);
                break;
            case "cas_importstart_extend":
                BillList billList = (BillList) getControl("billlistap");
                if (billList != null) {
                    // The import start form's close always refreshes the list, whether or not data
                    // was returned; the control lookup is null-checked first.
                    billList.refresh();
                }
                break;
            case "barnew":
                msg = ResManager.loadKDString("保存成功", "BankStatementManualEdit_11", "fi-cas-formplugin", new Object[0]);
                refreshAndShowMsg(closedCallBackEvent, msg);
                break;
        }
    }

    /**
     * @description 每次交互完要刷新，并显示提示信息
     */
    private void refreshAndShowMsg(ClosedCallBackEvent closedCallBackEvent, String msg) {
        // Returned data decides the outcome. If it is null, for example when the child form closes
        // without returning anything, the list is not refreshed and no message is shown.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null) {
            BillList billList = (BillList) getControl("billlistap");
            billList.refreshData();
            this.getView().showSuccessNotification(msg);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Maps Yes or No on the two confirm boxes to the next form. Each id must match the string
        // given when its box was opened, including the space inside "CONFIRM_ INTRODUCE_CALLBACK".
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();

        if (MessageBoxResult.Yes == res && id.equals("CONFIRM_ADD_CALLBACK")) {
            // 离线明细导入
            ListShowParameter sp = new ListShowParameter();
            // For both confirm ids, Yes opens the offline detail import list in add-new mode with
            // action id "barnew", so closing it with data refreshes the list.
            sp.setBillFormId("bei_betransdetail_imp");
            sp.setStatus(OperationStatus.ADDNEW);
            sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            sp.setCloseCallBack(new CloseCallBack(this, "barnew"));
            this.getView().showForm(sp);

        } else if (MessageBoxResult.No == res && id.equals("CONFIRM_ADD_CALLBACK")) {
            // 手工新增
            BillShowParameter showParameter = new BillShowParameter();
            // No on the add prompt opens the manual entry form, also under "barnew", which shows
            // the save-success message after a close that returns data.
            showParameter.setFormId("cas_bankstatement_manual");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCloseCallBack(new CloseCallBack(this, "barnew"));
            this.getView().showForm(showParameter);
        }

        if (MessageBoxResult.Yes == res && id.equals("CONFIRM_ INTRODUCE_CALLBACK")) {
            // 离线明细导入
            ListShowParameter sp = new ListShowParameter();
            sp.setBillFormId("bei_betransdetail_imp");
            sp.setStatus(OperationStatus.ADDNEW);
            sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            sp.setCloseCallBack(new CloseCallBack(this, "barnew"));
            this.getView().showForm(sp);
        } else if (MessageBoxResult.No == res && id.equals("CONFIRM_ INTRODUCE_CALLBACK")) {
            // 点击数据导入跳转

            FormShowParameter showParameter = new FormShowParameter();
            // The generic import start form runs in the "cas" app. It receives the current view's
            // app id for service and rights checks, the target bill form, a localized list name
            // and the import plugin class to use.
            showParameter.setAppId("cas");
            showParameter.getCustomParams().put("ServiceAppId", this.getView().getFormShowParameter().getAppId());
            showParameter.getCustomParams().put("CheckRightAppId", this.getView().getFormShowParameter().getAppId());
            showParameter.getCustomParams().put("BillFormId", "cas_bankstatement");
            showParameter.getCustomParams().put("ListName", ResManager.loadKDString("银行对账单", "BankStatementListPlugin_4", "fi-cas-formplugin", new Object[0]));
            showParameter.getCustomParams().put("ImportPlugin", "kd.fi.cas.formplugin.importplugin.BankStatementImportNewPlugin");
            showParameter.setFormId("cas_importstart_extend");
            // The "cas_importstart_extend" action id makes closedCallBack refresh the list once
            // the modal import form closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, "cas_importstart_extend"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * @param permissionItem 菜单权限点
     * @return 默认组织id，没有可用组织时为null
     * @description 获取默认的组织
     */
    private Long getDefalutOrgId(String permissionItem) {
        // Returns the default organization for a permission item: the first cached filter
        // organization the user is authorized for, otherwise the login organization if authorized,
        // otherwise any authorized organization.
        String appId = this.getView().getFormShowParameter().getAppId();
        if(EmptyUtil.isNotEmpty(appId)){
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }

        Set<Long> orgIds = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId, "cas_bankstatement", permissionItem);
        Long defaultOrgId = null;
        // No authorized organization gives null. The error is shown only for the download
        // permission item, because the filter-init caller just skips setting a default.
        if (orgIds.size() == 0) {
            if ("4730fc9f000007ae".equals(permissionItem)) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有设置好的资金组织，无法下载银行对账单。", "BankStatementListPlugin_0", "fi-cas-formplugin", new Object[0]));
            }
        } else {
            List<Object> cachedOrgList = this.getCachedOrgList();

            if (cachedOrgList != null) {
                // Example: a cached list ["", "200", "100"] with authorized {100, 300} skips the
                // blank, rejects 200 and picks 100; non-blank entries must be numeric text.
                for (int i = 0; i < cachedOrgList.size(); i++) {
                    String orgStr = cachedOrgList.get(i).toString().trim();
                    if (!orgStr.isEmpty()) {
                        Long id = Long.valueOf(orgStr);
                        if (orgIds.contains(id)) {
                            defaultOrgId = id;
                            break;
                        }
                    }
                }
            }

            if (defaultOrgId == null) {
                Long loginOrgId = RequestContext.get().getOrgId();
                if (orgIds.contains(loginOrgId)) {
                    defaultOrgId = loginOrgId;
                } else {
                    // This takes whichever id the set yields first, so which fallback organization
                    // is chosen depends on the set's iteration order.
                    defaultOrgId = (Long) orgIds.toArray()[0];
                }
            }

        }
        return defaultOrgId;
    }

    // 判断是否从轨迹中打开
    public boolean isTrack() {
        // A list counts as opened from a track only when the "isTrack" custom parameter is present
        // and true; a missing or empty value gives false.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isTrack = formShowParameter.getCustomParam("isTrack");
        return (EmptyUtil.isEmpty(isTrack)) ? false : (Boolean) isTrack;
    }
}
