/*
 * Checks that the real ConsumerGroupManagementService.consumerGroup(groupId, timeSpan) rebuilds a
 * group's state over a past time span from the live group and from per-partition metric series.
 * Each test mocks the service and stubs the one-argument consumerGroup to return a prepared
 * ConsumerGroupInfo. It lets the two-argument lookup and setMetricsService run for real, and
 * injects a mocked MetricsService whose lag and committed-offset maps hold one point at the span's
 * end. The metric values are the live values minus a fixed delta, so the assertions can tell a
 * historical value from a copied live one. The setter must run before the lookup, since the lookup
 * reads the injected service.
 */
package com.welridor.smm.kafka.services.clients;

import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;
import com.welridor.smm.kafka.services.clients.dtos.PartitionAssignment;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.MetricTsToDataSortedMap;
import com.welridor.smm.kafka.services.metric.MetricsService;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.metric.cm.CMMetricDescriptorSupplier;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;
import org.mockito.Mockito;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class HistoryConsumerGroupInfoTest {

    @Test
    public void testHistoryConsumerGroupInfo() {
        String groupId = "sampleGroup";
        String[] states = new String[]{"stable", "dead", "empty"};
        String[] topics = new String[]{"apple", "orange", "mango", "pineapple", "tomato", "potato", "brinjal", "mouse", "grape"};
        Long lag = 5100L;
        Long offset = 123456L;
        Long logEndOffset = offset + lag;
        String consumerId = "sampleConsumer";
        String clientId = "sampleClient";
        String host = "localhost";
        long delta = 500L;
        long now = System.currentTimeMillis();
        // The span runs from five hours ago (60*60*5*1000 = 18,000,000 ms) to two hours ago
        // (7,200,000 ms), and both products fit in an int. The assertions only use its end time,
        // where the mocked points sit.
        TimeSpan timeSpan = new TimeSpan(now - (60 * 60 * 5 * 1000), now - (120 * 60 * 1000));
        // The live commit time is now, which differs from the span end, so the commit-time
        // assertion in checkEquals shows the history takes its time from the metric point rather
        // than copying it.
        Long commitTimestamp = now;
        Map<String, Map<Integer, PartitionAssignment>> assignments = new HashMap<>();
        for (String topic : topics) {
            Map<Integer, PartitionAssignment> partitionAssignmentMap = assignments.computeIfAbsent(topic, x -> new HashMap<>());
            // Nine topics times ten partitions gives 90 assignments, each with lag 5100, offset
            // 123456 and log end offset 128556.
            for (int partition = 0; partition < 10; partition++) {
                PartitionAssignment pa = new PartitionAssignment(lag, offset, logEndOffset, consumerId, clientId, host, commitTimestamp);
                partitionAssignmentMap.put(partition, pa);
            }
        }
        // Any of the three states may be picked, since checkEquals only requires the history to
        // carry the same state as the live group.
        int stateIndex = ThreadLocalRandom.current().nextInt(0, states.length);
        ConsumerGroupInfo info = new ConsumerGroupInfo(groupId, states[stateIndex], assignments, true);
        ConsumerGroupManagementService cgms = mock(ConsumerGroupManagementService.class);
        when(cgms.consumerGroup(eq(groupId))).thenReturn(info);

        // the real history lookup runs against the stubbed current group and the mocked metrics
        when(cgms.consumerGroup(eq(groupId), eq(timeSpan))).thenCallRealMethod();
        // A mock's void methods do nothing, so without the real setter the injected metrics
        // service would never be stored for the real lookup to read.
        doCallRealMethod().when(cgms).setMetricsService(any());
        cgms.setMetricsService(mockMetricsService(info, clientId, timeSpan, delta));
        ConsumerGroupInfo historyConsumerGroupInfo = cgms.consumerGroup(groupId, timeSpan);
        // With delta 500, the expected history lag is 5100 - 500 = 4600 and the offset is 123456 -
        // 500 = 122956 for every partition.
        checkEquals(info, historyConsumerGroupInfo, delta, timeSpan);
    }

    @Test
    public void testGroupSeriesGivesNoPartitionValue() {
        String groupId = "sampleGroup";
        long now = System.currentTimeMillis();
        TimeSpan timeSpan = new TimeSpan(now - (60 * 60 * 1000), now);
        PartitionAssignment recorded = new PartitionAssignment(7L, 10L, 17L, "sampleConsumer", "sampleClient", "localhost", now);
        Map<Integer, PartitionAssignment> partitions = new HashMap<>();
        partitions.put(0, recorded);
        partitions.put(1, new PartitionAssignment(8L, 20L, 28L, "sampleConsumer", "sampleClient", "localhost", now));
        ConsumerGroupManagementService cgms = mock(ConsumerGroupManagementService.class);
        when(cgms.consumerGroup(eq(groupId))).thenReturn(new ConsumerGroupInfo(groupId, "stable",
                Collections.singletonMap("apple", partitions), true));
        when(cgms.consumerGroup(eq(groupId), eq(timeSpan))).thenCallRealMethod();
        doCallRealMethod().when(cgms).setMetricsService(any());

        // CM holds a series for partition 0 and the group's own series, which the program emits with the group tag only
        MetricsService metricsService = mockMetricsService(new ConsumerGroupInfo(groupId, "stable",
                Collections.singletonMap("apple", Collections.singletonMap(0, recorded)), true), "sampleClient", timeSpan, 5L);
        MetricTsToDataSortedMap<Long> groupPoints = new MetricTsToDataSortedMap<>();
        // The value 1000 differs from every partition figure, so the assertions would fail if this
        // group-level point leaked into a partition.
        groupPoints.put(timeSpan.endTimeMs(), 1000L);
        MetricDescriptor groupSeries = new CMMetricDescriptorSupplier("KAFKA").partitionLag(Collections.singletonMap("group", groupId));
        // thenReturn hands back the same HashMap on every call, so adding to the returned map
        // changes what the real lookup reads later.
        metricsService.getPartitionLagForGroup(timeSpan, groupId).put(groupSeries, groupPoints);
        metricsService.getPartitionCommittedOffsetsForGroup(timeSpan, groupId).put(groupSeries, groupPoints);
        cgms.setMetricsService(metricsService);

        Map<Integer, PartitionAssignment> history = cgms.consumerGroup(groupId, timeSpan).topicPartitionAssignments().get("apple");
        // Partition 0 takes its series value: lag 7 - 5 = 2 and offset 10 - 5 = 5.
        assertEquals(Long.valueOf(2L), history.get(0).lag());
        assertEquals(Long.valueOf(5L), history.get(0).offset());
        // Partition 1 has no matching series and is expected to keep its live lag 8 and offset 20.
        assertEquals(Long.valueOf(8L), history.get(1).lag());
        assertEquals(Long.valueOf(20L), history.get(1).offset());
    }

    /**
     * Compares a live group with its history: the identity fields must match, and each live
     * partition must appear in the history with the shifted values and the span end as its commit
     * time.
     */
    private void checkEquals(ConsumerGroupInfo info, ConsumerGroupInfo historyConsumerGroupInfo, Long delta, TimeSpan timeSpan) {
        assertEquals(info.id(), historyConsumerGroupInfo.id());
        assertEquals(info.state(), historyConsumerGroupInfo.state());
        assertEquals(info.active(), historyConsumerGroupInfo.active());
        assertEquals(info.topicPartitionAssignments().size(), historyConsumerGroupInfo.topicPartitionAssignments().size());
        for (Map.Entry<String, Map<Integer, PartitionAssignment>> e1 : info.topicPartitionAssignments().entrySet()) {
            String topic = e1.getKey();
            for (Map.Entry<Integer, PartitionAssignment> e2 : e1.getValue().entrySet()) {
                Integer partition = e2.getKey();
                PartitionAssignment pa = e2.getValue();
                PartitionAssignment hpa = historyConsumerGroupInfo.topicPartitionAssignments().get(topic).get(partition);
                checkEquals(pa, hpa, delta);
                assertEquals(timeSpan.endTimeMs(), hpa.commitTimestamp());
            }
        }
    }

    private void checkEquals(PartitionAssignment pa, PartitionAssignment hpa, Long delta) {
        assertEquals(pa.clientId(), hpa.clientId());
        assertEquals(pa.consumerInstanceId(), hpa.consumerInstanceId());
        assertEquals(pa.host(), hpa.host());
        // History values are expected to be the live value minus delta, so adding delta back must
        // give the live value, while the client, consumer and host fields are expected to be
        // copied unchanged.
        assertEquals(pa.lag(), Long.valueOf(hpa.lag() + delta));
        assertEquals(pa.offset(), Long.valueOf(hpa.offset() + delta));
    }

    /**
     * Builds a mocked MetricsService whose lag and committed-offset maps have one series per
     * partition of info, each with a single point at the span end valued at live minus delta.
     * Calls with any other span or group id get Mockito's default empty map.
     */
    private MetricsService mockMetricsService(ConsumerGroupInfo info, String clientId, TimeSpan timeSpan, long delta) {
        MetricsService metricsService = Mockito.mock(MetricsService.class);
        MetricDescriptorSupplier supplier = new CMMetricDescriptorSupplier("KAFKA");
        Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> partitionLag = new HashMap<>();
        Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> partitionCommittedOffset = new HashMap<>();
        String groupId = info.id();
        for (Map.Entry<String, Map<Integer, PartitionAssignment>> e1 : info.topicPartitionAssignments().entrySet()) {
            String topic = e1.getKey();
            for (Map.Entry<Integer, PartitionAssignment> e2 : e1.getValue().entrySet()) {
                Integer partition = e2.getKey();
                PartitionAssignment pa = e2.getValue();
                Map<String, String> tags = new HashMap<>();
                tags.put("group", groupId);
                tags.put("topic", topic);
                tags.put("partition", partition.toString());
                MetricDescriptor descriptor = supplier.partitionLag(tags);
                // Both maps are keyed by the same partitionLag descriptor, which carries the
                // group, topic and partition tags.
                partitionLag.computeIfAbsent(descriptor, x -> new MetricTsToDataSortedMap()).put(timeSpan.endTimeMs(), pa.lag() - delta);
                partitionCommittedOffset.computeIfAbsent(descriptor, x -> new MetricTsToDataSortedMap()).put(timeSpan.endTimeMs(), pa.offset() - delta);
            }
        }

        when(metricsService.getPartitionLagForGroup(eq(timeSpan), eq(groupId))).thenReturn(partitionLag);
        when(metricsService.getPartitionCommittedOffsetsForGroup(eq(timeSpan), eq(groupId))).thenReturn(partitionCommittedOffset);

        return metricsService;
    }
}
