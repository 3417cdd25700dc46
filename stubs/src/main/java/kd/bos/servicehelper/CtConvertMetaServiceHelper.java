// Stand-in for the host platform: CtConvertMetaServiceHelper (class).
package kd.bos.servicehelper;

public class CtConvertMetaServiceHelper {
}
