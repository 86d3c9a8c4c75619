/*
 * Registers two attributes under the PRODUCER resource type, each keyed by a single "name" tag
 * that holds the producer client id. One reports the service's active flag for the producer. The
 * other finds the newest timestamp in the producer's outgoing message counts over the last week
 * and the last hour, then turns it into elapsed milliseconds. Both functions only read from the
 * injected ProducerMetricsService and keep no state between calls.
 */
package com.welridor.smm.kafka.alerts.attribute.registry.impl;

import com.google.common.collect.Lists;
import com.welridor.smm.kafka.ResourceType;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeTags;
import com.welridor.smm.kafka.alerts.attribute.ResourceAttributeValue;
import com.welridor.smm.kafka.alerts.attribute.ResourceTag;
import com.welridor.smm.kafka.alerts.attribute.registry.AttributeRegistry;
import com.welridor.smm.kafka.alerts.util.type.Type;
import com.welridor.smm.kafka.services.clients.ProducerMetrics;
import com.welridor.smm.kafka.services.clients.ProducerMetricsService;
import com.welridor.smm.kafka.services.metric.TimeSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.inject.Inject;

public class ProducerAttributeRegistry extends AttributeRegistry {
    private ProducerMetricsService producerMetricsService;
    private List<ResourceTag> resourceTags;

    @Inject
    public ProducerAttributeRegistry(ProducerMetricsService producerMetricsService) {
        this.producerMetricsService = producerMetricsService;
        // A single tag under the root tag. Its name "name" must match the tag name each template
        // lists and the key both functions read.
        resourceTags = Lists.newArrayList(new ResourceTag(resourceType(), "name", ROOT_TAG));

        createAttributeTemplate("IS_PRODUCER_ACTIVE",
                "Checks whether a producer is active or not",
                Type.BOOLEAN,
                Collections.singleton("name"),
                isProducerActiveFunction());
        
        createAttributeTemplate("MILLISECONDS_LAPSED_SINCE_PRODUCER_WAS_ACTIVE",
                "Milliseconds passed since the producer was last active",
                Type.LONG,
                Collections.singleton("name"),
                millisecondsLapsedSinceProducerWasActiveFunction());

    }

    @Override
    public ResourceType resourceType() {
        return ResourceType.PRODUCER;
    }

    @Override
    public List<ResourceTag> resourceTags() {
        return resourceTags;
    }

    private Function<ResourceAttributeTags, ResourceAttributeValue> isProducerActiveFunction() {
        return (tags) -> {
            String producerClientId = tags.tagsAsMap().get("name");
            // TimeSpan.EMPTY is passed because only the active flag is read here, not any time
            // series.
            ProducerMetrics producerMetrics = producerMetricsService.getProducerMetrics(producerClientId, TimeSpan.EMPTY);
            return new ResourceAttributeValue(producerMetrics.active());
        };
    }
    
    private Function<ResourceAttributeTags, ResourceAttributeValue> millisecondsLapsedSinceProducerWasActiveFunction() {
        return (tags) -> {
            String producerClientId = tags.tagsAsMap().get("name");
            ProducerMetrics lastOneWeekProducerMetrics = producerMetricsService.getProducerMetrics(producerClientId, 
                    new TimeSpan(TimeSpan.TimePeriod.LAST_ONE_WEEK));
            ProducerMetrics lastOneHourProducerMetrics = producerMetricsService.getProducerMetrics(producerClientId,
                    new TimeSpan(TimeSpan.TimePeriod.LAST_ONE_HOUR));

            // Only the map values are used; each is a partition-to-(timestamp-to-count) map, and
            // the outer keys are discarded. The week and hour results are simply concatenated, and
            // overlapping timestamps do no harm because only the maximum is kept.
            List<Map<Integer, Map<Long, Long>>> listOfPartitionToCountMap = new ArrayList<>(lastOneWeekProducerMetrics.outMessagesCount().values());
            listOfPartitionToCountMap.addAll(lastOneHourProducerMetrics.outMessagesCount().values());

            long lastActiveTimestamp = -1;
            for(Map<Integer, Map<Long, Long>> partitionToCountMap : listOfPartitionToCountMap) {
                for(Map<Long, Long> timestampToCountMap : partitionToCountMap.values()) {
                    // Every timestamp key is taken into account, whatever its count value.
                    for(Long timestamp : timestampToCountMap.keySet()) {
                        lastActiveTimestamp = Math.max(lastActiveTimestamp, timestamp);
                    }
                }
            }
            
            // -1 marks "no data points found", and such producers report Long.MAX_VALUE, the
            // largest possible long. Otherwise, if the newest timestamp is 5,000 ms before now,
            // the result is 5000.
            long millisecondsLapsedSinceProducerWasActive = lastActiveTimestamp == -1 ?
                            Long.MAX_VALUE :
                            System.currentTimeMillis() - lastActiveTimestamp;

            return new ResourceAttributeValue(millisecondsLapsedSinceProducerWasActive);
        };
    }
}
