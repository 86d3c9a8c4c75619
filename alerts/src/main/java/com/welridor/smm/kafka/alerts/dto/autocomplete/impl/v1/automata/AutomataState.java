package com.welridor.smm.kafka.alerts.dto.autocomplete.impl.v1.automata;

/*
 * States that can be transitioned through a Policy Automata.
 */
public enum AutomataState {
  /**
   * Every node key holds one of these states, never null.
   */
  START,
  KEYWORD,
  TAG,
  PUNCTUATION,
  TAG_VALUE,
  RESOURCE_TYPE,
  RESOURCE_VALUE,
  ATTRIBUTE,
  RELATIONAL_OPERATOR,
  ATTRIBUTE_VALUE,
  LOGICAL_OPERATOR,
  END;
}
