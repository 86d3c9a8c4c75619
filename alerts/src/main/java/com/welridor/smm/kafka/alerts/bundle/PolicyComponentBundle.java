package com.welridor.smm.kafka.alerts.bundle;

import com.welridor.smm.kafka.alerts.policy.PolicyAutoCompleteAutomataProvider;
import com.welridor.smm.kafka.alerts.policy.PolicyExecutor;
import com.welridor.smm.kafka.alerts.policy.PolicyValidator;
import com.welridor.smm.kafka.alerts.publish.message.AlertMessageComposer;

/**
 * Encapsulates various components that are specific to a certain version of the alert policy.
 */
public interface PolicyComponentBundle {
    // Returns the version to which this component bundle is associated with.
    Integer version();

    /**
     * Every accessor here must return non-null, and version() must be non-null too; the registry
     * rejects any bundle that breaks this.
     */
    PolicyAutoCompleteAutomataProvider policyAutoCompleteAutomataBuilder();

    PolicyValidator policyValidator();

    PolicyExecutor policyExecutor();

    AlertMessageComposer alertMessageComposer();
}
