// Stand-in for the host platform: UserService, the user service handed to a filter builder.
package kd.bos.servicehelper.user;

public class UserService {
}
