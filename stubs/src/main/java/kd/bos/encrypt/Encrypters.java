// Stand-in for the host platform: Encrypters, the platform's encryption of stored values; here a reversible encoding marked by the prefix "{ENC}" (the platform's cipher is not here).
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

    private static final String PREFIX = "{ENC}";

    public static String encode(String text) {
        return text == null ? null : PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The text of an encoded value; a value not encoded here is given back as it is. */
    public static String decode(String value) {
        if (!isEncrypted(value)) {
            return value;
        }
        return new String(Base64.getDecoder().decode(value.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }
}
