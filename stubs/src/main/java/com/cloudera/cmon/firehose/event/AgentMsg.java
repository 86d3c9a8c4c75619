// Stand-in for Cloudera's com.cloudera.cmon.firehose.event.AgentMsg (an Avro record of the Service Monitor firehose):
// only the fields CMMetricsEmitter sets.
package com.cloudera.cmon.firehose.event;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(builderMethodName = "newBuilder", setterPrefix = "set")
public class AgentMsg {
    private long tsSecs;
    private String hostname;
    private String hostId;
    private List<RoleUpdate> roleMetrics;
    private List<Object> activityUpdates;
    private List<Object> attemptMetrics;
    private List<Object> serviceUpdates;
}
