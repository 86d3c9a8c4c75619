/*
 * Resolves at construction which cluster holds the configured service and the name of that
 * service's KAFKA_BROKER role, using the CM API /clusters endpoint. getKafkaClusterRolesInfo later
 * lists that service's roles and attaches a log-search URL built from the configured protocol,
 * host and port. The constructor checks the config map before any API call, so a missing property
 * fails with IllegalArgumentException. clusterName and roleName are set only during construction.
 */
package com.welridor.smm.kafka.services.management.cm;

import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.common.config.CmServerClientConfig;
import com.welridor.smm.kafka.services.Service;
import com.welridor.smm.kafka.services.management.dtos.KafkaClusterRolesInfo;
import com.welridor.smm.kafka.services.management.dtos.KafkaRoleInfo;
import com.welridor.smm.kafka.services.metric.cm.CMApiClient;
import com.welridor.smm.kafka.services.metric.cm.pojo.Clusters;
import com.welridor.smm.kafka.services.metric.cm.pojo.KafkaClusterRolesInfoResponse;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

@Singleton
public class CmKafkaClusterInfoService implements KafkaClusterInfoService, Service {

    private static final Logger LOG = LoggerFactory.getLogger(CmKafkaClusterInfoService.class);

    /**
     * Config key whose value names the service to look up; error messages below quote the key.
     */
    public static final String CM_METRICS_SERVICE_NAME_PROPERTY = "cm.metrics.service.name";

    private final CMApiClient cmApiClient;
    private final String serviceName;
    private final String cmProtocol;
    private final String cmHost;
    private final String cmPort;
    /**
     * Not final because initializeKafkaCmConfigs assigns it; no shown code changes it afterwards.
     */
    private String clusterName;
    private String roleName;

    @Inject
    public CmKafkaClusterInfoService(CmServerClientConfig config,
                                     CMApiClient cmApiClient) {
        if(config == null || CollectionUtils.isEmpty(config.getConfig())) {
            throw new IllegalArgumentException("Error while initializing " +
                    "CmKafkaConfigProvider! CmServerClientConfig#properties need to be properly filled!");
        }

        this.cmApiClient = cmApiClient;

        // Keys are checked in a fixed order, so only the first missing one is reported.
        if (!config.getConfig().containsKey(CM_METRICS_SERVICE_NAME_PROPERTY)) {
            throw new IllegalArgumentException(
                    "Error while initializing CmKafkaConfigProvider!" +
                            " Missing property \"" + CM_METRICS_SERVICE_NAME_PROPERTY + "\" " +
                            "from cmServerClientConfig!");
        } else if (!config.getConfig().containsKey("cm.metrics.protocol")) {
            throw new IllegalArgumentException(
                    "Error while initializing CmKafkaConfigProvider! " +
                            "Missing property \"cm.metrics.protocol\" from cmServerClientConfig!");
        } else if (!config.getConfig().containsKey("cm.metrics.host")) {
            throw new IllegalArgumentException(
                    "Error while initializing CmKafkaConfigProvider! " +
                            "Missing property \"cm.metrics.host\" from cmServerClientConfig!");
        } else if (!config.getConfig().containsKey("cm.metrics.port")) {
            throw new IllegalArgumentException(
                    "Error while initializing CmKafkaConfigProvider! " +
                            "Missing property \"cm.metrics.port\" from cmServerClientConfig!");
        }
        // String.valueOf turns non-string values, such as a port stored as an Integer, into their
        // text; a key present with a null value becomes "null".
        this.cmProtocol = String.valueOf(config.getConfig().get("cm.metrics.protocol"));
        this.cmHost = String.valueOf(config.getConfig().get("cm.metrics.host"));
        this.cmPort = String.valueOf(config.getConfig().get("cm.metrics.port"));
        this.serviceName = String.valueOf(config.getConfig().get(CM_METRICS_SERVICE_NAME_PROPERTY));
        // Must run after serviceName is assigned, because the lookup filters services by it.
        initializeKafkaCmConfigs(cmApiClient);
    }

