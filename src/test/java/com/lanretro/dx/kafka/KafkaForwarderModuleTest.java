/*
 * Tests KafkaForwarderModule against a Kafka broker on localhost:9092. It covers the records
 * written for queued messages, constructor failures on bad settings, acknowledgement before and
 * after shutdown, and batches that cannot be sent. Each test uses a fresh random topic, and read
 * fetches what was written from the start of every partition with its own consumer.
 */
package com.lanretro.dx.kafka;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.MemoryQueue;
import com.lanretro.lib.util.BinaryKeyBuilder;
import com.lanretro.lib.util.Json;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Utils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class KafkaForwarderModuleTest {
    /**
     * A random topic per call keeps records from earlier runs or other tests out of what read
     * returns.
     */
    static String newTopic() {
        return "test-" + UUID.randomUUID();
    }

    static Settings settings(String topic, Path folder) {
        return new Settings(Map.of("bootstrap_servers", "localhost:9092", "topic", topic), folder);
    }

    /**
     * The time field is left out when time is null, so a test can check the timestamp given to a
     * message without one.
     */
    static Message message(String uuid, Object time) {
        Message message = new Message();
        message.put("log_name", "app");
        message.put("uuid", uuid);
        if (time != null) {
            message.put("time", time);
        }
        return message;
    }

    /**
     * Assigns every partition of the topic without a consumer group and seeks to the beginning,
     * then polls in 200 ms steps until count records arrive or 30 seconds pass. It can return
     * fewer, so callers check the size.
     */
    static List<ConsumerRecord<byte[], String>> read(String topic, int count) {
        try (KafkaConsumer<byte[], String> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", "localhost:9092"), new ByteArrayDeserializer(), new StringDeserializer())) {
            List<TopicPartition> partitions = consumer.partitionsFor(topic).stream().map(p -> new TopicPartition(topic, p.partition())).toList();
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            List<ConsumerRecord<byte[], String>> records = new ArrayList<>();
            for (long end = System.currentTimeMillis() + 30000; records.size() < count && System.currentTimeMillis() < end; ) {
                consumer.poll(Duration.ofMillis(200)).forEach(records::add);
            }
            return records;
        }
    }

    @Test
    void forwardsEachMessageWithItsKeyPartitionAndTime(@TempDir Path folder) throws Exception {
        // The file may neither name a partitioner nor replace the bootstrap_servers setting.
        Files.writeString(folder.resolve("kafka-producer.properties"), "partitioner.class=no.such.Partitioner\nbootstrap.servers=localhost:1\n");
        String topic = newTopic();
        MemoryQueue<Message> queue = new MemoryQueue<>();
        KafkaForwarderModule module = new KafkaForwarderModule(settings(topic, folder), queue);
        module.init();
        List<Message> messages = List.of(
                message("u1", 1765965600000L),
                message("u2", "2026-12-17T10:00:00Z"),
                message("u3", null));
        // Taken before the messages are queued, so it is the lower bound for the timestamp of the
        // message without time.
        long before = System.currentTimeMillis();
        messages.forEach(queue::put);
        // Closing the queue lets the module's loop end, so join returns after the queue is
        // drained.
        queue.close();
        module.join();
        module.shutdown();
        assertEquals(3, module.statistics().get("successful").get());

        List<ConsumerRecord<byte[], String>> records = read(topic, 3);
        assertEquals(3, records.size());
        for (ConsumerRecord<byte[], String> record : records) {
            // Records from different partitions can arrive in any order, so each is matched to its
            // message by its JSON text.
            Message message = messages.stream().filter(m -> Json.mapToString(m).equals(record.value())).findFirst().orElseThrow();
            byte[] key = new BinaryKeyBuilder().add(message, "log_name", "uuid").keyBytes();
            assertArrayEquals(key, record.key());
            // The expected partition is the key's leading 4-byte hash made non-negative, modulo 3,
            // so the topic is expected to have three partitions.
            assertEquals(Utils.toPositive(ByteBuffer.wrap(key).getInt()) % 3, record.partition());
            // A numeric time is expected as the timestamp unchanged, an ISO-8601 string as the
            // epoch milliseconds TimeUtils gives for it, and a missing time as the clock at send
            // time.
            switch ((String) message.get("uuid")) {
                case "u1" -> assertEquals(1765965600000L, record.timestamp());
                case "u2" -> assertEquals(1797501600000L, record.timestamp());
                default -> assertTrue(record.timestamp() >= before && record.timestamp() <= System.currentTimeMillis());
            }
        }
    }

    @Test
    void constructorFailsOnBadSettings(@TempDir Path folder) throws Exception {
        // The folder holds no kafka-producer.properties here, and the constructor is expected to
        // throw an Error.
        assertThrows(Error.class, () -> new KafkaForwarderModule(settings(newTopic(), folder), new MemoryQueue<>()));
        Settings noTopic = new Settings(Map.of("bootstrap_servers", "localhost:9092"), null);
        assertThrows(IllegalArgumentException.class, () -> new KafkaForwarderModule(noTopic, new MemoryQueue<>()));
        // max.block.ms limits how long the producer blocks, so the unreachable broker at
        // localhost:1 fails within about a second.
        Files.writeString(folder.resolve("kafka-producer.properties"), "max.block.ms=1000\n");
        Settings noBroker = new Settings(Map.of("bootstrap_servers", "localhost:1", "topic", newTopic()), folder);
        assertThrows(KafkaException.class, () -> new KafkaForwarderModule(noBroker, new MemoryQueue<>()));
    }

    @Test
    void acknowledgesOnlyWhatWasSentBeforeShutdown() throws Exception {
        KafkaForwarderModule module = new KafkaForwarderModule(settings(newTopic(), null), new MemoryQueue<>());
        MessageBatch sent = new MessageBatch(List.of(message("u1", null)));
        // forward is called directly, without init, so no module thread runs.
        module.forward(sent);
        assertTrue(sent.isAcked());
        module.shutdown();
        MessageBatch dropped = new MessageBatch(List.of(message("u2", null)));
        // After shutdown the batch is dropped quietly: no exception, just no acknowledgement.
        module.forward(dropped);
        assertFalse(dropped.isAcked());
        assertThrows(UnsupportedOperationException.class, () -> module.forward(new MessageList()));
        assertThrows(UnsupportedOperationException.class, () -> module.forward(List.of(), Map.of()));
        assertThrows(UnsupportedOperationException.class, () -> module.forward(Map.of(), Map.of()));
    }

    @Test
    @Timeout(30)
    void failsABatchThatNoRetryCanSend() {
        KafkaForwarderModule module = new KafkaForwarderModule(settings(newTopic(), null), new MemoryQueue<>());
        MessageBatch badTime = new MessageBatch(List.of(message("u1", "yesterday")));
        assertThrows(RuntimeException.class, () -> module.forward(badTime));
        Message large = message("u2", null);
        // Two million characters make a message of about 2 MB, meant to be too large to send.
        large.put("text", "x".repeat(2_000_000));
        MessageBatch tooLarge = new MessageBatch(List.of(large));
        assertThrows(RuntimeException.class, () -> module.forward(tooLarge));
        assertFalse(badTime.isAcked() || tooLarge.isAcked());
        module.shutdown();
    }
}
