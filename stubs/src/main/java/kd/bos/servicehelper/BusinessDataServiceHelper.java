// Stand-in for the host platform: BusinessDataServiceHelper (class).
package kd.bos.servicehelper;

public class BusinessDataServiceHelper {
}
