// Stand-in for Cloudera's com.cloudera.cmon.firehose.event.EntityTypeUpdate (an Avro record of the Service Monitor
// firehose): only the fields CMMetricsEmitter sets.
package com.cloudera.cmon.firehose.event;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(builderMethodName = "newBuilder", setterPrefix = "set")
public class EntityTypeUpdate {
    private String entityType;
    private boolean createNewEntities;
    private boolean deleteOldEntities;
    private List<EntityTypeUpdateEntry> entities;
}
