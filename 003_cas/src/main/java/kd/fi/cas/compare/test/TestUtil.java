/*
 * Helpers that build random test data from the caller's SecureRandom: strings from a fixed
 * alphabet or from printable ASCII, a BigDecimal taken from nextFloat so it lies in [0, 1), and a
 * long made of decimal digits. The only shared state is the fixed alphabet string.
 */
package kd.fi.cas.compare.test;

import java.math.BigDecimal;
import java.security.SecureRandom;

import kd.bos.dataentity.resource.ResManager;

public class TestUtil {
    private static String DISC_STR = "abcdefg";

    public static String getRandomString(SecureRandom random, int len) {
        int randomBoard = DISC_STR.length() - 1;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(DISC_STR.charAt(random.nextInt(randomBoard)));
        }
        return sb.toString();
    }

    /**
     * 生成指定长度的随机字符串，字符取自 ASCII 码 32 - 127
     */
    public static String getRandomLetter(SecureRandom random, int len) {
        if (len <= 0) {
            throw new IllegalArgumentException(ResManager.loadKDString("请输入正确的长度", "TestUtil_0", "fi-cas-common", new Object[0]));
        }
        StringBuilder sb = new StringBuilder();
        // Appends len + 1 characters, each 32 + nextInt(96), so every code falls in 32 to 127; the
        // substring below trims the result back to exactly len.
        for (int i = 0; i <= len; i++) {
            //取 ASCII 码 32 - 127 的字符
            Character randomChar = (char) (32 + random.nextInt(96));
            sb.append(randomChar);
        }
        return sb.substring(0, len);
    }

    public static BigDecimal getRandomBigDecimal(SecureRandom random) {
        return BigDecimal.valueOf(random.nextFloat());
    }

    public static long getRandomId(SecureRandom random, int len) {
        StringBuilder longVal = new StringBuilder();
        for (int i = 0; i < len; i++) {
            longVal.append(random.nextInt(10));
        }
        // Leading zeros vanish, so len 3 with digits 0, 4, 2 yields 42; 19 or more digits can
        // exceed the long range and make Long.parseLong throw NumberFormatException.
        return Long.parseLong(longVal.toString());
    }
}
