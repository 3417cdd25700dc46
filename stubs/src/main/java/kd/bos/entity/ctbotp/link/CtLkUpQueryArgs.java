// Stand-in for the host platform: CtLkUpQueryArgs, a query for the cross-tenant links upstream of bills.
package kd.bos.entity.ctbotp.link;

public class CtLkUpQueryArgs {

    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    private java.util.List<Long> tBillIds;

    public void settTenantCode(String tTenantCode) {
        this.tTenantCode = tTenantCode;
    }

    public void settAccountId(String tAccountId) {
        this.tAccountId = tAccountId;
    }

    public void settEntityKey(String tEntityKey) {
        this.tEntityKey = tEntityKey;
    }

    public void settBillIds(java.util.List<Long> tBillIds) {
        this.tBillIds = tBillIds;
    }
}
