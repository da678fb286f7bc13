/*
 * Sends message batches to one Kafka topic. The constructor reads settings, can merge producer
 * properties from a kafka-producer.properties file in the settings folder, builds the producer and
 * then checks that it can reach the topic. forward(MessageBatch) keys each record by its log_name
 * and uuid, chooses the partition from that key, sends the whole batch, waits for every send to
 * finish, and then acknowledges the batch and counts it as successful. Kafka errors marked
 * retriable start the whole batch again after a backoff pause; any other error is thrown. shutdown
 * sets a flag that forward checks, and the other forward overloads throw.
 */
package com.lanretro.dx.kafka;

import com.lanretro.lib.app.ForwarderModule;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.retry.RetryHelper;
import com.lanretro.lib.stats.ForwarderStatistics;
import com.lanretro.lib.util.BinaryKeyBuilder;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Strings;
import com.lanretro.lib.util.TimeUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.OutOfOrderSequenceException;
import org.apache.kafka.common.errors.ProducerFencedException;
import org.apache.kafka.common.errors.RetriableException;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import static org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG;

public class KafkaForwarderModule extends ForwarderModule {
    private static final Logger logger = LoggerFactory.getLogger(KafkaForwarderModule.class);
    private static final Logger lifecycle = LoggerFactory.getLogger("lifecycle");
    private static final Marker STARTED = MarkerFactory.getMarker("app/start");
    /**
     * Puts each property on its own indented line in the startup log.
     */
    private static final String PREFIX = "\n  ";

    /**
     * Volatile because shutdown writes it on one thread while the forwarding thread reads it
     * before each batch and before each record.
     */
    private transient volatile boolean isShutDown = false;

    private final ForwarderStatistics stats;

    private static final String BOOTSTRAP_SERVERS = "bootstrap.servers";
    private static final String COMPRESSION_TYPE = "compression.type";
    private final String bootstrapServers;
    private final String compressionType;
    private final String topic;

    /**
     * Holds the file's contents plus the forced settings values, or just those two when there is
     * no file content; it is used only to build the producer and for logging.
     */
    private final Properties properties = new Properties();
    private final Producer<byte[], String> producer;
    private final RetryHelper retryHelper;

    public KafkaForwarderModule(Settings settings, Source<Message> queue) {
        super(settings, queue);
        stats = new ForwarderStatistics(settings);

        FlexMap config = FlexMap.over(settings);
        this.bootstrapServers = config.getRequiredStringNonEmpty("bootstrap_servers");
        // When the setting is absent, no compression is used.
        this.compressionType = config.getString("compression_type", "none");

        this.topic = config.getRequiredStringNonEmpty("topic");

        // See if there are any additional properties defined in a file
        Optional<Path> folder = settings.folder();
        // Without a settings folder no file is read and only the two required properties are set
        // below.
        if (folder.isPresent()) {
            Path propertiesFile = folder.get().resolve("kafka-producer.properties").toAbsolutePath();
            if (logger.isInfoEnabled()) {
                logger.info("Loading initial Kafka Producer properties: {}", propertiesFile);
            }

            // When a settings folder exists the file must exist too: a missing file raises an
            // IOException here.
            try (InputStream is = new BufferedInputStream(Files.newInputStream(propertiesFile))) {
                properties.load(is);
                // A file that loads but has no entries skips this block, and the two required
                // properties are then set by the empty check below.
                if (!properties.isEmpty()) {
                    lifecycle.info(STARTED, "Using Kafka Producer properties read from {}", propertiesFile);

                    // Remove any property we shouldn't allow a user to override
                    removeProperties(propertiesFile, KEY_SERIALIZER_CLASS_CONFIG, VALUE_SERIALIZER_CLASS_CONFIG, "partitioner.class");

                    // The settings values always replace any bootstrap servers or compression type
                    // from the file, with a warning.
                    setProperty(propertiesFile, BOOTSTRAP_SERVERS, bootstrapServers);
                    setProperty(propertiesFile, COMPRESSION_TYPE, compressionType);

                }
            } catch (IOException e) {
                // Thrown as an Error, so a bad or missing file stops construction instead of being
                // handled as an ordinary exception.
                throw new Error("Failed to load Kafka Producer properties: " + propertiesFile, e);
            }
        }

        // If there were no properties read from the properties file
        if (properties.isEmpty()) {
            // Set the required properties
            properties.setProperty(BOOTSTRAP_SERVERS, bootstrapServers);
            properties.setProperty(COMPRESSION_TYPE, compressionType);
        }

        if (lifecycle.isInfoEnabled()) {
            lifecycle.info(STARTED, "Starting Kafka Producer using properties: {}", formatProperties());
        }

        // The serializers are given as instances here, which is why any serializer class names
        // from the file were removed.
        producer = new KafkaProducer<>(properties, new ByteArraySerializer(), new StringSerializer());
        retryHelper = RetryHelper.builder().standardSettings(config).build();

        // Check if the producer can access the topic by getting the partition for the topic
        logger.info("Testing connection and topic by asking for partitions for topic metadata");
        // This blocks until the topic metadata arrives or the producer's wait limit passes. Any
        // exception here closes the producer and aborts construction.
        try {
            producer.partitionsFor(topic);
        } catch (RuntimeException e) {
            producer.close();
            throw e;
        }
    }

