/*
 * Keeps a count of successfully forwarded messages; register exposes it under "successful" in a
 * module's statistics map, and successful(count) adds to it.
 */
package com.lanretro.lib.stats;

import com.lanretro.lib.msg.Settings;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ForwarderStatistics {
    private final AtomicLong successful = new AtomicLong();

    public ForwarderStatistics(Settings settings) {
    }

    public void register(Map<String, AtomicLong> statistics) {
        statistics.put("successful", successful);
    }

    public void successful(int count) {
        successful.addAndGet(count);
    }
}
