// Stand-in for the host platform: CtBillLkRes, one cross-tenant conversion link as the link service reports it.
package kd.bos.entity.ctbotp.apiresponse;

public class CtBillLkRes {

    /** One cross-tenant link as the link service reports it: source bill, target bill and tenant. */
    private Long sBillId;
    private Long tBillId;
    private String tTenantCode;
    private String tAccountId;

    public CtBillLkRes(Long sBillId, Long tBillId, String tTenantCode, String tAccountId) {
        this.sBillId = sBillId;
        this.tBillId = tBillId;
        this.tTenantCode = tTenantCode;
        this.tAccountId = tAccountId;
    }

    public Long getsBillId() {
        return sBillId;
    }

    public Long gettBillId() {
        return tBillId;
    }

    public String gettTenantCode() {
        return tTenantCode;
    }

    public String gettAccountId() {
        return tAccountId;
    }
}
