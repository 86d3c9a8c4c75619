/*
 * Contract for a policy handed to PolicyExecutor, exposing only its version.
 */
package com.welridor.smm.kafka.alerts.policy;

public interface PolicyExecutable {
    Integer getVersion();
}
