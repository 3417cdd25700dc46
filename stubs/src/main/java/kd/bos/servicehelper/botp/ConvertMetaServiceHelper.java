// Stand-in for the host platform: ConvertMetaServiceHelper (class).
package kd.bos.servicehelper.botp;

public class ConvertMetaServiceHelper {
}
