package com.welridor.smm.kafka.services.clients;

import com.welridor.smm.kafka.services.clients.dtos.ConsumerGroupInfo;

import java.util.Collection;
import java.util.Set;

/**
 * The older name of the consumer group API, still used by some callers; {@link ConsumerGroupManagementService} implements it.
 */
public interface ConsumerGroupsService {

    /**
     * In ConsumerGroupManagementService, getConsumerGroup returns null for an unknown or Dead
     * group.
     */
    Collection<ConsumerGroupInfo> getAllConsumerGroups();

    Set<String> getGroupNames();

    ConsumerGroupInfo getConsumerGroup(String groupId);
}
