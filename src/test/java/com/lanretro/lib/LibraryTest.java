/*
 * Checks the retry pause sequence and time decoding with fixed numbers.
 */
package com.lanretro.lib;

import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.retry.RetryHelper;
import com.lanretro.lib.util.TimeUtils;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LibraryTest {
    @Test
    void retryPausesDoubleUpToTheMaximumAndStartOverForANewBackoff() {
        // The initial pause is an Integer and the maximum a String, so both branches of
        // FlexMap.getInt are used.
        RetryHelper helper = RetryHelper.builder().standardSettings(FlexMap.over(Map.of("retry_initial_millis", 10, "retry_max_millis", "50"))).build();
        RetryHelper.Backoff backoff = helper.newBackoff();
        // 10 doubles to 20 and 40, then 80 is capped to 50 and stays there.
        for (long expected : new long[] {10, 20, 40, 50, 50}) {
            assertEquals(expected, backoff.nextPauseMillis());
        }
        // A new Backoff starts again from the initial pause.
        assertEquals(10, helper.newBackoff().nextPauseMillis());
    }

    @Test
    void decodeTimeTakesMillisecondsOrIsoInstants() {
        assertEquals(1765965600000L, TimeUtils.decodeTime(1765965600000L));
        assertEquals(1797501600000L, TimeUtils.decodeTime("2026-12-17T10:00:00Z"));
        assertThrows(IllegalArgumentException.class, () -> TimeUtils.decodeTime("yesterday"));
    }
}
