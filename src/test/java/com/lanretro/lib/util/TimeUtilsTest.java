package com.lanretro.lib.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TimeUtilsTest {
    @Test
    void decodesMillisecondsAndIsoInstants() {
        assertEquals(1765965600000L, TimeUtils.decodeTime(1765965600000L));
        assertEquals(1797501600000L, TimeUtils.decodeTime("2026-12-17T10:00:00Z"));
        assertThrows(IllegalArgumentException.class, () -> TimeUtils.decodeTime("yesterday"));
        assertThrows(IllegalArgumentException.class, () -> TimeUtils.decodeTime(true));
    }
}
