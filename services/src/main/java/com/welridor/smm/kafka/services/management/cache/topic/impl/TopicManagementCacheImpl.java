/*
 * Keeps an in-memory snapshot of Kafka topic names, topic details, per-topic partition details,
 * per-topic configs and default topic configs, each in its own AtomicReference so readers get the
 * latest published value without locking. The constructor fills the snapshot once on the calling
 * thread, then reruns the same CacheLoader on a single-thread scheduler with a fixed delay. Full
 * reloads and partial reloads after topic creation or deletion share one ReentrantLock, build new
 * collections, and only then swap the references. close() closes the superclass, then stops the
 * scheduler.
 */
package com.welridor.smm.kafka.services.management.cache.topic.impl;

import com.welridor.smm.kafka.common.config.KafkaManagementConfig;
import com.welridor.smm.kafka.common.errors.NotFoundException;
import com.welridor.smm.kafka.common.utils.ThreadUtils;
import com.welridor.smm.kafka.services.management.cache.broker.BrokerManagementCache;
import com.welridor.smm.kafka.services.management.cache.topic.TopicManagementCache;
import com.welridor.smm.kafka.services.management.dtos.KafkaResourceConfig;
import com.welridor.smm.kafka.services.management.dtos.KafkaResourceConfigEntry;
import com.welridor.smm.kafka.services.management.dtos.TopicInfo;
import com.welridor.smm.kafka.services.management.dtos.TopicPartitionInfo;
import com.welridor.smm.kafka.services.management.helper.AdminClientHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.kafka.clients.admin.AdminClient;

@Singleton
public class TopicManagementCacheImpl extends TopicManagementCache {

    /**
     * 5 * 60 * 1000 = 300000 ms, the longest close() waits for a running reload to finish.
     */
    private static final long DEFAULT_SCHEDULER_SHUTDOWN_TIMEOUT_MS = 5 * 60 * 1000;
    /**
     * 1 * 60 * 1000 = 60000 ms, the most a partial load after topic creation polls the topic
     * listing before failing.
     */
    private static final Long NEW_TOPIC_REFLECT_WAIT_TIME_MS = 1 * 60 * 1000l;

    /**
     * Each reference stays null until a load succeeds: if the first load throws, CacheLoader logs
     * it and every getter returns null until a scheduled run succeeds.
     */
    private final AtomicReference<Set<String>> allTopicNamesRef = new AtomicReference<>();
    private final AtomicReference<Map<String, TopicInfo>> allTopicInfosRef = new AtomicReference<>();
    private final AtomicReference<Map<String, Collection<TopicPartitionInfo>>> allTopicPartitionInfosRef = new AtomicReference<>();
    private final AtomicReference<Map<String, KafkaResourceConfig>> topicConfigsRef = new AtomicReference<>();
    private final AtomicReference<Collection<KafkaResourceConfigEntry>> defaultTopicConfigsRef = new AtomicReference<>();
    private final BrokerManagementCache brokerManagementCache;
    private final ScheduledExecutorService scheduler;
    private final ReentrantLock lock = new ReentrantLock();

