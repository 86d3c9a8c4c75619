/*
 * Jackson binding of roles with their type, name and host reference; unknown fields are skipped
 * and absent ones stay null.
 */
package com.welridor.smm.kafka.services.metric.cm.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Answer of CM's {@code GET /cm/service/roles}: the roles of the Cloudera Management Service.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class RolesResponse {

    private List<Role> items;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Role {
        private String type;
        private String name;
        /**
         * Bound from the nested hostRef object, of which only hostname is kept.
         */
        private HostRef hostRef;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HostRef {
        private String hostname;
    }
}
