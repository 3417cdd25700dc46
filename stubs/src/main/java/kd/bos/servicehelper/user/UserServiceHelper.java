// Stand-in for the host platform: UserServiceHelper (class).
package kd.bos.servicehelper.user;

public class UserServiceHelper {
}
