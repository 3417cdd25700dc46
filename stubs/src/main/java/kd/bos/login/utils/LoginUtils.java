// Stand-in for the host platform: LoginUtils (class).
package kd.bos.login.utils;

public class LoginUtils {
}
