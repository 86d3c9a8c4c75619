/*
 * Jackson-bound holder mapping partition numbers to lists of client ids; unknown JSON properties
 * are ignored, and an absent field leaves the map null.
 */
package com.welridor.smm.kafka.services.lineage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PartitionToClientIdsAssignments {
  private Map<Integer, List<String>> partitionToClientIds;

  public PartitionToClientIdsAssignments() {
  }

  public Map<Integer, List<String>> getPartitionToClientIds() {
    return partitionToClientIds;
  }

  public void setPartitionToClientIds(Map<Integer, List<String>> partitionToClientIds) {
    this.partitionToClientIds = partitionToClientIds;
  }
}
