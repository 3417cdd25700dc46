// Stand-in for the host platform: PasswordEncryptUtil, salted password hashes (SHA-256, salted with the current user's salt) and their checks.
package kd.bos.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

import kd.bos.context.RequestContext;
import kd.bos.login.utils.LoginUtils;

public class PasswordEncryptUtil {
    /** "salt$hash" of the password, salted as the user's passwords are: with the current user's salt (LoginUtils). */
    public static String getEncryptePasswordWithSalt(String password) {
        String saltText = LoginUtils.getCorrectUserIDSalt(RequestContext.get().getUserId());
        return saltText + "$" + hash(saltText, password);
    }

    /** Whether the password matches the stored "salt$hash". */
    public static boolean checkPassword(String password, String encrypted) {
        if (password == null || encrypted == null || encrypted.indexOf('$') < 0) {
            return false;
        }
        String saltText = encrypted.substring(0, encrypted.indexOf('$'));
        return encrypted.equals(saltText + "$" + hash(saltText, password));
    }

    /** authenticate(stored, entered): whether the entered password matches the stored one. */
    public static boolean authenticate(String encrypted, String password) {
        return checkPassword(password, encrypted);
    }

    private static String hash(String salt, String password) {
        return DigestUtils.sha256Hex((salt + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the password hashed with the given salt is the stored hash "salt$hash". */
    public static boolean checkPasswordWithSalt(String salt, String password, String encrypted) {
        return encrypted != null && salt != null && encrypted.equals(salt + "$" + hash(salt, password));
    }
}
