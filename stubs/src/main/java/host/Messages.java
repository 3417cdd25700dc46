// Stand-in for the host platform: fills a message text's places with its arguments, as ResManager and the error codes do.
package host;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Messages {

    private static final Pattern PLACE = Pattern.compile("\\{(\\d+)\\}");

    private Messages() {
    }

    /**
     * The text with its arguments filled in: "{0}", "{1}" places by index, else "%s" and "%1$s" places
     * as String.format does. With no arguments the text is given back as it is.
     */
    public static String fill(String text, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        Matcher place = PLACE.matcher(text);
        if (!place.find()) {
            return text.contains("%") ? String.format(text, args) : text;
        }
        StringBuffer filled = new StringBuffer();
        do {
            int index = Integer.parseInt(place.group(1));
            String value = index < args.length ? String.valueOf(args[index]) : place.group();
            place.appendReplacement(filled, Matcher.quoteReplacement(value));
        } while (place.find());
        return place.appendTail(filled).toString();
    }
}
