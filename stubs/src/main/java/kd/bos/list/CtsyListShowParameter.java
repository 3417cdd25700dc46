// Stand-in for the host platform: CtsyListShowParameter a list shown across tenants; its close callback action id carries a suffix.
package kd.bos.list;

public class CtsyListShowParameter extends ListShowParameter {

    private String closeCallBackActionIdSuffix = "";

    public String getCloseCallBackActionIdSuffix() {
        return closeCallBackActionIdSuffix;
    }

    private String tenantCode;

    private String accountId;

    public CtsyListShowParameter() {
    }

    /** A list of billFormId shown from the tenant and account given. */
    public CtsyListShowParameter(String tenantCode, String accountId, String billFormId) {
        this.tenantCode = tenantCode;
        this.accountId = accountId;
        setBillFormId(billFormId);
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }
}
