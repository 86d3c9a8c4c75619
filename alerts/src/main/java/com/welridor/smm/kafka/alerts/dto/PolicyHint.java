package com.welridor.smm.kafka.alerts.dto;

/**
 * Marker interface to represent various hints for the policy.
 */
public interface PolicyHint {
}
