// Stand-in for the host platform: CtsyTenant, a tenant of the cross-tenant service (tenant id, data center account, tenant type).
package kd.bos.ctsy.api;

public class CtsyTenant {
    private String tenantId;

    private Long accountId;

    private String tenantType;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getTenantType() {
        return tenantType;
    }

    public void setTenantType(String tenantType) {
        this.tenantType = tenantType;
    }
}
