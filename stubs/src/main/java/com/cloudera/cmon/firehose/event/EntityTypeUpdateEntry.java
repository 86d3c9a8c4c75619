// Stand-in for Cloudera's com.cloudera.cmon.firehose.event.EntityTypeUpdateEntry (an Avro record of the Service
// Monitor firehose): only the fields CMMetricsEmitter sets.
package com.cloudera.cmon.firehose.event;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(builderMethodName = "newBuilder", setterPrefix = "set")
public class EntityTypeUpdateEntry {
    private Map<String, String> attributes;
    private List<MetricValue> metrics;
}
