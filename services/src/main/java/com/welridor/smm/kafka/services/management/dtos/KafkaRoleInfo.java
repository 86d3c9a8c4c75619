package com.welridor.smm.kafka.services.management.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * A role of the Kafka service in Cloudera Manager (a broker) with the link to its logs.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class KafkaRoleInfo {

    private String name;
    private String type;
    /**
     * The host the role runs on; unknown JSON properties are ignored here as well.
     */
    private HostRef hostRef;
    private String logSearchUrl;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HostRef {
        private String hostId;
        private String hostname;
    }
}
