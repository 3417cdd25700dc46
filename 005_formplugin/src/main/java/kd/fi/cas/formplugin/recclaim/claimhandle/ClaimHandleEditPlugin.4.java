package kd.fi.cas.formplugin.recclaim.claimhandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.RecBizTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.ViewInputHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

public class ClaimHandleEditPlugin extends BillEditPlugin implements HyperLinkClickListener, EntryGridBindDataListener {

    /**
     * Handles a change of the header receiving type (recpaytype). It shows or hides the inner
     * account, copies the type to the entry rows in single-type mode, rebuilds the payer type
     * options and core bill columns, and resets the payer fields.
     */
    private void recPayTypeChange(PropertyChangedArgs e) {
        // 收付类型业务类型 = 企业间代收款 且 结算中心管控，则显示 入账账户
        Object recpaytypeObj = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        DynamicObject newobject = (DynamicObject) recpaytypeObj;
        DynamicObject oldobject = (DynamicObject) oldValue;
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
        if(newobject != null) {

            String bizType = newobject.getString("biztype");
            // The inner account is shown only when biztype is SETTLCENTER_COLLECT and the org has
            // a bd_finorginfo record with finorgtype.type "1". The query runs for every non-null
            // new type, even when biztype does not match.
            QFilter typeFilter = new QFilter("finorgtype.type", "=", "1");
            QFilter orgFilter = new QFilter("org.id", "=", org.getPkValue());
            DynamicObject[] bdFinorginfo = BusinessDataServiceHelper.load("bd_finorginfo", "id",
                    new QFilter[]{typeFilter.and(orgFilter)});
            if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(bizType) && bdFinorginfo.length > 0) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"inneraccount"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"inneraccountname"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"inneraccount"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"inneraccountname"});
                // Hiding also clears inneraccount, so a value that can no longer be seen is not
                // kept on the bill.
                this.getModel().setValue("inneraccount", null);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"inneraccount"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"inneraccountname"});
            this.getModel().setValue("inneraccount", null);
        }
        Boolean multiReceivingType = (Boolean) this.getModel().getValue("multireceivingtype");
        DynamicObject recpaytype = (DynamicObject) recpaytypeObj;
        if (!multiReceivingType) {
            // 当主界面的多收款类型为否的时候，要给分录的所有行的收款类型赋值
            DynamicObjectCollection recEntries = this.getModel().getEntryEntity("entryentity");
            // In single-type mode every entry row takes the header type, and that includes null
            // when the header type is cleared.
            this.fillEntryType(recEntries, "e_receivingtype", recpaytype);
        }

        // Both the old and new types must be non-null to skip the rebuild, so setting the first
        // type or clearing it always rebuilds. A change to or from agent receiving always rebuilds
        // as well.
        if (newobject != null && oldobject != null && newobject.getBoolean("ispartreceivable") == oldobject.getBoolean("ispartreceivable")
                && !RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(newobject.getString("biztype"))
                && !RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(oldobject.getString("biztype"))) {
            // 新旧收款类型的部分收款标识相同且都不是代收款时，无需重建，直接退出
            return;
        }

        // 重建付款人类型下拉项
        List<ComboItem> comboItem = new ArrayList();
        // Customer, supplier and user are always offered. Org and other are added only by the
        // branch below.
        comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.CUSTOMER.getName()), ClaimPaymentTypeEnum.CUSTOMER.getValue()));
        comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.SUPPLIER.getName()), ClaimPaymentTypeEnum.SUPPLIER.getValue()));
        comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.USER.getName()), ClaimPaymentTypeEnum.USER.getValue()));
        String paymenttype = "";
        boolean selectAllType = SystemParameterHelper.getParameterBoolean((Long) org.getPkValue(), "selectallpayertype");
        if (!EmptyUtil.isEmpty(recpaytypeObj)) {
            boolean ispartreceivable = true;
            ComboEdit recpaytypeCbo = this.getView().getControl("paymenttype");
            // Org and other are offered when multi-type is on, when the type is not
            // part-receivable, or when the org parameter selectallpayertype is on.
            if (multiReceivingType || recpaytype == null || !recpaytype.getBoolean("ispartreceivable") || selectAllType) {
                comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.ORG.getName()), ClaimPaymentTypeEnum.ORG.getValue()));
                comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.OTHER.getName()), ClaimPaymentTypeEnum.OTHER.getValue()));
                recpaytypeCbo.setComboItems(comboItem);
            } else {
                recpaytypeCbo.setComboItems(comboItem);
            }
            // A single type that is not part-receivable hides the core bill detail columns and
            // clears them on every row, so hidden values are not saved. The core bill number
            // becomes free input (e_corebillnoinput) instead of the lookup, and the default payer
            // type becomes OTHER.
            if (!multiReceivingType && !recpaytype.getBoolean("ispartreceivable")) {
                ispartreceivable = false;
                this.getView().setVisible(false, new String[] {"e_settleorg", "e_corebillentryseq", "e_itemname", "e_material",
                        "e_discountamt", "e_saleman"});
                if (!EmptyUtil.isEmpty(this.getModel().getEntryEntity("entryentity"))) {
                    int entryRowCount = this.getModel().getEntryRowCount("entryentity");

                    for (int i = 0; i < entryRowCount; ++i) {
                        this.getModel().setValue("e_corebillentryseq", null, i);
                        this.getModel().setValue("e_itemname", null, i);
                        this.getModel().setValue("e_material", null, i);
                        this.getModel().setValue("e_discountamt", null, i);
                        this.getModel().setValue("e_saleman", null, i);
                        this.getModel().setValue("e_corebilltype", null, i);
                    }
                }
                paymenttype = ClaimPaymentTypeEnum.OTHER.getValue();
                this.getView().setVisible(Boolean.FALSE, new String[] {"e_corebillno"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"e_corebillnoinput"});
            } else {
                this.getView().setVisible(true, new String[] {"e_settleorg", "e_corebillentryseq", "e_itemname", "e_material",
                        "e_discountamt", "e_saleman"});
                // A part-receivable type, or multi-type mode, restores the columns and the lookup,
                // and the default payer type becomes CUSTOMER.
                paymenttype = ClaimPaymentTypeEnum.CUSTOMER.getValue();
                this.getView().setVisible(Boolean.TRUE, new String[] {"e_corebillno"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"e_corebillnoinput"});
            }
            // Agent receiving shows e_settleorg again even when the branch above has just hidden
            // it.
            if (!multiReceivingType && RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(recpaytype.getString("biztype"))) {
                this.getView().setVisible(true, new String[] {"e_settleorg"});
            }
            // 当收款类型修改之后，单据体下面的核心单据类型要重新构建
            if (!EmptyUtil.isEmpty(this.getModel().getEntryEntity("entryentity"))) {
                // 确定分录默认的结算组织
                DynamicObject recOrg = (DynamicObject) this.getModel().getValue("org");
                // The default settlement org is the header org when it is an accounting org
                // (fisaccounting). The open org of the account bank replaces it when that org is
                // also an accounting org. Otherwise it stays null and no row is filled.
                DynamicObject settOrg = null;
                if (EmptyUtil.isNoEmpty(recOrg)) {
                    DynamicObject centerOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(),
                            recOrg.getDynamicObjectType().getName(), "fisaccounting");
                    if (EmptyUtil.isNoEmpty(centerOrg) && centerOrg.getBoolean("fisaccounting")) {
                        settOrg = recOrg;
                    }

                    DynamicObject recAccount = (DynamicObject) this.getModel().getValue("accountbank");
                    if (recAccount != null) {
                        // 资金账户的开户组织为核算组织时，取开户组织
                        DynamicObject openOrg = (DynamicObject) recAccount.getDynamicObject("openorg");
                        // openorg is read without a null check once an account is set.
                        DynamicObject openOrgObj = (DynamicObject) BusinessDataServiceHelper.loadSingle(openOrg.getPkValue(),
                                openOrg.getDynamicObjectType().getName(), "fisaccounting");

                        if (!EmptyUtil.isEmpty(openOrgObj) && openOrgObj.getBoolean("fisaccounting")) {
                            settOrg = openOrg;
                        }
                    }
                }
                // 修改收款类型时，清空/赋值分录的核心类型
                int entryRowCount = this.getModel().getEntryRowCount("entryentity");
                // Core bill and contract links are cleared on every row because they were picked
                // under the old type. Only rows with an empty e_settleorg get the default org;
                // existing values are kept.
                for (int i = 0; i < entryRowCount; ++i) {
                    this.getModel().setValue("e_corebilltype", null, i);
                    this.getModel().setValue("e_corebillno", null, i);
                    this.getModel().setValue("e_corebillnoinput", null, i);
                    this.getModel().setValue("e_corebillid", null, i);
                    this.getModel().setValue("e_corebillentryid", null, i);
                    this.getModel().setValue("e_corebillentryseq", null, i);
                    // 清空关联合同信息
                    this.getModel().setValue("conbillentity", null, i);
                    this.getModel().setValue("conbillnumber", null, i);
                    this.getModel().setValue("conbillrownum", null, i);
                    this.getModel().setValue("conbillid", null, i);
                    this.getModel().setValue("conbillentryid", null, i);
                    if (EmptyUtil.isNoEmpty(settOrg) && EmptyUtil.isEmpty((Object) this.getModel().getValue("e_settleorg", i))) {
                        this.getModel().setValue("e_settleorg", settOrg, i);
                    }
                }
            }
            // 构建核心单据类型
            rebuildCoreBillType(multiReceivingType, ispartreceivable);
        }


        String oldpaymenttype = (String) this.getModel().getValue("paymenttype");
        // The payer is reset only when selectallpayertype is off and the current payer type is
        // neither customer nor supplier. A customer or supplier choice survives the type change.
        if (!selectAllType && !StringUtils.equals(ClaimPaymentTypeEnum.CUSTOMER.getValue(), oldpaymenttype)
                && !StringUtils.equals(ClaimPaymentTypeEnum.SUPPLIER.getValue(), oldpaymenttype)) {

            // Values set inside beginInit/endInit change without their own change handling.
            // paymenttype is set after endInit, so its change is handled normally.
            this.getModel().beginInit();
            // The payer is kept only when a type is set for the first time, that is, the old type
            // is null and the new one is not.
            if (newobject == null || oldobject != null) {
                this.getModel().setValue("recpayer", "");
                this.getModel().setValue("recbasepayer", "");
            }
            this.getModel().setValue("paymentbasetype",
                    StringUtils.equals("other", paymenttype) ? "" : paymenttype);
            this.getModel().endInit();

            this.getModel().setValue("paymenttype", paymenttype);
            this.getView().updateView("recpayer");
            this.getView().updateView("recbasepayer");
            this.getView().updateView("paymenttype");
            this.getView().updateView("paymentbasetype");
        }
    }

    /**
     * Handles a change of the core bill number on one entry row. An empty number clears the ids,
     * the entry seq and the contract link. A non-empty number needs a core bill type, and for
     * hand-input settings also a settlement org. If either is missing, the number is cleared and a
     * tip is shown.
     */
    private void coreBillNoChange(PropertyChangedArgs e) {
        Object newValueObj = e.getChangeSet()[0].getNewValue();
        int entryIndex = e.getChangeSet()[0].getRowIndex();
        if (EmptyUtil.isEmpty(newValueObj)) {
            this.getModel().setValue("e_corebillid", null, entryIndex);
            this.getModel().setValue("e_corebillentryid", null, entryIndex);
            this.getModel().setValue("e_corebillentryseq", null, entryIndex);
            // 清空关联合同信息
            this.getModel().setValue("conbillentity", null, entryIndex);
            this.getModel().setValue("conbillnumber", null, entryIndex);
            this.getModel().setValue("conbillrownum", null, entryIndex);
            this.getModel().setValue("conbillid", null, entryIndex);
            this.getModel().setValue("conbillentryid", null, entryIndex);
        } else {
            // The old ids are cleared without change events, so nothing reacts to them before the
            // new bill is resolved.
            ViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_corebillid", null, entryIndex);
            ViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_corebillentryid", null, entryIndex);
            ViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_corebillentryseq", null, entryIndex);
            // 收款核心单据类型
            String corebilltype = (String) this.getModel().getValue("e_corebilltype", entryIndex);
            DynamicObject recPayType = (DynamicObject) this.getModel().getValue("recpaytype");
            boolean isPartReceivable = false;
            if (recPayType != null) {
                isPartReceivable = recPayType.getBoolean("ispartreceivable");
            }
            if (StringUtils.isEmpty(corebilltype)) {
                this.getModel().setValue("e_corebillno", null, entryIndex);
                this.getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型。",
                        "ClaimHandleEditPlugin_2", "fi-cas-formplugin", new Object[0]));
                return;
            }
            boolean isMultiReceivingType = (boolean) this.getModel().getValue("multireceivingtype");
            // Settings depend on the form, the multi-type flag and the part-receivable flag of the
            // header type, so the same corebilltype can match different settings. Only a
            // hand-input setting resolves the typed number. Otherwise the number stays as typed
            // and the ids stay empty.
            List<DynamicObject> coreBillSettings = CoreBillSettingHelper.loadCoreBillSetting(  "cas_claimbill", isMultiReceivingType, isPartReceivable);
            DynamicObject coreBillSetting = CoreBillSettingHelper.filterCoreBillSetting(coreBillSettings, corebilltype);
            if (CasHelper.isNotEmpty(coreBillSetting)) {
                boolean isHandInput = coreBillSetting.getBoolean("handinput");
                if (isHandInput) {
                    DynamicObject settleorg = (DynamicObject) this.getModel().getValue("e_settleorg", entryIndex);
                    if (EmptyUtil.isEmpty(settleorg)) {
                        this.getModel().setValue("e_corebillno", null, entryIndex);
                        this.getView().showTipNotification(ResManager.loadKDString("请先指定结算组织", "ClaimHandleEditPlugin_3", "fi-cas-formplugin", new Object[0]));
                        return;
                    } else {
                        Map<String, Object> showParams = CoreBillSettingHelper.dealShowF7CustomParams(coreBillSetting, this.getModel(), false);
                        // The typed number and the core bill entity are passed so setCoreBillInfo
                        // can fill this row's core bill data.
                        showParams.put("billno", newValueObj);
                        showParams.put("entitynumber", corebilltype);
                        CoreBillSettingHelper.setCoreBillInfo(coreBillSetting, showParams, this.getView(), entryIndex, false);
                    }
                }
            }
        }
    }

    @Override
    @SdkDeprecated
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"tradedetailno"});
        this.addClickListeners(new String[]{"e_corebillno", "e_corebillnoinput"});
        this.initF7();
        this.setFinAccF7Filter();

        // These grids are cast to EntryGrid without a check, so the form must have controls with
        // these keys.
        Control entryentity1 = this.getView().getControl("detailentryentity");
        Control entryentity2 = this.getView().getControl("ticketentryentity");
        EntryGrid entry1 = (EntryGrid) entryentity1;
        EntryGrid entry2 = (EntryGrid) entryentity2;
        entry1.addHyperClickListener(this);
        entry2.addHyperClickListener(this);

        Control entryentity = this.getView().getControl("entryentity");
        EntryGrid entry = (EntryGrid) entryentity;
        entry.addHyperClickListener(this);
    }

    private void initF7() {
        this.fillSettleOrg();
        this.fillRecPayType();
        this.fillPayOrg();
        this.fillRecBasePayer();
        this.fillReceivingPayType();
        this.addRecOrgF7Listener();
    }

    /**
     * For the REC business type, the recorg F7 is limited to orgs authorised on the current
     * account bank. No listener is added when there is no account or the authorised set is empty.
     * The set is captured when the listener is registered.
     */
    private void addRecOrgF7Listener() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity();
        String businessType = (String) model.getValue("businesstype");

        if (StringUtils.equals(businessType, BusinessTypeEnum.REC.getValue())) {
            BasedataEdit recOrg = (BasedataEdit) this.getControl("recorg");
            if (EmptyUtil.isNoEmpty(recOrg)) {
                DynamicObject account = (DynamicObject) dataEntity.getDynamicObject("accountbank");
                if (EmptyUtil.isEmpty(account)) {
                    return;
                }
                Set<Long> userAuthorityOrgIdSet = AccountBankHelper.getUserAuthorityOrgs(account.getLong("id"));
                if (EmptyUtil.isEmpty(userAuthorityOrgIdSet)) {
                    return;
                }
                recOrg.addBeforeF7SelectListener(evt -> {
                    // 资金账户未授权的组织排除掉
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter qFilter = new QFilter("id", "in", userAuthorityOrgIdSet);
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                });
            }
        }
    }

    private void fillReceivingPayType() {
        String businessType = (String) this.getModel().getValue("businesstype");
        // businesstype is matched against both the name and the value of PAY.
        if (Arrays.asList(BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()).contains(businessType)) {
            // The multi flag is read once here and captured by the listeners, so later changes to
            // it do not change the filters.
            Boolean multiPaymentType = (Boolean) this.getModel().getValue("multipaymenttype");
            BasedataEdit payType = (BasedataEdit) this.getControl("paytype");
            BasedataEdit ePaymentType = (BasedataEdit) this.getControl("e_paymenttype");
            // Header type: single mode excludes biztype 110 and multi mode offers only 110.
            // setFilter replaces the list filter rather than adding to it.
            payType.addBeforeF7SelectListener(evt -> {
                // 控制付款类型
                if (!multiPaymentType) {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter qFilter = new QFilter("biztype", "!=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                } else {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter qFilter = new QFilter("biztype", "=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            });
            // The entry type is filtered only in multi mode, where it excludes 110. In single mode
            // it is not filtered.
            ePaymentType.addBeforeF7SelectListener(evt -> {
                if (multiPaymentType) {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter qFilter = new QFilter("biztype", "!=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            });
        } else {
            Boolean multiReceivingType = (Boolean) this.getModel().getValue("multireceivingtype");
            BasedataEdit recPayType = (BasedataEdit) this.getControl("recpaytype");
            BasedataEdit eReceivingType = (BasedataEdit) this.getControl("e_receivingtype");
            recPayType.addBeforeF7SelectListener(evt -> {
                // 控制收款类型
                if (!multiReceivingType) {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter qFilter = new QFilter("biztype", "!=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                } else {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter qFilter = new QFilter("biztype", "=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            });
            eReceivingType.addBeforeF7SelectListener(evt -> {
                if (multiReceivingType) {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter qFilter = new QFilter("biztype", "!=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            });
        }
    }

    /**
     * 未选择付款人类型时，不允许选择付款人
     */
    private void fillRecBasePayer() {
        // The F7 is cancelled while no payer type is chosen.
        BasedataEdit recbasepayer = (BasedataEdit) this.getControl("recbasepayer");
        recbasepayer.addBeforeF7SelectListener(evt -> {
            String paymenttype = this.getString("paymenttype");
            if (StringUtils.isBlank(paymenttype)) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择付款人类型",
                        "ClaimNoticeEditPlugin_38", "fi-cas-formplugin", new Object[0]));
                return;
            }
        });
    }

    /**
     * 付款人类型为组织时，只能选择已启用的资金组织
     */
    private void fillPayOrg() {
        // This adds a second listener to the same recbasepayer control. It filters only when
        // paymentbasetype is bos_org, limiting the list by enable and fisbankroll.
        BasedataEdit orgF7 = (BasedataEdit) this.getControl("recbasepayer");
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            Object paymentbasetype = (Object) this.getModel().getValue("paymentbasetype");
            if (EmptyUtil.isNoEmpty(paymentbasetype)) {
                if (StringUtils.equals("bos_org", paymentbasetype.toString())) {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter qFilter = new QFilter("enable", "=", "1");
                    qFilter.and(new QFilter("fisbankroll", "=", "1"));
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            }
        });
    }

}
