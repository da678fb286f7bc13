/*
 * Builds pause sequences from retry_initial_millis (default 100) and retry_max_millis (default
 * 30000). A builder without standardSettings reads an empty map, so both defaults apply. Each
 * Backoff keeps its own last pause, so separate sequences do not interfere.
 */
package com.lanretro.lib.retry;

import com.lanretro.lib.flex.FlexMap;

import java.util.Map;

/** Pauses between retries: the initial pause, then doubling up to the maximum. */
public class RetryHelper {
    private final long initialMillis;
    private final long maxMillis;

    private RetryHelper(FlexMap settings) {
        initialMillis = settings.getInt("retry_initial_millis", 100);
        maxMillis = settings.getInt("retry_max_millis", 30000);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Backoff newBackoff() {
        return new Backoff();
    }

    public static class Builder {
        private FlexMap settings = FlexMap.over(Map.of());

        public Builder standardSettings(FlexMap settings) {
            this.settings = settings;
            return this;
        }

        public RetryHelper build() {
            return new RetryHelper(settings);
        }
    }

    public class Backoff {
        private long lastMillis = 0;

        public long nextPauseMillis() {
            // Zero marks the first call; with the defaults the pauses are 100, 200, 400 and so on
            // up to 25600, then 30000 on every later call.
            lastMillis = Math.min(lastMillis == 0 ? initialMillis : lastMillis * 2, maxMillis);
            return lastMillis;
        }
    }
}
