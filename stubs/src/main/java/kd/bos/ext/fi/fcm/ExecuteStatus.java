// Stand-in for the host platform: ExecuteStatus, how a close-period check item ended.
package kd.bos.ext.fi.fcm;

public enum ExecuteStatus {
    PASS("pass"),
    FAIL("fail");

    private final String code;

    ExecuteStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
