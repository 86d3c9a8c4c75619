/*
 * Serves paged reads of alert notifications from partition 0 of the configured alerts topic, and
 * keeps per-user records of which notification offsets have been marked. The constructor creates
 * the topic if it is missing, fills a fixed pool of Kafka consumers and schedules the status
 * storage manager to run once at startup and then a day after each run ends. Each read leases a
 * consumer, seeks it using the partition's begin and end offsets, and polls records into a map
 * keyed by offset. It flags each record whose offset the user has marked in storage, then hands
 * the consumer back. Marking and unmarking write or delete status rows, and the scheduled cleanup
 * deletes rows whose offset lies below the topic's beginning offset.
 */
package com.welridor.smm.kafka.services.management;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.welridor.smm.kafka.common.config.AlertConfig;
import com.welridor.smm.kafka.common.config.KafkaAdminClientConfig;
import com.welridor.smm.kafka.common.utils.ThreadUtils;
import com.welridor.smm.kafka.common.utils.TopicUtils;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.AlertNotifications;
import com.welridor.smm.kafka.notification.api.DefaultNotificationContextWrapper;
import com.welridor.smm.kafka.services.Service;
import com.welridor.smm.kafka.services.notification.storable.UserNotificationStatus;
import com.welridor.smm.storage.Storable;
import com.welridor.smm.storage.StorageManager;
import com.welridor.smm.storage.exception.StorageException;
import com.welridor.smm.storage.search.SearchQuery;
import com.welridor.smm.storage.search.WhereClause;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.LongDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NotificationQueryService implements Service {
    public static final Logger LOG = LoggerFactory.getLogger(NotificationQueryService.class);
    /**
     * Number of consumers created up front, so at most this many reads or cleanups can hold a
     * consumer at once; any further caller blocks in lease until one is released.
     */
    private static final int CONSUMER_POOL_SIZE = 5;
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final Pool consumerPool;
    private final long pollTimeoutInMs;
    /**
     * Not final so tests can swap it through the setter; the daily cleanup keeps running the
     * instance built in the constructor.
     */
    private UserNotificationStatusStorageManager storageManager;
    private final ScheduledExecutorService executors;

    private final String alertsTopic;

    @Inject
    public NotificationQueryService(KafkaAdminClientConfig clientConfig, AlertConfig alertConfig, StorageManager storageManager) {
        Objects.requireNonNull(alertConfig, "alertConfig can not be null");
        Map<String, String> consumerConfig = alertConfig.kafkaConsumerConfig();

        // Each poll waits this long for records, and an empty poll ends a read, so this also
        // bounds how long a read waits at the end of the log; it defaults to 1000 ms when the key
        // is absent.
        pollTimeoutInMs = Long.parseLong(consumerConfig.getOrDefault("poll.timeout.ms", "1000"));
        alertsTopic = alertConfig.kafkaAlertNotificationsTopic();
        // Runs before the pool is built, so the consumers created next are assigned to a topic
        // that has been created if it was missing.
        TopicUtils.createTopicIfNeeded(clientConfig, alertsTopic);
        consumerPool = initConsumerPool(consumerConfig);

        this.storageManager  = new UserNotificationStatusStorageManagerImpl(this, storageManager);
        executors = ThreadUtils.createScheduledExecutorService(1, "notification-status-cleaner-%d", true);
        // An initial delay of 0 runs the cleanup right away; with a fixed delay, each next run
        // starts one day after the previous run finishes.
        executors.scheduleWithFixedDelay(this.storageManager, 0, 1, TimeUnit.DAYS);
    }

    @VisibleForTesting
    public void setUserNotificationStatusStorageManager(UserNotificationStatusStorageManager storageManager) {
        this.storageManager = storageManager;
    }

    private Pool initConsumerPool(Map<String, String> consumerConfig) {

        List<KafkaConsumer<byte[], byte[]>> consumers = new LinkedList<>();
        for (int i = 0; i < CONSUMER_POOL_SIZE; i++) {
            consumers.add(createConsumer(consumerConfig, i));
        }

        return new Pool(consumers);
    }

    /**
     * Each consumer gets its own client and group id, so index 2 gets
     * "__smm_notifications_query_group2". Auto commit is off because every read seeks explicitly
     * and never relies on a committed position. The config is copied first so the fixed settings
     * override configured values without touching the caller's map.
     */
    private KafkaConsumer<byte[], byte[]> createConsumer(Map<String, String> consumerConfig, int i) {
        Map<String, Object> props = new HashMap<>(consumerConfig);
        // following values can not be changed through configuration
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, LongDeserializer.class.getName());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        String groupId = "__smm_notifications_query_group" + i;
        props.put(ConsumerConfig.CLIENT_ID_CONFIG, groupId);
        props.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");

        KafkaConsumer<byte[], byte[]> kafkaConsumer = new KafkaConsumer<>(props);
        // Manual assignment of partition 0 only, the same partition that reads and marks use.
        List<TopicPartition> partitions = Collections.singletonList(new TopicPartition(alertsTopic, 0));
        kafkaConsumer.assign(partitions);
        return kafkaConsumer;
    }

    /**
     * Returns the beginning offset of every partition of the alerts topic. It returns an empty map
     * when no partition metadata comes back or the thread is interrupted while waiting for a
     * consumer, and the leased consumer is returned to the pool in every case.
     */
    private Map<TopicPartition, Long> getBeginningOffsets() {
        KafkaConsumer<byte[], byte[]> kafkaConsumer = null;
        try {
            // Blocks until a pooled consumer is free.
            kafkaConsumer = consumerPool.lease();
            List<PartitionInfo> partitionInfos = kafkaConsumer.partitionsFor(alertsTopic);
            if (partitionInfos != null && !partitionInfos.isEmpty()) {
                List<TopicPartition> partitions = new ArrayList<>();
                for (PartitionInfo info : partitionInfos) {
                    partitions.add(new TopicPartition(info.topic(), info.partition()));
                }
                return kafkaConsumer.beginningOffsets(partitions);
            }
        }
        catch (InterruptedException ex) {
            LOG.error("Error while fetching beginning offsets", ex);
        }
        finally {
            if(kafkaConsumer != null) {
                try {
                    consumerPool.release(kafkaConsumer);
                } catch (InterruptedException ignored) {
                }
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Returns up to limit notifications plus offsets for paging: startOffset -1 asks for the
     * newest page, -2 for the oldest, and any other value for the page starting there. Example
     * with begin 0, end 100 and limit 10: -1 seeks to 90, reads 90 to 99 and returns next 100 and
     * previous 80. A start of 80 seeks to 80, reads 80 to 89 and returns next 90 and previous 70.
     */
    public AlertNotifications alertNotifications(String userName, long startOffset, int limit) {
        Preconditions.checkArgument(limit > 0, "limit value should be greater than zero");
        Preconditions.checkArgument(startOffset >= -2, "start offset should be greater than  or equal to " +
                "-2 (-2 is to fetch earliest notifications)");
        Map<Long, DefaultNotificationContextWrapper> notifications = new LinkedHashMap<>();
        long nextOffset = startOffset;
        long previousOffset = -1;
        KafkaConsumer<byte[], byte[]> kafkaConsumer = null;
        try {
            kafkaConsumer = consumerPool.lease();
            TopicPartition tp = new TopicPartition(alertsTopic, 0);
            List<TopicPartition> partitions = Collections.singletonList(tp);
            Map<TopicPartition, Long> beginningOffsets = kafkaConsumer.beginningOffsets(partitions);
            Map<TopicPartition, Long> endOffsets = kafkaConsumer.endOffsets(partitions);
            long beginOffset = beginningOffsets.get(tp);
            long endOffset = endOffsets.get(tp);
            // For an empty partition both returned offsets are the end offset and no poll happens.
            if (endOffset == beginOffset) {
                return new AlertNotifications(notifications, endOffset, endOffset);
            }
            if (startOffset == -1) {
                if ((endOffset - beginOffset) >= limit) {
                    // seek to (endOffset - limit) position
                    kafkaConsumer.seek(tp, endOffset - limit);
                } else {
                    // less number of notifications available than limit
                    // seek from the beginning.
                    kafkaConsumer.seek(tp, beginOffset);
                }

                // previousOffset points one page before the page being read, clamped to the
                // beginning offset.
                if ((endOffset - beginOffset) >= (2L * limit)) {
                    previousOffset = endOffset - 2L * limit;
                } else {
                    previousOffset = beginOffset;
                }

            } else if (startOffset == -2) {
                // start from earliest
                kafkaConsumer.seek(tp, beginOffset);
                previousOffset = beginOffset;
            } else {
                // A start past the end is not applied, so the seek lands at the log end and the
                // poll finds nothing unless new records arrive.
                if (startOffset <= endOffset) {
                    endOffset = startOffset;
                }
                kafkaConsumer.seek(tp, endOffset);

                if ((endOffset - beginOffset) >= limit) {
                    previousOffset = endOffset - limit;
                } else {
                    previousOffset = beginOffset;
                }
            }

            // Marked offsets are read once per call and only partition 0's set is used; it is an
            // empty set when the user has marked none.
            Set<Long> markedOffsets = markedAlertNotifications(userName).getOrDefault(tp.partition(), Collections.emptySet());
            int count = 0;
            // Ends when limit records have been parsed or when a poll returns nothing within the
            // poll timeout.
            while (count < limit) {
                ConsumerRecords<byte[], byte[]> consumerRecords = kafkaConsumer.poll(Duration.ofMillis(pollTimeoutInMs));
                if (consumerRecords.count() == 0) {
                    break;
                }
                Iterator<ConsumerRecord<byte[], byte[]>> iterator = consumerRecords.iterator();
                while (iterator.hasNext()) {


                    ConsumerRecord<byte[], byte[]> consumerRecord = iterator.next();
                    byte[] value = consumerRecord.value();
                    try {
                        // Values are decoded as UTF-8 JSON; a record that fails to parse is logged
                        // and skipped, does not count toward limit and does not move nextOffset.
                        AlertNotificationContext notificationContext = OBJECT_MAPPER.readValue(new String(value, 0, value.length, StandardCharsets.UTF_8), AlertNotificationContext.class);
                        DefaultNotificationContextWrapper notificationContextWrapper = new DefaultNotificationContextWrapper(notificationContext,
                                markedOffsets.contains(consumerRecord.offset()));
                        notifications.put(consumerRecord.offset(), notificationContextWrapper);

                        // If no record parses, nextOffset stays at startOffset, which may be -1 or
                        // -2.
                        nextOffset = consumerRecord.offset() + 1;
                        // Stops mid-batch and drops the rest of the batch, which has no later
                        // effect because each call seeks before polling.
                        if (++count == limit) {
                            break;
                        }
                    } catch (Exception e) {
                        LOG.error("Error occurred for notification with offset [{}]", consumerRecord.offset(), e);
                    }
                }
            }

        }
        catch (InterruptedException e) {
            // Only the lease can throw this here, so the result is empty, with startOffset as next
            // and -1 as previous.
            LOG.error("Error while fetching notifications", e);
        }
        finally {
            // Releasing in finally returns the consumer even when a read fails; without it the
            // pool would shrink and later leases could block forever.
            if(kafkaConsumer != null) {
                try {
                    consumerPool.release(kafkaConsumer);
                } catch (InterruptedException ignored) {
                }
            }
        }


        return new AlertNotifications(notifications, nextOffset, previousOffset);
    }

    public void markAlertNotifications(String userName, List<Long> offsets) {
        // Stores one status row per offset on partition 0; a storage failure stops the loop, and
        // offsets already written stay marked.
        for (Long offset : offsets) {
            // notifications are always stored on partition 0
            storageManager.writeUserNotificationStatus(userName, 0, offset);
        }
    }

    public void unmarkAlertNotifications(String userName, List<Long> offsets) {
        // Deletes one status row per offset; a storage failure stops the loop, and offsets already
        // deleted stay unmarked.
        for (Long offset : offsets) {
            // notifications are always stored on partition 0
            storageManager.deleteUserNotificationStatus(userName, 0, offset);
        }
    }

    private Map<Integer, Set<Long>> markedAlertNotifications(String userName) {
        return storageManager.readUserNotificationStatus(userName);
    }

    @Override
    public void close() {
        consumerPool.close();
    }

    /**
     * Fixed-size blocking pool whose queue capacity equals the initial count, so every lease must
     * be matched by exactly one release of that consumer.
     */
    private static class Pool {
        private final BlockingQueue<KafkaConsumer<byte[], byte[]>> consumers;
        private final int size;

        Pool(Collection<KafkaConsumer<byte[], byte[]>> objects) {
            this.size = objects.size();
            // Non-fair queue prefilled with all consumers in the collection's order.
            consumers = new ArrayBlockingQueue<>(size, false, objects);
        }

        KafkaConsumer<byte[], byte[]> lease(long timeout, TimeUnit unit) throws InterruptedException {
            // Returns null if no consumer becomes free within the timeout.
            return consumers.poll(timeout, unit);
        }

        KafkaConsumer<byte[], byte[]> lease() throws InterruptedException {
            return consumers.take();
        }

        void release(KafkaConsumer<byte[], byte[]> object) throws InterruptedException {
            consumers.put(object);
        }

        /**
         * Tries to take each of the size consumers, waiting up to 10 seconds each, so one still
         * leased after that wait is not closed. A failure on one consumer is logged, and the loop
         * still goes on to close the rest.
         */
        void close() {
            for (int i = 0; i < size; i++) {
                try {
                    KafkaConsumer<byte[], byte[]> consumer = lease(10, TimeUnit.SECONDS);
                    if (consumer != null) {
                        consumer.close();
                    }
                } catch (Exception e) {
                    LOG.error("Error while closing consumer", e);
                }
            }
        }
    }

    /**
     * Extends Runnable so the service can schedule it; run performs the periodic cleanup of
     * expired statuses.
     */
    public interface UserNotificationStatusStorageManager extends Runnable {
        void writeUserNotificationStatus(String userName, Integer partition, Long offset);
        void deleteUserNotificationStatus(String userName, Integer partition, Long offset);
        Map<Integer, Set<Long>> readUserNotificationStatus(String userName);
    }

    private static final class UserNotificationStatusStorageManagerImpl implements UserNotificationStatusStorageManager {

        private final NotificationQueryService queryService;

        private final StorageManager storageManager;

        private UserNotificationStatusStorageManagerImpl(NotificationQueryService queryService, StorageManager storageManager) {
            this.queryService = queryService;
            this.storageManager = storageManager;
        }

        @Override
        public void run() {
            // Everything is inside a catch-all because an exception escaping a task run by
            // scheduleWithFixedDelay would cancel all later runs.
            try {
                LOG.info("Clearing the expired UserNotificationStatus");

                Map<TopicPartition, Long> beginningOffsets = queryService.getBeginningOffsets();

                for (Map.Entry<TopicPartition, Long> beginOffset : beginningOffsets.entrySet()) {
                    int partition = beginOffset.getKey().partition();
                    Long offset = beginOffset.getValue();

                    // Finds status rows of this partition whose offset is below the partition's
                    // beginning offset, that is, rows for notifications no longer readable from
                    // the topic.
                    Collection<Storable> storables = storageManager.search(SearchQuery.searchFrom("user_notification_status").where(WhereClause.begin()
                            .eq("topicPartition", partition)
                            .and()
                            .lt("offset", offset)
                            .combine()));

                    // A null search result ends the whole run, leaving any later partitions for
                    // the next daily run.
                    if (storables == null) {
                        return;
                    }

                    for (Storable storable : storables) {
                        UserNotificationStatus status = (UserNotificationStatus) storable;
                        try {
                            // A removal failure is only logged, so one bad row does not stop the
                            // others.
                            storageManager.remove(status.getStorableKey());
                        } catch (StorageException ex) {
                            LOG.warn("Error while removing the notification status : {}", status, ex);
                        }
                    }

                    // The count covers all rows found, including any whose removal failed.
                    LOG.info("Removed {} expired UserNotificationStatus", storables.size());

                }
            } catch (Exception ex) {
                LOG.error("Error while clearing the expired user notification status", ex);
            }
        }

        @Override
        public void writeUserNotificationStatus(String userName, Integer partition, Long offset) {
            UserNotificationStatus status = new UserNotificationStatus(userName, partition, offset);
            try {
                // Failures are logged and rethrown wrapped, so markAlertNotifications stops at the
                // failing offset.
                storageManager.addOrUpdate(status);
            } catch (StorageException ex) {
                LOG.error("Error while adding {}", status, ex);
                throw new StorageException("Error while adding " + status, ex);
            }
        }

        @Override
        public void deleteUserNotificationStatus(String userName, Integer partition, Long offset) {
            // Built only to derive the storage key for the removal.
            UserNotificationStatus status = new UserNotificationStatus(userName, partition, offset);
            try {
                storageManager.remove(status.getStorableKey());
            } catch (StorageException ex) {
                LOG.error("Error while deleting {}", status, ex);
                throw new StorageException("Error while deleting " + status, ex);
            }
        }

        @Override
        public Map<Integer, Set<Long>> readUserNotificationStatus(String userName) {
            Map<Integer, Set<Long>> partitionWiseOffsets = new HashMap<>();
            try {
                Collection<Storable> storables = storageManager.search(SearchQuery.searchFrom("user_notification_status")
                        .where(WhereClause.begin()
                        .eq("userName", userName)
                        .combine()));
                if (storables != null) {
                    for (Storable storable : storables) {
                        UserNotificationStatus status = (UserNotificationStatus) storable;
                        // Groups the user's marked offsets by partition; a user with no rows, or a
                        // null search result, yields an empty map.
                        partitionWiseOffsets.computeIfAbsent(status.getTopicPartition(), x -> new HashSet<>()).add(status.getOffset());
                    }
                }
                return partitionWiseOffsets;
            } catch (StorageException ex) {
                LOG.error("Error while reading status for user : {}", userName, ex);
                throw new StorageException("Error while reading user notification status for user: " + userName, ex);
            }
        }
    }
}
