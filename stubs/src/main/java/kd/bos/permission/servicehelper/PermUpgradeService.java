// Stand-in for the host platform: PermUpgradeService, the base of permission-upgrade steps.
package kd.bos.permission.servicehelper;

public class PermUpgradeService {

    /** The stack trace of an upgrade failure, as text for the upgrade log. */
    protected String printMyStatckTrace(Exception e) {
        java.io.StringWriter writer = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(writer));
        return writer.toString();
    }
}
