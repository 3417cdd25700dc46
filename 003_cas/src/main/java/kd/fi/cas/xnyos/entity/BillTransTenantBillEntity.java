/*
 * Groups the bills to transfer for one tenant: the tenant, the organizations involved, and the
 * bill ids with their numbers. Nothing keeps bills and billNos the same length; whoever fills them
 * must keep index i of both on the same bill.
 */
package kd.fi.cas.xnyos.entity;

import java.util.List;
import java.util.Set;
import kd.bos.ctsy.api.CtsyTenant;

/**
 * 同一租户(与账套)下待传递的单据
 */
public class BillTransTenantBillEntity {
    /** 租户 */
    private CtsyTenant tenant;
    /** 组织 */
    private Set<Long> orgIds;
    /** 单据id */
    private List<Long> bills;
    /** 单据编号，与单据id按位置对应 */
    private List<String> billNos;

    public CtsyTenant getTenant() {
        return tenant;
    }

    public void setTenant(CtsyTenant tenant) {
        this.tenant = tenant;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    /**
     * As a Set, an organization shared by several bills is held once.
     */
    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getBills() {
        return bills;
    }

    public void setBills(List<Long> bills) {
        this.bills = bills;
    }

    public List<String> getBillNos() {
        return billNos;
    }

    public void setBillNos(List<String> billNos) {
        this.billNos = billNos;
    }
}
