/*
 * An unbounded first-in first-out queue guarded by its own monitor: put and close wake waiting
 * takers, and take waits for an item or for close, then removes up to max items. For example, with
 * 5 queued, take(3) gives 3 and the next take gives 2. Once the queue is closed and empty, take
 * returns an empty list at once.
 */
package com.lanretro.lib.queue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class MemoryQueue<T> implements Source<T>, Sink<T> {
    private final Queue<T> items = new ArrayDeque<>();
    private boolean closed = false;

    @Override
    public synchronized void put(T item) {
        items.add(item);
        notifyAll();
    }

    @Override
    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    @Override
    public synchronized List<T> take(int max) throws InterruptedException {
        while (items.isEmpty() && !closed) {
            wait();
        }
        List<T> taken = new ArrayList<>();
        while (taken.size() < max && !items.isEmpty()) {
            taken.add(items.remove());
        }
        return taken;
    }
}
