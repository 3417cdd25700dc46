// Stand-in for the host platform: BaseDataServiceHelper (class).
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {
}
