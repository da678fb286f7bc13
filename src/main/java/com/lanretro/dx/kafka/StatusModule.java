/*
 * Adds no behaviour of its own: it passes the settings and the input and output queues straight to
 * ApplicationStatusModule.
 */
package com.lanretro.dx.kafka;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public class StatusModule extends ApplicationStatusModule {

    public StatusModule(Settings settings, Source<Message> inputQueue, Sink<Message> outputQueue) {
        super(settings, inputQueue, outputQueue);
    }
}
