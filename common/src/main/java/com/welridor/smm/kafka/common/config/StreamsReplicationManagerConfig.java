package com.welridor.smm.kafka.common.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * Where the Streams Replication Manager (SRM) REST API is. Absent from the configuration means SRM is not configured.
 */
@Data
@NoArgsConstructor
public class StreamsReplicationManagerConfig {

    @JsonProperty
    private String protocol;

    /** Comma separated {@code host:port} list; when set, {@link #host} and {@link #port} are not used. */
    @JsonProperty
    private String hostPorts;

    @JsonProperty
    private String host;

    @JsonProperty
    private Integer port;

    /**
     * authConfig and properties have no default, so an absent key leaves them null. Callers must
     * check both before use.
     */
    @JsonProperty
    private StreamsReplicationManagerAuthConfig authConfig;

    /** Client properties; {@code ssl} holds the TLS settings. */
    @JsonProperty
    private Map<String, Object> properties;
}
