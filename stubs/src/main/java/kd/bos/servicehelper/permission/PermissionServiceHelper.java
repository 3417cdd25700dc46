// Stand-in for the host platform: PermissionServiceHelper (class).
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
}
