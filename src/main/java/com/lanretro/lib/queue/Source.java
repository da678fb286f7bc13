package com.lanretro.lib.queue;

import java.util.List;

public interface Source<T> {
    /** Waits for an item and returns up to max of them; empty once the source is closed and empty. */
    List<T> take(int max) throws InterruptedException;
}
