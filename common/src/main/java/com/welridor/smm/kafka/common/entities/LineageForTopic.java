/*
 * Lombok data holder for one topic's lineage: its name together with linked broker ids, group ids
 * and producers.
 */
package com.welridor.smm.kafka.common.entities;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LineageForTopic {

    private String topicName;
    private Collection<Integer> brokerIds;
    private Collection<String> groupIds;
    private Collection<String> producers;

}
