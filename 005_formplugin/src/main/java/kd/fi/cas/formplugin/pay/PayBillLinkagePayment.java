/*
 * Drives the inner-account section of the payment bill form for linkage payments. It shows or
 * hides the flex_inneraccount panel, fills in the inner account, parent account, payment channel
 * and inner-account currency, and rejects payer accounts or settlement types that cannot be used.
 * Load and bind events call controlProperty, which only reapplies visibility from values already
 * saved. A new bill that has a source bill type, and a Web API import, call setInnerAccountInfo
 * instead, which looks up an enabled am_linkpayrelation record. Edits to settletype,
 * payeracctbank, paymenttype, payee or currency go through fillLinkPayRelation, which checks the
 * combination and may then reach setInnerAccountInfo.
 */
package kd.fi.cas.formplugin.pay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.builder.FormulaGetHandle;
import kd.fi.cas.builder.ISingleTaskContext;
import kd.fi.cas.builder.SingleTaskContext;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 付款单联动支付
 */
public class PayBillLinkagePayment extends BillEditPlugin {

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Once data is loaded, panel visibility is rebuilt from the stored settlement type,
        // payment type and inner account, without querying any relation.
        controlProperty();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        OperationStatus status = billShowParameter.getStatus();
        // A new bill with a non-empty sourcebilltype gets its inner account looked up with
        // isShowErr false, so a missing relation silently leaves the fields as they are. Any other
        // status only reapplies visibility.
        if (OperationStatus.ADDNEW.equals(status) && EmptyUtil.isNoEmpty(this.getString("sourcebilltype"))) {
            setInnerAccountInfo(false);
        } else {
            controlProperty();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A change to any of these five fields can change which relation or check applies, so each
        // one reruns fillLinkPayRelation. A paymentchannel change only re-evaluates whether the
        // usage field is shown. Other keys have no effect here.
        switch (key) {
            case "settletype":
            case "payeracctbank":
            case "paymenttype":
            case "payee":
            case "currency":
                fillLinkPayRelation();
                break;
            case "paymentchannel":
                showUsage();
                break;
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // The lookup runs only when the MODEL_INIT_BY_WEBAPI context variable is Boolean.TRUE; a
        // null or any other value skips it. isShowErr is false, so nothing is cleared and no
        // notification appears.
        Object isFromWebApi = getModel().getContextVariable("MODEL_INIT_BY_WEBAPI");
        if (Boolean.TRUE.equals(isFromWebApi)) {
            setInnerAccountInfo(false);
        }
    }

    private void controlProperty() {
        // With no settlement or payment type nothing changes. A non-linkage bill whose payment
        // business type is not FUNDS_UP hides the panel. A non-linkage FUNDS_UP bill keeps its
        // current visibility. A linkage bill shows the panel only when inneraccount is set.
        DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
        DynamicObject paymentType = (DynamicObject) getModel().getValue("paymenttype");
        if (settleType == null || paymentType == null) {
            return;
        }

        String bizType = paymentType.getString("biztype");
        boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(getModel().getDataEntity());
        if (!isLinkagePayment && !PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(bizType)) {
            getView().setVisible(Boolean.FALSE, "flex_inneraccount");
            return;
        }

        if (!isLinkagePayment) {
            return;
        }

        Object innerAccount = getModel().getValue("inneraccount");
        if (innerAccount == null) {
            getView().setVisible(Boolean.FALSE, "flex_inneraccount");
            return;
        }

        getView().setVisible(Boolean.TRUE, "flex_inneraccount");
        // Even when the panel is shown, its inneraccountamount field stays hidden. The channel
        // combo is refilled because its items come from PaymentChannelEnum in code.
        getView().setVisible(Boolean.FALSE, "inneraccountamount");
        showUsage();
        setPaymentChannel();
        // Here the currency display takes the bill currency's name, whereas setInnerAccountInfo
        // uses the name of the relation's currency.
        DynamicObject currencyDy = (DynamicObject) this.getModel().getValue("currency");
        if(currencyDy != null){
            this.getModel().setValue("inneraccountcurrency", currencyDy.get("name"));
        }
    }

    //读取配置表
    private void fillLinkPayRelation() {
        DynamicObject payerAccountBank = (DynamicObject) getModel().getValue("payeracctbank");
        Object payee = getModel().getValue("payee");
        DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
        DynamicObject paymentType = (DynamicObject) getModel().getValue("paymenttype");
        if (settleType == null || paymentType == null) {
            getView().setVisible(Boolean.FALSE, "flex_inneraccount");
            return;
        }

        String bizType = paymentType.getString("biztype");
        boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(getModel().getDataEntity());
        if (!isLinkagePayment && !PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(bizType)) {
            getView().setVisible(Boolean.FALSE, "flex_inneraccount");
            return;
        }

        // Reaching this point means the bill is a linkage payment, FUNDS_UP, or both. Linkage
        // without FUNDS_UP checks the payer account's bank, FUNDS_UP without linkage does nothing
        // in this branch, and both together go to the payee check in the else branch.
        if (!isLinkagePayment || !PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(bizType)) {
            if (isLinkagePayment && payerAccountBank != null) {
                DynamicObject bankDy = payerAccountBank.getDynamicObject("bank");

                // The bank's primary key is used as a bd_finorginfo id. A missing record or a
                // missing finorgtype leaves type empty, so the account passes this check.
                DynamicObject finorgInfo = BusinessDataServiceHelper.loadSingle(bankDy.getPkValue(), "bd_finorginfo", "id,finorgtype.type");
                Optional<String> type = Optional.ofNullable(finorgInfo).map(b -> b.getDynamicObject("finorgtype")).map(f -> f.getString("type"));
                // A bank whose finorgtype.type equals the FUNDS_UP value is refused: the payer
                // account and settlement type are cleared, an error is shown, and the
                // inner-account lookup is skipped.
                if (type.isPresent() && PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(type.get())) {
                    getModel().setValue("payeracctbank", null);
                    getModel().setValue("settletype", null);
                    getView().showErrorNotification(ResManager.loadKDString("付款账户不支持联动支付。请更换其他结算方式或更换付款账户。", "PayBillLinkagePayment_1", "fi-cas-formplugin"));
                    return;
                }
                // isShowErr is true on field edits, so a payer account with no enabled relation is
                // cleared together with the settlement type.
                setInnerAccountInfo(true);
            }
        } else {
            // For a linkage FUNDS_UP bill the payee is used as an org id. If that org has any
            // bd_finorginfo with finorgtype.type "1", the settlement type is cleared and an error
            // is shown.
            if (payee != null) {
                QFilter typeFilter = new QFilter("finorgtype.type", "=", "1");
                QFilter orgFilter = new QFilter("org.id", "=", payee);
                DynamicObject[] finorgInfos = BusinessDataServiceHelper.load("bd_finorginfo", "id,finorgtype.type", new QFilter[]{typeFilter, orgFilter});
                if (finorgInfos != null && finorgInfos.length != 0) {
                    getView().showErrorNotification(ResManager.loadKDString("请更换其他结算方式，主动上存结算中心资金无法使用联动支付。", "PayBillLinkagePayment_0", "fi-cas-formplugin"));
                    getModel().setValue("settletype", null);
                    return;
                }
            }
        }
    }

    /**
     * 根据匹配规则，筛选有效单据 : true 有效单据，false 无效单据
     */
    public boolean matchRuleBill(String filterStr, DynamicObject detailDy) {
        // Returns true when filterStr is blank, when the condition builds an empty formula, or
        // when the formula evaluates to true against detailDy, so an entry without a rule matches
        // any bill. The JSON is read as a CRCondition, turned into a formula over cas_paybill, and
        // field values are resolved through the map from getFilterProperties.
        Map<String, DynamicProperty> fldProperties = getFilterProperties(detailDy);
        boolean isMatchRule = false;
        if (StringUtils.isNotBlank(filterStr)) {
            CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cas_paybill");
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            // An empty built formula is treated like a blank rule, so the bill counts as matching.
            if (!"".equals(baseFilterStr)) {
                FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext, baseFilterStr, false);
                boolean baseBoolean = basebillFilterHandle.GetVchFldValue(fldProperties, detailDy, null);
                if (baseBoolean) {
                    isMatchRule = true;
                }
            } else {
                isMatchRule = true;
            }
        } else {
            //如果匹配规则为空,则默认被匹配数据满足条件
            isMatchRule = true;
        }
        return isMatchRule;
    }

