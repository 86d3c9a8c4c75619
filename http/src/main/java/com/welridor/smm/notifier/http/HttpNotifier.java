/*
 * Sends each alert notification as a JSON POST to a configured HTTP endpoint through a Jersey
 * JAX-RS client. init must run exactly once before notify: it takes the notifier configuration
 * from the context, builds a client with timeouts, redirect following and every config entry as a
 * client property, and fixes the target URL. notify then posts the alert and logs the response
 * body, and close releases the client if one was built.
 */
package com.welridor.smm.notifier.http;

import com.welridor.smm.kafka.notification.api.AlertNotificationContext;
import com.welridor.smm.kafka.notification.api.Notifier;
import com.welridor.smm.kafka.notification.api.NotifierConfiguration;
import com.welridor.smm.kafka.notification.api.NotifierContext;

import java.util.Map;
import java.util.Objects;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpNotifier implements Notifier {

    public static final Logger LOG = LoggerFactory.getLogger(HttpNotifier.class);

    private NotifierConfiguration configuration;
    private volatile boolean initialized;

    private WebTarget target;
    private Client client;

    @Override
    public void init(NotifierContext notifierContext) {
        // A second init fails instead of replacing the client; the flag is set only after the
        // client is built, so an init that throws leaves it unset.
        if (initialized) {
            throw new IllegalStateException("This notifier is already initialized.");
        }

        configuration = notifierContext.notifierConfiguration();
        Objects.requireNonNull(configuration, "configuration can not be null");
        Objects.requireNonNull(configuration.id(), "configuration.id() can not be null");
        // The cast assumes the context carries the HTTP provider's template; any other template
        // type throws ClassCastException here.
        initClient((HttpNotifierProvider.HttpNotifierConfigTemplate) notifierContext.notifierConfigTemplate());

        initialized = true;
    }

    private void initClient(HttpNotifierProvider.HttpNotifierConfigTemplate notifierConfigTemplate) {
        Map<String, Object> config = configuration.config();

        ClientConfig clientConfig = createClientConfig(notifierConfigTemplate, config);
        ClientBuilder clientBuilder = JerseyClientBuilder.newBuilder().withConfig(clientConfig);

        client = clientBuilder.build();
        target = client.target(notifierConfigTemplate.url(config));
    }

    protected ClientConfig createClientConfig(HttpNotifierProvider.HttpNotifierConfigTemplate notifierConfigTemplate,
                                              Map<String, Object> conf) {
        ClientConfig clientConfig = new ClientConfig();

        // Timeouts are resolved through the template by field name rather than read straight from
        // the map.
        clientConfig.property(ClientProperties.CONNECT_TIMEOUT, notifierConfigTemplate.connectionTimeOutInMs(conf));
        clientConfig.property(ClientProperties.READ_TIMEOUT, notifierConfigTemplate.readTimeOutInMs(conf));
        clientConfig.property(ClientProperties.FOLLOW_REDIRECTS, true);

        // every notifier config entry is also passed through as a client property
        for (Map.Entry<String, ?> entry : conf.entrySet()) {
            // These are set after the fixed properties, so a config key equal to a Jersey property
            // name would replace the value set above.
            clientConfig.property(entry.getKey(), entry.getValue());
        }

        return clientConfig;
    }

    @Override
    public Long id() {
        return configuration.id();
    }

    @Override
    public NotifierConfiguration config() {
        return configuration;
    }

    @Override
    public void notify(AlertNotificationContext alertNotification) {
        // Requires a prior init, since target is only assigned there; with a response type, a
        // non-successful status makes post throw instead of returning a body.
        String response = target.request(MediaType.APPLICATION_JSON_TYPE).post(Entity.json(alertNotification), String.class);
        LOG.info("Received response : [{}]", response);
    }

    @Override
    public void close() {
        // The null check covers close being called before init or after a client build that
        // failed.
        if (client != null) {
            client.close();
        }
    }

}
