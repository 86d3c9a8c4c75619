/*
 * Sends JSON requests to the CM REST API through one JAX-RS client with Jackson, built once from
 * the CM server config. apiGet and apiPost take paths relative to the versioned base URL; after
 * close, neither can be used.
 */
package com.welridor.smm.kafka.services.metric.cm;

import com.welridor.smm.kafka.common.config.CmServerClientConfig;
import com.welridor.smm.kafka.services.metric.MetricsStoreApiClient;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the Cloudera Manager REST API, at {@code {cm.metrics.protocol}://{cm.metrics.host}:{cm.metrics.port}/api/v41},
 * with basic authentication when {@code cm.metrics.username} is set.
 */
@Singleton
public class CMApiClient implements MetricsStoreApiClient, AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(CMApiClient.class);

    static final String API_VERSION = "v41";
    /**
     * Parameter key that sets the Accept type of a GET instead of becoming a query parameter.
     */
    private static final String CONTENT_TYPE = "contentType";

    private final Client client;
    private final WebTarget apiTarget;

    @Inject
    public CMApiClient(CmServerClientConfig config) {
        Map<String, Object> props = config.getConfig();
        String baseUrl = String.format("%s://%s:%s/api/%s", props.get("cm.metrics.protocol"),
                props.get("cm.metrics.host"), props.get("cm.metrics.port"), API_VERSION);
        this.client = ClientBuilder.newClient().register(JacksonFeature.class);
        Object user = props.get("cm.metrics.username");
        // Without a username, no authentication is registered.
        if (user != null) {
            client.register(HttpAuthenticationFeature.basic(String.valueOf(user),
                    String.valueOf(props.get("cm.metrics.password"))));
        }
        this.apiTarget = client.target(baseUrl);
        LOG.info("Cloudera Manager API at {}", baseUrl);
    }

    @Override
    public <T> T apiGet(String path, Map<String, String> params, Class<T> responseType) {
        // WebTarget is immutable, so each queryParam result is assigned back. JSON stays the
        // Accept type unless a contentType entry is given.
        WebTarget target = apiTarget.path(path);
        String accept = MediaType.APPLICATION_JSON;
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (CONTENT_TYPE.equals(param.getKey())) {
                accept = param.getValue();
            } else {
                target = target.queryParam(param.getKey(), param.getValue());
            }
        }
        // get throws on a non-success answer, and the exception goes to the caller.
        return target.request(accept).get(responseType);
    }

    @Override
    public <T> T apiPost(String path, Object body, Class<T> responseType) {
        return apiTarget.path(path).request(MediaType.APPLICATION_JSON)
                .post(Entity.entity(body, MediaType.APPLICATION_JSON_TYPE), responseType);
    }

    @Override
    public void close() {
        client.close();
    }
}
