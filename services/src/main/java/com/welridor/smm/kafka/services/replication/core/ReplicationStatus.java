package com.welridor.smm.kafka.services.replication.core;

/**
 * State of a replication flow (source cluster to target cluster) as Streams Replication Manager reports it.
 */
public enum ReplicationStatus {
  /**
   * Constant names are the JSON strings; renaming one changes the wire format.
   */
  ACTIVE,
  INACTIVE
}
