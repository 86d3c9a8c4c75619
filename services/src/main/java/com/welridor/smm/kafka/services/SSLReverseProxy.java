/*
 * Builds JAX-RS clients (Jersey) that forward calls to other HTTP or HTTPS endpoints. Each client
 * starts with 30-second connect and read timeouts and follows redirects. Every entry of the
 * caller's property map is then copied onto the client configuration. An "ssl" entry is also
 * turned into an SSLContext through SSLUtil and, if it names one, a reflectively created
 * HostnameVerifier. A logging filter registered on every client writes one line per outgoing
 * request and one per response status.
 */
package com.welridor.smm.kafka.services;

import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates instances of clients used to proxy original API call to other destinations. It provides
 * an easy way to create HTTP/s connections
 */
public abstract class SSLReverseProxy implements Service {

    private static final Logger LOG = LoggerFactory.getLogger(SSLReverseProxy.class);

    /**
     * Defaults are set before the caller's properties are copied in, so a props entry whose key
     * equals ClientProperties.CONNECT_TIMEOUT or READ_TIMEOUT replaces them.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 30000;
    private static final int DEFAULT_READ_TIMEOUT_MS = 30000;

    /**
     * Key inside the "ssl" sub-map that names a HostnameVerifier class; that class must have a
     * no-argument constructor.
     */
    private static final String HOSTNAME_VERIFIER_CLASS_KEY = "hostnameVerifierClass";


    /**
     * Returns a new client on each call; a null props map yields a client with only the defaults
     * and the logging filter.
     */
    public static Client createClient(Map<String, ?> props) {
        ClientConfig clientConfig = new ClientConfig();
        clientConfig.property(ClientProperties.CONNECT_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT_MS);
        clientConfig.property(ClientProperties.READ_TIMEOUT, DEFAULT_READ_TIMEOUT_MS);
        clientConfig.property(ClientProperties.FOLLOW_REDIRECTS, true);

        SSLContext sslContext = null;
        HostnameVerifier hostNameVerifier = null;

        if (props != null) {
            for (Map.Entry<String, ?> entry : props.entrySet()) {


                if (entry.getKey().equals("ssl")) {

                    // The "ssl" value must be a Map of strings; any other type fails this
                    // unchecked cast with a ClassCastException.
                    Map<String, String> sslConfigurations = (Map<String, String>) entry.getValue();
                    sslContext = SSLUtil.createSSLContext(sslConfigurations);

                    if (sslConfigurations.containsKey(HOSTNAME_VERIFIER_CLASS_KEY)) {
                        String hostNameVerifierClassName = sslConfigurations.get(HOSTNAME_VERIFIER_CLASS_KEY);
                        try {
                            // A missing class, a class that is not a HostnameVerifier, or a
                            // failing constructor all end up in the RuntimeException below, so
                            // client creation fails rather than silently skipping verification
                            // setup.
                            hostNameVerifier = (HostnameVerifier) Class.forName(hostNameVerifierClassName)
                                    .getDeclaredConstructor()
                                    .newInstance();
                        } catch (Exception e) {
                            throw new RuntimeException("Failed to instantiate hostNameVerifierClass : " + hostNameVerifierClassName, e);
                        }
                    }

                }

                // This runs for the "ssl" entry too, so the raw SSL map is also stored as a client
                // property.
                clientConfig.property(entry.getKey(), entry.getValue());
            }
        }

        ClientBuilder clientBuilder = JerseyClientBuilder.newBuilder().withConfig(clientConfig);

        if (sslContext != null) {
            clientBuilder.sslContext(sslContext);
        }

        // When no verifier class is given, the builder keeps its own default hostname
        // verification.
        if (hostNameVerifier != null) {
            clientBuilder.hostnameVerifier(hostNameVerifier);
        }

        Client client = clientBuilder.build();
        // Registered by class, so the client creates the filter instance itself.
        client.register(SSLReverseProxyClientLoggingFilter.class);

        return client;
    }

    /**
     * Both filter methods only log; they never change the request or the response.
     */
    @Provider
    private static class SSLReverseProxyClientLoggingFilter implements
            ClientRequestFilter,
            ClientResponseFilter {

        @Override
        public void filter(ClientRequestContext requestContext) {
            LOG.info("Proxying internal {} request to {}", requestContext.getMethod(),
                    requestContext.getUri());
        }

        @Override
        public void filter(ClientRequestContext requestContext,
                           ClientResponseContext responseContext) {
            LOG.info("Received status {} from {} {}", responseContext.getStatus(),
                    requestContext.getMethod(), requestContext.getUri());
        }
    }

}
