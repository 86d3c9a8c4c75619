package com.welridor.smm.kafka.services.connect.core;

/**
 * Restart is the only operation offered for a single task.
 */
public enum TaskOperation {
  /**
   * Restart a task.
   */
  RESTART,
}
