package com.welridor.smm.kafka.services.connect.core;

/**
 * Same constant names as ConnectorState, but a separate type for tasks.
 */
public enum TaskState {
  /**
   * Task is not yet known to be assigned to any worker.
   */
  UNASSIGNED,
  /**
   * Task is assigned to a worker and is running.
   */
  RUNNING,
  /**
   * Task is assigned to a worker and is paused.
   */
  PAUSED,
  /**
   * Task has failed.
   */
  FAILED
}
