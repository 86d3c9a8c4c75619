/*
 * Sends REST calls to one Kafka Connect worker whose protocol, host and port come from
 * KafkaConnectConfig, and turns the answers into DTOs or exceptions. Every public call builds its
 * URL in request, which appends doAs with the caller's short name, and executes inside run through
 * the Login chosen in the constructor. That login is a Kerberos login when the config holds
 * sasl.jaas.config, and NoOpLogin otherwise. Calls that read no typed body pass through check, or
 * checkValid for config writes, and then closed. Typed reads rely on the JAX-RS client to raise on
 * errors, and close releases both the login and the HTTP client.
 */
package com.welridor.smm.kafka.services.connect;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.welridor.registries.auth.KerberosLogin;
import com.welridor.registries.auth.Login;
import com.welridor.smm.kafka.common.config.KafkaConnectConfig;
import com.welridor.smm.kafka.common.errors.KafkaConnectConfigValidationException;
import com.welridor.smm.kafka.services.connect.rest.ConfigInfos;
import com.welridor.smm.kafka.services.connect.rest.ConnectorConfigAndStatus;
import com.welridor.smm.kafka.services.connect.rest.ConnectorPermissions;
import com.welridor.smm.kafka.services.connect.rest.ConnectorPluginDTO;
import com.welridor.smm.kafka.services.connect.rest.ConnectorTopicsResponse;
import com.welridor.smm.kafka.services.connect.rest.TaskConfigResponse;

import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.security.auth.login.LoginContext;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the Kafka Connect worker's REST API. Every call runs as the configured (Kerberos) login and names the
 * calling user in the doAs query parameter.
 */
@Singleton
public class KafkaConnectClient {
  private static final Logger log = LoggerFactory.getLogger(KafkaConnectClient.class);

  static final String LOGIN_CONTEXT_NAME = "KafkaConnectClient";
  /**
   * The presence of this key in the worker config is the only switch between Kerberos login and
   * NoOpLogin.
   */
  private static final String SASL_JAAS_CONFIG = "sasl.jaas.config";
  private static final String CONNECTOR = "connector";
  private static final String TASK = "task";
  private static final Entity<String> EMPTY_JSON = Entity.json("{}");
  /**
   * An anonymous subclass keeps the generic map type at runtime, so error bodies can be read as a
   * map.
   */
  private static final GenericType<Map<String, Object>> ERROR_TYPE = new GenericType<Map<String, Object>>() {};

  private final KafkaConnectConfig config;
  Client webClient;
  Login login;

  /**
   * Config may be null; the HTTP client is still built with 30-second connect and read timeouts,
   * but requests need isConfigured to be true because request reads config fields.
   */
  @Inject
  public KafkaConnectClient(@Nullable KafkaConnectConfig config) {
    this.config = config;
    this.webClient = ClientBuilder.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .register(new JacksonJsonProvider())
            .build();
    if (config != null && config.getProperties().containsKey(SASL_JAAS_CONFIG)) {
      login = kerberosLogin();
      try {
        login.configure(config.getProperties(), LOGIN_CONTEXT_NAME);
        login.login();
      } catch (Exception e) {
        throw new IllegalStateException("Kerberos login of the Kafka Connect client failed", e);
      }
    } else {
      login = new NoOpLogin();
    }
  }

  /**
   * Package-private factory for the Kerberos login, so code in the same package can override it to
   * supply another Login.
   */
  KerberosLogin kerberosLogin() {
    return new KerberosLogin();
  }

  public boolean isConfigured() {
    return config != null;
  }

  public Map<String, ConnectorConfigAndStatus> getConnectorConfigsAndStatuses(@Nullable Principal principal) {
    // The path already has a query, so request joins doAs with an ampersand; get with a
    // GenericType throws a WebApplicationException on a non-2xx answer.
    return run(() -> request("/connectors?expand=status&expand=info", principal)
            .get(new GenericType<Map<String, ConnectorConfigAndStatus>>() {}));
  }

  public Map<String, ConnectorTopicsResponse> getConnectorTopics(String connector, @Nullable Principal principal) {
    return run(() -> request("/connectors/{connector}/topics", principal, CONNECTOR, connector)
            .get(new GenericType<Map<String, ConnectorTopicsResponse>>() {}));
  }

  public List<TaskConfigResponse> getTaskConfigs(String connector, @Nullable Principal principal) {
    return run(() -> request("/connectors/{connector}/tasks", principal, CONNECTOR, connector)
            .get(new GenericType<List<TaskConfigResponse>>() {}));
  }

  public void pauseConnector(String connector, @Nullable Principal principal) {
    // check turns a non-2xx answer into an exception, closed then releases the response, and the
    // Void null it returns fits run's type.
    run(() -> closed(check(request("/connectors/{connector}/pause", principal, CONNECTOR, connector).put(EMPTY_JSON))));
  }

  public void resumeConnector(String connector, @Nullable Principal principal) {
    run(() -> closed(check(request("/connectors/{connector}/resume", principal, CONNECTOR, connector).put(EMPTY_JSON))));
  }

  public void restartConnector(String connector, @Nullable Principal principal) {
    run(() -> closed(check(request("/connectors/{connector}/restart", principal, CONNECTOR, connector).post(EMPTY_JSON))));
  }

  public void restartTask(String connector, int task, @Nullable Principal principal) {
    // Template values come in name/value pairs; the int fills the task placeholder, so task 2 of
    // connector c gives /connectors/c/tasks/2/restart.
    run(() -> closed(check(request("/connectors/{connector}/tasks/{task}/restart", principal, CONNECTOR, connector, TASK, task)
            .post(EMPTY_JSON))));
  }

