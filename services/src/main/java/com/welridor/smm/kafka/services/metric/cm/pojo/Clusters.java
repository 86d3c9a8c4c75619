/*
 * Jackson binding of clusters with their services and each service's roles; unknown JSON fields
 * are skipped, and a list absent from the JSON stays null.
 */
package com.welridor.smm.kafka.services.metric.cm.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.List;

/**
 * Answer of CM's {@code GET /clusters?view=EXPORT}: the clusters with their services and roles.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Clusters {

    private List<Cluster> items;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Cluster {
        private String name;
        /**
         * Null when the JSON has no services field.
         */
        private List<Service> services;

        @Data
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Service {
            private String name;
            private String type;
            private List<Role> roles;
        }

        @Data
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Role {
            private String name;
            private String type;
        }
    }
}
