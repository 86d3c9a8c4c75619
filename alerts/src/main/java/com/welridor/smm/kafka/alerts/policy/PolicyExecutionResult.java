/*
 * Outcome of executing a policy, reduced to whether an alert should fire.
 */
package com.welridor.smm.kafka.alerts.policy;

public interface PolicyExecutionResult {
    boolean shouldTriggerAlert();
}
