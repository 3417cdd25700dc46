/*
 * Serializable settings bean for moving one bill type between tenants, with no logic beyond
 * getters and setters. It aggregates lists of BillTransSetPointEntity operation points and
 * BillTransSetApiEntity operation APIs, plus business type codes. Setters store the given lists
 * and getters hand back those same lists, so a change to a returned list changes this object.
 * Every list and string stays null and every flag false until set.
 */
package kd.fi.cas.xnyos.entity;

import java.io.Serializable;
import java.util.List;

import kd.bos.ctsy.api.CtsyTenant;

public class BillTransSetEntity implements Serializable {
    //存放组织的字段名字
    private String orgField;
    //是否只做校验
    private boolean isOnlyValiad;
    //是否异步
    private boolean isAsync;
    //主租户
    private boolean isMainTenant;
    //单据类型
    private String billType;
    //参数操作编码
    private String opKey;
    //登录租户
    private CtsyTenant tenant_login;
    //当前租户为发起方租户
    private boolean isSrcTenant;
    //操作点
    private List<BillTransSetPointEntity> setPointEntity;
    //单据操作Api
    private List<BillTransSetApiEntity> setApiEntitys;
    //业务类型
    private List<String> businessType;

    /**
     * Null until setBusinessType is called; callers should check before iterating.
     */
    public List<String> getBusinessType() {
        return businessType;
    }

    public void setBusinessType(List<String> businessType) {
        this.businessType = businessType;
    }

    public boolean isMainTenant() {
        return isMainTenant;
    }

    public void setMainTenant(boolean mainTenant) {
        isMainTenant = mainTenant;
    }

    public String getOrgField() {
        return orgField;
    }

    public void setOrgField(String orgField) {
        this.orgField = orgField;
    }

    /**
     * The getter for isOnlyValiad is named isValiadOp while its setter is setOnlyValiad, so a
     * search for one name will not find the other.
     */
    public boolean isValiadOp() {
        return isOnlyValiad;
    }

    public void setOnlyValiad(boolean onlyValiad) {
        isOnlyValiad = onlyValiad;
    }

    public boolean isAsync() {
        return isAsync;
    }

    public void setAsync(boolean async) {
        isAsync = async;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public CtsyTenant getTenant_login() {
        return tenant_login;
    }

    public void setTenant_login(CtsyTenant tenant_login) {
        this.tenant_login = tenant_login;
    }

    public boolean isSrcTenant() {
        return isSrcTenant;
    }

    public void setSrcTenant(boolean srcTenant) {
        isSrcTenant = srcTenant;
    }

    /**
     * Returns the stored list itself, so adding points here changes this setting.
     */
    public List<BillTransSetPointEntity> getSetPointEntity() {
        return setPointEntity;
    }

    public void setSetPointEntity(List<BillTransSetPointEntity> setPointEntity) {
        this.setPointEntity = setPointEntity;
    }

    public List<BillTransSetApiEntity> getSetApiEntitys() {
        return setApiEntitys;
    }

    public void setSetApiEntitys(List<BillTransSetApiEntity> setApiEntitys) {
        this.setApiEntitys = setApiEntitys;
    }
}
