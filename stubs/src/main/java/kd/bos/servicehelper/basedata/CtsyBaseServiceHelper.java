// Stand-in for the host platform: CtsyBaseServiceHelper (class).
package kd.bos.servicehelper.basedata;

public class CtsyBaseServiceHelper {
}
