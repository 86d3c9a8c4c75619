/*
 * Lists consumer group states treated as invalid, each paired with its state string.
 */
package com.welridor.smm.kafka.services.clients;

public enum InvalidGroupStatus {
  /** definitive errors **/
  GROUP_DEAD("Dead");

  private final String state;

  InvalidGroupStatus(String stateStr) {
    state = stateStr;
  }

  public String state() { return state; }
}