    @Override
    public void init() throws Exception {
        super.init();
        stats.register(statistics());
    }

    @Override
    public void shutdown() {
        super.shutdown();

        // Set after the base shutdown; forward then drops new batches and stops in the middle of a
        // batch that is being sent.
        isShutDown = true;

        try {
            // A failure to close is only logged, so shutdown still completes.
            producer.close();
        } catch (KafkaException e) {
            logger.warn("Failed to close Kafka producer", e);
        }
    }

    /**
     * Each listed name that the file defines is logged with its value and dropped; names that are
     * absent are skipped without a message.
     */
    private void removeProperties(Path propertiesFile, String... propertyNames) {
        for (String name : propertyNames) {
            if (properties.containsKey(name)) {
                logger.warn("Ignoring \"{}\" value of {} in \"{}\" properties file", name, Strings.doubleQuote(properties.getProperty(name)), propertiesFile);
                properties.remove(name);
            }
        }
    }

    /**
     * Warns only when the file already had the key; the value is set either way.
     */
    private void setProperty(Path propertiesFile, String name, String value) {
        if (properties.containsKey(name)) {
            logger.warn("Replacing \"{}\" value of {} in \"{}\" properties file with {}", name, Strings.doubleQuote(properties.getProperty(name)), propertiesFile, Strings.doubleQuote(value));
        }

        properties.setProperty(name, value);
    }

    private String formatProperties() {
        StringBuilder msg = new StringBuilder();
        formatProperties(msg, PREFIX);
        return msg.toString();
    }

    private void formatProperties(StringBuilder msg, String prefix) {
        for (String prop : properties.stringPropertyNames()) {
            // The match is case-sensitive and on the name only, so for example
            // ssl.keystore.password shows as "ssl.keystore.password (value hidden)".
            if (prop.contains("password")) {
                msg.append(prefix).append(prop).append(" (value hidden)");
            } else {
                msg.append(prefix).append(prop).append("=").append(properties.getProperty(prop));
            }
        }
    }

    /**
     * Builds the multi-line diagnostic that is logged before fencing, sequence and authorization
     * errors are thrown.
     */
    private String failToSendMessage() {
        StringBuilder msg = new StringBuilder();
        msg.append("Failed to send data to Kafka")
            .append("\nDouble-check settings:")
            .append("\n    * Bootstrap servers: ").append(bootstrapServers)
        ;
        msg.append("\n    * Kafka Producer effective properties:");
        formatProperties(msg, "\n      - ");
        msg
            .append("\n    * Topic: ").append(topic)
            .append("\n    * Compression Type: ").append(compressionType)
        ;

        return msg.toString();
    }

    /**
     * There is nothing to record here, because forward acknowledges a batch only after every send
     * in it has succeeded.
     */
    @Override
    protected void checkpoint(MessageBatch msg) {
        // does not do anything
    }

    /**
     * Counts every call, including batches skipped for shutdown; it is used only to tag log lines.
     */
    private int batchCount = 0;

