/*
 * Contract for reading Kafka broker role details and the service, cluster and role names they
 * belong to. NO_OP gives callers a shared implementation.
 */
package com.welridor.smm.kafka.services.management.cm;

import com.welridor.smm.kafka.services.management.dtos.KafkaClusterRolesInfo;

public interface KafkaClusterInfoService {

    public static final KafkaClusterInfoService NO_OP = new DummyKafkaClusterInfoService();

    public KafkaClusterRolesInfo getKafkaClusterRolesInfo();
    public String getServiceName();
    public String getClusterName();
    public String getRoleName();

    /**
     * Every method returns null, so callers of NO_OP must handle null results.
     */
    public static class DummyKafkaClusterInfoService implements KafkaClusterInfoService {

        @Override
        public KafkaClusterRolesInfo getKafkaClusterRolesInfo() {
            return null;
        }

        @Override
        public String getServiceName() {
            return null;
        }

        @Override
        public String getClusterName() {
            return null;
        }

        @Override
        public String getRoleName() {
            return null;
        }
    }
}
