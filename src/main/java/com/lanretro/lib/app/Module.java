/*
 * Gives each module one named thread: init starts it running run, shutdown interrupts it, and join
 * waits for it, so join is only valid after init. Before init, shutdown does nothing. An Exception
 * from run is logged and ends the thread without reaching the caller.
 */
package com.lanretro.lib.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A part of the program that does its work in its own thread. */
public abstract class Module {
    private static final Logger logger = LoggerFactory.getLogger(Module.class);

    /**
     * A concurrent map, so statistics can be read from other threads while the module runs.
     */
    private final Map<String, AtomicLong> statistics = new ConcurrentHashMap<>();
    private Thread thread;

    public void init() throws Exception {
        thread = new Thread(() -> {
            try {
                run();
            } catch (Exception e) {
                logger.error("{} ended with an error", getClass().getSimpleName(), e);
            }
        }, getClass().getSimpleName());
        thread.start();
    }

    protected abstract void run() throws Exception;

    public void shutdown() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void join() throws InterruptedException {
        thread.join();
    }

    public Map<String, AtomicLong> statistics() {
        return statistics;
    }
}
