/*
 * A plain list of messages with no state of its own.
 */
package com.lanretro.lib.msg;

import java.util.ArrayList;

public class MessageList extends ArrayList<Message> {
}
