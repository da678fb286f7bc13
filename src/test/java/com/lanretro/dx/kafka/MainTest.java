/*
 * Runs Main end to end against a local Kafka broker and reads the topic back. Standard input is
 * replaced by four lines: a JSON object, a blank line, text that is not JSON and another JSON
 * object. The blank and unparsable lines are skipped, so four records are expected: started,
 * stopped with a count of 2, and the two messages.
 */
package com.lanretro.dx.kafka;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.util.Json;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MainTest {
    @Test
    void forwardsStandardInputBetweenStatusMessages(@TempDir Path folder) throws Exception {
        String topic = KafkaForwarderModuleTest.newTopic();
        Files.writeString(folder.resolve("settings.json"), "{\"bootstrap_servers\": \"localhost:9092\", \"topic\": \"" + topic + "\"}");
        Files.writeString(folder.resolve("kafka-producer.properties"), "acks=all\n");
        System.setIn(new ByteArrayInputStream("{\"uuid\": \"u1\"}\n\nnot json\n{\"uuid\": \"u2\"}\n".getBytes()));
        Main.main(new String[] {folder.toString()});

        List<String> found = new ArrayList<>();
        for (ConsumerRecord<byte[], String> record : KafkaForwarderModuleTest.read(topic, 4)) {
            Message message = Json.parse(record.value(), Message.class);
            found.add(message.getOrDefault("status", message.get("uuid")) + " " + message.getOrDefault("messages", ""));
        }
        // Sorted because records from different partitions arrive in no fixed order.
        found.sort(null);
        assertEquals(List.of("started ", "stopped 2", "u1 ", "u2 "), found);
    }
}
