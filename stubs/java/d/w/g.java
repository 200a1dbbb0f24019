// Stand-in for kotlin.text Strings: replace$default (literal, all occurrences).
package d.w;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class g {
    public static String v(String receiver, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 4) != 0 || !ignoreCase) {
            return receiver.replace(oldValue, newValue);
        }
        return Pattern.compile(Pattern.quote(oldValue), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(receiver).replaceAll(Matcher.quoteReplacement(newValue));
    }
}
