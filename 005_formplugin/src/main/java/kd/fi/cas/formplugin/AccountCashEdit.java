/*
 * Drives the cash account form, wiring selection filters, defaults and a guarded save. initialize
 * registers lookup filters on the org, opening org, currency and default currency fields, plus a
 * click listener on btn_save. A new record gets its opening org from the accounting org that
 * OrgHelper maps from the funds org. It also gets an admin user, today's open date and a fixed
 * account property. Changing the currency list keeps defaultcurrency, isbycurrency and
 * currencyname in step. btn_save saves directly unless the opening org differs from that mapped
 * org, in which case confirmCallBack saves only after the user confirms.
 */
package kd.fi.cas.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 现金账户档案表单插件.
 *
 *
 */
public class AccountCashEdit extends CasBillEdit {

    /**
     * Listeners are added here so they exist before any lookup opens or the save button is
     * pressed; the btn_save listener is what routes saving through click instead of a plain
     * toolbar save.
     */
    @Override
    public void initialize() {
        super.initialize();
        addOrgListener();
        addDefaultCurrencyListener();
        addCurrencyListener();
        this.addClickListeners(new String[] { "btn_save" });
    }

    /**
     * Both lookups use the same app id logic but different permission sets: org offers bank org
     * ids from getAuthBankOrgIds, openorg offers accounting org ids from getAuthAcctOrgIds, both
     * for the current user.
     */
    private void addOrgListener() {
        BasedataEdit orgF7 = (BasedataEdit) this.getControl("org");
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Uses the app id the form was opened with, falling back to the cas app, so the
            // permission check runs against the app the user came from.
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            Set<Long> orgList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId, "cas_accountcash", "47156aff000000ac");
            QFilter qFilter = new QFilter("id", "in", orgList);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
        BasedataEdit openOrgF7 = (BasedataEdit) this.getControl("openorg");
        openOrgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            // Unlike the org lookup above, the opening org list comes from the accounting org
            // permission set.
            Set<Long> orgIds = OrgHelper.getAuthAcctOrgIds(RequestContext.get().getCurrUserId(), appId, "cas_accountcash", "47156aff000000ac");
            QFilter qFilter = new QFilter("id", "in", orgIds);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // In edit status the owning org is locked, so an existing account cannot be moved to
        // another org.
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setEnable(Boolean.FALSE, new String[] { "org" });//编辑状态下，界面不能变更所属组织
        }
        // Mirrors currencyChange: isbycurrency true means a single currency already fills
        // defaultcurrency, so the field stays hidden on reload.
        if ((Boolean) getValue("isbycurrency")) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "defaultcurrency" });
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] { "defaultcurrency" });
        }
    }

    private void addCurrencyListener() {
        //币别F7过滤
        BasedataEdit defaultCurrencyF7 = (BasedataEdit) this.getControl("currency");
        defaultCurrencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter = qFilter.and(new QFilter("status", "=", 'C'));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Limits the default currency lookup to currencies already picked in the currency field that
     * also have enable "1" and status 'C', so the default is always one of the account's
     * currencies.
     */
    private void addDefaultCurrencyListener() {
        //默认币别F7过滤
        BasedataEdit defaultCurrencyF7 = (BasedataEdit) this.getControl("defaultcurrency");
        defaultCurrencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Each currency row wraps the chosen record under fbasedataid; its primary key is
            // collected into the id filter, and an empty currency list gives an empty id set.
            DynamicObjectCollection currencyCol = (DynamicObjectCollection) this.getModel().getValue("currency");
            Set<Long> currencyIDs = new HashSet<>();
            for (DynamicObject prop : currencyCol) {
                currencyIDs.add((Long) ((DataEntityBase) prop.get("fbasedataid")).getPkValue());
            }
            QFilter qFilter = new QFilter("id", "in", currencyIDs);
            qFilter = qFilter.and(new QFilter("enable", "=", "1"));
            qFilter = qFilter.and(new QFilter("status", "=", 'C'));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject org = (DynamicObject) getModel().getValue("org");// 所属组织
        // If the funds org maps to no accounting org, openorg stays empty and click will later
        // refuse to save.
        DynamicObject accountOrg = OrgHelper.getAccountOrgByFundsOrg(org);// 所属账户组织
        // 获取开户组织
        if (accountOrg != null)
            getModel().setValue("openorg", accountOrg.getLong("id"));
        // 管理人员
        setDefaultAdmin();
        // 开户日期
        this.setValue("opendate", new Date());
        // 默认币别
        this.getView().setVisible(Boolean.FALSE, new String[] { "defaultcurrency" });
        // 资金属性默认值
        this.setValue("accountproperty", 183705600155241472L);
    }

    /**
     * 设置管理人员
     */
    private void setDefaultAdmin() {
        // Leaves admin unchanged when no org is chosen yet.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (null == org)
            return;
        // 获取当前用户
        Long userId = RequestContext.get().getCurrUserId();
        // Matches users whose department entry points at the chosen org; the current user is tried
        // first.
        QFilter filter = new QFilter("entryentity.dpt", "=", org.getPkValue());
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
            new QFilter[] { filter, new QFilter("id", "=", userId) });
        // Falls back to a user found under the org filter alone; if none is found either, admin is
        // set to null.
        if (user == null) {
            user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[] { filter });
        }
        this.setValue("admin", user);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change row's new value is read, which for currency is the whole selected
        // collection.
        Object propValue = valueSet[0].getNewValue();
        if ("currency".equals(propName)) {
            // 币别
            this.currencyChange(propValue);
        }
    }

    /**
     * With exactly one currency it fills and hides defaultcurrency and sets isbycurrency to "1".
     * For example, picking two currencies, or clearing all of them, goes to the else branch: it
     * clears defaultcurrency, shows the field and sets isbycurrency to "0".
     */
    protected void currencyChange(Object propValue) {
        DynamicObjectCollection props = (DynamicObjectCollection) propValue;
        if (props.size() == 1) {
            for (DynamicObject currency : props) {
                // 仅一条币别,默认该币别,默认币别栏隐藏
                this.setValue("defaultcurrency", ((DataEntityBase) currency.get("fbasedataid")).getPkValue());
            }
            this.getView().setVisible(Boolean.FALSE, new String[] { "defaultcurrency" });
            this.setValue("isbycurrency", "1");
        } else {
            // 多条币别,默认币别置空,默认币别栏可见
            this.setValue("defaultcurrency", null);
            this.getView().setVisible(Boolean.TRUE, new String[] { "defaultcurrency" });
            this.setValue("isbycurrency", "0");
        }
        // 设置币别名称
        setCurrencyName(props);
    }

    /**
     * Joins the localized currency names with commas and no spaces, e.g. two currencies named A
     * and B give "A,B"; an empty collection gives an empty string.
     */
    private void setCurrencyName(DynamicObjectCollection props) {
        StringBuilder currencyStr = new StringBuilder(20);
        for (DynamicObject currency : props) {
            if (currencyStr.length() == 0) {
                currencyStr.append(currency.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue());
            } else {
                currencyStr.append(',');
                currencyStr.append(currency.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue());
            }
        }
        this.setValue("currencyname", currencyStr.toString());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Saving is done here by invokeOperation rather than by the button itself, so the opening
        // org checks below run first.
        if ("btn_save".equals(c.getKey())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");//资金组织
            DynamicObject openorg = (DynamicObject) this.getModel().getValue("openorg");//开户组织

            // A record without an opening org is never saved; the user only gets a tip.
            if (openorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("历史数据未维护开户组织，请联系管理员升级数据。", "AccountCashEdit_0", "fi-cas-formplugin", new Object[0]));
                return;
            }
            DynamicObject accountOrg = OrgHelper.getAccountOrgByFundsOrg(org);
            // A save is confirmed only when an accounting org exists and its key differs from
            // openorg. If no accounting org is mapped, or the keys match, the record saves at
            // once.
            if (accountOrg != null && !accountOrg.getPkValue().equals(openorg.getPkValue())) {//开户组织与资金组织对应的核算组织不一致时需确认
                this.getView().showConfirm(ResManager.loadKDString("是否跨法人开户？确定继续保存，取消请修改开户公司选项。",
                        "AccountCashEdit_1", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("saveCallBack", this));
            } else {
                this.getView().invokeOperation("save");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the saveCallBack prompt answered with Yes triggers the save; Cancel leaves the form
        // unsaved for the user to change the opening org.
        if ("saveCallBack".equals(messageBoxClosedEvent.getCallBackId()) && "Yes".equals(messageBoxClosedEvent.getResultValue())) {
            this.getView().invokeOperation("save");
        }
    }

}
