/*
 * Lombok data holder wrapping a collection of LineageForTopic entries.
 */
package com.welridor.smm.kafka.common.entities;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ProducerLineage {

    private Collection<LineageForTopic> lineagesForTopics;

}
