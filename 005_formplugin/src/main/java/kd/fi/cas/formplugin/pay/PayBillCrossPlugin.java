/*
 * Adds cross-border payment behaviour to a payment bill edit form. When the payer bank, fee
 * deduction bank, currencies, cross-pay flag or proxy receiving bank change, it clears or defaults
 * the fields that depend on them. It also narrows the F7 selection lists for transaction type,
 * cross-border transaction type, fee currency and fee deduction bank. registerListener installs
 * the F7 listeners once, and propertyChanged dispatches each value change to a handler. During
 * import, queryImportBasedata narrows an ambiguous transaction type match to one record using the
 * source row's payer bank and currencies, and raises an error if it is still ambiguous.
 */
package kd.fi.cas.formplugin.pay;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.list.ListShowParameter;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.MetadataHelper;

/**
 * @Description: 付款单跨境支付插件
 */
public class PayBillCrossPlugin extends BillEditPlugin {


    /**
     * Calls the base registration first, then attaches the before-F7-select listeners. Each
     * listener reads the model when the list is opened, not when it is registered, so later field
     * edits are reflected.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initF7();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change-set entry is read, so the old and new values both come from
        // changeData[0].
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // Identical references, including both being null, skip all handling below.
        if (newValue == oldValue) {
            // 新老值一样则不做处理
            return;
        }
        switch (key) {
            case "payerbank"://付款银行
                payerBankChanged(newValue);
                break;
            case "feeactbank":
                feeActBankF7Changed(newValue);
                break;
            // The "currency" case has no break and falls through into the "dpcurrency" branch. A
            // change to either currency clears transtype, whose F7 list is filtered by both
            // currencies.
            case "currency":
                // 收款币种和付款币种清空交易类型
            case "dpcurrency":
                setValue("transtype", null);
                break;
            case "iscrosspay":
                // Re-runs defaulting with the current payer bank. When the flag is switched off,
                // defaultCrossTranType returns at once and does not clear crosstrantype.
                defaultCrossTranType(getDynamicObject("payerbank"));
                break;
            case "proxybebank":
                // 代理收款银行
                proxyBeBankChanged(newValue);
                break;
            default:
                break;
        }
    }

    private void countryChanged(Object newValue) {
        // Enables the iscrosspay field on every call, before the null check, so this happens even
        // for an empty country.
        getView().setEnable(true, "iscrosspay");
        if (newValue == null) {
            //国家为空，不处理
            return;
        }
        DynamicObject country = (DynamicObject) newValue;
    }

    /**
     * 付款银行变化
     *
     * @param newValue
     */
    private void payerBankChanged(Object newValue) {
        // 付款银行变化交易类型清空
        this.setValue("crosstrantype", null);
        // 交易类型清空
        this.setValue("transtype", null);
        // crosstrantype, transtype and paycountry are all cleared before the null check, so
        // removing the payer bank leaves all three empty.
        this.setValue("paycountry", null);
        if (newValue == null) {
            //付款银行为空，不处理
            return;
        }
        DynamicObject payerBank = (DynamicObject) newValue;
        // 根据银行带出国家
        this.setValue("paycountry", payerBank.getDynamicObject("country"));
        // Defaulting may fill crosstrantype again. If the bank lacks a category or country, or
        // cross pay is off, it stays empty after the clearing above.
        defaultCrossTranType(payerBank);
    }

