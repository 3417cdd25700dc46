/*
 * Gives bill edit plugins short typed accessors over the form model, plus the logic that fills the
 * openorg field. The setters turn a DynamicObject into its primary key before writing, and the
 * IfAbsent variants write only into an empty field, so defaults never overwrite a value already
 * present. setOpenOrg chains isOpenOrg, the org service and the subclass hook recPayAccount to
 * decide which accounting organization to store.
 */
package kd.fi.cas.formplugin.common;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.helper.CasHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 资金结算单编辑基类
 */
@SdkDeprecated
public class BillEditPlugin extends AbstractBillPlugIn {

    /**
     * Emptiness is judged by CasHelper.isEmpty on the current value; on a non-empty field the call
     * does nothing.
     */
    public void setValueIfAbsent(String key, Object value) {
        if (CasHelper.isEmpty(this.getModel().getValue(key))) {
            this.setValue(key, value);
        }
    }

    public void setValueIfAbsent(String key, Object value, int index) {
        if (CasHelper.isEmpty(this.getModel().getValue(key, index))) {
            this.setValue(key, value, index);
        }
    }

    public void setValue(String key, Object value) {
        // A basedata object is replaced by its primary key before it reaches the model, so callers
        // may pass either a loaded object or an id.
        if (value instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) value;
            this.getModel().setValue(key, dy.getPkValue());
        } else {
            this.getModel().setValue(key, value);
        }
    }

    public void setValue(String key, Object value, int rowIndex) {
        if (value instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) value;
            this.getModel().setValue(key, dy.getPkValue(), rowIndex);
        } else {
            this.getModel().setValue(key, value, rowIndex);
        }
    }

    public DynamicObject getDynamicObject(String key) {
        Object value = this.getModel().getValue(key);
        return value != null ? (DynamicObject) value : null;
    }

    public DynamicObject getDynamicObject(String key, int rowIndex) {
        return (DynamicObject) this.getModel().getValue(key, rowIndex);
    }

    /**
     * The primary key must be a Long, since it is cast; an empty field gives null rather than
     * throwing.
     */
    public Long getPk(String key) {
        DynamicObject basedata = this.getDynamicObject(key);
        return basedata == null ? null : (Long) basedata.getPkValue();
    }

    public Long getPk(String key, int rowIndex) {
        DynamicObject basedata = this.getDynamicObject(key, rowIndex);
        return basedata == null ? null : (Long) basedata.getPkValue();
    }

    public BigDecimal getBigDecimal(String key) {
        return (BigDecimal) this.getModel().getValue(key);
    }

    public BigDecimal getBigDecimal(String key, int rowIndex) {
        return (BigDecimal) this.getModel().getValue(key, rowIndex);
    }

    public String getString(String key) {
        return (String) this.getModel().getValue(key);
    }

    public String getString(String key, int rowIndex) {
        return (String) this.getModel().getValue(key, rowIndex);
    }

    public Object getValue(String key) {
        return this.getModel().getValue(key);
    }

    public Object getValue(String key, int rowindex) {
        return this.getModel().getValue(key, rowindex);
    }

    /**
     * 设置打开组织
     */
    protected void setOpenOrg() {
        Object orgv = this.getValue("org");
        if (orgv == null) {
            return;
        }
        DynamicObject org = (DynamicObject) orgv;
        // If the helper reports the initialization check as failed, the method stops here and
        // leaves openorg unchanged; on success the save and submit buttons are enabled again.
        boolean checkedres = InitCheckPluginHelper.checkInitForPlugin(this.getView(), org, new String[] { "bar_save", "bar_submit" });
        if (!checkedres) {
            return;
        }
        this.getView().setEnable(true, new String[] { "bar_save", "bar_submit" });
        if (org != null) {
            // 组织本身是核算组织
            if (this.isOpenOrg(org)) {
                setValue("openorg", org.get("id"));
                return;
            }
            // 取业务组织对应的核算组织
            Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg((Long) org.getPkValue());
            // A null or empty map from the service means no company is linked, so the search falls
            // through to the account step.
            if (null != companyByOrg && companyByOrg.size() > 0) {
                setValue("openorg", companyByOrg.get("id"));
                return;
            }
        }
        // 取账户的核算组织
        String accountField = recPayAccount();
        // recPayAccount returns null in this class, so this step only runs in subclasses that name
        // their account field.
        if (accountField != null) {
            DynamicObject acct = (DynamicObject) getValue(recPayAccount());
            if (acct != null) {
                DynamicObject openorg = acct.getDynamicObject("openorg");
                if (openorg != null) {
                    // The account's openorg is reloaded from bos_org by id just to read its
                    // fisaccounting flag.
                    openorg = QueryServiceHelper.queryOne("bos_org", "fisaccounting", new QFilter[]{new QFilter("id", "=", openorg.getPkValue())});
                    if (openorg.getBoolean("fisaccounting")) {
                        setValue("openorg", acct.get("openorg"));
                        return;
                    }
                }
            }
        }
        // Reached when no step found an accounting org, so an openorg left from an earlier org is
        // cleared.
        setValue("openorg", null);
    }

    /**
     * 组织获得账户的挂组织字段
     */
    protected String recPayAccount() {
        return null;
    }

    public boolean isOpenOrg(DynamicObject org) {
        if (org == null) {
            return false;
        }
        QFilter[] qFilters = {
                new QFilter("id", "=", org.get("id"))
        };
        // Reloads the org by id so fisaccounting is read from the stored record; an id with no
        // stored row gives false.
        org = QueryServiceHelper.queryOne("bos_org", "id,fisaccounting", qFilters);
        if (org == null) {
            return false;
        }
        return org.getBoolean("fisaccounting");
    }
}
