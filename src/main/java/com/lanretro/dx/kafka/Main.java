/*
 * Reads standard input line by line, turns each line that parses as a JSON object into a Message
 * and puts it on the input queue. StatusModule is given the input and forward queues, and
 * KafkaForwarderModule the forward queue; both get the settings loaded from the folder in args[0].
 * The modules start before any line is queued. Closing input after the last line marks the end of
 * data, and each module is then joined in list order before its statistics are logged.
 */
package com.lanretro.dx.kafka;

import com.lanretro.lib.app.Module;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.MemoryQueue;
import com.lanretro.lib.util.Json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Forwards the JSON objects of standard input, one a line; args[0] is the settings folder. */
public class Main {
    private static final Logger logger = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) throws Exception {
        Settings settings = Settings.load(Path.of(args[0]));
        MemoryQueue<Message> input = new MemoryQueue<>();
        MemoryQueue<Message> forward = new MemoryQueue<>();
        List<Module> modules = List.of(new StatusModule(settings, input, forward), new KafkaForwarderModule(settings, forward));
        // If the JVM is stopped early, the hook interrupts the modules; after a normal end it is
        // removed and shutdown is called directly.
        Thread hook = new Thread(() -> modules.forEach(Module::shutdown));
        Runtime.getRuntime().addShutdownHook(hook);
        for (Module module : modules) {
            module.init();
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        int lineNumber = 0;
        for (String line; (line = reader.readLine()) != null; ) {
            lineNumber++;
            Message message = null;
            try {
                message = Json.parse(line, Message.class);
            } catch (IOException e) {
                // not a JSON object, or a blank line
            }
            // Blank lines are dropped silently; other lines that do not parse are logged with
            // their line number and skipped, so bad input does not stop the run.
            if (message != null) {
                input.put(message);
            } else if (!line.isBlank()) {
                logger.warn("Skipping line {}: not a JSON object", lineNumber);
            }
        }
        input.close();

        for (Module module : modules) {
            module.join();
            logger.info("{} statistics: {}", module.getClass().getSimpleName(), module.statistics());
        }
        Runtime.getRuntime().removeShutdownHook(hook);
        modules.forEach(Module::shutdown);
    }
}
