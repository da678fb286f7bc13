/*
 * Converts between JSON text and Java objects through one shared Jackson ObjectMapper. mapToString
 * rethrows write failures unchecked, while parse keeps the checked exception, which Main catches
 * as an IOException.
 */
package com.lanretro.lib.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.Map;

public class Json {
    private static final ObjectMapper mapper = new ObjectMapper();

    public static String mapToString(Map<String, ?> map) {
        try {
            return mapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T parse(String json, Class<T> type) throws JsonProcessingException {
        return mapper.readValue(json, type);
    }
}
