package com.welridor.smm.kafka.services.management.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A role of the Kafka service as Cloudera Manager's roles API lists it, with the link to its logs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
public class KafkaRoleInfo {

    private String name;

    private String type;

    private HostRef hostRef;

    private String logSearchUrl;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    @NoArgsConstructor
    public static class HostRef {
        private String hostId;
        private String hostname;
    }
}
