package com.welridor.smm.kafka.services.security;

/**
 * Operations on Kafka resources, named as in {@link org.apache.kafka.common.acl.AclOperation}.
 */
public enum Permission {
    /**
     * Names must match AclOperation constants exactly, because DefaultSMMAuthorizer converts them
     * with valueOf(name()).
     */
    READ, DESCRIBE
}
