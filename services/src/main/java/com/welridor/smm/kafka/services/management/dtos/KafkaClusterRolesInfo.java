package com.welridor.smm.kafka.services.management.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * The broker roles of the Kafka service in Cloudera Manager.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class KafkaClusterRolesInfo {

    /**
     * Lombok supplies the accessors and the no-argument constructor that the JSON mapper needs.
     * Unknown fields are ignored.
     */
    private String serviceName;
    private List<KafkaRoleInfo> items;
}
