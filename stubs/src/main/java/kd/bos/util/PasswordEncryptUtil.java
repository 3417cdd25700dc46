// Stand-in for the host platform: PasswordEncryptUtil, salted password hashes (SHA-256) and their checks.
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class PasswordEncryptUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** "salt$hash" of the password with a new random salt. */
    public static String getEncryptePasswordWithSalt(String password) {
        byte[] salt = new byte[8];
        RANDOM.nextBytes(salt);
        String saltText = Hex.encodeHexString(salt);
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
