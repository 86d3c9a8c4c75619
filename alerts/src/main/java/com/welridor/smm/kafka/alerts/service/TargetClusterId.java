/*
 * Holds a target cluster id; Lombok @Data generates value-based equals, hashCode and accessors.
 */
package com.welridor.smm.kafka.alerts.service;

import lombok.Data;

@Data
public class TargetClusterId {
    String targetClusterID;

    public TargetClusterId(String targetClusterID) {
        this.targetClusterID = targetClusterID;
    }
}