  public void deleteConnector(String connector, @Nullable Principal principal) {
    run(() -> closed(check(request("/connectors/{connector}", principal, CONNECTOR, connector).delete())));
  }

  public void configureConnector(String connector, Map<String, ?> connectorConfig, @Nullable Principal principal) {
    // checkValid raises KafkaConnectConfigValidationException on a 4xx answer, so a rejected
    // config reaches callers with Connect's message and status code.
    run(() -> closed(checkValid(request("/connectors/{connector}/config", principal, CONNECTOR, connector)
            .put(Entity.json(connectorConfig)))));
  }

  public List<ConnectorPluginDTO> getConnectorPlugins(@Nullable Principal principal) {
    return run(() -> request("/connector-plugins", principal).get(new GenericType<List<ConnectorPluginDTO>>() {}));
  }

  public ConfigInfos validateConnectorConfig(String connectorClass, Map<String, String> connectorConfig,
                                             @Nullable Principal principal) {
    return run(() -> checkValid(request("/connector-plugins/{connector}/config/validate", principal, CONNECTOR, connectorClass)
            .put(Entity.json(connectorConfig))).readEntity(ConfigInfos.class));
  }

  public Response proxyValidateConnectorConfig(String connectorClass, Map<String, ?> connectorConfig,
                                               @Nullable Principal principal) {
    // There is no status check here: whatever Connect answers, error or not, is rebuilt as a new
    // Response with the same status, media type and body read as a string.
    return run(() -> {
      Response response = request("/connector-plugins/{connector}/config/validate", principal, CONNECTOR, connectorClass)
              .put(Entity.json(connectorConfig));
      return Response.status(response.getStatusInfo())
              .entity(response.hasEntity() ? response.readEntity(String.class) : null)
              .type(response.getMediaType())
              .build();
    });
  }

  public ConnectorPermissions getConnectorPermissions(@Nullable Principal principal) {
    return run(() -> check(request("/connector-permissions", principal).get()).readEntity(ConnectorPermissions.class));
  }

  public void close() {
    try {
      // A failure while closing the login is only logged, so the HTTP client below is still
      // closed.
      login.close();
    } catch (Exception e) {
      log.warn("Failed to close the login of the Kafka Connect client", e);
    }
    webClient.close();
  }

  private Invocation.Builder request(String path, @Nullable Principal principal, Object... templateValues) {
    String url = String.format("%s://%s:%s", config.getProtocol(), config.getHost(), config.getPort()) + path;
    if (principal != null) {
      // Only the part of the principal name before the first slash or at sign is sent, so
      // user/host@REALM and user@REALM both become doAs=user; a name with neither is sent whole.
      url += (url.contains("?") ? "&" : "?") + "doAs=" + principal.getName().split("[/@]", 2)[0];
    }
    WebTarget target = webClient.target(url);
    // templateValues holds name/value pairs, so its length must be even; each pair fills the
    // matching placeholder in the path.
    for (int i = 0; i < templateValues.length; i += 2) {
      target = target.resolveTemplate((String) templateValues[i], templateValues[i + 1]);
    }
    return target.request();
  }

  private <T> T run(PrivilegedAction<T> action) {
    try {
      // Runtime exceptions, including the WebApplicationException and validation errors raised
      // above, pass through unchanged; only checked exceptions are wrapped in
      // IllegalStateException.
      return login.doAction(action);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("Kafka Connect request failed", e);
    }
  }

  private static Response check(Response response) {
    // Anything outside 2xx raises, including 3xx; for a 404 the exception carries status 404 and
    // Connect's message.
    if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
      throw new WebApplicationException(errorMessage(response), response.getStatusInfo().getStatusCode());
    }
    return response;
  }

  private static Response checkValid(Response response) {
    // Only 4xx answers become validation errors; 5xx and other non-2xx answers fall through to
    // check.
    if (response.getStatusInfo().getFamily() == Response.Status.Family.CLIENT_ERROR) {
      throw new KafkaConnectConfigValidationException(response.getStatusInfo().getStatusCode(), errorMessage(response));
    }
    return check(response);
  }

  private static Void closed(Response response) {
    response.close();
    return null;
  }

  /** Kafka Connect's error answers are {"error_code": ..., "message": ...}. */
  private static String errorMessage(Response response) {
    try {
      // Reading the body as a map fails for non-JSON bodies. In that case, or when message is
      // missing, the text falls back to status and reason, such as Kafka Connect answered 500
      // Internal Server Error.
      Map<String, Object> error = response.readEntity(ERROR_TYPE);
      if (error != null && error.get("message") != null) {
        return String.valueOf(error.get("message"));
      }
    } catch (RuntimeException e) {
      log.debug("Kafka Connect answered {} without a JSON error", response.getStatusInfo(), e);
    }
    return "Kafka Connect answered " + response.getStatusInfo().getStatusCode() + " " + response.getStatusInfo().getReasonPhrase();
  }

  /** The login used when no JAAS configuration is given: runs the action as is. */
  static class NoOpLogin implements Login {
    @Override
    public void configure(Map<String, ?> configs, String loginContextName) {
    }

    @Override
    public LoginContext login() {
      return null;
    }

    @Override
    public <T> T doAction(PrivilegedAction<T> action) {
      // Runs the action directly and returns its result.
      return action.run();
    }

    @Override
    public void close() {
    }
  }
}
