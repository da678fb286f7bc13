package com.lanretro.lib.msg;

import java.util.LinkedHashMap;

/** One message: the fields of a JSON object. */
public class Message extends LinkedHashMap<String, Object> {
}
