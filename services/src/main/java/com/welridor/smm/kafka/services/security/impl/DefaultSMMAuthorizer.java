/*
 * Implements SMMAuthorizer by asking a Kafka server Authorizer and caching each yes or no answer
 * in a Guava cache keyed by short user name, resource type, resource name and permission. init
 * must run before authorize: it builds the Kafka authorizer, configures it and creates the cache,
 * which stays null until then. A cache miss turns the request into one literal-pattern Kafka
 * Action and sends it with a synthetic metadata request context. A hit returns the stored answer
 * until it expires or is evicted.
 */
package com.welridor.smm.kafka.services.security.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.welridor.smm.kafka.services.security.AuthenticationContext;
import com.welridor.smm.kafka.services.security.AuthorizerConfiguration;
import com.welridor.smm.kafka.services.security.KafkaAuthorizerConfiguration;
import com.welridor.smm.kafka.services.security.Permission;
import com.welridor.smm.kafka.services.security.ResourceType;
import com.welridor.smm.kafka.services.security.SMMAuthorizer;
import com.welridor.smm.kafka.services.security.SecurityUtil;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.server.authorizer.Action;
import org.apache.kafka.server.authorizer.AuthorizableRequestContext;
import org.apache.kafka.server.authorizer.AuthorizationResult;
import org.apache.kafka.server.authorizer.Authorizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks a Kafka {@link Authorizer}, loaded by class name from the configuration, and caches its answers per
 * user, resource and permission.
 */