    /**
     * A cluster with no exactly matching service is skipped, and one with more than one match
     * throws. A matched service must have a KAFKA_BROKER role, and its first such role gives
     * roleName. If several clusters match, the last one scanned overwrites the fields.
     */
    private void initializeKafkaCmConfigs(CMApiClient cmApiClient) {
        Clusters clusters = cmApiClient.apiGet("/clusters",
                ImmutableMap.of("contentType", "application/json", "clusterType", "ANY", "view", "EXPORT"),
                Clusters.class);
        LOG.debug("/clusters response: {}", clusters);
        for (Clusters.Cluster cluster : clusters.getItems()) {
            final List<Clusters.Cluster.Service> services =
                    cluster.getServices().stream()
                            .filter(service -> serviceName.equals(service.getName()))
                            .collect(Collectors.toList());
            Clusters.Cluster.Service service = null;
            if (services.size() > 1) {
                throw new IllegalArgumentException(String.format(
                        "There wasn't exactly 1 service returned from CM's /clusters endpoint, where name equals %s!" +
                                " Number of services where it matched %d! Possible serviceName configuration is wrong: %s",
                        serviceName, services.size(), CM_METRICS_SERVICE_NAME_PROPERTY));
            } else if (services.size() == 1) {
                service = services.get(0);
            }
            if (service != null) {
                this.clusterName = cluster.getName();
                this.roleName = service.getRoles().stream()
                        .filter(role -> "KAFKA_BROKER".equals(role.getType()))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException(String.format(
                                "No KAFKA_BROKER role found from CM /clusters response where %s matches %s!",
                                CM_METRICS_SERVICE_NAME_PROPERTY, serviceName))).getName();
            }
        }
        // No match in any cluster leaves both fields null, so construction fails here.
        if (clusterName == null || roleName == null) {
            throw new IllegalArgumentException("Wrong serviceName is provided at config: " + CM_METRICS_SERVICE_NAME_PROPERTY);
        }
    }

    @Override
    public KafkaClusterRolesInfo getKafkaClusterRolesInfo() {

        String url = null;
        try {
            url = "/clusters/" + clusterName + "/services/" + serviceName + "/roles";
            KafkaClusterRolesInfoResponse kafkaClusterRolesInfo =
                    cmApiClient.apiGet(url, ImmutableMap.of("view", "FULL"), KafkaClusterRolesInfoResponse.class);

            // Only KAFKA_BROKER items are kept; other role types are left out of the result.
            final List<KafkaRoleInfo> filteredItems = kafkaClusterRolesInfo.getItems().stream()
                    .filter(kafkaRoleInfo -> "KAFKA_BROKER".equals(kafkaRoleInfo.getType()))
                    .collect(Collectors.toList());
            for (KafkaRoleInfo item : filteredItems) {
                item.setLogSearchUrl(String.format(
                        "%s://%s:%s/cmf/process/all/logs/search#serviceNames=%s&roleTypes=KAFKA_BROKER&logLevel=WARN&hostNames=%s",
                        cmProtocol, cmHost, cmPort, serviceName, item.getHostRef().getHostname()));
            }
            LOG.debug("CMApiResponse for url: {}, response: {}", url, kafkaClusterRolesInfo);
            return new KafkaClusterRolesInfo(serviceName, filteredItems);
        } catch (Exception e) {
            LOG.error("Error while fetching url: {}", url, e);
            throw new RuntimeException("Error while trying to fetch KafkaClusterRolesInfo!");
        }
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String getClusterName() {
        return clusterName;
    }

    @Override
    public String getRoleName() {
        return roleName;
    }

    @Override
    public void close() throws Exception {
        // Closing this service also closes the injected API client.
        cmApiClient.close();
    }
}
