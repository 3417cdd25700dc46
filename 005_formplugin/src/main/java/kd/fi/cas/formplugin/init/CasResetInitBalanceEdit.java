/*
 * Drives a bill form for resetting cash-management initial balances. Each new bill, and each bill
 * left with no entries, gets an entry grid with one row for every currency of every cash account
 * and bank account of its org, with the initial balance left empty. initialize loads the orgs the
 * user may pick, caching them as JSON in the page cache under ORG_LIST, and registers an F7
 * listener that limits the org picker to that list. afterCreateNewData resolves the org and its
 * cash-management init record, copies the record's periods to the header and calls
 * loadAccountBalanceInfo. afterBindData and afterDoOperation call afterCreateNewData again
 * whenever an editable draft or an operated bill has no entry rows.
 */
package kd.fi.cas.formplugin.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.EmptyUtil;

public class CasResetInitBalanceEdit extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(CasResetInitBalanceEdit.class);
    /** 单据主组织的可选范围 **/
    private List<Long> orgList = null;

    public static final String ORG_LIST = "INIT_BALANCE_ORG_LIST";

    @Override
    public void initialize() {
        super.initialize();
        this.loadOrg();
        this.initF7();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IBillModel model = (IBillModel)this.getModel();
        // Imported bills are left alone, because loadAccountBalanceInfo deletes all entry rows
        // before rebuilding them.
        if(model.isFromImport()) {
            return;
        }
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        DynamicObject cashMgtInit = null;
        Long orgId = null;
        // The first show that passes org and orgId uses them and then sets the showedForm marker.
        // Later calls, such as those from afterBindData or afterDoOperation, then fall to the
        // branches that read the org already on the bill.
        if (showParameter != null && showParameter.getCustomParam("showedForm") == null) {
            // 通过此列表过来的单据屏蔽上次修改保存的组织信息
            if (showParameter.getCustomParam("org") != null && showParameter.getCustomParam("orgId") != null) {
                Object org = showParameter.getCustomParam("org");
                Object orgIdOject = showParameter.getCustomParam("orgId");
                // orgId can arrive as an Integer after parameter serialization and is widened to
                // Long; any other value is cast straight to Long.
                if (orgIdOject instanceof Integer) {
                    orgId = Long.valueOf((int) orgIdOject);
                } else {
                    orgId = (Long) showParameter.getCustomParam("orgId");
                }
                cashMgtInit = PeriodHelper.getCashMgtInit(org);
                getModel().setValue("org", org);
                this.getView().getFormShowParameter().setCustomParam("showedForm", true);
            } else {
                // 取单据的组织信息
                DynamicObject org = (DynamicObject)getModel().getValue("org");
                // The org field must already be set here; getLong is called on it without a null
                // check.
                orgId = org.getLong("id");
                cashMgtInit = PeriodHelper.getCashMgtInit(org.getPkValue());
            }
        } else {
            // 取单据的组织信息
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            orgId = org.getLong("id");
            cashMgtInit = PeriodHelper.getCashMgtInit(org.getPkValue());
        }
        // Without an init record for the org, the bill cannot be filled, so creation stops with a
        // business exception after logging the org id.
        if (cashMgtInit == null) {
            logger.info("cash int is null, orgid is :{}", orgId);
            throw new KDBizException(ResManager.loadKDString("出纳初始化异常。", "CashMgtInitEdit_8", "fi-cas-formplugin"));
        }
        this.setValue("startperiod", cashMgtInit.getDynamicObject("startperiod"));
        this.setValue("currentperiod", cashMgtInit.getDynamicObject("currentperiod"));
        // The reset period starts at the org's current period.
        this.setValue("resetinitbalperiod", cashMgtInit.getDynamicObject("currentperiod"));
        this.loadAccountBalanceInfo(orgId, cashMgtInit);
        
        // 将修改状态重置为false，生成的分录数据默认都不会有变更标记
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // The generated rows are marked as unchanged so that they do not count as user edits.
        for(DynamicObject dynamicObject:entryEntity){
            dynamicObject.getDataEntityState().setBizChanged(false);
        }
    }

    private void loadOrg() {
        // orgList is already loaded in this instance.
        if (orgList != null) {
            return;
        }
        String orgListStr = getPageCache().get(ORG_LIST);
        if (orgListStr == null) {
            String appId = getView().getFormShowParameter().getAppId();
            if(EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            // This gets the orgs the current user is authorized for on cas_cashmgtinit under the
            // given permission item. getInitCasOrgIds then narrows them before they are cached.
            List<Long> allOrg = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId, "cas_cashmgtinit",
                    "47150e89000000ac");
            orgList = OrgHelper.getInitCasOrgIds("cas_cashmgtinit", allOrg);
            getPageCache().put(ORG_LIST, SerializationUtils.toJsonString(orgList));
        } else {
            // A JSON round trip turns small long ids into Integer; they are converted back to
            // Long. An element of any other type is reported to the user and skipped.
            orgList = new ArrayList<>(100);
            List antiSerialOrgList = SerializationUtils.fromJsonString(orgListStr, List.class);
            for (int i = 0; i < antiSerialOrgList.size(); i++) {
                if (antiSerialOrgList.get(i) instanceof Integer) {
                    // For example, a cached 100 comes back as Integer 100 and is stored as 100L.
                    orgList.add(new BigDecimal((Integer)antiSerialOrgList.get(i)).longValue());
                } else if (antiSerialOrgList.get(i) instanceof Long) {
                    orgList.add((Long)antiSerialOrgList.get(i));
                } else {
                    this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("未知的数据类型：%s。", "CashMgtInitEdit_0", "fi-cas-formplugin"),
                            antiSerialOrgList.get(i).getClass()));
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String status = this.getModel().getDataEntity().getString("billstatus");

        // Only a bill opened for editing in status "A" whose entry grid is empty gets refilled.
        if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus()) && "A".equals(status)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            if (entryEntity.size() == 0) {
                this.afterCreateNewData(null);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String key = op.getOperateKey();
        List<DynamicObject> removeDynamicObject = new ArrayList<>(100);
        // After save, unsubmit or unaudit leaves the grid empty, the grid is refilled. After
        // submit with an empty grid, the entry data is cleared instead.
        if (entryEntity.size() == 0 && ("save".equals(key) || "unsubmit".equals(key) || "unaudit".equals(key))) {
            this.afterCreateNewData(null);
            return;
        } else if (entryEntity.size() == 0 && "submit".equals(key)) {
            IDataModel dataModel = this.getModel();
            dataModel.deleteEntryData("entryentity");
            return;
        }
        if (removeDynamicObject.size() > 0) {
            this.getView().updateView("entryentity");
        }
    }

    private void initF7() {
        BasedataEdit orgCtrl = (BasedataEdit)this.getView().getControl("org");
        orgCtrl.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                // The filter is built when the picker opens, so it uses whatever orgList holds at
                // that moment.
                QFilter qFilter = new QFilter("id", "in", orgList);
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
    }

    /**
     * Header variant: a DynamicObject is stored by its primary key, and any other value is stored
     * as is.
     */
    private void setValue(String key, Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject)value;
            getModel().setValue(key, dy.getPkValue());
        } else {
            getModel().setValue(key, value);
        }
    }

    private void loadAccountBalanceInfo(Long orgId, DynamicObject cashMgtInit) {
        IDataModel dataModel = this.getModel();
        // 加载现金
        dataModel.deleteEntryData("entryentity");
        int cashEntryIndex = -1;
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", orgId)};
        Map<Object, DynamicObject> accountCashMap =
            BusinessDataServiceHelper.loadFromCache("cas_accountcash", filters);
        for (DynamicObject accountCash : accountCashMap.values()) {
            DynamicObjectCollection currencyList = accountCash.getDynamicObjectCollection("currency");
            for (DynamicObject currency : currencyList) {
                // One row is created per currency per cash account; an account with two currencies
                // gives two rows.
                cashEntryIndex = dataModel.createNewEntryRow("entryentity");
                this.setValue("cash_accountcash", accountCash, cashEntryIndex);
                this.setValue("cash_accountcashnumber", getAccountCashDisplay(accountCash), cashEntryIndex);
                this.setValue("currency", currency.get("fbasedataid"), cashEntryIndex);
                this.setValue("type", "cash", cashEntryIndex);
                // initbalance is left empty for the user to enter.
                this.setValue("initbalance", null, cashEntryIndex);
                
                DynamicObject openOrg = accountCash.getDynamicObject("openorg");
                // The opening org comes from the loaded openorg object when present; otherwise it
                // comes from the raw openorg_id value.
                if(openOrg != null && EmptyUtil.isNoEmpty(openOrg)) {
                    this.setValue("bank_openorg", openOrg.getPkValue(), cashEntryIndex);
                } else {
                    this.setValue("bank_openorg", accountCash.getLong("openorg_id"), cashEntryIndex);
                }
            }
        }
        // 加载银行账户
        List<Long> orgIds = new ArrayList<>(10);
        orgIds.add(orgId);
        QFilter accountBankFilterByOrg = AccountBankHelper.getAccountBankFilterByOrg(orgIds);
        // This reads the org's isshowinternalaccount parameter from the am app. When it is false,
        // accounts whose finorgtype is '1' are excluded by the added filter.
        boolean isShowInnerAccount = (boolean)SystemParamServiceHelper.getAppParameter(AppMetadataCache.getAppInfo("am").getId(), "08",
            orgId, "isshowinternalaccount");
        if (!isShowInnerAccount) {
            accountBankFilterByOrg.and(new QFilter("finorgtype", "!=", '1'));
        }

        Map<Object, DynamicObject> accountBankMap = BusinessDataServiceHelper.loadFromCache("bd_accountbanks",
            new QFilter[] {accountBankFilterByOrg});

        for (DynamicObject accountbank : accountBankMap.values()) {

            DynamicObjectCollection currencyList = accountbank.getDynamicObjectCollection("currency");
            for (DynamicObject currency : currencyList) {
                // Currency entries that are empty or have no base data are skipped, so every bank
                // row has a currency.
                if (CasHelper.isEmpty(currency) || CasHelper.isEmpty(currency.get("fbasedataid"))) {
                    continue;
                }
                cashEntryIndex = dataModel.createNewEntryRow("entryentity");
                // The bank account primary key is stored directly, whereas cash rows pass the
                // DynamicObject and let setValue extract its key.
                this.setValue("bank_accountbank", accountbank.getPkValue(), cashEntryIndex);
                
                DynamicObject openOrg = accountbank.getDynamicObject("openorg");
                if(openOrg != null && EmptyUtil.isNoEmpty(openOrg)) {
                    this.setValue("bank_openorg", openOrg.getPkValue(), cashEntryIndex);
                } else {
                    this.setValue("bank_openorg", accountbank.getLong("openorg_id"), cashEntryIndex);
                }
                this.setValue("bank_bankaccountnumber", getAccountBankDisplay(accountbank), cashEntryIndex);
                this.setValue("currency", currency.get("fbasedataid"), cashEntryIndex);
                this.setValue("type", "bank", cashEntryIndex);
                this.setValue("initbalance", null, cashEntryIndex);
            }
        }

    }

    /**
     * 提供给属性又分录的字段赋值,如果value是DynamicObject 则自动将其pk值赋值给value。
     * 
     * @param key 键值组成的串。
     * @param value
     * @param rowIndex 如果当前处于分录网格操作，有值则传值。
     */
    public void setValue(String key, Object value, int rowIndex) {
        // This works like the header setValue but writes to the entry row at rowIndex.
        if (value instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject)value;
            this.getModel().setValue(key, dy.getPkValue(), rowIndex);
        } else {
            this.getModel().setValue(key, value, rowIndex);
        }
    }

    /**
     * 获取现金账户显示文字
     * 
     */
    private static String getAccountCashDisplay(DynamicObject accountCash) {
        // The display text is number and name separated by a newline; for example, number 1001 and
        // name Cash give "1001\nCash". When the number is null or blank, the account is read again
        // by id and that record's values are used.
        if (accountCash == null) {
            return "";
        } else if (accountCash.getString("number") == null || accountCash.getString("number").trim().equals("")) {
            accountCash = AccountCashHelper.getAccountCashById(accountCash.getLong("id"));
            return accountCash.getString("number") + "\n" + accountCash.getString("name");
        } else {
            return accountCash.getString("number") + "\n" + accountCash.getString("name");
        }

    }

    /**
     * 获取银行账户显示文字
     * 
     */
    private static String getAccountBankDisplay(DynamicObject accountBank) {
        // Same rule as for cash accounts, but using bankaccountnumber: when it is null or blank,
        // the account is re-read by id before bankaccountnumber and name are joined with a
        // newline.
        if (accountBank == null) {
            return "";
        } else if (accountBank.getString("bankaccountnumber") == null
            || accountBank.getString("bankaccountnumber").trim().equals("")) {
            accountBank = AccountBankHelper.getAccountBankById(accountBank.getLong("id"));
            return accountBank.getString("bankaccountnumber") + "\n" + accountBank.getString("name");
        } else {
            return accountBank.getString("bankaccountnumber") + "\n" + accountBank.getString("name");
        }
    }

}
