/* Stand-in of the Introscope agent API, written for building and running this extension here; not the real agent. */
package com.wily.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static String replaceIllegalChars(String value, char[] illegal, char replacement) {
        String result = value;
        for (char c : illegal) {
            result = result.replace(c, replacement);
        }
        return result;
    }
}
