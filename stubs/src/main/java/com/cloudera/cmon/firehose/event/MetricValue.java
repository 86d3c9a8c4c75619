// Stand-in for Cloudera's com.cloudera.cmon.firehose.event.MetricValue (an Avro record of the Service Monitor
// firehose): only the fields CMMetricsEmitter sets.
package com.cloudera.cmon.firehose.event;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(builderMethodName = "newBuilder", setterPrefix = "set")
public class MetricValue {
    private String name;
    private long value;
}
