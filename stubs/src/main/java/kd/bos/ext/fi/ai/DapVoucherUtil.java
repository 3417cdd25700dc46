// Stand-in for the host platform: DapVoucherUtil (class).
package kd.bos.ext.fi.ai;

public class DapVoucherUtil {
}
