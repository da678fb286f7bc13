/*
 * Copies messages from an input source to an output sink on its own module thread. A "started"
 * status message goes before the first message, and a "stopped" one follows once the source is
 * closed and drained. The stopped message and the module's "messages" statistic share one counter,
 * so both report how many messages passed.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/** Passes messages from input to output between a "started" and a "stopped" status message. */
public class ApplicationStatusModule extends Module {
    private final Source<Message> input;
    private final Sink<Message> output;
    private final AtomicLong messages = new AtomicLong();

    public ApplicationStatusModule(Settings settings, Source<Message> input, Sink<Message> output) {
        this.input = input;
        this.output = output;
        statistics().put("messages", messages);
    }

    @Override
    protected void run() throws InterruptedException {
        output.put(status("started"));
        // Taking with no limit drains whatever is queued in one call; an empty list only comes
        // once input is closed and empty.
        for (List<Message> taken; !(taken = input.take(Integer.MAX_VALUE)).isEmpty(); ) {
            taken.forEach(output::put);
            messages.addAndGet(taken.size());
        }
        Message stopped = status("stopped");
        stopped.put("messages", messages.get());
        output.put(stopped);
        // Closing output lets whatever takes from it see the end right after the stopped message.
        output.close();
    }

    private static Message status(String status) {
        Message message = new Message();
        message.put("log_name", "status");
        message.put("uuid", UUID.randomUUID().toString());
        message.put("time", System.currentTimeMillis());
        message.put("status", status);
        return message;
    }
}
