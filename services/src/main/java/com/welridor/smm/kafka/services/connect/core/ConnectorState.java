package com.welridor.smm.kafka.services.connect.core;

/**
 * Connector-level state; tasks report their own state through TaskState.
 */
public enum ConnectorState {
  /**
   * Connector state is not yet known.
   */
  UNASSIGNED,
  /**
   * Connector is running.
   */
  RUNNING,
  /**
   * Connector is paused.
   */
  PAUSED,
  /**
   * Connector is in a failed state.
   */
  FAILED
}
