// Stand-in for the host platform: QueryServiceHelper (class).
package kd.bos.servicehelper;

public class QueryServiceHelper {
}
