// Stand-in for the host platform: CtReportManager (class).
package kd.bos.entity.ctbotp.runtime;

public class CtReportManager {
}
