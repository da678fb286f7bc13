/*
 * Runs a batching loop on the module thread: take up to batch_size messages, copy them into a
 * MessageBatch, hand it to the subclass's forward, then checkpoint it and log a warning if it is
 * still unacknowledged. The loop ends when the source is closed and drained. An exception from
 * forward or checkpoint ends the thread, and Module logs it. The other forward overloads are not
 * called by this loop.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Takes messages from a source in batches and forwards each batch. */
public abstract class ForwarderModule extends Module {
    private static final Logger logger = LoggerFactory.getLogger(ForwarderModule.class);

    private final Source<Message> source;
    private final int batchSize;

    protected ForwarderModule(Settings settings, Source<Message> source) {
        this.source = source;
        // batch_size defaults to 100 and may be a number or a numeric string, e.g. "50" gives
        // batches of at most 50.
        this.batchSize = FlexMap.over(settings).getInt("batch_size", 100);
    }

    @Override
    protected void run() throws Exception {
        for (List<Message> messages; !(messages = source.take(batchSize)).isEmpty(); ) {
            MessageBatch batch = new MessageBatch(messages);
            forward(batch);
            checkpoint(batch);
            if (!batch.isAcked()) {
                logger.warn("Message batch of {} left unacknowledged", batch.size());
            }
        }
    }

    protected abstract void checkpoint(MessageBatch batch);

    protected abstract void forward(MessageBatch batch) throws InterruptedException;

    protected abstract void forward(Collection<Map<String, Object>> data, Map<String, Object> settings);

    protected abstract void forward(MessageList data);

    protected abstract void forward(Map<String, Object> data, Map<String, Object> settings);
}
