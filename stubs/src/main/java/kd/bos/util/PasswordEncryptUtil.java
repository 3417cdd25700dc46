// Stand-in for the host platform: PasswordEncryptUtil (class).
package kd.bos.util;

public class PasswordEncryptUtil {
}