    private void proxyBeBankChanged(Object newValue) {
        if (newValue == null) {
            // An empty proxy bank clears its four dependent display fields.
            setValue("proxybebankname", null);
            setValue("proxybebanksc", null);
            setValue("proxybebankad", null);
            setValue("proxybebankcountry", null);
        } else {
            DynamicObject proxyBeBank = (DynamicObject) newValue;
            // The field-visibility map is read from the page cache as a JSON string. When that
            // entry is absent, an empty map is passed to the helper instead.
            String proxyBeBankFieldVis = this.getPageCache().get("proxyBeBankFieldVisible");
            Map<String, Boolean> proxyBeBankFieldVisibleM;
            if (CasHelper.isNotEmpty(proxyBeBankFieldVis)) {
                proxyBeBankFieldVisibleM = SerializationUtils.fromJsonString(proxyBeBankFieldVis, Map.class);
            } else {
                proxyBeBankFieldVisibleM = new HashMap<>();
            }
            PaymentBillPluginHelper.fillBeBankInfo(proxyBeBank.getPkValue(), proxyBeBankFieldVisibleM, this.getModel(), true);
        }
    }

    /**
     * 根据付款银行带出默认跨境交易类型
     *
     * @param payerBank
     */
    private void defaultCrossTranType(DynamicObject payerBank) {
        Boolean isCrossPay = (Boolean) this.getValue("iscrosspay");
        // Defaulting applies only to bills with cross-border pay ticked. The unboxed flag is read
        // from the model, not from the changed value.
        if (!isCrossPay) {
            return;
        }
        if (payerBank == null) {
            return;
        }
        // 银行类别
        DynamicObject bankCate = payerBank.getDynamicObject("bank_cate");
        if (bankCate == null) {
            //付款银行没有银行类别，不处理
            return;
        }
        // 国家
        DynamicObject country = payerBank.getDynamicObject("country");
        if (EmptyUtil.isEmpty(country)) {
            //国家为空则不处理
            return;
        }
        // Candidate types must be enabled, flagged as default and belong to the payer bank's
        // category. A country condition is added to eFilter only when the bei_crosstrantype entity
        // has a bdcountry property.
        QFilter eFilter = new QFilter("enable", QCP.equals, "1");
        QFilter dFilter = new QFilter("isdefault", QCP.equals, "1");
        QFilter bcFilter = new QFilter("bankcate", QCP.equals, bankCate.getPkValue());
        if (MetadataHelper.containsProp("bei_crosstrantype", "bdcountry")) {
            eFilter.and(new QFilter("bdcountry", QCP.equals, country.getPkValue()));
        }
        DynamicObject[] crosstrantypes = BusinessDataServiceHelper.load("bei_crosstrantype", "id",
                new QFilter[] {eFilter, dFilter, bcFilter});
        // If several default types match, the first record returned is taken. For example, two
        // enabled default types for the same category and country would leave crosstrantype set to
        // whichever loads first.
        if (crosstrantypes != null && crosstrantypes.length > 0) {
            this.setValue("crosstrantype", crosstrantypes[0].getPkValue());
        }
    }

    /**
     * 手续费扣款银行变更
     *
     * @param newValue
     */
    private void feeActBankF7Changed(Object newValue) {
        DynamicObject feeActBank = (DynamicObject) newValue;
        // With no fee bank nothing changes, including the editability of feecurrency.
        if (feeActBank == null) {
            return;
        }
        Boolean iscrosspay = (Boolean) this.getValue("iscrosspay");
        // For cross-border bills, a fee currency that the chosen account does not hold is replaced
        // by the account's default currency id. A currency the account does hold is kept.
        if (iscrosspay) {
            DynamicObject feeCurrency = getDynamicObject("feecurrency");
            boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("bd_accountbanks", feeActBank.getPkValue(), feeCurrency);
            if (!containCurrency) {
                Long defaultCurrencyId = (Long) feeActBank.get("defaultcurrency.id");
                this.setValue("feecurrency", defaultCurrencyId);
            }
        }
        // 单账户多币种启用，允许用户修改币种
        Boolean isCurrencyEditable = feeActBank.getBoolean("ismulcurrency");
        // The enabled state of feecurrency follows the account's ismulcurrency flag, so
        // single-currency accounts lock the field.
        getView().setEnable(isCurrencyEditable, "feecurrency");
    }

    private void initF7() {
        fillTransType();
        fillCrossTranType();
        fillFeeCurrency();
        fillFeeActBank();
    }