    /**
     * 获取当前实体，可以进行过滤的字段
     *
     * @param info 付款单业务实体
     */
    private static Map<String, DynamicProperty> getFilterProperties(DynamicObject info) {
        // Collects the field paths a rule formula may use. Each aliased non-base-data property of
        // cas_paybill is added by name. A base-data property is never added itself; its aliased
        // sub-properties are added as "prop.sub". For example, a base-data field payee with an
        // aliased sub-property name yields "payee.name".
        Map<String, DynamicProperty> fldProperties = new HashMap<>(10);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cas_paybill");
        // 可以进行过滤的字段
        List<String> selProps = new ArrayList<>();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (final IDataEntityProperty property : properties) {
            String propName = property.getName();
            // Unaliased properties, and any name containing _id, are never offered as rule fields.
            if (kd.bos.dataentity.utils.StringUtils.isBlank(property.getAlias()) || propName.contains("_id")) {
                continue;
            }
            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) property;
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                for (IDataEntityProperty prop : bdProperties) {
                    if (kd.bos.dataentity.utils.StringUtils.isBlank(prop.getAlias())) {
                        continue;
                    }
                    String secPropName = propName + "." + prop.getName();
                    // A nested base-data property is not added itself but expanded one more level
                    // to "prop.sub.leaf". Nesting deeper than that is not followed.
                    if (prop instanceof BasedataProp) {
                        BasedataProp tProp = (BasedataProp) prop;
                        DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
                        for (IDataEntityProperty tp : tProperties) {
                            if (kd.bos.dataentity.utils.StringUtils.isBlank(tp.getAlias())) {
                                continue;
                            }
                            selProps.add(secPropName + "." + tp.getName());
                        }
                    } else {
                        selProps.add(secPropName);
                    }
                }
            } else {
                selProps.add(propName);
            }
        }
        // Each collected path is mapped to whatever the passed entity's own type returns from
        // getProperty, not to the metadata the path was built from.
        DynamicObjectType dType = info.getDynamicObjectType();
        for (String prop : selProps) {
            fldProperties.put(prop, dType.getProperty(prop));
        }
        return fldProperties;
    }

    private void setPaymentChannel() {
        // Replaces the combo's items with one item per PaymentChannelEnum constant, in declaration
        // order, with value and caption taken from the enum. The capacity of 3 is only an initial
        // size.
        List<ComboItem> comboItems = new ArrayList<>(3);
        for ( PaymentChannelEnum paymentChannelEnum :PaymentChannelEnum.values() ) {
            ComboItem item = new ComboItem();
            item.setValue(paymentChannelEnum.getValue());
            item.setCaption(new LocaleString(paymentChannelEnum.getName()));
            comboItems.add(item);
        }
        ComboEdit paymentChannel = this.getControl("paymentchannel");
        paymentChannel.setComboItems(comboItems);
    }

    private void showUsage() {
        // The usage field is only ever made visible, for a linkage bill that already has an inner
        // account; nothing in this class hides it again.
        boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(this.getModel().getDataEntity());
        if (!isLinkagePayment) {
            return;
        }

        Object innerAccount = getModel().getValue("inneraccount");
        if (innerAccount == null) {
            return;
        }

        this.getView().setVisible(Boolean.TRUE, "usage");

    }

    private void setInnerAccountInfo(boolean isShowErr) {
        // Writes the inner account, parent account, inner-account currency and default payment
        // channel for the current payer account. It does nothing without a settlement and payment
        // type, or unless the bill is a linkage payment with a payer account.
        DynamicObject payerAccountBank = (DynamicObject) getModel().getValue("payeracctbank");
        DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
        DynamicObject paymentType = (DynamicObject) getModel().getValue("paymenttype");
        if (settleType == null || paymentType == null) {
            return;
        }

        boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(getModel().getDataEntity());
        if (isLinkagePayment && payerAccountBank != null) {
            DynamicObject currencyDy = (DynamicObject) this.getModel().getValue("currency");
            // The relation must list the payer account in an entry, have acctpaymodel "0" and be
            // enabled. The bill currency is added as a filter only when it is set, so with no
            // currency the currency of the relation does not matter.
            QFilter qFilter = new QFilter("entryentity.e_account", "=", payerAccountBank.getPkValue());
            qFilter.and("acctpaymodel", "=", "0");
            qFilter.and("enable", "=", true);

            if(currencyDy != null){
                qFilter.and("currency", "=", currencyDy.getPkValue());
            }
            DynamicObject linkPayRelation = BusinessDataServiceHelper.loadSingle("am_linkpayrelation", "currency,entryentity,entryentity.e_internalacct,entryentity.e_parentacct,entryentity.e_default,entryentity.e_bank,entryentity.e_default,entryentity.e_datafilter,entryentity.e_datafilter_tag,entryentity.e_account", new QFilter[]{qFilter});
            if (linkPayRelation != null) {
                DynamicObjectCollection entries = linkPayRelation.getDynamicObjectCollection("entryentity");
                boolean isMatchRule = false;
                DynamicObject innerAccount = null;
                DynamicObject parentAccount = null;
                DynamicObject linkPayCurrency = linkPayRelation.getDynamicObject("currency");
                // A relation's entries can name other accounts, so only rows whose e_account is
                // the payer account are kept.
                List<DynamicObject> entryList = entries.stream().filter(o -> payerAccountBank.getPkValue().equals(o.getDynamicObject("e_account").getPkValue())).collect(Collectors.toList());
                // Sorting on the negated e_default flag puts default rows first, because false
                // sorts before true, and List.sort is stable. For example, rows A (non-default), B
                // (default) and C (default) are tried as B, C, A.
                entryList.sort(Comparator.comparing(t -> !t.getBoolean("e_default")));
                for (DynamicObject entry : entryList) {
                    String dataFilter;
                    // e_datafilter takes precedence, and e_datafilter_tag is the fallback when it
                    // is blank. If both are blank the row matches any bill.
                    if (StringUtils.isNotBlank(entry.getString("e_datafilter"))) {
                        dataFilter = entry.getString("e_datafilter");
                    }else{
                        dataFilter = entry.getString("e_datafilter_tag");
                    }
                    isMatchRule = this.matchRuleBill(dataFilter, getModel().getDataEntity());
                    // The first matching row in that order wins, so a matching default row beats
                    // any matching non-default one.
                    if (isMatchRule) {
                        innerAccount = entry.getDynamicObject("e_internalacct");
                        parentAccount = entry.getDynamicObject("e_parentacct");
                        break;
                    }
                }
                // This branch runs when no row's rule matched, including when entryList is empty.
                // The fallback ignores rules, so it takes a default row even though that row's own
                // rule failed.
                if (!isMatchRule) {
                    // With no rule match, the first default row for this payer account is used;
                    // with none, both accounts become null.
                    Optional<DynamicObject> entryOption = entryList.stream().filter(e -> e.getBoolean("e_default")).findFirst();
                    DynamicObject entry = null;
                    if (entryOption.isPresent()) {
                        entry = entryOption.get();
                    }
                    if (entry != null) {
                        innerAccount = entry.getDynamicObject("e_internalacct");
                        parentAccount = entry.getDynamicObject("e_parentacct");
                    }
                }
                // The inner account is written even when it is null, which clears any earlier
                // value; panel visibility then follows it.
                getModel().setValue("inneraccount", innerAccount);

                if (innerAccount == null) {
                    this.getView().setVisible(Boolean.FALSE, "flex_inneraccount");
                } else {
                    getView().setVisible(Boolean.TRUE, "flex_inneraccount");
                    getView().setVisible(Boolean.FALSE, "inneraccountamount");
                    showUsage();
                    setPaymentChannel();
                    // The channel is COUNTER unless the settlement type has a non-blank
                    // defaultpaymentchannel.
                    String defaultPaymentChannel = PaymentChannelEnum.COUNTER.getValue();
                    if (StringUtils.isNotBlank(settleType.getString("defaultpaymentchannel"))){
                        defaultPaymentChannel = settleType.getString("defaultpaymentchannel");
                    }
                    getModel().setValue("paymentchannel", defaultPaymentChannel);
                }
                // parentacct is always written and may become null. The currency display changes
                // only when the relation carries a currency.
                getModel().setValue("parentacct", parentAccount);
                if(linkPayCurrency != null){
                    this.getModel().setValue("inneraccountcurrency", linkPayCurrency.get("name"));
                }
                return;
            }

            // No enabled relation was found. With isShowErr true (field edits) the payer account
            // and settlement type are cleared and an error is shown; with false (bind or Web API
            // import) the bill is left as it is.
            if (isShowErr) {
                getModel().setValue("payeracctbank", null);
                getModel().setValue("settletype", null);
                getView().showErrorNotification(ResManager.loadKDString("付款账户不支持联动支付。请更换其他结算方式或更换付款账户。", "PayBillLinkagePayment_1", "fi-cas-formplugin"));
            }

        }
    }



}
