// Stand-in for the host platform: RegexMatchUtils, regular expression checks of the login service.
package kd.bos.login.utils;

import java.util.regex.Pattern;

public class RegexMatchUtils {

    /** Whether the text contains a match of the expression. */
    public static boolean regexMatch(String regex, String text) {
        return text != null && Pattern.compile(regex).matcher(text).find();
    }
}
