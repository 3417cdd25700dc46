// Stand-in for the host platform: EncryptUtils, the older unsalted password hash (SHA-256 as hex here).
package kd.bos.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class EncryptUtils {

    public static String encryptPSW(String password) {
        return password == null ? null : DigestUtils.sha256Hex(password.getBytes(StandardCharsets.UTF_8));
    }
}