    @Override
    protected void forward(MessageBatch data) throws InterruptedException {
        batchCount++;

        if (isShutDown) {
            if (logger.isInfoEnabled()) {
                logger.info("forward {} - ignoring message batch of size {} because of shutdown", batchCount, data.size());
            }
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("forward {} - sending message batch of size {}", batchCount, data.size());
        }
        // One backoff per batch, shared by all of its attempts.
        final RetryHelper.Backoff backoff = retryHelper.newBackoff();
        int attempt = 0;

        // The loop exits only by acknowledging the batch, by a shutdown return, or by an
        // exception; each retry resends every record, including records delivered in an earlier
        // attempt.
        for(;;) {
            attempt++;

            try {
                List<Future<RecordMetadata>> futures = new ArrayList<>(data.size());
                for (Map<String, Object> datum: data) {
                    // Records with the same log_name and uuid get the same key, and so the same
                    // partition.
                    byte[] key = new BinaryKeyBuilder()
                            .add(datum, "log_name", "uuid")
                            .keyBytes();
                    String val = Json.mapToString(datum);

                    Object time = datum.get("time");
                    // A record without a time is stamped with the current time; a time that cannot
                    // be decoded throws, which is not retriable.
                    long timestamp = time == null ? System.currentTimeMillis() : TimeUtils.decodeTime(time);

                    if (isShutDown) {
                        if (logger.isInfoEnabled()) {
                            logger.info("forward {} attempt {} - not sending because of shutdown", batchCount, attempt);
                        }
                        // The batch is left unacknowledged and uncounted, and sends already queued
                        // in this attempt are not waited for.
                        return;
                    }

                    // compute the partition ourselves from the key so that the same topic and key combo
                    // always goes to the same partition
                    int partitionCount = producer.partitionsFor(topic).size();
                    // The first four key bytes are read as a big-endian int, and toPositive clears
                    // the sign bit. For example, -5 (0xFFFFFFFB) becomes 2147483643, and with 6
                    // partitions 2147483643 % 6 = 3. The key needs at least four bytes, and
                    // because the count is read for each record, a change in partition count
                    // changes the mapping.
                    int partition = Utils.toPositive(ByteBuffer.wrap(key).getInt()) % partitionCount;
                    // Sends are asynchronous; the waiting happens only after the whole batch is
                    // queued.
                    futures.add(producer.send(new ProducerRecord<>(topic, partition, timestamp, key, val)));
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("forward {} attempt {} - sent all messages; waiting for futures", batchCount, attempt);
                }

                for (Future<RecordMetadata> future : futures) {
                    // A failed send shows up here as an ExecutionException; its Kafka cause is
                    // thrown instead, so the catches below see the broker's error.
                    RecordMetadata recordMetadata;
                    try {
                        recordMetadata = future.get();
                    } catch (ExecutionException e) {
                        if (e.getCause() instanceof KafkaException cause) {
                            throw cause;
                        }
                        throw e;
                    }

                    if (logger.isTraceEnabled()) {
                        logger.trace("forward {} attempt {} - future completed; metadata: {}", batchCount, attempt, recordMetadata);
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("forward {} attempt {} - all futures completed; acknowledging message batch", batchCount, attempt);
                }
                // Reached only when every future has completed without an exception.
                data.ack();
                stats.successful(data.size());
                return;
            } catch (ProducerFencedException | OutOfOrderSequenceException | AuthorizationException e) {
                // log connectivity info
                logger.warn(failToSendMessage());
                // Fencing, sequence and authorization errors are never retried; the diagnostic is
                // logged and the batch fails unacknowledged.
                throw new RuntimeException("Failed to send", e);
            }catch (RuntimeException | ExecutionException e) {
                // An exception that Kafka marks retriable is retried after a backoff pause. Any
                // other, such as a time that can't be decoded, would fail every attempt.
                if (!(e instanceof RetriableException)) {
                    // Wrapping the error ends forward without acknowledging the batch.
                    throw new RuntimeException("Failed to send", e);
                }

                long pause = backoff.nextPauseMillis();
                logger.warn("forward {} attempt {} - caught exception (will retry in {}ms)", batchCount, attempt, pause, e);

                // If the sleep is interrupted, InterruptedException leaves forward and the batch
                // stays unacknowledged.
                Thread.sleep(pause);
            }
        }
    }

    @Override
    protected void forward(Collection<Map<String, Object>> data, Map<String, Object> settings) {
        // Only the MessageBatch form of forward is supported by this module.
        throw new UnsupportedOperationException("forward collection not supported");
    }

    @Override
    protected void forward(MessageList data) {
        // Message lists are rejected the same way.
        throw new UnsupportedOperationException("forward message list not supported");
    }

    @Override
    protected void forward(Map<String, Object> data, Map<String, Object> settings) {
        // Single events are rejected too.
        throw new UnsupportedOperationException("forward single event not supported");
    }
}
