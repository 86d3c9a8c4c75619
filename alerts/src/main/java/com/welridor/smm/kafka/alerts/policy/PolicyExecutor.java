/*
 * Runs a PolicyExecutable, such as one taken from PolicyValidationResult, and returns its
 * PolicyExecutionResult.
 */
package com.welridor.smm.kafka.alerts.policy;

public interface PolicyExecutor {
    PolicyExecutionResult executePolicy(PolicyExecutable policyExecutable);
}
