package com.lanretro.lib.retry;

import com.lanretro.lib.flex.FlexMap;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RetryHelperTest {
    @Test
    void pausesDoubleUpToTheMaximumAndStartOverForANewBackoff() {
        RetryHelper helper = RetryHelper.builder().standardSettings(FlexMap.over(Map.of("retry_initial_millis", 10, "retry_max_millis", "50"))).build();
        RetryHelper.Backoff backoff = helper.newBackoff();
        for (long expected : new long[] {10, 20, 40, 50, 50}) {
            assertEquals(expected, backoff.nextPauseMillis());
        }
        assertEquals(10, helper.newBackoff().nextPauseMillis());
    }
}
