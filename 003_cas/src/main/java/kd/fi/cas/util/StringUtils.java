package kd.fi.cas.util;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.codec.binary.Base64;

public class StringUtils {

    /**
     * null or blank is empty;
     *
     * @param string
     * @return whether empty return true, not empty return false;
     */
    @SdkDeprecated
    public static boolean isEmpty(final String string) {
        // Null and whitespace-only strings both count as empty, so "  " returns true here.
        return isNull(string) || isBlank(string);
    }

    /**
     * null or blank is empty;
     *
     * @param string
     * @return whether empty return false, not empty return true;
     */
    @SdkDeprecated
    public static boolean isNotEmpty(final String string) {
        return !isEmpty(string);
    }

    /**
     * get an empty string;
     *
     * @return ""
     */
    public static String getEmpty() {
        return "";
    }

    /**
     * is null, which is differ from getEmpty();
     *
     * @param string
     * @return if it is null, return true
     */
    public static boolean isNull(final String string) {
        return string == null;
    }

    /**
     * @param string
     * @return if string not null, return true;
     */
    public static boolean isNotNull(final String string) {
        return !isNull(string);
    }

    /**
     * if value is null, return false;
     *
     * @param string
     * @return if is empty or blank string, return true;
     */
    public static boolean isBlank(final String string) {
        // Null gives false, unlike isEmpty. trim() drops every char up to U+0020, so "\t\n" counts
        // as blank.
        return isNotNull(string) && string.trim().length() == 0;
    }

    /**
     * Not null and not only whitespace, the same as isNotEmpty (unlike !isBlank, which is true for null).
     */
    public static boolean isNotBlank(final String string) {
        return isNotEmpty(string);
    }

    /**
     * if string is null, return getEmpty();
     *
     * @param string
     * @return return trim string;
     */
    public static String trim(final String string) {
        // Never returns null, so callers can chain calls on the result without a null check.
        return isNull(string) ? getEmpty() : string.trim();
    }

    public static String formatMessage(final String msg, final Object[] params) {
        // MessageFormat treats a single quote as an escape, so a literal apostrophe in msg must be
        // written as two quotes.
        return MessageFormat.format(msg, params);
    }

    /**
     * 将集合组装为括号包围、元素用单引号括起、逗号分隔的字符串，空白元素被跳过。
     * <p>
     * 如果传入的valueSet为null或者size==0，返回('null')
     *
     * @param valueSet
     * @return
     */
    public static String setToString(final Set<? extends Object> valueSet) {
        StringBuilder returnValue = new StringBuilder("(");
        // A null or empty set yields "('null')", never "()", so the result is always a
        // syntactically complete parenthesised list.
        if ((valueSet == null) || (valueSet.size() == 0)) {
            returnValue.append("'null'");
        } else {
            Iterator<? extends Object> it = valueSet.iterator();
            boolean flag = false;
            String tempValue = null;
            Object obj = null;
            while (it.hasNext()) {
                obj = it.next();
                if (obj instanceof String) {
                    tempValue = (String) obj;
                } else {
                    // An element that is itself null throws NullPointerException here, before the
                    // blank check below is reached.
                    tempValue = obj.toString();
                }
                // Blank elements are skipped. If every element is blank, the result is "()".
                if ((tempValue != null) && (tempValue.trim().length() != 0)) {
                    // flag records whether a value has already been written, so the comma goes
                    // only between kept values and never first.
                    if (flag) {
                        returnValue.append(',');
                    }
                    returnValue.append('\'');
                    // Values are written as-is, so a value containing a single quote is not
                    // escaped. Example: {a, b} gives "('a','b')".
                    returnValue.append(tempValue);
                    returnValue.append('\'');
                    flag = true;
                }
            }
        }
        returnValue.append(')');
        return returnValue.toString();
    }

    /**
     * 按step长度切分字符串，并用split连接各段
     */
    @SdkDeprecated
    public static String splitString(String number, int step, String split) {
        String value = null;
        // Null or blank input returns null, not an empty string.
        if (!isEmpty(number)) {
            while (number.length() > 0) {
                int cutStep = step;
                // The last piece may be shorter than step. Example: "1234567", step 3, split "-"
                // gives "123-456-7". A step of zero or less never shortens number, so the loop
                // would not end.
                if (step > number.length()) {
                    cutStep = number.length();
                }
                // If the first piece is whitespace-only, isEmpty treats value as unset and the
                // next piece replaces it.
                if (isEmpty(value)) {
                    value = number.substring(0, cutStep);
                } else {
                    value += (split + number.substring(0, cutStep));
                }
                number = number.substring(cutStep);
            }
        }
        return value;
    }

