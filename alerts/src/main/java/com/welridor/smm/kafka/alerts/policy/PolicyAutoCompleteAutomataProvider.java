/*
 * Contract for producing a PolicyAutoCompleteAutomata through one no-argument build method.
 */
package com.welridor.smm.kafka.alerts.policy;

import com.welridor.smm.kafka.alerts.dto.autocomplete.PolicyAutoCompleteAutomata;

public interface PolicyAutoCompleteAutomataProvider {
    PolicyAutoCompleteAutomata build();
}
