// Stand-in for the host platform: UserConfigServiceHelper (class).
package kd.bos.servicehelper.user;

public class UserConfigServiceHelper {
}
