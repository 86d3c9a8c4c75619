package com.welridor.smm.kafka.services.connect.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welridor.smm.kafka.services.connect.NifiFlowType;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.Value;

import java.util.Map;

/**
 * The "meta" part of a packaged NiFi flow file: which flow it is and the connector configs it brings.
 */
@Value
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NifiFlowMeta {
    /**
     * name and version are what ConnectorTemplate shows for a connector made from this flow.
     */
    String name;
    String version;
    String description;
    NifiFlowType type;
    Map<String, String> commonConfigs;
    Map<String, String> sinkConfigs;
    Map<String, String> sourceConfigs;
}
