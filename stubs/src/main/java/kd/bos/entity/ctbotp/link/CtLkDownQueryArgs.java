// Stand-in for the host platform: CtLkDownQueryArgs, a query for the cross-tenant links downstream of bills.
package kd.bos.entity.ctbotp.link;

public class CtLkDownQueryArgs {

    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    private java.util.List<Long> sBillIds;

    public void setsTenantCode(String sTenantCode) {
        this.sTenantCode = sTenantCode;
    }

    public void setsAccountId(String sAccountId) {
        this.sAccountId = sAccountId;
    }

    public void setsEntityKey(String sEntityKey) {
        this.sEntityKey = sEntityKey;
    }

    public void setsBillIds(java.util.List<Long> sBillIds) {
        this.sBillIds = sBillIds;
    }

    public String getsEntityKey() {
        return sEntityKey;
    }

    public java.util.List<Long> getsBillIds() {
        return sBillIds;
    }
}
