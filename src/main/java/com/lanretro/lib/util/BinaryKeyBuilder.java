package com.lanretro.lib.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import static java.nio.charset.StandardCharsets.UTF_8;

/** A record key: a 4-byte hash of the named fields, then the fields, each ending in a 0 byte. */
public class BinaryKeyBuilder {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public BinaryKeyBuilder add(Map<String, ?> map, String... names) {
        for (String name : names) {
            bytes.writeBytes(Objects.toString(map.get(name), "").getBytes(UTF_8));
            bytes.write(0);
        }
        return this;
    }

    public byte[] keyBytes() {
        byte[] fields = bytes.toByteArray();
        return ByteBuffer.allocate(4 + fields.length).putInt(Arrays.hashCode(fields)).put(fields).array();
    }
}
