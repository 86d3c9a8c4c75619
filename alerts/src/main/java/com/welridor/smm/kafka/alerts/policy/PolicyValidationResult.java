package com.welridor.smm.kafka.alerts.policy;

import com.welridor.smm.kafka.alerts.dto.PolicyHint;

public interface PolicyValidationResult {
    /**
     * Returns a boxed Integer, and the interface does not rule out null.
     */
    Integer getVersion();
    /**
     * Returns the executable policy definition in output
     * @return executable policy definition
     */
    PolicyExecutable policyExecutable();

    /**
     * Returns additional policy hints in output if required.
     * @return the hints to the policy definition, if there are any
     */
    PolicyHint policyHint();
}
