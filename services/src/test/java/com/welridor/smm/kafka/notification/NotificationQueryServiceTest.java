/*
 * Integration tests for NotificationQueryService against a one-broker embedded Kafka cluster: each
 * test produces JSON-encoded alerts to the alerts topic, then pages through them with
 * alertNotifications and marks or unmarks offsets per user. Read status lives in the nested
 * in-memory manager when setUserNotificationStatusStorageManager installs it, and otherwise in the
 * InMemoryStorageManager given to the constructor. The cluster starts once per class, while the
 * topic is deleted after every test, so each test sees offsets beginning at 0. Each test closes
 * every service it builds.
 */
package com.welridor.smm.kafka.notification;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.common.config.AlertConfig;
import com.welridor.smm.kafka.common.config.KafkaAdminClientConfig;
import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.AlertNotifications;
import com.welridor.smm.kafka.notification.api.DefaultNotificationContextWrapper;
import com.welridor.smm.kafka.notification.api.Resource;
import com.welridor.smm.kafka.services.management.NotificationQueryService;
import com.welridor.smm.kafka.services.notification.storable.UserNotificationStatus;
import com.welridor.smm.storage.impl.memory.InMemoryStorageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.streams.integration.utils.EmbeddedKafkaCluster;
import org.apache.kafka.streams.integration.utils.IntegrationTestUtils;
import org.apache.kafka.test.TestUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class NotificationQueryServiceTest {
    /**
     * Shared by every test; the tests rely on all alerts landing on partition 0 in the order they
     * were produced.
     */
    private static final EmbeddedKafkaCluster CLUSTER = new EmbeddedKafkaCluster(1);
    private static KafkaAdminClientConfig clientConfig;
    /**
     * Passed to the service through getAlertConfig and deleted by after(), so the next test starts
     * with no records.
     */
    private static final String alertsTopic = "__smm_alert_notifications";
    private static final String userName = "anonymous";

    @BeforeClass
    public static void beforeClass() throws IOException {
        CLUSTER.start();
    }

    @AfterClass
    public static void afterClass() {
        CLUSTER.stop();
    }

    @Before
    public void before() {
        // Rebuilt for each test from the running cluster's bootstrap servers and handed to every
        // service constructor below.
        clientConfig = new KafkaAdminClientConfig(CLUSTER.bootstrapServers());
    }

    @After
    public void after() throws InterruptedException {
        // Waiting for the deletion keeps the next test's records from following leftovers, which
        // would shift every expected offset.
        CLUSTER.deleteTopicAndWait(alertsTopic);
    }

    @Test
    public void testFetchAlertNotifications() throws Exception {
        NotificationQueryService notificationQueryService = new NotificationQueryService(clientConfig,
                getAlertConfig(),
                new InMemoryStorageManager());
        // Marks go to the nested in-memory manager rather than to the storage manager passed
        // above.
        notificationQueryService.setUserNotificationStatusStorageManager(new InMemoryUserNotificationStatusStorageManager());
        // With the topic empty, every start offset (0, -1, -2 and 10) must give no records and
        // both paging offsets at 0.
        AlertNotifications notifications = notificationQueryService.alertNotifications(userName, 0L, 10);
        // Until any records are produced it should be returning empty on any calls.
        Assert.assertEquals(0L, notifications.notifications().size());
        // Boxed expected values make the call resolve to assertEquals(Object, Object) and compare
        // against the returned Long.
        Assert.assertEquals(new Long(0L), notifications.nextOffset());
        Assert.assertEquals(new Long(0L), notifications.previousOffset());

        notifications = notificationQueryService.alertNotifications(userName, -1L, 10);
        // even though startOffset is -1, we are not fetching any records as there are no entries
        // in the topic __smm_alert_notifications
        Assert.assertEquals(0L, notifications.notifications().size());
        Assert.assertEquals(new Long(0L), notifications.nextOffset());
        Assert.assertEquals(new Long(0L), notifications.previousOffset());

        notifications = notificationQueryService.alertNotifications(userName, -2L, 10);
        // even though startOffset is -2, we are not fetching any records as there are no entries
        // in the topic __smm_alert_notifications
        Assert.assertEquals(0L, notifications.notifications().size());
        Assert.assertEquals(new Long(0L), notifications.nextOffset());
        Assert.assertEquals(new Long(0L), notifications.previousOffset());

        notifications = notificationQueryService.alertNotifications(userName, 10L, 10);
        // Until any records are produced it should be returning empty on any calls.
        Assert.assertEquals(0L, notifications.notifications().size());
        Assert.assertEquals(new Long(0L), notifications.nextOffset());
        Assert.assertEquals(new Long(0L), notifications.previousOffset());


        // The 100 alerts land at offsets 0 to 99, and every expected offset below is derived from
        // that range.
        List<byte[]> inputValues = generateAlerts(100);

        IntegrationTestUtils.produceValuesSynchronously(alertsTopic, inputValues, generateProducerProps(), CLUSTER.time);

        // Ten clients share one service on five threads, so up to five page through it at the same
        // moment.
        int noOfClients = 10;
        // A task counts down only after all its assertions pass; a failed assertion is held in the
        // task's Future, which is never read, so a failure shows up as the await below timing out.
        CountDownLatch latch = new CountDownLatch(noOfClients);
        List<Runnable> runnables = IntStream.range(0, noOfClients)
                .mapToObj(i -> new Runnable() {
                    @Override
                    public void run() {

                        // The assertions fix the paging rule: -1 starts at max(0, end - limit), -2
                        // at 0, nextOffset is min(end, start + limit) and previousOffset is max(0,
                        // start - limit). For -1 with limit 10 and end 100: start 90, records
                        // 90..99, next 100, previous 80.
                        AlertNotifications notifications = notificationQueryService.alertNotifications(userName, -1L, 10);
                        Assert.assertEquals(10L, notifications.notifications().size());
                        Assert.assertEquals(new Long(100), notifications.nextOffset());
                        Assert.assertEquals(new Long(80), notifications.previousOffset());

                        // Going back from 80 yields records 80..89, next 90 and previous 70.
                        notifications = notificationQueryService.alertNotifications(userName, notifications.previousOffset(), 10);
                        Assert.assertEquals(10L, notifications.notifications().size());
                        Assert.assertEquals(new Long(90), notifications.nextOffset());
                        Assert.assertEquals(new Long(70), notifications.previousOffset());

                        // Forward from 90 lands on the newest page again, matching the first call.
                        notifications = notificationQueryService.alertNotifications(userName, notifications.nextOffset(), 10);
                        Assert.assertEquals(10L, notifications.notifications().size());
                        Assert.assertEquals(new Long(100), notifications.nextOffset());
                        Assert.assertEquals(new Long(80), notifications.previousOffset());

                        // We can not advance to next page beyond that.
                        notifications = notificationQueryService.alertNotifications(userName, notifications.nextOffset(), 10);
                        Assert.assertEquals(0L, notifications.notifications().size());
                        Assert.assertEquals(new Long(100), notifications.nextOffset());
                        Assert.assertEquals(new Long(90), notifications.previousOffset());

                        // We can not advance to next page beyond that.
                        notifications = notificationQueryService.alertNotifications(userName, notifications.nextOffset(), 10);
                        // Repeating the call is stable: start stays 100, so the same empty page
                        // and offsets come back.
                        Assert.assertEquals(0L, notifications.notifications().size());
                        Assert.assertEquals(new Long(100), notifications.nextOffset());
                        Assert.assertEquals(new Long(90), notifications.previousOffset());

                        // A limit equal to the record count returns all 100; the start clamps to
                        // 0.
                        notifications = notificationQueryService.alertNotifications(userName, -1L, 100);
                        Assert.assertEquals(100L, notifications.notifications().size());
                        Assert.assertEquals(new Long(100), notifications.nextOffset());
                        Assert.assertEquals(new Long(0), notifications.previousOffset());


                        notifications = notificationQueryService.alertNotifications(userName, -2L, 10);
                        // we should get records from oldest to start from 10 records
                        Assert.assertEquals(10L, notifications.notifications().size());
                        // Start 0 gives next 10, and previous clamps from -10 to 0.
                        Assert.assertEquals(new Long(10), notifications.nextOffset());
                        Assert.assertEquals(new Long(0), notifications.previousOffset());

                        notifications = notificationQueryService.alertNotifications(userName, notifications.nextOffset(), 10);
                        Assert.assertEquals(10L, notifications.notifications().size());
                        Assert.assertEquals(new Long(20), notifications.nextOffset());
                        Assert.assertEquals(new Long(0), notifications.previousOffset());

                        // Stepping back from 10 gives start 0 again, repeating the first oldest
                        // page.
                        notifications = notificationQueryService.alertNotifications(userName, notifications.previousOffset(), 10);
                        Assert.assertEquals(10L, notifications.notifications().size());
                        Assert.assertEquals(new Long(10), notifications.nextOffset());
                        Assert.assertEquals(new Long(0), notifications.previousOffset());

                        // past the newest
                        notifications = notificationQueryService.alertNotifications(userName, 100L, 10);
                        // Start 100 equals the end: nothing comes back, next stays 100 and
                        // previous is 100 - 10 = 90.
                        Assert.assertEquals(0L, notifications.notifications().size());
                        Assert.assertEquals(new Long(100), notifications.nextOffset());
                        Assert.assertEquals(new Long(90), notifications.previousOffset());

                        // Start 50 with limit 50: records 50..99, next 100, previous max(0, 0) =
                        // 0.
                        notifications = notificationQueryService.alertNotifications(userName, 50L, 50);
                        Assert.assertEquals(50L, notifications.notifications().size());
                        Assert.assertEquals(new Long(100), notifications.nextOffset());
                        Assert.assertEquals(new Long(0), notifications.previousOffset());

                        // It should have records from 49 to 0
                        notifications = notificationQueryService.alertNotifications(userName, notifications.previousOffset(), 50);
                        Assert.assertEquals(50L, notifications.notifications().size());
                        // Next is 0 + 50 = 50.
                        Assert.assertEquals(new Long(50), notifications.nextOffset());
                        Assert.assertEquals(new Long(0), notifications.previousOffset());

                        latch.countDown();
                    }
                })
                .collect(Collectors.toList());

        // Daemon threads cannot keep the JVM alive if a task hangs; the name format marks them in
        // thread dumps.
        ExecutorService executorService =
                Executors.newFixedThreadPool(5, new ThreadFactoryBuilder().setNameFormat("notification-query-task-%d")
                        .setDaemon(true)
                        .build());
        try {
            runnables.forEach(executorService::submit);

            // Waits at most 120 seconds for all ten clients; a client that failed leaves the latch
            // above zero.
            if (!latch.await((long) 120, TimeUnit.SECONDS)) {
                Assert.fail("Tests are not completed");
            }
        } finally {
            // Runs after success, failure or timeout alike: interrupts any tasks still running,
            // then closes the service.
            executorService.shutdownNow();
            notificationQueryService.close();
        }
    }

    @Test
    public void testMarkAlertNotification() throws Exception {
        NotificationQueryService notificationQueryService = new NotificationQueryService(clientConfig,
                getAlertConfig(),
                new InMemoryStorageManager());
        notificationQueryService.setUserNotificationStatusStorageManager(new InMemoryUserNotificationStatusStorageManager());

        List<byte[]> inputValues = generateAlerts(50);

        IntegrationTestUtils.produceValuesSynchronously(alertsTopic, inputValues, generateProducerProps(), CLUSTER.time);

        int limit = 50;
        // Start 0 with limit 50 covers all 50 alerts.
        AlertNotifications notifications = notificationQueryService.alertNotifications(userName, 0L, 50);
        Assert.assertEquals(50L, notifications.notifications().size());

        // Even offsets 0, 2, ..., 48 (25 of them) are marked for this user.
        List<Long> expectedMarkedOffsets = notifications.notifications().keySet().stream()
                .filter(x -> x % 2 == 0)
                .collect(Collectors.toList());
        notificationQueryService.markAlertNotifications(userName, expectedMarkedOffsets);

        notifications = notificationQueryService.alertNotifications(userName, 0L, 50);
        Assert.assertEquals(50L, notifications.notifications().size());
        // Comparing lists needs the notifications map to iterate in the same offset order on both
        // fetches.
        List<Long> actualMarkedOffsets = notifications.notifications()
                .entrySet()
                .stream()
                .filter(x -> ((DefaultNotificationContextWrapper) x.getValue()).isMarked())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        Assert.assertEquals(expectedMarkedOffsets, actualMarkedOffsets);

        notificationQueryService.close();
    }

    @Test
    public void testUnmarkAlertNotifications() throws Exception {
        NotificationQueryService notificationQueryService = new NotificationQueryService(clientConfig,
                getAlertConfig(),
                new InMemoryStorageManager());
        notificationQueryService.setUserNotificationStatusStorageManager(new InMemoryUserNotificationStatusStorageManager());

        List<byte[]> inputValues = generateAlerts(50);

        IntegrationTestUtils.produceValuesSynchronously(alertsTopic, inputValues, generateProducerProps(), CLUSTER.time);

        int limit = 50;
        AlertNotifications notifications = notificationQueryService.alertNotifications(userName, 0L, 50);
        Assert.assertEquals(50L, notifications.notifications().size());

        List<Long> expectedMarkedOffsets = notifications.notifications().keySet().stream()
                .filter(x -> x % 2 == 0)
                .collect(Collectors.toList());
        notificationQueryService.markAlertNotifications(userName, expectedMarkedOffsets);

        notifications = notificationQueryService.alertNotifications(userName, 0L, 50);
        Assert.assertEquals(50L, notifications.notifications().size());
        List<Long> actualMarkedOffsets = notifications.notifications()
                .entrySet()
                .stream()
                .filter(x -> ((DefaultNotificationContextWrapper) x.getValue()).isMarked())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        Assert.assertEquals(expectedMarkedOffsets, actualMarkedOffsets);

        // unmark alert notifications that got marked.
        List<Long> unmarkedOffsets = new ArrayList<>(expectedMarkedOffsets);
        // Passes a copy of the marked offsets, so the expected list stays unchanged.
        notificationQueryService.unmarkAlertNotifications(userName, unmarkedOffsets);

        // all the entries should be unmarked.
        notifications = notificationQueryService.alertNotifications(userName, 0L, 50);
        Assert.assertEquals(50L, notifications.notifications().size());
        List<Long> actualUnMarkedOffsets = notifications.notifications()
                .entrySet()
                .stream()
                .filter(x -> !((DefaultNotificationContextWrapper) x.getValue()).isMarked())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        // Every offset from 0 to 49 must now be unmarked, listed in ascending order.
        Assert.assertEquals(LongStream.range(0, 50).boxed().collect(Collectors.toList()), actualUnMarkedOffsets);

        notificationQueryService.close();
    }

    @Test
    public void testReadStatusKeptInStoragePerUser() throws Exception {
        InMemoryStorageManager storageManager = new InMemoryStorageManager();
        // No status manager is set here, so marks must be kept in storageManager, which the second
        // instance below reuses.
        NotificationQueryService notificationQueryService = new NotificationQueryService(clientConfig, getAlertConfig(), storageManager);
        IntegrationTestUtils.produceValuesSynchronously(alertsTopic, generateAlerts(4), generateProducerProps(), CLUSTER.time);

        // Marking 0, 1 and 3 and then unmarking 1 leaves 0 and 3; a user who marked nothing sees
        // nothing marked.
        notificationQueryService.markAlertNotifications(userName, Arrays.asList(0L, 1L, 3L));
        notificationQueryService.unmarkAlertNotifications(userName, Collections.singletonList(1L));
        Assert.assertEquals(Arrays.asList(0L, 3L), markedOffsets(notificationQueryService, userName));
        Assert.assertEquals(Collections.emptyList(), markedOffsets(notificationQueryService, "other"));
        notificationQueryService.close();

        // a starting service clears the read status of the alerts no longer on the topic
        try (Admin admin = Admin.create(Collections.singletonMap("bootstrap.servers", CLUSTER.bootstrapServers()))) {
            // Deleting records before offset 2 moves the log start to 2, so alerts 0 and 1 are
            // gone while the status for offset 0 is still stored.
            admin.deleteRecords(Collections.singletonMap(new TopicPartition(alertsTopic, 0), RecordsToDelete.beforeOffset(2L))).all().get();
        }
        // Reusing storageManager means the new instance starts with stored statuses for offsets 0
        // and 3.
        notificationQueryService = new NotificationQueryService(clientConfig, getAlertConfig(), storageManager);
        // The clearing runs asynchronously; this polls for up to 30 seconds until exactly one
        // status remains.
        TestUtils.waitForCondition(() -> storageManager.list(UserNotificationStatus.NAMESPACE).size() == 1, 30_000, "status not cleared");
        // The survivor is the status for partition 0, offset 3, the only marked offset still on
        // the topic.
        Assert.assertEquals(Collections.singletonList(new UserNotificationStatus(userName, 0, 3L)),
                new ArrayList<>(storageManager.list(UserNotificationStatus.NAMESPACE)));
        notificationQueryService.close();
    }

    /**
     * Fetches from offset 0 with limit 10, enough to cover the four alerts this test produces, and
     * keeps the offsets the service reports as marked for user.
     */
    private static List<Long> markedOffsets(NotificationQueryService notificationQueryService, String user) {
        return notificationQueryService.alertNotifications(user, 0L, 10).notifications().entrySet().stream()
                .filter(x -> ((DefaultNotificationContextWrapper) x.getValue()).isMarked())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * acks=all makes each synchronous send wait for full acknowledgment; the byte-array
     * serializers send the JSON bytes from generateAlerts unchanged.
     */
    private Properties generateProducerProps() {
        Properties producerProps = new Properties();
        producerProps.put("bootstrap.servers", CLUSTER.bootstrapServers());
        producerProps.put("acks", "all");
        producerProps.put("key.serializer", ByteArraySerializer.class);
        producerProps.put("value.serializer", ByteArraySerializer.class);
        return producerProps;
    }

    /**
     * Points the service at the alerts topic on the running cluster with a 2000 ms
     * poll.timeout.ms; the same map fills both client-config arguments.
     */
    private static AlertConfig getAlertConfig() {
        Map<String, String> clientConfig = new HashMap<>();
        clientConfig.put("bootstrap.servers", CLUSTER.bootstrapServers());
        clientConfig.put("poll.timeout.ms", "2000");
        return new AlertConfig(2, alertsTopic, true, false, clientConfig, clientConfig);
    }

    /**
     * Builds size alerts whose policy id runs from 0 to size - 1, with payload "payload-" plus
     * that id, all against one broker resource; Jackson writes each as JSON bytes, and produced in
     * order alert i lands at offset i.
     */
    private List<byte[]> generateAlerts(int size) throws Exception {
        List<byte[]> alerts = new ArrayList<>(size);
        ObjectMapper objectMapper = new ObjectMapper();
        String alertName = "alert-name";
        for (long alertPolicyId = 0L; alertPolicyId < size; alertPolicyId++) {
            Resource resource = new Resource(ResourceType.BROKER, "broker");
            AlertNotificationContext alertNotificationContext =
                    new AlertNotificationContext("payload-" + alertPolicyId, Collections.emptyMap(),
                            alertPolicyId, alertName, Lists.newArrayList(1L),
                            resource, Lists.newArrayList(resource), System.currentTimeMillis());
            alerts.add(objectMapper.writeValueAsBytes(alertNotificationContext));
        }

        return alerts;
    }

    /**
     * Stores status keyed by user, then partition, then a set of offsets, so marking the same
     * offset twice keeps one entry.
     */
    private static final class InMemoryUserNotificationStatusStorageManager
            implements NotificationQueryService.UserNotificationStatusStorageManager {

        final Map<String, Map<Integer, Set<Long>>> userToPartitionWiseOffsets = new HashMap<>();

        @Override
        public void writeUserNotificationStatus(String userName, Integer partition, Long offset) {
            userToPartitionWiseOffsets.computeIfAbsent(userName, x -> new HashMap<>())
                    .computeIfAbsent(partition, x -> new HashSet<>())
                    .add(offset);
        }

        @Override
        public void deleteUserNotificationStatus(String userName, Integer partition, Long offset) {
            // An unknown user or partition gets empty maps and sets created instead of an error;
            // removing an absent offset changes nothing.
            userToPartitionWiseOffsets.computeIfAbsent(userName, x -> new HashMap<>())
                    .computeIfAbsent(partition, x -> new HashSet<>())
                    .remove(offset);
        }

        @Override
        public Map<Integer, Set<Long>> readUserNotificationStatus(String userName) {
            // Returns the live inner map, or an empty map for a user who has never marked
            // anything.
            Map<Integer, Set<Long>> partitionWiseOffsets = userToPartitionWiseOffsets.get(userName);
            return partitionWiseOffsets != null ? partitionWiseOffsets : Collections.emptyMap();
        }

        @Override
        public void run() {

        }
    }
}
