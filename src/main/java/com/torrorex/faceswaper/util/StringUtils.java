/*
 * Both methods accept null: isEmpty treats it as empty, and limitLength returns it unchanged.
 * limitLength("hello", 3) gives "hel", counting UTF-16 chars.
 */
package com.torrorex.faceswaper.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The text cut to at most maxLength characters. */
    public static String limitLength(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) return s;
        return s.substring(0, maxLength);
    }
}