    /**
     * Returns the base64 representation of the specified byte array using {@link Base64}.
     *
     * @param decrptBytes
     * @return
     */
    public static String toBase64String(byte[] decrptBytes) {
        // Uses the platform default charset. Base64 output is ASCII, so the result does not depend
        // on it.
        return new String(Base64.encodeBase64(decrptBytes));
    }

    /**
     * Decodes a Base64 String into octets.
     *
     * @param encrptString A Base64 String to decode.
     * @return The {@code byte[]} represented by the encoded string.
     */
    public static byte[] decodeBase64(String encrptString) {
        return Base64.decodeBase64(encrptString);
    }

    /**
     * 将DynamicObject[]的主键pkValue取出，组成一个新的Object[]。
     *
     * @return
     */
    public static Object[] getPks(final DynamicObject[] objArray) {
        // Null or empty input gives a zero-length array, never null.
        if ((objArray == null) || (objArray.length == 0)) {
            return new Object[0];
        }
        Object[] pks = new Object[objArray.length];
        for (int i = 0; i < objArray.length; i++) {
            // The output keeps input order. A null element throws NullPointerException.
            pks[i] = objArray[i].getPkValue();
        }
        return pks;
    }

    /**
     * 判断compare是否等于compareValues中的任意一个值
     *
     * @param compare
     * @return
     */
    public static Boolean equalAllValues(final String compare, final String[] compareValues) {
        // Neither compare nor compareValues may be null. A null entry in compareValues simply does
        // not match.
        Boolean result = false;
        for (String compareValue : compareValues) {
            if (compare.equals(compareValue)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 用split拼接多个字段作为唯一标识
     *
     * @param names
     * @return
     */
    public static String joinKeyString(String split, final Object... names) {
        // A null or empty separator falls back to "_".
        if (split == null || "".equals(split)) {
            split = "_";
        }
        StringBuilder builder = new StringBuilder();
        for (Object name : names) {
            // null names are appended as the text "null". Example: ("-", 1, "a") gives "1-a".
            builder.append(name).append(split);
        }
        String result = builder.toString();
        // Removes the trailing separator. No names gives "".
        if (result.length() > 0) {
            result = result.substring(0, result.length() - split.length());
        }
        return result;
    }

    /**
     * 去掉字符串中左边的指定字符，通常反引号在字段名为关键字时候使用
     * @param s
     * @param ch
     * @return
     */
    public static String leftTrim(final String s, final char ch) {
        if (null == s || s.isEmpty()) {
            return s;
        }
        int pos = 0;
        // Removes every leading occurrence of ch, not just one. "``x" gives "x".
        while (pos < s.length() && s.charAt(pos) == ch) {
            pos++;
        }
        return s.substring(pos);
    }

    /**
     * 去掉SQL字段名称中左边的反引号
     *
     * @param s 字符串
     * @return
     */
    public static String leftTrimEscape(final String s) {
        return leftTrim(s, '`');
    }

    /**
     * 获取点分隔字符串去掉最后一个点及其后内容的部分
     *
     * @param s 点分隔的字符
     * @return
     */
    public static String getShortName(final String s) {
        if (null == s || s.isEmpty()) {
            return s;
        }
        // Only the text after the last dot is removed. "a.b.c" gives "a.b", and a string with no
        // dot is returned unchanged.
        int lastIndexOfDot = s.lastIndexOf(".");
        if (lastIndexOfDot >= 0) {
            return s.substring(0, lastIndexOfDot);
        } else {
            return s;
        }
    }


    public static boolean equals(CharSequence cs1, CharSequence cs2) {
        if (cs1 == cs2) {
            return true;
        }
        if (cs1 == null || cs2 == null) {
            return false;
        }
        if (cs1.length() != cs2.length()) {
            return false;
        }
        // When both are Strings, String.equals is used. Otherwise a char-by-char comparison
        // follows, so a StringBuilder equal in content to a String also counts as equal.
        if (cs1 instanceof String && cs2 instanceof String) {
            return cs1.equals(cs2);
        }
        final int length = cs1.length();
        for (int i = 0; i < length; i++) {
            if (cs1.charAt(i) != cs2.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
