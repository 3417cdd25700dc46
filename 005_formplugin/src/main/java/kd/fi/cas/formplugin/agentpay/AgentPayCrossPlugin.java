/*
 * Keeps the cross-region fields of an agent-pay bill form consistent while the user edits it, and
 * limits what its lookup (F7) fields offer. At registration it attaches before-select listeners to
 * four lookup controls. Each listener builds its list filter from the model values present when
 * the lookup opens: payer bank, its bank category and country, the two currencies, or the org.
 * propertyChanged routes edits: a new payer bank resets the pay country, cross transaction type
 * and entry transaction types, then looks up a default cross type. A country change may set
 * iscrosspay from an org parameter, and a currency change clears the entry transaction types. The
 * default cross type lookup also runs when iscrosspay changes, and it only acts while that flag is
 * true.
 */
package kd.fi.cas.formplugin.agentpay;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.MetadataHelper;

/**
 * description: 单据字段动态调整
 */
public class AgentPayCrossPlugin extends BillEditPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners are attached once here but read the model only when a lookup is opened, so
        // they always see the current payer bank, currencies and org.
        this.initF7();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the change set is examined, so for a multi-row change only the
        // first row's values decide what happens.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // This is a reference comparison, so it returns early only for the same object or both
        // null, such as clearing a field that was already empty.
        if (newValue == oldValue) {
            return;
        }
        switch (key) {
            case "payerbank":// 选择企业银行账户
                this.payerBankChanged(newValue);
                break;
            case "feeactbank":// 选择手续费承担账户
                this.feeActBankF7Changed(newValue);
                break;
            case "paycountry":// 付款国家
            case "reccountry":// 收款国家
                this.countryChanged(newValue);
                break;
            case "currency": // 收款币种
            case "dpcurrency":// 付款币种
                // Both currencies feed the transtype lookup filter, so every entry row's transtype
                // is cleared when either one changes.
                this.clearEntryField("transtype");
                break;
            case "iscrosspay": // 是否跨区交易
                // Uses the payer bank currently on the model. If iscrosspay was just turned off,
                // defaultCrossTranType returns at once and any existing crosstrantype stays.
                this.defaultCrossTranType(getDynamicObject("payerbank"));
                break;
        }
    }

    /**
     * 收付款国家发生变化的触发行为
     * @param newValue 最新值
     */
    private void countryChanged(Object newValue) {
        // iscrosspay is re-enabled on every country change, including when the country is cleared.
        this.getView().setEnable(Boolean.TRUE,  "iscrosspay");
        if(newValue == null){
            return;
        }
        DynamicObject country = (DynamicObject) newValue;
        // Assumes an org is already on the bill, because the parameter is read per org id.
        long orgId = (Long)this.getDynamicObject("org").getPkValue();
        boolean autoOpenCrossPay = SystemParameterHelper.getParameterBoolean(orgId,
                "autoopencrosspay");
        // With the parameter off, iscrosspay is left as the user set it. Pay and receive country
        // share this path, so the country changed last decides the flag.
        if(autoOpenCrossPay){
            if(!CountryHelper.isChina(country)){
                //不是中国，就设置跨区交易 勾上；
                // 至于交易方式，是否需要根据交易方式匹配（银行类别&对方国家），这里暂时没处理
                this.setValue("iscrosspay",Boolean.TRUE);
            }else{
                this.setValue("iscrosspay",Boolean.FALSE);
            }
        }
    }

    private void payerBankChanged(Object newValue) {
        // Dependent fields are cleared before the null check, so removing the payer bank also
        // empties them.
        this.setValue("crosstrantype", null);
        this.setValue("paycountry",null);
        this.clearEntryField("transtype");
        if (newValue == null) {
            return;
        }
        DynamicObject payerBank = (DynamicObject) newValue;
        // The pay country is copied from the chosen bank account's country.
        this.setValue("paycountry",payerBank.getDynamicObject("country"));

        this.defaultCrossTranType(payerBank);
    }

    private void defaultCrossTranType(DynamicObject payerBank){
        // Assumes iscrosspay holds a non-null Boolean. When it is false no lookup runs and
        // crosstrantype keeps its value.
        Boolean isCrossPay = (Boolean)this.getValue("iscrosspay");
        if(!isCrossPay){
            // isCrossPay 为false时，不设置交易方式
            return;
        }

        if(payerBank == null){
            return;
        }
        DynamicObject bankCate = payerBank.getDynamicObject("bank_cate");
        if(bankCate == null){// 银行类别为空时不指定默认交易方式
            return;
        }

        DynamicObject country = payerBank.getDynamicObject("country");
        if(EmptyUtil.isEmpty(country)){
            return;
        }
        // The default is an enabled record flagged as default, with the payer bank's category, and
        // also the bank's country when the entity has a bdcountry property.
        QFilter eFilter = new QFilter("enable",QCP.equals,"1");
        QFilter dFilter = new QFilter("isdefault",QCP.equals,"1");

        QFilter bcFilter = new QFilter("bankcate",QCP.equals,bankCate.getPkValue());
        if(MetadataHelper.containsProp("bei_crosstrantype","bdcountry")){
            // The country condition is chained onto eFilter, so it is applied only when
            // bei_crosstrantype metadata contains bdcountry.
            eFilter.and(new QFilter("bdcountry",QCP.equals,country.getPkValue()));
        }

       // Only ids are loaded. If several records match, the first returned is used; if none match,
       // crosstrantype keeps its value, which payerBankChanged has already cleared.
       DynamicObject[] crosstrantypes = BusinessDataServiceHelper.load("bei_crosstrantype",
               "id",
                new QFilter[] { eFilter,dFilter,bcFilter});
       if(crosstrantypes != null && crosstrantypes.length > 0){
           this.setValue("crosstrantype",crosstrantypes[0].getPkValue());
       }
    }

    private void feeActBankF7Changed(Object newValue) {
        DynamicObject feeActBank = (DynamicObject) newValue;
        // Clearing the fee account returns here, so feecurrency and its enabled state are left as
        // they were.
        if (feeActBank == null) {
            return;
        }
        Long defaultCurrencyId = (Long) feeActBank.get("defaultcurrency.id");
        this.setValue("feecurrency", defaultCurrencyId);
        Boolean isCurrencyEditable = feeActBank.getBoolean("ismulcurrency");
        // The fee currency stays editable only when the chosen account supports multiple
        // currencies; otherwise it is fixed to the account's default currency.
        this.getView().setEnable(isCurrencyEditable, "feecurrency");
    }

    private void initF7() {
        this.fillTransType();
        this.fillCrossTranType();
        this.fillFeeCurrency();
        this.fillFeeActBank();
    }

    private void fillFeeActBank() {
        BasedataEdit feeActBank = this.getControl("feeactbank");
        feeActBank.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            // Org isolation is turned off; the usable-account filter from AccountBankHelper for
            // the bill's org narrows the list instead.
            showParameter.setIsolationOrg(false);
            DynamicObject org = this.getDynamicObject("org");
            // Without an org there is nothing to filter by, so the lookup is cancelled with a tip.
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择付款人", "AgentPayCrossPlugin_0",
                                "fi-cas-formplugin", new Object[0]));
                return;
            }
            QFilter[] usableAccountFilter = AccountBankHelper.getUsableAccountFilter((Long)org.getPkValue());
            showParameter.getListFilterParameter().setQFilters(Arrays.asList(usableAccountFilter));
        });
    }

    private void fillFeeCurrency() {
        BasedataEdit currencyF7 = this.getControl("feecurrency");
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Only enabled currencies are offered. Once a fee account is chosen, the list is
            // further limited to that account's currency ids.
            QFilter qFilter = new QFilter("enable", QCP.equals, "1");
            DynamicObject feeActBank = (DynamicObject)this.getModel().getValue("feeactbank");
            if (feeActBank != null) {
                Set<Long> currencys = AccountBankHelper.getCurrencyPks((Long)feeActBank.getPkValue());
                qFilter = qFilter.and(new QFilter("id", QCP.in, currencys));
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    private void fillCrossTranType() {
        BasedataEdit crosstrantypeF7 = this.getControl("crosstrantype");
        crosstrantypeF7.addBeforeF7SelectListener(evt -> {
            DynamicObject payerBank = this.getDynamicObject("payerbank");
            // The lookup needs a payer bank with a bank category; either one missing cancels it
            // with its own tip.
            if (payerBank == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择银行账户。", "AgentPayCrossPlugin_1",
                                "fi-cas-formplugin", new Object[0]));
                return;
            }
            DynamicObject bankCate = payerBank.getDynamicObject("bank_cate");
            if (bankCate == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("付款银行对应的银行类别为空,请选择正确的银行账户", "AgentPayCrossPlugin_2",
                                "fi-cas-formplugin", new Object[0]));
                return;
            }

            DynamicObject country = payerBank.getDynamicObject("country");
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            // Offers enabled cross types of the payer bank's category.
            QFilter qFilter = new QFilter("bankcate", QCP.equals, bankCate.getPkValue())
                    .and(new QFilter("enable", QCP.equals, "1"));
            if(MetadataHelper.containsProp("bei_crosstrantype","bdcountry")){
                // Cross types with no country (null or 0) are always offered, and the bank's
                // country is added as an alternative. Example: bank country id 7 gives bdcountry
                // null OR 0 OR 7. This is looser than defaultCrossTranType, which needs an exact
                // country match.
                QFilter countryFilter = QFilter.isNull("bdcountry").or("bdcountry", QCP.equals, 0L);
                if (EmptyUtil.isNoEmpty(country)) {
                    countryFilter.or(new QFilter("bdcountry", QCP.equals, country.getPkValue()));
                }
                qFilter.and(countryFilter);
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    // 交易类型，通过一些条件进行过滤
    private void fillTransType(){

        // The lookup requires, in this order, a payer bank, its bank category, a receive currency
        // and a pay currency. The first one missing cancels it with a tip.
        BasedataEdit transtypeF7 = this.getControl("transtype");
        transtypeF7.addBeforeF7SelectListener(evt -> {
            DynamicObject payerBank = this.getDynamicObject("payerbank");
            if (payerBank == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择银行账户。", "AgentPayCrossPlugin_1",
                                "fi-cas-formplugin", new Object[0]));
                return;
            }
            DynamicObject bankCate = payerBank.getDynamicObject("bank_cate");
            if (bankCate == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("付款银行对应的银行类别为空,请选择正确的银行账户", "AgentPayCrossPlugin_2",
                                "fi-cas-formplugin", new Object[0]));
                return;
            }

            DynamicObject currency = this.getDynamicObject("currency");
            if (currency == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择收款币种。", "AgentPayCrossPlugin_3",
                                "fi-cas-formplugin", new Object[0]));
                return;
            }

            DynamicObject dpCurrency = this.getDynamicObject("dpcurrency");
            if (dpCurrency == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择付款币种。", "AgentPayCrossPlugin_4",
                                "fi-cas-formplugin", new Object[0]));
                return;
            }

            Long bankCateId = (Long)bankCate.getPkValue();
            Long currencyId = (Long)currency.getPkValue();
            Long dpCurrencyId = (Long)dpCurrency.getPkValue();

            QFilter eFilter = new QFilter("enable",QCP.equals,"1");
            Set<Long> pks = new HashSet<>();
            // Bank categories and currencies are multi-value fields, so all enabled transaction
            // types are loaded and matched in memory. Only the matching ids go into the list
            // filter.
            DynamicObject[] transtypes = BusinessDataServiceHelper.load("bei_transtype",
                    "id,bankcategory,currency",
                    new QFilter[] { eFilter} );
            for(DynamicObject transtype : transtypes){
                DynamicObjectCollection bankcategorys = transtype.getDynamicObjectCollection("bankcategory");
                DynamicObjectCollection currencys = transtype.getDynamicObjectCollection("currency");
                Boolean isBankCMatch = Boolean.TRUE;
                Boolean isCurMatch = Boolean.TRUE;
                Boolean isDpCurMatch = Boolean.TRUE;
                // An empty bank-category list matches any bank category.
                if(bankcategorys != null && bankcategorys.size() > 0){
                    isBankCMatch = Boolean.FALSE;
                    for (DynamicObject bankcategory : bankcategorys){
                        Long bankcategoryId = bankcategory.getLong("fbasedataid_id");
                        if(bankCateId.longValue() == bankcategoryId.longValue()){
                            isBankCMatch = Boolean.TRUE;
                            break;
                        }
                    }

                }
                // An empty currency list matches any currency. Otherwise the loop stops at the
                // first id equal to either the receive or the pay currency.
                if(currencys != null && currencys.size() > 0){
                    isCurMatch = Boolean.FALSE;
                    isDpCurMatch = Boolean.FALSE;
                    for (DynamicObject c : currencys){
                        Long cId = c.getLong("fbasedataid_id");
                        if(currencyId.longValue() == cId.longValue()){
                            isCurMatch = Boolean.TRUE;
                            break;
                        }

                        if(dpCurrencyId.longValue() == cId.longValue()){
                            isDpCurMatch = Boolean.TRUE;
                            break;
                        }
                    }
                }

                // Example: a type with bank categories {B} and currencies {USD}, and a bill with
                // bank category B, receive USD and pay CNY, matches through the receive currency.
                if(isBankCMatch && (isCurMatch|| isDpCurMatch) ){ // 必须满足银行类别匹配，且币别满足其中一个matches。
                    pks.add(transtype.getLong("id"));
                }
            }
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            QFilter qFilter = new QFilter("id", QCP.in, pks);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    private void clearEntryField(String key) {
        // Sets the field to null on each row of the entry entity; an empty entry changes nothing.
        DynamicObjectCollection coll = this.getModel().getEntryEntity("entry");
        for (int i = 0; i < coll.size(); ++i) {
            this.setValue(key, null, i);
        }

    }
}
