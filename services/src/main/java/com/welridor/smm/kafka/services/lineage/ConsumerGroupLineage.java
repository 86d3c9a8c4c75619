/*
 * Lombok-built bean holding a collection of LineageForTopic entries, with generated accessors,
 * equality and toString.
 */
package com.welridor.smm.kafka.services.lineage;

import com.welridor.smm.kafka.common.entities.LineageForTopic;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ConsumerGroupLineage {

    private Collection<LineageForTopic> lineagesForTopics;

}
