/*
 * Implements a child dialog where the user picks the payer for a payment: the paying org, bank or
 * cash account, bank, opening org and digital-wallet institution fields. On creation it copies
 * same-named fields from the parent bill's model and uses the parent's settlement type and
 * business type to decide which account fields are shown or enabled. F7 listeners registered at
 * startup build the account lookups from the chosen org and the parent's currency, settlement type
 * and business type. Changing the org or bank account refills dependent fields. The OK button
 * checks that an org is chosen, then returns the fields to the parent as a map and closes.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.formplugin.common.DynamicFormPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DcepConverHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款人信息编辑表单插件
 */
public class PayerInfoEdit extends DynamicFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button's click is handled in click, which reads the control key in lower case, so
        // the key here must match that case.
        this.addClickListeners("btnok");
        // Lookup listeners are attached here, during listener registration, so they are in place
        // before the user can open any lookup.
        initF7();
    }

    /**
     * 初始化F7过滤
     */
    private void initF7() {
        fillOrgF7();
        fillPayerAcctBank();
        fillPayerAcctCash();
        fillPayerBank();
        new OpenOrgHandle(this).fillOpenOrg(getControl("openorg"));
    }

    private void fillOrgF7() {
        BasedataEdit orgF7 = this.getControl("org");
        // The org lookup is limited to the bank orgs the current user is authorised for, based on
        // the app of this dialog, the cas_paybill entity and a fixed string argument. When that
        // set is empty, no range is set and the lookup is not limited this way.
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            String appId = getView().getFormShowParameter().getAppId();
            Set<Long> orgList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId, "cas_paybill", "47156aff000000ac");
            if (orgList.size() > 0) {
                showParameter.setCustomParam("range", new ArrayList<>(orgList));
            }
        });
    }

    private void fillPayerAcctBank() {
        BasedataEdit payerAcctBankF7 = this.getControl("payeracctbank");
        payerAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Org isolation is turned off, so the lookup is limited only by the filters built
            // below.
            showParameter.setIsolationOrg(false);
            DynamicObject org = getDynamicObject("org");
            Boolean virtual = (Boolean)getView().getFormShowParameter().getCustomParam("virtual");
            ListFilterParameter parameter = showParameter.getListFilterParameter();
            // With an org chosen, the usable-account filters for that org are appended to the
            // existing filters. Without an org, setFilter replaces the lookup filter with the
            // general usable-account filter.
            if (org != null) {
                showParameter.setCustomParam("org", org.getLong("id"));
                QFilter[] usableAccountFilter = AccountBankHelper.getUsableAccountFilter_new((Long)org.getPkValue());
                ArrayList<QFilter> qFilterArrayList = new ArrayList(usableAccountFilter.length + 1);
                Collections.addAll(qFilterArrayList, usableAccountFilter);
                // The virtual flag comes from the dialog's own show parameter and is unboxed here.
                if (virtual) {
                    qFilterArrayList.add(VisibleVirtualAcctHelper.virtualOrNotAcctQf(virtual));
                }

                parameter.getQFilters().addAll(qFilterArrayList);
                showParameter.setCustomParam("filterTransferViewOrg", "1");
                showParameter.setUseOrgId(org.getLong("id"));
            } else {
                QFilter usableFilter = AccountBankHelper.getUsableFilter_new();
                if (virtual) {
                    usableFilter.and(VisibleVirtualAcctHelper.virtualOrNotAcctQf(virtual));
                }

                parameter.setFilter(usableFilter);
            }

            // A currency filter is added only when the parent has an isdiffcur field, the bill was
            // created by conversion (isBotpCreate) and isdiffcur is false, so the account lookup
            // then matches the parent's currency.
            IDataModel parentModel = this.getView().getParentView().getModel();
            IDataEntityProperty isDiffCurProp = parentModel.getProperty("isdiffcur");
            if (isDiffCurProp != null) {
                Boolean isDiffCur = (Boolean)parentModel.getValue("isdiffcur");
                if (this.isBotpCreate() && !isDiffCur) {
                    QFilter filter = this.currencyFilter();
                    if (filter != null) {
                        if (virtual) {
                            filter.and(VisibleVirtualAcctHelper.virtualOrNotAcctQf(virtual));
                        }

                        parameter.getQFilters().add(filter);
                    }
                }
            }
            
            //电子支付单、电子转账单过滤器
            String filterIsElec = "0";
            if (parentModel.getDataEntity().containsProperty("businesstype")) {
                DynamicObject settleType = (DynamicObject)parentModel.getValue("settletype");
                boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
                if (isDcep) {
                    String businessType = (String)parentModel.getValue("businesstype");
                    if (PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)) {
                        filterIsElec = "1";
                    }
                    if (PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)) {
                        filterIsElec = "1";
                    }
                }
            }
            QFilter filteDecp = new QFilter("iselecpayment", "=", filterIsElec);
            parameter.getQFilters().add(filteDecp);
            //按结算方式过滤银行账号
            IDataEntityProperty settletypeProp = parentModel.getProperty("settletype");
            if (settletypeProp != null) {
                DynamicObject settleType = (DynamicObject)parentModel.getValue("settletype");
                AccountBankHelper.addSettleTypeFilter(parameter, settleType);
            }
        });
    }

    private void fillPayerAcctCash() {
        BasedataEdit payerAcctCashF7 = this.getControl("payeracctcash");
        payerAcctCashF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Cash account filters come from the currently selected org's key, read each time the
            // lookup opens.
            LspWapper lspWapper = new LspWapper(beforeF7SelectEvent);
            QFilter[] orgFilter = AccountCashHelper.getUsableAccountFilter(this.getPk("org"));
            // For a converted bill the org filters and the currency filter are combined and passed
            // to coverFilters. In all other cases only the org filters are passed to setFilters.
            if (this.isBotpCreate()) {
                QFilter filter = this.currencyFilter();
                if (null != filter) {
                    List<QFilter> lstFilters = new ArrayList(Arrays.asList(orgFilter));
                    lstFilters.add(filter);
                    lspWapper.coverFilters(lstFilters);
                }
            } else {
               lspWapper.setFilters(orgFilter);
            }
        });
    }

    private void fillPayerBank() {
        BasedataEdit payerbankF7 = this.getControl("payerbank");
        payerbankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The bank lookup shows only banks whose enable value is "1". The filter is set again
            // each time the lookup opens.
            QFilter qFilter = new QFilter("enable", "=", "1");
            payerbankF7.setQFilter(qFilter);
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 来源单据类型
        String sourceBillType = (String)this.getView().getFormShowParameter().getCustomParam("sourceBillType");
        // 来源单据编号
        String sourceBillNumber = (String)this.getView().getFormShowParameter().getCustomParam("sourceBillNumber");
        // 来源单据id
        Object obj = this.getView().getFormShowParameter().getCustomParam("sourceBillId");
        // A missing sourceBillId leaves this at 0. A value that is not numeric makes
        // Long.parseLong throw NumberFormatException.
        long sourceBillId = 0L;
        if (obj != null) {
            sourceBillId = Long.parseLong(obj.toString());
        }
        // The org field is locked when the dialog was opened with a source bill type, number and
        // id.
        if (EmptyUtil.isNoEmpty(sourceBillType) && EmptyUtil.isNoEmpty(sourceBillNumber) && EmptyUtil.isNoEmpty(sourceBillId)) {
            this.getView().setEnable(false, new String[] {"org"});
        }
    }
    

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        IDataModel model = this.getModel();
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        Iterator propertyIterator = properties.iterator();
        // The nested loops walk each property of this dialog's entity. The do-while skips names
        // the parent model lacks, and every other name gets the parent's value through setValue.
        // When the iterator is exhausted, the remaining setup runs once and the method returns.
        while (true) {
            while (true) {
                String propName;
                do {
                    if (!propertyIterator.hasNext()) {
                        String sourceBillType = (String)parentModel.getValue("sourcebilltype");
                        // && binds tighter than ||, so cas_paybill locks the org only when the
                        // parent's applyorg is set. Each other listed source bill type locks the
                        // org unconditionally.
                        if ("ap_finapbill".equals(sourceBillType) || "pm_purorderbill".equals(sourceBillType) || "ap_payapply".equals(sourceBillType) || "er_vehiclecheckingbill".equals(sourceBillType) 
                                || "er_planecheckingbill".equals(sourceBillType) || "er_hotelcheckingbill".equals(sourceBillType) || "er_publicreimbursebill".equals(sourceBillType) || "fca_transupbill".equals(sourceBillType) 
                                || "cfm_repaymentbill".equals(sourceBillType) || "cfm_interestbill".equals(sourceBillType) 
                                || "cas_paybill".equals(sourceBillType) && (parentModel.getValue("applyorg") != null)
                                || "lc_arrival".equals(sourceBillType)) {
                            this.getView().setEnable(false, new String[] {"org"});
                        }
                        // 结算方式控制到付款银行账号
                        IDataEntityProperty settletypeProp = parentModel.getProperty("settletype");
                        // A cash settlement type shows the cash account and hides the bank account
                        // and bank fields. Any other type does the reverse. A blank cash account
                        // is filled with the default cash account of the org that was copied from
                        // the parent above.
                        if (settletypeProp != null) {
                            DynamicObject settleType = (DynamicObject)parentModel.getValue("settletype");
                            boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
                            this.getView().setVisible(isCash, new String[] {"payeracctcash"});
                            this.getView().setVisible(!isCash, new String[] {"payeracctbank", "payerbank"});
                            if (isCash && null == getDynamicObject("payeracctcash")) {
                                this.setValue("payeracctcash", AccountCashHelper.getDefaultAccountcash(this.getPk("org"), "payee"));
                            }
                        }

                        // 数字人民币钱包升版
                        DynamicObject billType = (DynamicObject) parentModel.getValue("billtype");
                        boolean isShow = false;
                        // When the parent has a bill type and a businesstype field, the payer bank
                        // is always disabled. The institution fields are shown only for the
                        // wallet-upgrade business type and stay hidden in every other case.
                        if (billType != null && parentModel.getDataEntity().containsProperty("businesstype")) {
                            String businessType = (String)parentModel.getValue("businesstype");
                            isShow = PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType);
                            this.getView().setEnable(false, new String[] {"payerbank"});
                        }
                        this.getView().setVisible(isShow, new String[] {"institutioncode", "institutionname"});
                        return;
                    }

                    IDataEntityProperty property = (IDataEntityProperty)propertyIterator.next();
                    propName = property.getName();
                } while(parentModel.getProperty(propName) == null);

                this.setValue(propName, parentModel.getValue(propName));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change row is read, and the values are compared by reference rather than
        // with equals.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if (newValue != oldValue) {
            switch(key) {
                case "org":
                    this.orgF7Changed((DynamicObject)newValue);
                    // After the org changes, the opening org is reset through OpenOrgHandle.
                    new OpenOrgHandle(this).setOpenOrg();
                    break;
                case "payeracctbank":
                    this.payerAcctBankF7Changed((DynamicObject)newValue);
                    // A bank account change resets the opening org only while it is empty, so an
                    // opening org set earlier is kept.
                    DynamicObject openOrg = (DynamicObject) getModel().getValue("openorg");
                    if (openOrg == null) {
                        new OpenOrgHandle(this).setOpenOrg();
                    }
            }

        }
    }

    private void orgF7Changed(DynamicObject org) {
        // The cash account is always cleared first, so it never stays linked to a previous org.
        this.getModel().setValue("payeracctcash", (Object)null);
        if (org != null) {
            IFormView parentView = this.getView().getParentView();
            IDataModel parentModel = parentView.getModel();
            IDataEntityProperty settletypeProp = parentModel.getProperty("settletype");
            if (settletypeProp != null) {
                DynamicObject settleType = (DynamicObject)parentModel.getValue("settletype");
                boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
                // Under a digital-currency settlement type no default account is applied, and the
                // bank account is cleared.
                if (isDcep) {
                    this.setValue("payeracctbank", (Object)null);
                    return;
                }

                boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
                if (!isCash) {
                    DynamicObject defaultPayAccount = AccountBankHelper.getDefaultPayAccount((Long)org.getPkValue());
                    // The org's default pay account is applied only if it fits the parent's
                    // settlement type. Otherwise the bank account keeps its previous value.
                    if (AccountBankHelper.inSettleType(defaultPayAccount, settleType)) {
                        this.setValue("payeracctbank", defaultPayAccount);
                    }
                } else {
                    // getPk("org") reads the org that was just set, so the default cash account
                    // belongs to the new org.
                    this.setValue("payeracctcash", AccountCashHelper.getDefaultAccountcash(this.getPk("org"), "payee"));
                }
            }
        } else {
            // Clearing the org clears the bank account, which in turn triggers
            // payerAcctBankF7Changed and clears the bank and institution fields.
            this.setValue("payeracctbank", (Object)null);
        }
    }

    private void payerAcctBankF7Changed(DynamicObject payerAcctBank) {
        if (payerAcctBank != null) {
            // The payer bank, institution code and institution name all come from the selected
            // bank account, so they stay consistent with it.
            this.setValue("payerbank", payerAcctBank.get("bank"));
            String institutioncode = DcepConverHelper.getInstitUtionCode(payerAcctBank);
            this.setValue("institutioncode", institutioncode);
            String institutionName = DcepConverHelper.getInstitutionName(payerAcctBank);
            this.setValue("institutionname", institutionName);
        } else {
            this.setValue("institutioncode", null);
            this.setValue("institutionname", null);
            this.setValue("payerbank", null);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        switch(key) {
            case "btnok":
                // Confirming is blocked with an error notification until an org is chosen. The
                // account fields are not checked.
                if (CasHelper.isEmpty(this.getValue("org"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("付款人不能为空。", "PayerInfoEdit_0", "fi-cas-formplugin", new Object[0]));
                    return;
                }

                this.btnOk();
                return;
            default:
        }
    }

    private void btnOk() {
        // The map keys match the field names, so the parent can read each returned value by the
        // same key. The view is closed only after the data has been handed back.
        Map<String, Object> resultMap = new HashMap();
        resultMap.put("org", this.getValue("org"));
        resultMap.put("payeracctbank", this.getValue("payeracctbank"));
        resultMap.put("payeracctcash", this.getValue("payeracctcash"));
        resultMap.put("payerbank", this.getValue("payerbank"));
        resultMap.put("openorg", this.getValue("openorg"));
        resultMap.put("institutioncode", this.getValue("institutioncode"));
        resultMap.put("institutionname", this.getValue("institutionname"));
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }

    private QFilter currencyFilter() {
        // The currency is read from the parent bill. When it is null, no currency filter is
        // returned and the callers skip it.
        DynamicObject currency = (DynamicObject)this.getView().getParentView().getModel().getValue("currency");
        return currency != null ? AccountBankHelper.getCurrencyFilter(currency) : null;
    }

}
