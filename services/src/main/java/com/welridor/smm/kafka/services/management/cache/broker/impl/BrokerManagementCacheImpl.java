/*
 * Holds the latest broker snapshot in three volatile fields and refreshes it on a scheduler. The
 * constructor runs one load right away and then schedules the same loader to run again after every
 * refresh interval. load takes every fetch before it assigns any field, so a fetch that throws
 * leaves the earlier snapshot in place. The lock stops a scheduled load and a direct call from
 * running at the same time. Readers never take the lock; they get whatever load last published.
 */
package com.welridor.smm.kafka.services.management.cache.broker.impl;

import com.welridor.smm.kafka.common.config.KafkaManagementConfig;
import com.welridor.smm.kafka.common.utils.ThreadUtils;
import com.welridor.smm.kafka.services.management.cache.broker.BrokerManagementCache;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.management.dtos.KafkaClusterInfo;
import com.welridor.smm.kafka.services.management.dtos.KafkaResourceConfig;
import com.welridor.smm.kafka.services.management.helper.AdminClientHelper;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.requests.DescribeLogDirsResponse;

@Singleton
public class BrokerManagementCacheImpl extends BrokerManagementCache {

    /**
     * 300000 ms is five minutes, the longest close waits for a running load to finish.
     */
    private static final long DEFAULT_SCHEDULER_SHUTDOWN_TIMEOUT_MS = 300000L;

    /**
     * Volatile so that reader threads see the references load assigns. If the first load fails,
     * these stay null until a later run succeeds.
     */
    private volatile KafkaClusterInfo clusterInfo;
    private volatile Map<Integer, Map<String, DescribeLogDirsResponse.LogDirInfo>> allBrokerIdToLogDirInfo;
    private volatile Map<Integer, KafkaResourceConfig> brokerConfigs;

    private final ScheduledExecutorService scheduler;
    private final ReentrantLock lock = new ReentrantLock();

    @Inject
    public BrokerManagementCacheImpl(AdminClient adminClient, AdminClientHelper adminClientHelper, KafkaManagementConfig managementConfig) {
        super(adminClient, adminClientHelper);
        scheduler = ThreadUtils.createScheduledExecutorService(1, "bmc-scheduler-%d", true);
        CacheLoader loader = new CacheLoader(this);
        // The first load runs on the constructor's thread, so the cache is filled before the
        // instance is handed out; CacheLoader only logs a failure.
        loader.run();
        Long refreshIntervalMs = managementConfig.cacheRefreshIntervalMs();
        // With a fixed delay, each interval is counted from the end of the previous run: with
        // 60000 ms, the first refresh comes about a minute after construction.
        scheduler.scheduleWithFixedDelay(loader, refreshIntervalMs, refreshIntervalMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public KafkaClusterInfo kafkaClusterInfo() {
        return clusterInfo;
    }

    @Override
    public Map<Integer, Map<String, DescribeLogDirsResponse.LogDirInfo>> allBrokerIdToLogDirInfo() {
        return allBrokerIdToLogDirInfo;
    }

    @Override
    public Map<Integer, KafkaResourceConfig> brokerConfigs() {
        return brokerConfigs;
    }

    @Override
    public void load() {
        lock.lock();
        try {
            KafkaClusterInfo kafkaClusterInfo = fetchDescribeCluster();
            Collection<BrokerNode> brokerNodes = kafkaClusterInfo.brokerNodes();
            Map<Integer, Map<String, DescribeLogDirsResponse.LogDirInfo>> logDirInfos = fetchAllBrokersIdToDescribeLogDirs(brokerNodes);
            Map<Integer, KafkaResourceConfig> brokerConfigs = fetchBrokerConfigs(brokerNodes);
            // The three fields are written one at a time, so a reader between these writes can see
            // the new cluster info together with the old log directories or configs.
            clusterInfo = kafkaClusterInfo;
            allBrokerIdToLogDirInfo = logDirInfos;
            this.brokerConfigs = brokerConfigs;
            LOG.trace("Refreshed BrokerManagementCache! kafkaClusterInfo: {}, allBrokerIdToLogDirInfo: {}, brokerConfigs: {}", clusterInfo, allBrokerIdToLogDirInfo, this.brokerConfigs);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() throws Exception {
        super.close();
        // shutdown stops further scheduled runs; awaitTermination then waits for a load already in
        // progress.
        scheduler.shutdown();
        scheduler.awaitTermination(DEFAULT_SCHEDULER_SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Adapts load to a Runnable for the scheduler and for the first load in the constructor.
     */
    private static final class CacheLoader implements Runnable {
        private final BrokerManagementCache cache;

        private CacheLoader(BrokerManagementCache cache) {
            this.cache = cache;
        }

        @Override
        public void run() {
            long startTimeMs = System.currentTimeMillis();
            try {
                this.cache.load();
                LOG.debug("Time taken to load the cache = {} ms", (System.currentTimeMillis() - startTimeMs));
            } catch (Exception ex) {
                LOG.error("Error while loading the cache", ex);
            }
        }
    }
}
