// Stand-in for Cloudera's com.cloudera.cmon.firehose.event.RoleUpdate (an Avro record of the Service Monitor firehose):
// only the fields CMMetricsEmitter sets.
package com.cloudera.cmon.firehose.event;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(builderMethodName = "newBuilder", setterPrefix = "set")
public class RoleUpdate {
    private long tsSecs;
    private String serviceType;
    private String serviceName;
    private String rolename;
    private String roletype;
    private List<EntityTypeUpdate> entityTypeUpdates;
    private List<Object> metrics;
    private List<Object> dirUpdates;
    private List<Object> flumeUpdates;
}
