// Stand-in for the host platform: OrgServiceHelper (class).
package kd.bos.servicehelper.org;

public class OrgServiceHelper {
}
