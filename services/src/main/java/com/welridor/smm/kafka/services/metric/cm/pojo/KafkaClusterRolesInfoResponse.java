/*
 * Jackson binding of the role list of one service; fields other than items are skipped, and items
 * is null when absent.
 */
package com.welridor.smm.kafka.services.metric.cm.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welridor.smm.kafka.services.management.dtos.KafkaRoleInfo;
import lombok.Data;

import java.util.List;

/**
 * Answer of CM's {@code GET /clusters/{cluster}/services/{service}/roles}.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class KafkaClusterRolesInfoResponse {

    private List<KafkaRoleInfo> items;
}
