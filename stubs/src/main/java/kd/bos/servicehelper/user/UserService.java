// Stand-in for the host platform: UserService (class).
package kd.bos.servicehelper.user;

public class UserService {
}
