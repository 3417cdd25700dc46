// Stand-in for the host platform: LoginUtils, helpers of the login service.
package kd.bos.login.utils;

public class LoginUtils {
    /** The salt of a user's password: the user id itself here. */
    public static String getCorrectUserIDSalt(String userId) {
        return userId;
    }

    /** The sentence end mark of the current language for the given one: unchanged here. */
    public static String getEndSymbol(String symbol) {
        return symbol;
    }
}
