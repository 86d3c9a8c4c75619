package com.welridor.smm.kafka.services.clients;

/**
 * Which clients to answer with: all of them, the active ones or the inactive ones.
 */
public enum ClientState {
    /**
     * consumerGroups keeps every group for all; otherwise it compares the value with active().
     */
    all, active, inactive
}
