package com.welridor.smm.kafka.services.connect.core;

/**
 * Actions a caller can request on a connector as a whole.
 */
public enum ConnectorOperation {
  /**
   * Restarts a connector.
   */
  RESTART,
  /**
   * Pauses a running connector.
   */
  PAUSE,
  /**
   * Resumes a paused connector.
   */
  RESUME
}
