package com.welridor.smm.kafka.services.connect;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.welridor.registries.auth.KerberosLogin;
import com.welridor.registries.auth.Login;
import com.welridor.registries.auth.util.JaasConfiguration;
import com.welridor.smm.kafka.common.config.KafkaConnectConfig;

import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.JerseyInvocation;
import org.glassfish.jersey.client.JerseyWebTarget;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.matches;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class KafkaConnectClientTest {

  /**
   * JAAS line padded with extra spaces between options; loadJaasConfig checks that parsing drops
   * the padding and the quotes around quoted values.
   */
  private static final String saslJaasConfig = "   " +
    "com.sun.security.auth.module.Krb5LoginModule required    " +
    "useKeyTab=true    " +
    "storeKey=true    " +
    "useTicketCache=false    " +
    "serviceName=\"kafka_connect\"    " +
    "keyTab=\"/var/run/cloudera-scm-agent/process/19-streams_messaging_manager-STREAMS_MESSAGING_MANAGER_SERVER/streams_messaging_manager.keytab\"    " +
    "principal=\"streamsmsgmgr/host@DOMAIN\";";

  private TestKafkaConnectClient client;
  private JerseyInvocation.Builder builder;
  private Response response;

  @BeforeEach
  void setUp() {
    createClient(new KafkaConnectConfig());
  }

  private void createClient(KafkaConnectConfig config) {
    // The client is a spy so that calls on its fields can be verified, and the fields below are
    // replaced after construction.
    client = spy(new TestKafkaConnectClient(config));
    client.webClient = mock(Client.class);
    // Wrapping the login built by the client in a spy keeps its behaviour but lets close and
    // doAction calls be counted.
    client.login = spy(client.login);

    response = mock(Response.class);
    // Every call returns this one response, and its status is OK.
    when(response.getStatusInfo()).thenReturn(Response.Status.OK);

    builder = mock(JerseyInvocation.Builder.class);
    // Returning the same builder lets chained header() calls keep working on the mock.
    when(builder.header(anyString(), any())).thenReturn(builder);
    when(builder.put(any())).thenReturn(response);
    when(builder.delete()).thenReturn(response);
    when(builder.get()).thenReturn(response);
    when(builder.post(any())).thenReturn(response);

    JerseyWebTarget target = mock(JerseyWebTarget.class);
    // resolveTemplate returns the target unchanged, so path placeholders such as {connector} stay
    // in the string given to target(); the URL patterns allow braces for this reason.
    when(target.resolveTemplate(anyString(), any())).thenReturn(target);
    when(target.request()).thenReturn(builder);
    when(client.webClient.target(anyString())).thenReturn(target);
  }

  @AfterEach
  void tearDown() {
  }

  @Test
  void isConfigured() {
    assertTrue(client.isConfigured());
  }

  @Test
  void close() throws Exception {
    client.close();
    verify(client.login).close();
  }

  @ParameterizedTest
  @EnumSource(TestPrincipal.class)
  void doAsKerberosPrincipalSimpleNameIsUsed(TestPrincipal principal) {
    // The typed get(GenericType) is not stubbed in setUp, so without this it would return null to
    // the client.
    when(builder.get(any(GenericType.class))).thenReturn(ImmutableList.of());
    client.getConnectorPlugins(principal);
    // for kerberos principals, only the simple name is used as doAs
    verifyTrustedProxyCall();

    // reset states for next parameterized tests
    reset(client.webClient);
  }

  @Test
  void loadJaasConfig() {
    KafkaConnectConfig config = new KafkaConnectConfig();
    config.setProperties(ImmutableMap.of("sasl.jaas.config", saslJaasConfig));
    createClient(config);

    // The cast works because TestKafkaConnectClient supplies a TestKerberosLogin, and a spy keeps
    // the runtime type.
    TestKerberosLogin kerberosLogin = (TestKerberosLogin) client.login;
    JaasConfiguration jaasConfig = (JaasConfiguration) kerberosLogin.getJaasConfiguration();
    // Reads the options of the first entry under the KafkaConnectClient application name, as
    // parsed from sasl.jaas.config.
    Map<String, ?> jaasConfigOptions = jaasConfig.getAppConfigurationEntry("KafkaConnectClient")[0].getOptions();
    Map<String, String> expectedJaasConfigOptions = ImmutableMap.<String, String>builder()
      .put("principal", "streamsmsgmgr/host@DOMAIN")
      .put("useKeyTab", "true")
      .put("storeKey", "true")
      .put("useTicketCache", "false")
      .put("serviceName", "kafka_connect")
      .put("keyTab", "/var/run/cloudera-scm-agent/process/19-streams_messaging_manager-STREAMS_MESSAGING_MANAGER_SERVER/streams_messaging_manager.keytab")
      .build();
    assertEquals(expectedJaasConfigOptions, jaasConfigOptions);
  }

  @Test
  void configureConnector() throws Exception {
    client.configureConnector("myConnector", new HashMap<>(), testPrincipal());
    verifyTrustedProxyCall();
    client.configureConnector("myConnector", new HashMap<>(), null);
    // Each verify expects exactly one match. The doAs URL from the first call does not match the
    // plain pattern, so both checks together pin down one URL of each kind.
    verifyNonTrustedProxyCall();
    verifyKerberizedJaxRsCall(2);
  }

  @Test
  void proxyValidateConnectorConfig() throws Exception {
    client.proxyValidateConnectorConfig("myConnector", new HashMap<>(), testPrincipal());
    verifyTrustedProxyCall();
    client.proxyValidateConnectorConfig("myConnector", new HashMap<>(), null);
    verifyNonTrustedProxyCall();
    verifyKerberizedJaxRsCall(2);
  }

  @Test
  void validateConnectorConfig() throws Exception {
    client.validateConnectorConfig("myConnector", new HashMap<>(), testPrincipal());
    verifyTrustedProxyCall();
    client.validateConnectorConfig("myConnector", new HashMap<>(), null);
    // Both checks expect exactly one doAs URL, so the null-principal call must not produce a
    // second one; its own URL is not checked further here.
    verifyTrustedProxyCall();
    verifyKerberizedJaxRsCall(2);
  }

  @Test
  void getConnectorPlugins() throws Exception {
    when(builder.get(any(GenericType.class))).thenReturn(ImmutableList.of());

    client.getConnectorPlugins(testPrincipal());
    verifyTrustedProxyCall();
    client.getConnectorPlugins(null);
    verifyNonTrustedProxyCall();
    verifyKerberizedJaxRsCall(2);
  }

  @Test
  void deleteConnector() throws Exception {
    client.deleteConnector("myConnector", testPrincipal());
    verifyTrustedProxyCall();
    client.deleteConnector("myConnector", null);
    verifyNonTrustedProxyCall();
    verifyKerberizedJaxRsCall(2);
  }

  @Test
  void getConnectors() throws Exception {
    when(builder.get(any(GenericType.class))).thenReturn(ImmutableMap.of());

    client.getConnectorConfigsAndStatuses(testPrincipal());
    // This listing may carry expand query parameters, so the variant of the pattern that allows
    // them is used.
    verifyTrustedProxyCall(true);
    client.getConnectorConfigsAndStatuses(null);
    verifyNonTrustedProxyCall(true);
    verifyKerberizedJaxRsCall(2);
  }

  @Test
  void getTaskConfigs() throws Exception {
    when(builder.get(any(GenericType.class))).thenReturn(ImmutableList.of());

    client.getTaskConfigs("myConnector", testPrincipal());
    verifyTrustedProxyCall();
    client.getTaskConfigs("myConnector", null);
    verifyNonTrustedProxyCall();
    verifyKerberizedJaxRsCall(2);
  }

  @Test
  void pauseConnector() throws Exception {
    client.pauseConnector("myConnector", testPrincipal());
    verifyTrustedProxyCall();
    client.pauseConnector("myConnector", null);
    verifyNonTrustedProxyCall();
    verifyKerberizedJaxRsCall(2);
  }

  @Test
  void restartConnector() throws Exception {
    client.restartConnector("myConnector", testPrincipal());
    verifyTrustedProxyCall();
    client.restartConnector("myConnector", null);
    verifyNonTrustedProxyCall();
    verifyKerberizedJaxRsCall(2);
  }

  @Test
  void resumeConnector() throws Exception {
    client.resumeConnector("myConnector", testPrincipal());
    verifyTrustedProxyCall();
    client.resumeConnector("myConnector", null);
    verifyNonTrustedProxyCall();
    verifyKerberizedJaxRsCall(2);
  }

  @Test
  void restartTask() throws Exception {
    client.restartTask("myConnector", 0, testPrincipal());
    verifyTrustedProxyCall();
    client.restartTask("myConnector", 0, null);
    verifyNonTrustedProxyCall();
    verifyKerberizedJaxRsCall(2);
  }

  @Test
  void getConnectorPermissions() throws Exception {
    client.getConnectorPermissions(testPrincipal());
    // Prints every call recorded on the mock web client to standard output.
    final String mockingDetails = org.mockito.Mockito.mockingDetails(client.webClient).printInvocations();
    System.out.println(mockingDetails);

    verifyTrustedProxyCall("connector-permissions");
    client.getConnectorPermissions(null);
    verifyNonTrustedProxyCall("connector-permissions");
    verifyKerberizedJaxRsCall(2);
  }

  private void verifyKerberizedJaxRsCall(int times) throws Exception {
    // Counts doAction calls across the whole test, so with two client calls the expected count is
    // 2.
    verify(client.login, times(times)).doAction(any(PrivilegedAction.class));
  }

  private void verifyTrustedProxyCall() {
    verifyTrustedProxyCall(false);
  }

  private void verifyTrustedProxyCall(boolean expandAllowedInQueryParams) {
    String pattern = expandAllowedInQueryParams
      ? "^null://null:null.*\\/[a-z\\-\\{\\}]+\\?(expand=.*&)*doAs=testUser$"
      : "^null://null:null.*\\/[a-z\\-\\{\\}]+\\?doAs=testUser$";
    verify(client.webClient).target(matches(pattern));
  }

  private void verifyTrustedProxyCall(String path) {
    verify(client.webClient).target(eq(String.format("null://null:null/%s?doAs=testUser", path)));
  }

  private void verifyNonTrustedProxyCall() {
    verifyNonTrustedProxyCall(false);
  }

  private void verifyNonTrustedProxyCall(boolean expandAllowedInQueryParams) {
    // Without a principal no query is allowed except optional expand parameters, for example
    // ?expand=status&expand=info.
    String pattern = expandAllowedInQueryParams
      ? "^null://null:null.*\\/[a-z\\-\\{\\}]+(\\?expand=[^&]*(&expand=[^&]*)*)?$"
      : "^null://null:null.*\\/[a-z\\-\\{\\}]+$";
    verify(client.webClient).target(matches(pattern));
  }

  private void verifyNonTrustedProxyCall(String path) {
    verify(client.webClient).target(eq(String.format("null://null:null/%s", path)));
  }

  static Principal testPrincipal() {
    // SIMPLE's name is exactly testUser, the value the doAs patterns expect.
    return TestPrincipal.SIMPLE;
  }

  enum TestPrincipal implements Principal {
    /**
     * Every variant has testUser before any '/' or '@', so all four should yield the same doAs
     * value.
     */
    SIMPLE("testUser"),
    WITH_HOST("testUser/host.domain"),
    WITH_DOMAIN("testUser@EXAMPLE.COM"),
    FULL("testUser/host.domain@EXAMPLE.COM");

    private final String name;

    TestPrincipal(String name) {
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }
  }

  static class TestKafkaConnectClient extends KafkaConnectClient {

    public TestKafkaConnectClient(@Nullable KafkaConnectConfig config) {
      super(config);
    }

    /**
     * Overrides the login factory so that the client's login field holds a TestKerberosLogin.
     */
    KerberosLogin kerberosLogin() {
      return new TestKerberosLogin();
    }
  }

  static class TestKerberosLogin extends KerberosLogin {
    Configuration getJaasConfiguration() {
      // Exposes the inherited JAAS configuration so the test can inspect the parsed options.
      return jaasConfiguration;
    }

    public LoginContext login() {
      // Returns null instead of logging in, so no Kerberos authentication is attempted.
      return null;
    }
  }
}
