// Stand-in for the host platform: SystemParamServiceHelper (class).
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
}
