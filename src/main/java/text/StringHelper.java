/*
 * Static string helpers: joining parts with a separator, and an emptiness check that treats null
 * as empty.
 */
package text;

import java.util.List;

public final class StringHelper {
    private StringHelper() {
    }

    public static String join(List<String> parts, String separator) {
        return String.join(separator, parts);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
