package com.lanretro.lib.queue;

public interface Sink<T> {
    void put(T item);

    /** No more items follow. */
    void close();
}
