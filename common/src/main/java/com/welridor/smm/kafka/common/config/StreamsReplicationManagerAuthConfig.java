package com.welridor.smm.kafka.common.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * HTTP Basic credentials for the Streams Replication Manager REST API.
 */
@Data
@NoArgsConstructor
public class StreamsReplicationManagerAuthConfig {

    /**
     * Lombok equals and hashCode cover all three fields, including password.
     */
    @JsonProperty
    private boolean useBasicAuth;

    @JsonProperty
    private String username;

    /**
     * Keeps the password out of the Lombok toString.
     */
    @JsonProperty
    @ToString.Exclude
    private String password;
}
