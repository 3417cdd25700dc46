// Stand-in for the host platform: OrgUnitServiceHelper (class).
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
}
