// Stand-in for the host platform: DapBuildVoucherCommonUtil (class).
package kd.bos.ext.fi.ai;

public class DapBuildVoucherCommonUtil {
}
