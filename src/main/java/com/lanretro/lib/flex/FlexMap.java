/*
 * Wraps a map, without copying it, and reads values as strings or ints with a fallback when a key
 * is missing or maps to null.
 */
package com.lanretro.lib.flex;

import com.lanretro.lib.util.Strings;

import java.util.Map;

/** Typed reads of a map's values. */
public class FlexMap {
    private final Map<String, ?> map;

    private FlexMap(Map<String, ?> map) {
        this.map = map;
    }

    public static FlexMap over(Map<String, ?> map) {
        return new FlexMap(map);
    }

    public String getString(String name, String defaultValue) {
        Object value = map.get(name);
        return value == null ? defaultValue : value.toString();
    }

    public String getRequiredStringNonEmpty(String name) {
        String value = getString(name, "");
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Setting " + Strings.doubleQuote(name) + " is required");
        }
        return value;
    }

    public int getInt(String name, int defaultValue) {
        Object value = map.get(name);
        // Numbers are truncated by intValue, e.g. 2.9 gives 2; anything else is parsed from its
        // text, so "50" gives 50 and "abc" throws NumberFormatException.
        if (value instanceof Number number) {
            return number.intValue();
        }
        return value == null ? defaultValue : Integer.parseInt(value.toString());
    }
}
