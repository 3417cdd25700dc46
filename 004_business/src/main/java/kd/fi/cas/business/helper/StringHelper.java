package kd.fi.cas.business.helper;

/**
 * String helpers of the bills.
 */
public class StringHelper {

    /**
     * The text cut to at most maxLength characters, so it fits its field; null stays null.
     */
    public static String subString(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        // maxLength must not be negative, or substring throws. Example: "abcdef", 4 gives "abcd".
        return text.substring(0, maxLength);
    }
}