    private void fillFeeActBank() {
        BasedataEdit feeActBank = (BasedataEdit)this.getControl("feeactbank");
        feeActBank.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter =  (ListShowParameter)evt.getFormShowParameter();
            // Org isolation is turned off so that the list filtering below comes from the org's
            // account authorisation rather than the list's own isolation.
            showParameter.setIsolationOrg(false);
            DynamicObject org = this.getDynamicObject("org");
            // Without a payer org, the F7 is cancelled and a tip asks for the payer first.
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择付款人",
                        "PayBillCrossPlugin_2", "fi-cas-formplugin"));
                return;
            }
            // A null primary key becomes 0L before the account-authorisation filter is built.
            long orgID = (org.getPkValue() == null) ? 0L : Long.parseLong(org.getPkValue().toString());
            QFilter accountAuthAssignFilter = AccountBankHelper.getAccountBankFilterByOrg(orgID);
            List<QFilter> listQ = new ArrayList<>(2);
            listQ.add(accountAuthAssignFilter);
            // 启用
            listQ.add(AccountBankHelper.getUsableFilter());
            // The list shows only accounts assigned to the org that also pass the usable filter.
            showParameter.getListFilterParameter().setQFilters(listQ);
        });
    }

    private void fillFeeCurrency() {
        BasedataEdit currencyF7 = (BasedataEdit)getControl("feecurrency");
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent ->{
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Always restricts the list to enabled currencies. When a fee bank is chosen, it is
            // further limited to that account's currency ids.
            QFilter qFilter = new QFilter("enable", QCP.equals, "1");
            DynamicObject feeActBank = (DynamicObject) this.getModel().getValue("feeactbank");
            if (feeActBank != null) {
                Set<Long> currencys = AccountBankHelper.getCurrencyPks((Long) feeActBank.getPkValue());
                qFilter = qFilter.and(new QFilter("id", QCP.in, currencys));
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 点击跨境交易类别字段时触发
     */
    private void fillCrossTranType() {
        BasedataEdit crosstrantypeF7 = (BasedataEdit)this.getControl("crosstrantype");
        crosstrantypeF7.addBeforeF7SelectListener(evt -> {
            DynamicObject payerBank = this.getDynamicObject("payerbank");
            // The cross-border type list depends on the payer bank, so the F7 is cancelled with a
            // tip while the payer bank is empty.
            if (payerBank == null) {
                // 如果付款银行没有录入则提示先录入付款银行并取消查看
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择付款银行。",
                        "PayBillCrossPlugin_0", "fi-cas-formplugin"));
                return;
            }
            DynamicObject bankCate = payerBank.getDynamicObject("bank_cate");
            //  付款银行对应的国家
            DynamicObject country = payerBank.getDynamicObject("country");
            List<Long> tyIds = new ArrayList<>(10);
            // Without a bank category, tyIds stays an empty list, and the list filter below is
            // built from no ids.
            if (bankCate != null) {
                QFilter qFilter = new QFilter("bankcate", QCP.equals, bankCate.getPkValue());
                if (MetadataHelper.containsProp("bei_crosstrantype", "bdcountry")) {
                    // When bdcountry exists, types with no country (null or 0) are offered, plus
                    // the payer bank's own country when it has one.
                    QFilter countryFilter = QFilter.isNull("bdcountry").or("bdcountry", QCP.equals, 0L);
                    if (EmptyUtil.isNoEmpty(country)) {
                        countryFilter.or(new QFilter("bdcountry", QCP.equals, country.getPkValue()));
                    }
                    qFilter.and(countryFilter);
                }
                DynamicObjectCollection tyList = QueryServiceHelper.query("queryTranType", "bei_crosstrantype", "id",
                        new QFilter[] {qFilter, new QFilter("enable", QCP.equals, "1")}, null);
                if (tyList != null && tyList.size() > 0) {
                    tyIds = tyList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                }
            }
            ListShowParameter showParameter =  (ListShowParameter)evt.getFormShowParameter();
            // The ids found by the query become an id-in filter that replaces the list's filter.
            QFilter qFilter = new QFilter("id", QCP.in, tyIds);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 点击交易种类字段时触发
     */
    private void fillTransType() {
        BasedataEdit transtypeF7 = (BasedataEdit)this.getControl("transtype");
        transtypeF7.addBeforeF7SelectListener(evt -> {
            DynamicObject payerBank = this.getDynamicObject("payerbank");
            // Payer bank, receiving currency and payment currency are checked in that order. The
            // first missing one cancels the F7 and shows its own tip.
            if (payerBank == null) {
                // 如果付款银行没有录入则提示先录入付款银行并取消查看
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择付款银行。",
                        "PayBillCrossPlugin_0", "fi-cas-formplugin"));
                return;
            }
            // 收款币种
            DynamicObject currency = this.getDynamicObject("currency");
            if (currency == null) {
                // 如果收款币种没有录入则提示先录入收款币种并取消查看
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择收款币种。",
                        "PayBillCrossPlugin_3", "fi-cas-formplugin"));
                return;
            }
            // 付款币种
            DynamicObject dpCurrency = this.getDynamicObject("dpcurrency");
            if (dpCurrency == null) {
                // 如果付款币种没有录入则提示先录入付款币种并取消查看
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择付款币种。",
                        "PayBillCrossPlugin_4", "fi-cas-formplugin"));
                return;
            }
            DynamicObject bankCate = payerBank.getDynamicObject("bank_cate");
            // bankCateId stays 0 when the payer bank has no category. Because the category check
            // below requires bankCateId > 0, that disables category matching.
            Long bankCateId = 0L;
            if (bankCate != null) {
                bankCateId = (Long) bankCate.getPkValue();
            }
            Long currencyId = (Long) currency.getPkValue();
            Long dpCurrencyId = (Long) dpCurrency.getPkValue();
            QFilter eFilter = new QFilter("enable", QCP.equals, "1");
            Set<Long> pks = new HashSet<>();
            //过滤列表
            DynamicObject[] transtypes = BusinessDataServiceHelper.load("bei_transtype", "id,bankcategory,currency",
                    new QFilter[] {eFilter});
            for (DynamicObject transtype : transtypes) {
                DynamicObjectCollection bankcategorys = transtype.getDynamicObjectCollection("bankcategory");
                DynamicObjectCollection currencys = transtype.getDynamicObjectCollection("currency");
                Boolean isBankCMatch = true, isCurMatch = true, isDpCurMatch = true;
                //查找银行类别是否匹配
                if (bankcategorys != null && bankcategorys.size() > 0 && bankCateId > 0) {
                    isBankCMatch = false;
                    for (DynamicObject bankcategory : bankcategorys) {
                        Long bankcategoryId = bankcategory.getLong("fbasedataid_id");
                        if (bankCateId.longValue() == bankcategoryId.longValue()) {
                            isBankCMatch = true;
                            break;
                        }
                    }
                }
                //查找基础资料币种是否匹配
                if (currencys != null && currencys.size() > 0) {
                    isCurMatch = false;
                    isDpCurMatch = false;
                    for (DynamicObject c : currencys) {
                        Long cId = c.getLong("fbasedataid_id");
                        if (currencyId.longValue() == cId.longValue()) {
                            isCurMatch = true;
                            break;
                        }
                        if (dpCurrencyId.longValue() == cId.longValue()) {
                            isDpCurMatch = true;
                            break;
                        }
                    }
                }
                //都匹配的记录id保存
                if (isBankCMatch && (isCurMatch || isDpCurMatch)) {
                    pks.add(transtype.getLong("id"));
                }
            }
            // When no type matches, this listener sets no filter on the list.
            if (pks.size() > 0) {
                ListShowParameter showParameter =  (ListShowParameter)evt.getFormShowParameter();
                QFilter qFilter = new QFilter("id", QCP.in, pks);
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
    }

    /**
     * 导入时交易种类匹配到多个，按付款银行类别和币种筛选出一个
     *
     * @param e
     */
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            List<Object> baseData = entry.getValue();
            // 交易种类基础资料匹配到多个
            if ("transtype".equals(entry.getKey().getFieldKey()) && !baseData.isEmpty() && baseData.size() > 1) {
                Object source = e.getSource();
                // The import source is cast to RowMapper so that the raw row can be read. Its
                // payerbank entry's number is looked up in bd_finorginfo to get the bank category,
                // which stays 0 when either is missing.
                Map<String, Object> sourceObj = ((RowMapper)source).getSourceObj();//导入源数据
                Map<String, Object> payerbankMap = (Map) sourceObj.get("payerbank");
                String payerbankNumer = (String) payerbankMap.get("number");
                long bankCateId = 0L;
                if (CasHelper.isNotEmpty(payerbankNumer)) {
                    DynamicObject finorgInfo = QueryServiceHelper.queryOne("bd_finorginfo", "bank_cate",
                            new QFilter("number", QCP.equals, payerbankNumer).toArray());
                    if (CasHelper.isNotEmpty(finorgInfo)) {
                        bankCateId = finorgInfo.getLong("bank_cate");
                    }
                }
                String currencyNumber  = getCurrencyNubmber(sourceObj, "currency");
                String dpCurrencyNumber  = getCurrencyNubmber(sourceObj, "dpcurrency");
                Long keepId = 0L;
                //过滤列表
                Map<Object, DynamicObject> transTypeMap = BusinessDataServiceHelper.loadFromCache(baseData.toArray(),
                        "bei_transtype");

                for (DynamicObject transType : transTypeMap.values()) {
                    DynamicObjectCollection bankcategorys = transType.getDynamicObjectCollection("bankcategory");
                    Set<Long> bankcateIds = bankcategorys.stream().map(s -> s.getLong("fbasedataid_id")).collect(Collectors.toSet());
                    DynamicObjectCollection currencys = transType.getDynamicObjectCollection("currency");
                    Set<String> bankCurrency = currencys.stream().map(s ->
                            s.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
                    // Unlike the F7 filter, a type with an empty category list fails here, because
                    // contains on an empty set is false.
                    if(bankcateIds.contains(bankCateId) && (bankCurrency.size() == 0
                            || bankCurrency.contains(currencyNumber) || bankCurrency.contains(dpCurrencyNumber))) {
                        keepId = transType.getLong("id");
                        break;
                    }

                }
                // When CasHelper.isNotEmpty accepts keepId (it starts at 0L), every other
                // candidate id is removed from the result list in place, leaving one.
                if (CasHelper.isNotEmpty(keepId)) {
                    Iterator<Object> iterator = baseData.iterator();
                    while (iterator.hasNext()) {
                        Long next = (Long) iterator.next();
                        if (!keepId.equals(next)) {
                            iterator.remove();
                        }
                    }
                }
                // If the list still holds several ids, the row fails with a business error, and no
                // transaction type is chosen for it.
                if (!baseData.isEmpty() && baseData.size() > 1) {
                    // 仍匹配到多个则报错
                    throw new KDBizException(ResManager.loadKDString("系统中不存在符合银行类别、币种且可用的交易种类。",
                            "PayBillCrossPlugin_5", "fi-cas-formplugin"));
                }
            }
        }
    }

    /**
     * Reads the nested "number" of a currency entry in the import row, returning null when that
     * entry is absent.
     */
    private String getCurrencyNubmber(Map<String, Object> sourceObj, String currencyProp) {
        Map<String, Object> currencyMap = (Map<String, Object>) sourceObj.get(currencyProp);
        if (currencyMap != null) {
            return (String) currencyMap.get("number");
        }
        return null;
    }



}
