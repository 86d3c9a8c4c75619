/*
 * Jackson binding of a role's configuration entries, each with name, value and default; unknown
 * fields are skipped.
 */
package com.welridor.smm.kafka.services.metric.cm.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Answer of CM's {@code GET /cm/service/roles/{role}/config?view=FULL}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoleConfigResponse {

    private List<RoleConfig> items;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RoleConfig {
        private String name;
        private String value;
        /**
         * default is a Java keyword, so the JSON field default binds to defaultValue.
         */
        @JsonProperty("default")
        private String defaultValue;
    }
}
