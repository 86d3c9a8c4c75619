/*
 * Converts each description of a name-keyed map into a TopicInfo, dropping the keys; the list
 * follows the map's iteration order and is empty for an empty map.
 */
package com.welridor.smm.kafka.services.management.util;

import com.welridor.smm.kafka.services.management.dtos.TopicInfo;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.TopicDescription;

public final class ManagementUtil {

    private ManagementUtil() {
    }

    public static Collection<TopicInfo> toTopicInfos(Map<String, TopicDescription> topicDescriptions) {
        return topicDescriptions.values().stream().map(TopicInfo::from).collect(Collectors.toList());
    }
}
