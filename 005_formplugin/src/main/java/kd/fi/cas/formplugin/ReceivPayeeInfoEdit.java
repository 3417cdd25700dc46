/*
 * Drives a popup form for picking a payee, reading and writing values on the bill in its parent
 * view. When the form is created it copies every field the parent also has. It then shows either
 * the cash account or the bank account and bank fields, depending on the parent's settlement type.
 * It locks the org for certain source bill types. At registration it attaches before-lookup
 * listeners that narrow the org, bank account, cash account and bank lists, partly from parent
 * values. Changing the org or the bank account refills dependent fields, and the OK button checks
 * the org, returns five values to the parent and closes the form.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.formplugin.common.DynamicFormPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.IfmHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.recbill.IRecBillF7Filter;

/**
 * 收款人弹窗
 */
public class ReceivPayeeInfoEdit extends DynamicFormPlugin{
    /**
     * Extension point key passed to PluginProxy in setListFilterByExt; it must match the
     * IRecBillF7Filter method the extensions implement.
     */
    private static final String SDK_RECBILLF7FILTER_EXT = "kd.sdk.fi.cas.extpoint.recbill.IRecBillF7Filter.setFilterForAcctBank";
    /**
     * Account states allowed in the bank account lookup, applied only when an org is already
     * chosen.
     */
    private static String[] accountStatuses = new String[] {"normal", "freeze", "closing", "changing"};

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is listened to, and click handles only the "btnok" key.
        this.addClickListeners(new String[]{"btnok"});
        // Lookup listeners are attached here so they are in place before any lookup is opened.
        this.initF7();
    }

    private void initF7() {
        this.fillOrgF7();
        this.fillPayeeAcctBank();
        this.fillPayeeAcctCash();
        this.fillPayeeBank();

        // Lookup handling for the open org is delegated to OpenOrgHandle, which receives this
        // plugin.
        OpenOrgHandle handle = new OpenOrgHandle(this);
        handle.fillOpenOrg((BasedataEdit) this.getControl("openorg"));
    }

    private void fillOrgF7(){
        BasedataEdit orgF7 = (BasedataEdit) this.getControl("org");
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
           Set<Long> orgIdList = null;
            // When the parent was opened under the "ifm" app, the allowed orgs are the user's
            // authorised orgs intersected with the settlement center orgs. retainAll changes the
            // set returned by the helper in place.
            if ("ifm".equals(this.getView().getParentView().getFormShowParameter().getAppId())) {
                orgIdList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), "ifm", "cas_recbill", "47156aff000000ac");
                // 只展示结算中心组织
                List<Long> scOrgIds = IfmHelper.getSettleCenterOrgIds();
                orgIdList.retainAll(scOrgIds);
            } else {
                String appId = this.getView().getFormShowParameter().getAppId();
                // Otherwise this form's own app id is resolved through AppMetadataCache, falling
                // back to "cas" when it is empty, before the authorised orgs are looked up.
                if (EmptyUtil.isNotEmpty(appId)) {
                    appId = AppMetadataCache.getAppInfo(appId).getId();
                } else {
                    appId = AppMetadataCache.getAppInfo("cas").getId();
                }
                orgIdList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId, "cas_recbill", "47156aff000000ac");
            }
            // The permitted org ids reach the list form through the "range" custom parameter.
            showParameter.setCustomParam("range", orgIdList);
        });
    }

    private void fillPayeeAcctBank(){
        BasedataEdit payerAcctBankF7 = (BasedataEdit) this.getControl("accountbank");
        payerAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 银行账户不按组织隔离
            showParameter.setIsolationOrg(false);
            DynamicObject org = this.getDynamicObject("org");
            // The "virtual" parameter may be absent, so it is tested with CasHelper.isNotEmpty
            // before being unboxed in each condition below.
            Boolean virtual = (Boolean) this.getView().getFormShowParameter().getCustomParam("virtual");
            Object receivingBill = this.getView().getFormShowParameter().getCustomParam("ReceivingBill");
            ListFilterParameter parameter = showParameter.getListFilterParameter();
            // With an org, the filters are appended to the list's existing QFilters. Without one,
            // setFilter installs only the general usable-account filter.
            if (org != null) {
                showParameter.setCustomParam("org", org.getLong("id"));
                List<QFilter> filters = new ArrayList<>();
                // 按组织过滤账户
                long orgID = org.getPkValue() == null ? 0L : Long.parseLong(org.getPkValue().toString());
                QFilter accountAuthAssignFilter = AccountBankHelper.getAccountBankFilterByOrg(orgID);
                filters.add(accountAuthAssignFilter);
                // 账号状态过滤
                QFilter qFilter = new QFilter("acctstatus", "in", accountStatuses);
                filters.add(qFilter);
                // The virtual-account filter is added only when the flag is true. A false or
                // missing flag leaves both kinds of account visible.
                if (CasHelper.isNotEmpty(virtual) && virtual) {
                    // 账户表是否虚拟账户过滤,true是，false否
                    filters.add(VisibleVirtualAcctHelper.virtualOrNotAcctQf(virtual));
                }
                parameter.getQFilters().addAll(filters);
                showParameter.setCustomParam("filterTransferViewOrg", "1");
                showParameter.setUseOrgId(org.getLong("id"));
            } else {
                QFilter tQFilter = AccountBankHelper.getUsableFilter();
                if (CasHelper.isNotEmpty(virtual) && virtual) {
                    tQFilter.and(VisibleVirtualAcctHelper.virtualOrNotAcctQf(virtual));
                }
                parameter.setFilter(tQFilter);
            }

            // 转单生成时，过滤不符合币别的银行账户
            if (this.isBotpCreate()) {
                IFormView view = this.getView().getParentView();
                DynamicObject currency = (DynamicObject) view.getModel().getValue("currency");
                if (currency != null) {
                    QFilter filter = new QFilter("currency.fbasedataid.id", "=", currency.getPkValue());
                    if (CasHelper.isNotEmpty(virtual) && virtual) {
                        filter.and(VisibleVirtualAcctHelper.virtualOrNotAcctQf(virtual));
                    }
                    parameter.getQFilters().add(filter);
                }
            }

            // Only the presence of the "ReceivingBill" parameter matters; its value is not read.
            if (null != receivingBill) {
                // 引入结算中心账户查询设置，同时根据账户id进行过滤，剔除结算中心账户过滤收款银行账户
                DynamicObject[] ifmSetCenters = BusinessDataServiceHelper.load("ifm_settcentersetting", "settlecenter", new QFilter[]{new QFilter("usestatus", "=", "1")});
                // 获取结算中心
                List<Object> CenterIds = Stream.of(ifmSetCenters).map(v -> v.get("settlecenter.id")).collect(Collectors.toList());
                // 再用结算中心去内部账户查询账户
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("ifm_inneracct", "id", new QFilter[]{new QFilter("finorg.id", "in", CenterIds)});
                // These are the inner accounts of every settlement center whose setting has
                // usestatus "1". Bank accounts linked to them are excluded from the lookup.
                List<Object> innerAcctIds = Stream.of(dynamicObjects).map(v -> v.get("id")).collect(Collectors.toList());
                QFilter filter = new QFilter("inneracct.id", "not in", innerAcctIds);
                parameter.getQFilters().add(filter);
            }

            // 钱包转账，默认过滤电子钱包账户
            String filterIsElec = "0";

            IDataModel parentModel = this.getView().getParentView().getModel();

            // Parents without a businesstype property skip this check and keep the default "0".
            if (parentModel.getDataEntity().containsProperty("businesstype")) {
                DynamicObject settleType = (DynamicObject)parentModel.getValue("settletype");
                boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
                String businessType = (String)parentModel.getValue("businesstype");
                boolean isWalletTransfer = PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType);
                if (isDcep && isWalletTransfer) {
                    filterIsElec = "1";
                }
            }

            parameter.getQFilters().add(new QFilter("iselecpayment", "=", filterIsElec));

            // The settlement type filter is applied only when the parent model defines settletype.
            IDataEntityProperty settletypeProp = parentModel.getProperty("settletype");
            if (settletypeProp != null) {
                DynamicObject settleType = (DynamicObject) parentModel.getValue("settletype");
                AccountBankHelper.addSettleTypeFilter(parameter, settleType);
            }

            // Extensions run last, so they see and can change every filter added above.
            setListFilterByExt(parameter);
        });
    }

    // 收款账户（现金）
    private void fillPayeeAcctCash(){
        BasedataEdit payeeAcctCashF7 = (BasedataEdit) this.getControl("accountcash");
        payeeAcctCashF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The cash account list is limited to usable accounts of the org currently chosen on
            // this form.
            LspWapper lspWapper = new LspWapper(beforeF7SelectEvent);
            lspWapper.setFilters(AccountCashHelper.getUsableAccountFilter(getPk("org")));
        });
    }

    private void fillPayeeBank(){
        BasedataEdit payerbankF7 = (BasedataEdit) this.getControl("payeebank");
        payerbankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Only enabled banks are listed. setFilter replaces any filter already on the
            // parameter.
            QFilter qFilter = new QFilter("enable", "=", "1");
            // 银行不按组织隔离
            showParameter.setIsolationOrg(false);
            ListFilterParameter filterParameter = showParameter.getListFilterParameter();
            filterParameter.setFilter(qFilter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();

        IDataModel model = this.getModel();
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        // Fields are copied by matching property name, and names the parent does not have are
        // skipped. For example, if both have "org", the parent's org is preset here.
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            if (parentModel.getProperty(propName) != null) {
                this.setValue(propName, parentModel.getValue(propName));
            }
        }

        // Without a settletype property on the parent, both account groups keep their default
        // visibility and no cash account is defaulted.
        IDataEntityProperty settletypeProp = parentModel.getProperty("settletype");
        if (settletypeProp != null) {
            DynamicObject settleType = (DynamicObject) parentModel.getValue("settletype");
            boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
            // 现金：收款账户（现金）
            this.getView().setVisible(isCash, new String[]{"accountcash"});
            // 非现金：收款银行、收款账号
            this.getView().setVisible(!isCash, new String[]{"accountbank", "payeebank"});

            if (isCash) {
                Object accountcash = parentModel.getValue("accountcash");
                // The parent's cash account is kept if it has one. Otherwise the default payee
                // cash account of the copied org is used.
                this.setValue("accountcash", accountcash == null? AccountCashHelper.getDefaultAccountcash(this.getPk("org"), "payee") : accountcash);
            }
        }

        IDataEntityProperty sourcebilltypeProp = parentModel.getProperty("sourcebilltype");
        if (sourcebilltypeProp != null) {
            String sourceBillType = (String) parentModel.getValue("sourcebilltype");
            // For bills whose source is one of these four bill types, the org copied from the
            // parent cannot be changed.
            if ("ar_finarbill".equals(sourceBillType) || "sm_salorder".equals(sourceBillType)
                    || "fca_transdownbill".equals(sourceBillType) || "lc_present".equals(sourceBillType)) {
                // 来源于这些单据时不可修改组织
                this.getView().setEnable(false, new String[]{"org"});
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is examined. The early return compares
        // references, so it fires when both values are null or are the same object.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if (newValue == oldValue) {
            return;
        }

        switch (key) {
            // 收款人
            case "org": {
                // The new org resets the default account first, and then OpenOrgHandle sets the
                // open org.
                orgF7Changed((DynamicObject) newValue);
                OpenOrgHandle handle = new OpenOrgHandle(this);
                handle.setOpenOrg();
                break;
            }
             // 收款账号
            case "accountbank": {
                payerAcctBankF7Changed((DynamicObject) newValue);
                DynamicObject openOrg = (DynamicObject) this.getModel().getValue("openorg");
                // An open org that is already filled is left untouched when the bank account
                // changes; it is set only when empty.
                if (openOrg == null) {
                    OpenOrgHandle handle = new OpenOrgHandle(this);
                    handle.setOpenOrg();
                }
                break;
            }
            default:
                break;
        }
    }

    private void orgF7Changed(DynamicObject org) {
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        IDataEntityProperty settletypeProp = parentModel.getProperty("settletype");
        if (settletypeProp == null) {
            return;
        }
        DynamicObject settleType = (DynamicObject) parentModel.getValue("settletype");
        boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
        if (isCash) {
            // The default cash account is looked up with the org primary key read back from this
            // form's model, not from the org argument.
            this.setValue("accountcash", AccountCashHelper.getDefaultAccountcash(this.getPk("org"), "payee"));
        } else {
            // 银行账户默认收款账户
            DynamicObject defaultRecAccount = null;
            if (org != null) {
                QFilter orgIdFilter = new QFilter("createorg", "in", org.getPkValue());
                QFilter statusFilter = new QFilter("acctstatus", "=", "normal");
                orgIdFilter.and(statusFilter);
                // The default receiving account comes from the org's primary key. If the org is
                // null, accountbank is set to null and is cleared.
                defaultRecAccount = AccountBankHelper.getDefaultRecAccount((Long) org.getPkValue());
            }
            this.setValue("accountbank", defaultRecAccount);
        }
    }

    private void payerAcctBankF7Changed(DynamicObject payerAcctBank) {
        if (payerAcctBank != null) {
            // The payee bank always follows the chosen bank account's "bank" value and is cleared
            // when the account is cleared.
            this.setValue("payeebank", payerAcctBank.get("bank"));
        } else {
            this.setValue("payeebank",null);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "btnok":
                // Confirming is blocked with an error notification while the payee org is empty,
                // so the parent never receives a result without an org.
                if (CasHelper.isEmpty(this.getModel().getValue("org"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("收款人不能为空。", "ReceivPayeeInfoEdit_0", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                btnOk();
                break;
            default:
                break;
        }
    }

    private void btnOk() {
        // Keys match the field names of this form, so the parent can read each returned value by
        // field name. Empty fields are returned as null.
        Map<String, Object> resultMap = new HashMap<>();
        IDataModel model = this.getModel();
        resultMap.put("org", model.getValue("org"));
        resultMap.put("accountbank", model.getValue("accountbank"));
        resultMap.put("accountcash", model.getValue("accountcash"));
        resultMap.put("payeebank", model.getValue("payeebank"));
        resultMap.put("openorg", model.getValue("openorg"));
        // Data is handed back before the view is closed.
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }

    private void setListFilterByExt(ListFilterParameter listFilterParameter) {
        PluginProxy<IRecBillF7Filter> pluginProxy = PluginProxy.create(IRecBillF7Filter.class, SDK_RECBILLF7FILTER_EXT);
        // Each extension gets the same ListFilterParameter and may add to or change its filters in
        // place. The null return value is not used.
        pluginProxy.callReplace(extension -> {
            //构建参数
            Map<String, Object> paramMap = new HashMap<>();
            IFormView view = ReceivPayeeInfoEdit.this.getView().getParentView();
            IDataModel model = view.getModel();
            // Extensions receive the conversion flag and the parent bill's model, under the keys
            // "isBotpCreate" and "recBill".
            paramMap.put("isBotpCreate", isBotpCreate());
            paramMap.put("recBill", model);
            extension.setFilterForAcctBank(listFilterParameter, paramMap);
            return null;
        });
    }
}