    @Inject
    public
    TopicManagementCacheImpl(AdminClient adminClient, AdminClientHelper adminClientHelper,
                             BrokerManagementCache brokerManagementCache,
                             KafkaManagementConfig managementConfig) {
        super(adminClient, adminClientHelper);
        this.brokerManagementCache = brokerManagementCache;
        // With one thread, scheduled full reloads never overlap each other; the lock still orders
        // them against partial loads from other threads.
        scheduler = ThreadUtils.createScheduledExecutorService(1,
                "tmc-scheduler-%d", true);
        CacheLoader loader = new CacheLoader(this);
        // Runs synchronously so the snapshot is filled before construction returns; CacheLoader
        // catches the error, so a failed first load does not stop construction.
        loader.run();
        Long refreshIntervalMs = managementConfig.cacheRefreshIntervalMs();
        // With a fixed delay, the next run starts one interval after the previous run ends: a
        // 30000 ms interval and a 5 s load put runs about 35 s apart.
        scheduler.scheduleWithFixedDelay(loader, refreshIntervalMs, refreshIntervalMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public Set<String> allTopicNames() {
        return allTopicNamesRef.get();
    }

    @Override
    public Map<String, TopicInfo> allTopicInfos() {
        return allTopicInfosRef.get();
    }

    @Override
    public Map<String, Collection<TopicPartitionInfo>> allTopicPartitionInfos() {
        return allTopicPartitionInfosRef.get();
    }

    @Override
    public Map<String, KafkaResourceConfig> topicConfigs() {
        return topicConfigsRef.get();
    }

    @Override
    public Collection<KafkaResourceConfigEntry> defaultTopicConfigs() {
        return defaultTopicConfigsRef.get();
    }

    @Override
    public void load() {
        lock.lock();
        try {
            // Names come first because infos and configs are fetched for exactly those names;
            // partition infos are derived locally from the fetched infos.
            Set<String> topicNames = fetchTopicNames();
            Map<String, TopicInfo> topicInfos = fetchTopicInfos(topicNames);
            Map<String, Collection<TopicPartitionInfo>> topicPartitionInfos = toTopicPartitionInfos(topicInfos.values());
            Map<String, KafkaResourceConfig> topicConfigs = fetchTopicConfigs(topicNames);
            final Map<Integer, KafkaResourceConfig> brokerConfigs = brokerManagementCache.brokerConfigs();
            final Collection<KafkaResourceConfigEntry> defaultTopicConfigs;
            // With no broker configs known, the previous defaults are kept, which is still null if
            // no earlier load set them.
            if (brokerConfigs == null || brokerConfigs.isEmpty()) {
                defaultTopicConfigs = defaultTopicConfigsRef.get();
            } else {
                // Default topic configs are derived from whichever broker entry the map iterates
                // first.
                final KafkaResourceConfig brokerRsrcConfig = brokerConfigs.entrySet().iterator().next().getValue();
                defaultTopicConfigs = fetchDefaultTopicConfigs(brokerRsrcConfig);
            }
            // The references change only after every fetch above succeeds, so an exception leaves
            // the previous snapshot in place.
            allTopicNamesRef.set(topicNames);
            allTopicInfosRef.set(topicInfos);
            allTopicPartitionInfosRef.set(topicPartitionInfos);
            topicConfigsRef.set(topicConfigs);
            defaultTopicConfigsRef.set(defaultTopicConfigs);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void load(Collection<String> topicNames, boolean isDeleteOperation) {
        // Null or empty input returns at once, without taking the lock or touching the snapshot.
        if (topicNames == null || topicNames.isEmpty()) {
            return;
        }
        lock.lock();
        try {
            Set<String> allTopicNames = new HashSet<>();
            // Copying the current maps needs a prior successful full load, since new
            // HashMap<>(null) throws NullPointerException; readers keep the old maps until the
            // swap below.
            Map<String, TopicInfo> allTopicInfos = new HashMap<>(allTopicInfos());
            Map<String, KafkaResourceConfig> topicConfigs = new HashMap<>(topicConfigs());
            if (isDeleteOperation) {
                // Delete starts from the cached names; a given name that is not cached is simply
                // not removed.
                allTopicNames.addAll(allTopicNames());
                for (String topicName : topicNames) {
                    allTopicNames.remove(topicName);
                    allTopicInfos.remove(topicName);
                    topicConfigs.remove(topicName);
                }
            } else {
                // Create replaces the name set with a fresh broker listing, which also picks up
                // topics made elsewhere, but fetches infos and configs only for the given topics.
                allTopicNames.addAll(waitTillTopicCreateCompletion(topicNames, NEW_TOPIC_REFLECT_WAIT_TIME_MS));
                allTopicInfos.putAll(fetchTopicInfos(topicNames));
                topicConfigs.putAll(fetchTopicConfigs(topicNames));
            }
            allTopicNamesRef.set(Collections.unmodifiableSet(allTopicNames));
            allTopicInfosRef.set(Collections.unmodifiableMap(allTopicInfos));
            // Partition infos are rebuilt from the updated info map, so deleted topics drop out of
            // them too; default topic configs are left as they were.
            allTopicPartitionInfosRef.set(toTopicPartitionInfos(allTopicInfos.values()));
            topicConfigsRef.set(Collections.unmodifiableMap(topicConfigs));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() throws Exception {
        super.close();
        // shutdown() stops further scheduled runs; awaitTermination() then waits up to the
        // five-minute limit for one in progress.
        scheduler.shutdown();
        scheduler.awaitTermination(DEFAULT_SCHEDULER_SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Polls the topic listing about once a second until it contains every new topic. For
     * waitTimeMs 2500 it sleeps 1000, 1000 and 500 ms; remainingTimeMs is then exactly 0, so the
     * next miss throws NotFoundException.
     */
    private Set<String> waitTillTopicCreateCompletion(Collection<String> newTopics, long waitTimeMs) {
        long remainingTimeMs = waitTimeMs;
        // assert obtaining all topic names again includes new topic names added.
        Set<String> allTopicNames = fetchTopicNames();
        while (!allTopicNames.containsAll(newTopics)) {
            if (remainingTimeMs == 0) {
                throw new NotFoundException("Not able to list all the new topics : " + newTopics + " within " + waitTimeMs + " ms");
            }
            try {
                long sleepTimeMs = Math.min(1000, remainingTimeMs);
                Thread.sleep(sleepTimeMs);
                remainingTimeMs -= sleepTimeMs;
            } catch (InterruptedException e) {
                // ignore
            }
            allTopicNames = fetchTopicNames();
        }
        return allTopicNames;
    }

    /**
     * A Runnable shared by the constructor and the scheduler; catching every Exception matters
     * because a ScheduledExecutorService cancels later runs of a periodic task that throws.
     */
    private static final class CacheLoader implements Runnable {
        private final TopicManagementCache cache;

        private CacheLoader(TopicManagementCache cache) {
            this.cache = cache;
        }

        @Override
        public void run() {
            long startTimeMs = System.currentTimeMillis();
            try {
                cache.load();
                LOG.debug("Time taken to load the cache = {} ms", (System.currentTimeMillis() - startTimeMs));
            } catch (Exception ex) {
                LOG.error("Error while loading the cache", ex);
            }
        }
    }
}
