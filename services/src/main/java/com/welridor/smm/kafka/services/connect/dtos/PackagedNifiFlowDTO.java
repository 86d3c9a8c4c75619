package com.welridor.smm.kafka.services.connect.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.Value;

/**
 * A NiFi flow file as shipped: {"meta": {...}, "flow": {the NiFi flow snapshot}}.
 */
@Value
@ToString
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackagedNifiFlowDTO {
    NifiFlowMeta meta;
    /**
     * Kept as a raw JsonNode, so the snapshot passes through without a typed model and none of its
     * fields are dropped.
     */
    JsonNode flow;
}
