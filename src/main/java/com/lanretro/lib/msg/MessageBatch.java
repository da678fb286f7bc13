/*
 * A copy of the taken messages plus an acknowledged flag that starts false and is only ever set,
 * never cleared.
 */
package com.lanretro.lib.msg;

import java.util.ArrayList;
import java.util.Collection;

public class MessageBatch extends ArrayList<Message> {
    private boolean acked = false;

    public MessageBatch(Collection<Message> messages) {
        super(messages);
    }

    public void ack() {
        acked = true;
    }

    public boolean isAcked() {
        return acked;
    }
}
