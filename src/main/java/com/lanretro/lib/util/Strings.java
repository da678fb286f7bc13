/*
 * Wraps text in double quotes as is, e.g. topic becomes "topic".
 */
package com.lanretro.lib.util;

public class Strings {
    public static String doubleQuote(String text) {
        return "\"" + text + "\"";
    }
}