public class DefaultSMMAuthorizer implements SMMAuthorizer {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultSMMAuthorizer.class);

    public static final String AUTH_CACHE_EXPIRATION_MS = "auth.cache.expiration.ms";
    public static final String AUTH_CACHE_MAXIMUM_SIZE = "auth.cache.maximum.size";
    /**
     * Each answer is valid for one minute, counted from when it was cached.
     */
    private static final long DEFAULT_AUTH_CACHE_EXPIRATION_MS = 60_000L;
    /**
     * At most ten thousand cached answers are kept before eviction starts.
     */
    private static final long DEFAULT_AUTH_CACHE_MAXIMUM_SIZE = 10_000L;

    private Authorizer kafkaAuthorizer;
    private Cache<AuthRequest, Boolean> authCache;

    public DefaultSMMAuthorizer() {
    }

    public void init(AuthorizerConfiguration authorizerConfiguration) {
        KafkaAuthorizerConfiguration kafkaAuthorizerConfiguration = authorizerConfiguration.getKafkaAuthorizerConfiguration();
        String className = kafkaAuthorizerConfiguration.getClassName();
        try {
            // The class must be visible to the current thread's context class loader and have an
            // accessible no-argument constructor. A class that is not an Authorizer fails with a
            // ClassCastException, which the catch below does not handle.
            kafkaAuthorizer = (Authorizer) Thread.currentThread().getContextClassLoader()
                    .loadClass(className)
                    .getDeclaredConstructor()
                    .newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can not load the Kafka authorizer " + className, e);
        }
        // The authorizer is configured before the cache exists, so if configure throws, init stops
        // with no cache built.
        kafkaAuthorizer.configure(kafkaAuthorizerConfiguration.getProperties());

        Map<String, Object> properties = authorizerConfiguration.getProperties();
        // concurrencyLevel 1 keeps a single segment, so the size limit applies to the whole cache
        // instead of being split across segments. Entries expire a fixed time after being written,
        // so a changed Kafka ACL is seen at most that long later.
        authCache = CacheBuilder.newBuilder()
                .concurrencyLevel(1)
                .expireAfterWrite(longProperty(properties, AUTH_CACHE_EXPIRATION_MS, DEFAULT_AUTH_CACHE_EXPIRATION_MS),
                                  TimeUnit.MILLISECONDS)
                .maximumSize(longProperty(properties, AUTH_CACHE_MAXIMUM_SIZE, DEFAULT_AUTH_CACHE_MAXIMUM_SIZE))
                .build();
        LOG.info("Initialized the Kafka authorizer {}", className);
    }

    /**
     * Accepts numbers or strings: Integer 30000 and "30000" both yield 30000L through their text
     * form. A value such as 1.5 throws NumberFormatException, and a null map or missing key gives
     * the default.
     */
    private static long longProperty(Map<String, Object> properties, String name, long defaultValue) {
        Object value = properties != null ? properties.get(name) : null;
        return value != null ? Long.parseLong(String.valueOf(value)) : defaultValue;
    }

    @Override
    public boolean authorize(AuthenticationContext authenticationContext, ResourceType resourceType, String resourceName,
                             Permission permission) {
        // Only the short name reaches Kafka, so "alice@REALM" and "alice/host@REALM" share the
        // principal User:alice and one cache entry.
        KafkaPrincipal principal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE,
                SecurityUtil.getUserNameOrDefaultAnonymous(authenticationContext.getPrincipal()));
        // The record's equals and hashCode cover all four parts, which makes it usable as the
        // cache key.
        AuthRequest request = new AuthRequest(principal, resourceType, resourceName, permission);
        try {
            // Guava runs the loader only on a miss and makes concurrent callers for the same key
            // wait for that one load. A loader that throws caches nothing.
            return authCache.get(request, () -> authorize(request));
        } catch (ExecutionException | UncheckedExecutionException e) {
            // Runtime exceptions and errors from the Kafka authorizer escape unchanged; only
            // checked causes are wrapped.
            Throwables.throwIfUnchecked(e.getCause());
            throw new IllegalStateException("Authorization failed for " + request, e.getCause());
        }
    }

    private boolean authorize(AuthRequest request) {
        // Both enums map by constant name, so DESCRIBE becomes AclOperation.DESCRIBE, and the
        // resource type must have a Kafka ResourceType of the same name or valueOf throws
        // IllegalArgumentException. LITERAL matches the exact name only, the reference count is 1,
        // and both allowed and denied outcomes are flagged for logging.
        Action action = new Action(AclOperation.valueOf(request.permission().name()),
                                   new ResourcePattern(org.apache.kafka.common.resource.ResourceType.valueOf(request.resourceType().name()),
                                                       request.resourceName(), PatternType.LITERAL),
                                   1, true, true);
        List<AuthorizationResult> results =
                kafkaAuthorizer.authorize(new RequestContext(request.principal()), Collections.singletonList(action));
        // One action gives one result, and anything other than ALLOWED counts as denied.
        boolean allowed = results.get(0) == AuthorizationResult.ALLOWED;
        LOG.debug("{} is {}", request, allowed ? "allowed" : "denied");
        return allowed;
    }

    @VisibleForTesting
    public Authorizer getKafkaAuthorizer() {
        return kafkaAuthorizer;
    }

    @VisibleForTesting
    public Cache<?, Boolean> getAuthCache() {
        return authCache;
    }

    private record AuthRequest(KafkaPrincipal principal, ResourceType resourceType, String resourceName,
                               Permission permission) {
    }

    /**
     * A metadata request made by SMM on behalf of the principal.
     */
    private static final class RequestContext implements AuthorizableRequestContext {
        private final KafkaPrincipal principal;

        private RequestContext(KafkaPrincipal principal) {
            this.principal = principal;
        }

        /**
         * The request carries no listener name or client id, so an authorizer that reads them sees
         * null.
         */
        @Override
        public String listenerName() {
            return null;
        }

        @Override
        public SecurityProtocol securityProtocol() {
            // The request is reported as a plaintext connection from the loopback address,
            // whatever the real caller's transport.
            return SecurityProtocol.PLAINTEXT;
        }

        @Override
        public KafkaPrincipal principal() {
            return principal;
        }

        @Override
        public InetAddress clientAddress() {
            return InetAddress.getLoopbackAddress();
        }

        @Override
        public int requestType() {
            // The request is presented as a metadata request at the newest version the Kafka
            // client library knows.
            return ApiKeys.METADATA.id;
        }

        @Override
        public int requestVersion() {
            return ApiKeys.METADATA.latestVersion();
        }

        @Override
        public String clientId() {
            return null;
        }

        @Override
        public int correlationId() {
            // -1 marks that there is no real request with a correlation id behind this context.
            return -1;
        }
    }
}
