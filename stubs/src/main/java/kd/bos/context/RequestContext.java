// Stand-in for the host platform: RequestContext (who calls: one fixed user, organisation and tenant).
package kd.bos.context;

public class RequestContext implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String userId = "1001";
    private long orgId = 100000L;
    private String userName = "administrator";
    private String tenantId = "tenant";
    private String accountId = "account";
    private String loginIP = "127.0.0.1";
    private String client = "web";

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Makes a copy of the given context the current one of this thread; gives that copy. */
    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext();
        copy.userId = context.userId;
        copy.orgId = context.orgId;
        copy.userName = context.userName;
        copy.tenantId = context.tenantId;
        copy.accountId = context.accountId;
        copy.loginIP = context.loginIP;
        copy.client = context.client;
        CURRENT.set(copy);
        return copy;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * In this stub every thread and every call gets the same fixed "trace", whereas the platform
     * gives each request its own trace id.
     */
    public String getTraceId() {
        return "trace";
    }

    public String getRequestId() {
        return "request";
    }

    public String getGlobalSessionId() {
        return "session";
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }
}
