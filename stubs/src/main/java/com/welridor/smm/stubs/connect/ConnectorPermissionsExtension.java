/*
 * Stand-in for the /connector-permissions endpoint of the vendor's Kafka Connect (plain Kafka Connect lacks it),
 * loaded into the real worker as a ConnectRestExtension: lists the worker's connectors, each one editable, deletable
 * and manageable, and allows creating connectors (no authorization here).
 */
package com.welridor.smm.stubs.connect;

import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.kafka.common.utils.AppInfoParser;
import org.apache.kafka.connect.health.ConnectClusterState;
import org.apache.kafka.connect.rest.ConnectRestExtension;
import org.apache.kafka.connect.rest.ConnectRestExtensionContext;

public class ConnectorPermissionsExtension implements ConnectRestExtension {

    @Override
    public void register(ConnectRestExtensionContext context) {
        context.configurable().register(new PermissionsResource(context.clusterState()));
    }

    @Override
    public void configure(Map<String, ?> configs) {
    }

    @Override
    public String version() {
        return AppInfoParser.getVersion();
    }

    @Override
    public void close() {
    }

    @Path("/connector-permissions")
    @Produces(MediaType.APPLICATION_JSON)
    public static class PermissionsResource {
        private final ConnectClusterState clusterState;

        public PermissionsResource(ConnectClusterState clusterState) {
            this.clusterState = clusterState;
        }

        @GET
        public Map<String, Object> permissions() {
            Map<String, Object> permissions = new TreeMap<>();
            for (String connector : clusterState.connectors()) {
                permissions.put(connector, Map.of("editable", true, "deletable", true, "manageable", true));
            }
            return Map.of("permissions", permissions, "createAllowed", true);
        }
    }
}
