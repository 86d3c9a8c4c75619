/*
 * Versioned contract for autocomplete automata data, reporting its format version.
 */
package com.welridor.smm.kafka.alerts.dto.autocomplete;

public interface PolicyAutoCompleteAutomata {
  Integer getVersion();
}
