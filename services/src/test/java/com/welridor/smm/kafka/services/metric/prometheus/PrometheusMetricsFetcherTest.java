/*
 * Unit tests for PrometheusMetricsFetcher. They check three things: the exact Prometheus HTTP API
 * URL the fetcher builds for each metric descriptor, how its configure call sets up TLS and basic
 * authentication, and how it turns query responses into per-descriptor time series. Each fetcher
 * is a Mockito spy whose promApiGet is stubbed, so no request leaves the process; the helpers
 * capture the URI passed to that stub and compare it with an expected percent-encoded string.
 * Descriptors come from one shared PrometheusMetricDescriptorSupplier, and most tests use one
 * 30-minute TimeSpan, which produces the [30m] ranges and the start, end and step parameters in
 * the expected URLs. The last tests load canned JSON responses from the test classpath and compare
 * the fetcher's result map with hand-built expectations.
 */
package com.welridor.smm.kafka.services.metric.prometheus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.metric.prometheus.pojo.PromResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.kafka.common.Node;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

/**
 * Tests fall into groups: configuration and auth, broker queries filtered by instance, host
 * queries written as subqueries, cluster and topic queries, Kafka Connect queries, interval
 * length, and response parsing.
 */
public class PrometheusMetricsFetcherTest {
  /**
   * Prefix for instant queries; the percent-encoded query text is appended directly after it, so
   * the helpers only need to add the encoded string.
   */
  private static final String PROMETHEUS_TEST_URL_PREFIX = "http://prometheus_host:9090/api/v1/query?query=";
  /**
   * Range queries use the query_range endpoint instead, and their URLs also end with
   * startEndStepParams.
   */
  private static final String PROMETHEUS_TEST_RANGE_URL_PREFIX = "http://prometheus_host:9090/api/v1/query_range?query=";
  /**
   * A single supplier is shared by all tests. It builds the descriptor handed to the fetcher and,
   * in the response tests, the expected result keys, so two descriptors built from separate calls
   * with the same tags must be equal.
   */
  private final PrometheusMetricDescriptorSupplier metricsSupplier = new PrometheusMetricDescriptorSupplier();

  /**
   * The bounds are epoch milliseconds exactly 1,800,000 ms apart, so the span is 30 minutes; this
   * span renders as [30m] in sum queries and as [30m:1m] in host subqueries.
   */
  private final TimeSpan timeSpan = TimeSpan.from("LAST_THIRTY_MINUTES", 1602657000000L, 1602658800000L);
  /**
   * Despite the Ms suffix these hold seconds: 1602657000000 / 1000 = 1602657000, which is the form
   * the query_range start and end parameters take.
   */
  private final long startTimeMs = timeSpan.startTimeMs()/1000;
  /**
   * 1602658800, which is 1800 seconds after the start.
   */
  private final long endTimeMs = timeSpan.endTimeMs()/1000;

  /**
   * A single topic name; expected queries match it exactly, as topic="testTopic".
   */
  private final Map<String, String> topicQueryTag = Collections.singletonMap("topic", "testTopic");
  /**
   * Several topic names joined by |. For this value the expected queries switch from an exact
   * match to the regex matcher topic=~"...".
   */
  private final Map<String, String> batchedTopicQueryTag = Collections.singletonMap("topic", "ein|zwei|polizei");
  /**
   * Batched topics combined with a partition tag; only the topic label turns into a regex, and
   * partition stays an exact match.
   */
  private final Map<String, String>  batchedPartitionQueryTag = ImmutableMap.of("topic", "ein|zwei|polizei",
          "partition", "1");
  /**
   * Topic and partition tags, rendered in the expected queries in this order as
   * topic="testTopic",partition="1".
   */
  private final Map<String, String> partitionQueryTags = ImmutableMap.of("topic", "testTopic", "partition", "1");
  /**
   * Group tag used by the consumer group lag and committed offset queries.
   */
  private final Map<String, String> groupQueryTag = ImmutableMap.of("group", "testGroup");
  private final Map<String, String> clientQueryTags = ImmutableMap.of("group", "testGroup", "topic", "testTopic", "partition", "1");
  /**
   * In the expected queries the key connectorName is rendered as the label connector, and
   * connectorTaskId as task.
   */
  private final Map<String, String> connectorTaskTags = ImmutableMap.of("connectorName", "testConnector", "connectorTaskId", "1");

  /**
   * Appended to every range URL. With the default span it reads
   * &start=1602657000&end=1602658800&step=60, the step being 60 seconds.
   */
  private final String startEndStepParams = "&start=" + startTimeMs + "&end="+endTimeMs + "&step=60";

  /**
   * Builds an expected URL from a readable query, so the longer PromQL strings need not be written
   * pre-encoded; the result must equal the fetcher's URI string character for character.
   */
  private String createEncodedUrl(String urlPrefix, String queryString) throws UnsupportedEncodingException {
    // URLEncoder uses form encoding, which writes a space as + and leaves * untouched, so both are
    // rewritten afterwards; for example "a * b" first encodes to a+*+b and ends as a%20%2A%20b.
    return urlPrefix +
            // Spaces and asterisks are percent-encoded in the expected URLs
            URLEncoder.encode(queryString, StandardCharsets.UTF_8.toString()).replace("+", "%20").replace("*", "%2A");
  }

  /**
   * Expected URL for an instant query, which carries no time parameters.
   */
  private String createQueryEncodedUrl(String queryString) throws UnsupportedEncodingException {
    return createEncodedUrl(PROMETHEUS_TEST_URL_PREFIX, queryString);
  }

  /**
   * Expected URL for a range query. Its fixed start, end and step suffix belongs to the default
   * 30-minute span, so it only fits tests that run with that span.
   */
  private String createRangeQueryEncodedUrl(String queryString) throws UnsupportedEncodingException {
    return createEncodedUrl(PROMETHEUS_TEST_RANGE_URL_PREFIX, queryString) + startEndStepParams;
  }

  /**
   * Prepares a spy so that every request returns a response with an empty result list, then
   * configures the spy with the plain HTTP base URL used in all expected URLs.
   */
  private void setup(PrometheusMetricsFetcher metricsFetcher) {
    PromResponse.Data data = new PromResponse.Data();
    data.setResult(new ArrayList<>());

    PromResponse response = new PromResponse();
    response.setData(data);

    // A spy needs the doReturn form, because when(spy.promApiGet(...)) would run the real method
    // during stubbing; the any() matchers make the stub apply to every URI and argument.
    doReturn(response).when(metricsFetcher).promApiGet(any(), any(), any());
    Map<String, Object> params = new HashMap<>();
    // Configure runs after stubbing. The base URL has no path, so the API paths follow the port
    // directly.
    metricsFetcher.configure(ImmutableMap.of("prometheus.metrics.url", "http://prometheus_host:9090"));
  }

  /**
   * Builds a configured spy that answers every request with the response parsed from a JSON file
   * on the test classpath.
   */
  private PrometheusMetricsFetcher createPrometheusFetcher(String responseJsonFile) throws IOException {
    PrometheusMetricsFetcher metricsFetcher = spy(new PrometheusMetricsFetcher());
    // setup provides the base URL; its empty-response stub is replaced a few lines below.
    setup(metricsFetcher);
    // The file is read through the class loader, so the path is relative to the test resources
    // root, for example prometheus/matrix-response.json.
    String responseJson = IOUtils.toString(this.getClass().getClassLoader().getResourceAsStream(responseJsonFile), StandardCharsets.UTF_8);

    ObjectMapper mapper = new ObjectMapper();
    // Parsed by a default ObjectMapper straight into PromResponse, so the canned files must map
    // onto that class.
    PromResponse response = mapper.readValue(responseJson, PromResponse.class);
    // This later stubbing replaces the empty one from setup, because Mockito answers with the most
    // recent matching stub.
    doReturn(response).when(metricsFetcher).promApiGet(any(), any(), any());
    return metricsFetcher;
  }

  /**
   * Asserts that the fetcher issued one request and that the request URI, as a string, equals the
   * expected URL.
   */
  private void verifyCalledApiUrl(PrometheusMetricsFetcher metricsFetcher, String expectedUrl) {
    ArgumentCaptor<URI> uriCaptor = ArgumentCaptor.forClass(URI.class);
    ArgumentCaptor<Class<PromResponse>> classCaptor = ArgumentCaptor.forClass(Class.class);

    // verify without a count expects exactly one call, so a fetcher that sent a second query for a
    // single descriptor would also fail here.
    verify(metricsFetcher).promApiGet(uriCaptor.capture(), any(), classCaptor.capture());

    // Comparing the toString form makes encoding differences count; for example %20 against +
    // fails the assertion.
    assertEquals(expectedUrl, uriCaptor.getValue().toString());
  }

  /**
   * Runs one broker-scoped descriptor for a broker on host test.host, port 9092, and checks the
   * URL that results.
   */
  private void testBrokerMetrics(TimeSpan timeSpan, MetricDescriptor descriptor, String expectedUrl) {
    PrometheusMetricsFetcher metricsFetcher = spy(new PrometheusMetricsFetcher());
    Node node = new Node(1, "test.host", 9092);
    // The node is passed both as the only pool member and as the second argument of refreshPool
    // before BrokerNode.from wraps it.
    BrokerNode.refreshPool(Collections.singleton(node), node);

    setup(metricsFetcher);
    // The returned map is ignored because the stubbed response is empty. The host shows up in the
    // expected URLs as instance=~"test.host:\\d{1,5}", which matches any port of one to five
    // digits rather than 9092 alone.
    metricsFetcher.getBrokerMetrics(BrokerNode.from(node), timeSpan, Collections.singleton(descriptor));

    verifyCalledApiUrl(metricsFetcher, expectedUrl);
  }

  /**
   * Works like testBrokerMetrics but goes through getClusterMetrics with no node, so the expected
   * cluster queries have no instance filter unless the descriptor brings tags.
   */
  private void testClusterMetrics(TimeSpan timeSpan, MetricDescriptor descriptor, String expectedUrl) {
    PrometheusMetricsFetcher metricsFetcher = spy(new PrometheusMetricsFetcher());

    setup(metricsFetcher);
    metricsFetcher.getClusterMetrics(timeSpan, Collections.singleton(descriptor));

    verifyCalledApiUrl(metricsFetcher, expectedUrl);
  }

  /**
   * A minimal ssl section holding only keystore and truststore passwords, passed under the ssl key
   * of the configuration map.
   */
  private Map<String, String> sslConfig() {
    return ImmutableMap.of(
            "keyStorePassword", "12345",
            "trustStorePassword", "23456"
    );
  }

  @Test
  public void testSslConnection() {
    // The /prometheus path of the configured URL is kept, and the API path is appended after it.
    final String expectedUrl = "https://prometheus_host:9443/prometheus/api/v1/query";

    PrometheusMetricsFetcher metricsFetcher = spy(new PrometheusMetricsFetcher());
    // Calling configure is what triggers configureHttpClient, which the verify below depends on;
    // no stub is needed because no query is sent.
    metricsFetcher.configure(ImmutableMap.of(
            "prometheus.metrics.url", "https://prometheus_host:9443/prometheus",
            "ssl", sslConfig()
    ));

    // With false the URI ends in /api/v1/query, the instant query endpoint.
    assertEquals(expectedUrl, metricsFetcher.getPromQueryApiUri(false).toString());

    ArgumentCaptor<Optional<SSLContext>> authArg = ArgumentCaptor.forClass(Optional.class);
    // Captures the first argument of the single configureHttpClient call made during configure,
    // the optional SSL context.
    verify(metricsFetcher).configureHttpClient(authArg.capture(), any());

    // Fails when the optional is empty; the https scheme plus the ssl section must produce a
    // context.
    authArg.getValue().orElseThrow(() -> new AssertionError("Expected ssl context"));
  }

  @Test
  public void testAuthWithSsl() {
    final String expectedUrl = "https://prometheus_host:9443/prometheus/api/v1/query";

    PrometheusMetricsFetcher metricsFetcher = spy(new PrometheusMetricsFetcher());
    // With both user and password over https, an HttpAuthenticationFeature must be produced.
    metricsFetcher.configure(ImmutableMap.of(
            "prometheus.metrics.url", "https://prometheus_host:9443/prometheus",
            "prometheus.metrics.user", "admin",
            "prometheus.metrics.password", "admin1234",
            "ssl", sslConfig()
    ));

    assertEquals(expectedUrl, metricsFetcher.getPromQueryApiUri(false).toString());

    ArgumentCaptor<Optional<HttpAuthenticationFeature>> authArg = ArgumentCaptor.forClass(Optional.class);
    // The second argument of configureHttpClient is the optional authentication feature.
    verify(metricsFetcher).configureHttpClient(any(), authArg.capture());

    authArg.getValue().orElseThrow(() -> new AssertionError("Expected http authentication feature"));
  }

  @Test
  public void testAuthWithSsl_passwordIsNull_userIsEmptyString() {
    final String expectedUrl = "https://prometheus_host:9443/prometheus/api/v1/query";

    PrometheusMetricsFetcher metricsFetcher = spy(new PrometheusMetricsFetcher());
    // A HashMap is used because ImmutableMap rejects null values, and the password must be null in
    // this test.
    Map<String, Object> props = new HashMap<>();
    props.put("prometheus.metrics.url", "https://prometheus_host:9443/prometheus");
    props.put("prometheus.metrics.user", "");
    props.put("prometheus.metrics.password", null);
    props.put("ssl", sslConfig());

    metricsFetcher.configure(props);

    assertEquals(expectedUrl, metricsFetcher.getPromQueryApiUri(false).toString());

    ArgumentCaptor<Optional<HttpAuthenticationFeature>> authArg = ArgumentCaptor.forClass(Optional.class);
    verify(metricsFetcher).configureHttpClient(any(), authArg.capture());

    // An empty user together with a null password yields no authentication at all, rather than the
    // exception that testInvalidAuth expects.
    assertFalse("Empty string as user should not be considered.", authArg.getValue().isPresent());
  }

  /**
   * A user without any password key must make configure throw IllegalArgumentException; the test
   * passes only if that exception escapes the method.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testInvalidAuth() {
    final String expectedUrl = "https://prometheus_host:9443/prometheus/api/v1/query";

    PrometheusMetricsFetcher metricsFetcher = spy(new PrometheusMetricsFetcher());
    metricsFetcher.configure(ImmutableMap.of(
            "prometheus.metrics.url", "https://prometheus_host:9443/prometheus",
            "prometheus.metrics.user", "admin",
            "ssl", sslConfig()
    ));

  }

  @Test
  public void testAuthWithoutSsl() {
    final String expectedUrl = "http://prometheus_host:9090/api/v1/query";

    PrometheusMetricsFetcher metricsFetcher = spy(new PrometheusMetricsFetcher());
    // The URL here is plain http; even though user, password and ssl are all set, the
    // authentication optional must stay empty.
    metricsFetcher.configure(ImmutableMap.of(
            "prometheus.metrics.url", "http://prometheus_host:9090",
            "prometheus.metrics.user", "admin",
            "prometheus.metrics.password", "admin1234",
            "ssl", sslConfig()
    ));

    assertEquals(expectedUrl, metricsFetcher.getPromQueryApiUri(false).toString());

    ArgumentCaptor<Optional<HttpAuthenticationFeature>> authArg = ArgumentCaptor.forClass(Optional.class);
    verify(metricsFetcher).configureHttpClient(any(), authArg.capture());

    // ifPresent with fail turns any present feature into a test failure.
    authArg.getValue().ifPresent(__ -> fail("Unexpected http authentication feature"));
  }

  /**
   * Descriptors returned for broker metrics must not carry a hostname query tag; cpuIdle is used
   * as the host-level descriptor.
   */
  @Test
  public void testHostnameQueryTagRemovalFromBrokerMetrics() {
    PrometheusMetricsFetcher metricsFetcher = spy(new PrometheusMetricsFetcher());
    Node node = new Node(1, "test.host", 9092);
    BrokerNode.refreshPool(Collections.singleton(node), node);

    setup(metricsFetcher);
    Map<MetricDescriptor, Map<Long, Double>> metrics = metricsFetcher.getBrokerMetrics(BrokerNode.from(node), timeSpan,
            Collections.singleton(metricsSupplier.cpuIdle()));
    // Checks every descriptor key in the returned map.
    metrics.keySet().forEach(desc -> assertFalse(desc.queryTags().containsKey("hostname")));
  }

  /*
    Verification of generated PromQl URLs for broker-specific metrics.
   */

  @Test
  public void testBrokerBytesInSum() {
    // Decoded, the query is
    // sum_over_time(broker_bytesinpersec_total{instance=~"test.host:\\d{1,5}"}[30m]): the counter
    // summed over the whole 30-minute span and sent as one instant query.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum_over_time%28broker_bytesinpersec_total%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D%5B30m%5D%29";

    testBrokerMetrics(timeSpan, metricsSupplier.brokerBytesInSum(), expectedUrl);
  }

  @Test
  public void testBrokerBytesInRate() {
    // Rate descriptors read the fifteen-minute-rate series directly, with the same instance filter
    // and no range selector, so the span does not appear in the URL.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=broker_bytesinpersec_fifteenminuterate%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D";

    testBrokerMetrics(timeSpan, metricsSupplier.brokerBytesInRate(), expectedUrl);
  }

  @Test
  public void testBrokerBytesOutSum() {
    // The outgoing counterpart of the bytes-in sum, with the same [30m] range taken from the span.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum_over_time%28broker_bytesoutpersec_total%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D%5B30m%5D%29";

    testBrokerMetrics(timeSpan, metricsSupplier.brokerBytesOutSum(), expectedUrl);
  }

  @Test
  public void testBrokerBytesOutRate() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=broker_bytesoutpersec_fifteenminuterate%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D";

    testBrokerMetrics(timeSpan, metricsSupplier.brokerBytesOutRate(), expectedUrl);
  }

  @Test
  public void testBrokerMessagesInSum() {
    // Message counts follow the same sum_over_time pattern as the byte counts.
    final String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum_over_time%28broker_messagesinpersec_total%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D%5B30m%5D%29";

    testBrokerMetrics(timeSpan, metricsSupplier.brokerMessagesInSum(), expectedUrl);
  }

  @Test
  public void testBrokerMessagesInRate() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=broker_messagesinpersec_fifteenminuterate%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D";

    testBrokerMetrics(timeSpan, metricsSupplier.brokerMessagesInRate(), expectedUrl);
  }

  @Test
  public void testBrokerIsrShrinksRate() {
    // Shrink rate uses the fifteen-minute-rate series without a range selector, like the other
    // rates.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=broker_isrshrinkspersec_fifteenminuterate%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D";

    testBrokerMetrics(timeSpan, metricsSupplier.brokerIsrShrinksRate(), expectedUrl);
  }

  @Test
  public void testBrokerPartitionCount() {
    // Counts are read as plain gauges, with neither a rate suffix nor a range.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=broker_partitioncount%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D";

    testBrokerMetrics(timeSpan, metricsSupplier.brokerPartitionCount(), expectedUrl);
  }

  @Test
  public void testBrokerLeaderCount() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=broker_leadercount%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D";

    testBrokerMetrics(timeSpan, metricsSupplier.brokerLeaderCount(), expectedUrl);
  }

  @Test
  public void testBrokerNetworkProcessorAvgIdlePercent() {
    // The network processor idle percentage is a plain series, while the request handler pool
    // below reads a fifteen-minute-rate series.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=broker_networkprocessoravgidlepercent%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D";

    testBrokerMetrics(timeSpan, metricsSupplier.brokerNetworkProcessorAvgIdlePercent(), expectedUrl);
  }

  @Test
  public void testBrokerProduceRequestRate() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=broker_totalproducerequestspersec_fifteenminuterate%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D";

    testBrokerMetrics(timeSpan, metricsSupplier.brokerProduceRequestRate(), expectedUrl);
  }

  @Test
  public void testBrokerProduceRequestLatency() {
    // Latency descriptors read the 99th percentile series of the request's total time, filtered by
    // instance.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=broker_totaltimems_produce_99thpercentile%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D";

    testBrokerMetrics(timeSpan, metricsSupplier.brokerProduceRequestLatency(), expectedUrl);
  }

  @Test
  public void testBrokerFetchConsumerRequestLatency() {
    // Same percentile form as the produce latency, for consumer fetch requests.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=broker_totaltimems_fetchconsumer_99thpercentile%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D";

    testBrokerMetrics(timeSpan, metricsSupplier.brokerFetchConsumerRequestLatency(), expectedUrl);
  }

  @Test
  public void testBrokerRequestHandlerPoolAvgIdlePercent() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=broker_requesthandleravgidlepercent_fifteenminuterate%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D";

    testBrokerMetrics(timeSpan, metricsSupplier.brokerRequestHandlerPoolAvgIdlePercent(), expectedUrl);
  }

  @Test
  public void testZookeeperSessionExpiryRate() {
    // Session expiry is read as a fifteen-minute rate for this broker's instance.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=broker_zookeeperexpirespersec_fifteenminuterate%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D";

    testBrokerMetrics(timeSpan, metricsSupplier.zookeeperSessionExpiryRate(), expectedUrl);
  }

  /*
    Verification of generated PromQl URLs for host metrics.
   */

  @Test
  public void testCpuIdle() {
    // Decoded: (sum by (instance)
    // (irate(node_cpu_seconds_total{instance=~"test.host:\\d{1,5}",mode="idle"}[5m])))[30m:1m].
    // The outer [30m:1m] makes it a subquery, so one instant query returns one point per minute
    // over the span; the irate window stays fixed at 5 minutes whatever the span is.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=%28sum%20by%20%28instance%29%20%28irate%28node_cpu_seconds_total%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%2Cmode%3D%22idle%22%7D%5B5m%5D%29%29%29%5B30m%3A1m%5D";

    testBrokerMetrics(timeSpan, metricsSupplier.cpuIdle(), expectedUrl);
  }

  @Test
  public void testCpuPercentage() {
    // Computes 100 minus 100 times the idle rate, averaged per instance; %2A is the * operator and
    // %20 the spaces around it.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=%28avg%20by%20%28instance%29%28100%20-%20100%20%2A%20irate%28node_cpu_seconds_total%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%2Cmode%3D%22idle%22%7D%5B5m%5D%29%29%29%5B30m%3A1m%5D";

    testBrokerMetrics(timeSpan, metricsSupplier.cpuPercentage(), expectedUrl);
  }

  @Test
  public void testLoadFive() {
    // Simple gauges are wrapped in parentheses so that the [30m:1m] subquery suffix applies to the
    // whole selector.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=%28node_load5%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D%29%5B30m%3A1m%5D";

    testBrokerMetrics(timeSpan, metricsSupplier.loadFive(), expectedUrl);
  }

  @Test
  public void testMemFree() {
    // Available memory uses the same subquery wrapping as the load gauge.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=%28node_memory_MemAvailable_bytes%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D%29%5B30m%3A1m%5D";

    testBrokerMetrics(timeSpan, metricsSupplier.memFree(), expectedUrl);
  }

  @Test
  public void testMemTotal() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=%28node_memory_MemTotal_bytes%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%7D%29%5B30m%3A1m%5D";

    testBrokerMetrics(timeSpan, metricsSupplier.memTotal(), expectedUrl);
  }

  @Test
  public void testMemFreePercent() {
    // 100 times available memory divided by total memory. Each selector keeps a trailing comma
    // after its instance matcher, which is the %2C%7D (,}) sequence.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=%28100%20%2A%20node_memory_MemAvailable_bytes%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%2C%7D%20%2F%20node_memory_MemTotal_bytes%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%2C%7D%29%5B30m%3A1m%5D";

    testBrokerMetrics(timeSpan, metricsSupplier.memFreePercent(), expectedUrl);
  }

  @Test
  public void testDiskPercent() {
    // Disk usage is 100 minus the available-to-size ratio times 100, averaged per instance and
    // wrapped as a subquery.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=%28avg%20by%20%28instance%29%20%28100%20-%20%28node_filesystem_avail_bytes%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%2C%7D%2Fnode_filesystem_size_bytes%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%2C%7D%20%2A%20100%29%29%29%5B30m%3A1m%5D";

    testBrokerMetrics(timeSpan, metricsSupplier.diskPercent(), expectedUrl);
  }

  @Test
  public void testDiskReadBps() {
    // Uses rate rather than irate over 5 minutes, summed per instance.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=%28sum%20by%20%28instance%29%20%28rate%28node_disk_read_bytes_total%7Binstance%3D%7E%22test.host%3A%5C%5Cd%7B1%2C5%7D%22%2C%7D%5B5m%5D%29%29%29%5B30m%3A1m%5D";

    testBrokerMetrics(timeSpan, metricsSupplier.diskReadBps(), expectedUrl);
  }

  /*
    Verification of generated PromQl URLs for cluster metrics.
   */

  @Test
  public void testClusterBytesInSum() {
    // Decoded: sum(sum_over_time(broker_bytesinpersec_total[30m])). Unlike the broker variant it
    // has no instance matcher, and the outer sum adds up every broker's series.
    final String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%28sum_over_time%28broker_bytesinpersec_total%5B30m%5D%29%29";

    testClusterMetrics(timeSpan, metricsSupplier.clusterBytesInSum(), expectedUrl);
  }

  @Test
  public void testClusterBytesOutSum() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%28sum_over_time%28broker_bytesoutpersec_total%5B30m%5D%29%29";

    testClusterMetrics(timeSpan, metricsSupplier.clusterBytesOutSum(), expectedUrl);
  }

  @Test
  public void testClusterProduceRequestRate() {
    // Cluster rates sum the fifteen-minute rate across brokers, with no range.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%28broker_totalproducerequestspersec_fifteenminuterate%29";

    testClusterMetrics(timeSpan, metricsSupplier.clusterProduceRequestRate(), expectedUrl);
  }

  @Test
  public void testClusterFetchRequestRate() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%28broker_totalfetchrequestspersec_fifteenminuterate%29";

    testClusterMetrics(timeSpan, metricsSupplier.clusterFetchRequestRate(), expectedUrl);
  }

  @Test
  public void testClusterRequestHandlerPoolAvgIdlePercent() {
    // Idle percentages are averaged across brokers rather than summed.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=avg%28broker_requesthandleravgidlepercent_fifteenminuterate%29";

    testClusterMetrics(timeSpan, metricsSupplier.clusterRequestHandlerPoolAvgIdlePercent(), expectedUrl);
  }

  @Test
  public void testClusterNetworkProcessorAvgIdlePercent() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=avg%28broker_networkprocessoravgidlepercent%29";

    testClusterMetrics(timeSpan, metricsSupplier.clusterNetworkProcessorAvgIdlePercent(), expectedUrl);
  }

  @Test
  public void testLeaderElectionRate() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%28broker_leaderelectionrateandtimems_fifteenminuterate%29";

    testClusterMetrics(timeSpan, metricsSupplier.leaderElectionRate(), expectedUrl);
  }

  @Test
  public void testActiveControllerCount() {
    // Controller count is summed across brokers, with no range.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%28broker_activecontrollercount%29";

    testClusterMetrics(timeSpan, metricsSupplier.activeControllerCount(), expectedUrl);
  }

  @Test
  public void testUncleanLeaderElectionsCount() {
    // Gauge descriptors go to query_range: sum_over_time(...[1m]) is evaluated every 60 seconds
    // from start to end, so each point covers one step. With no tags the selector is written as
    // empty braces {}.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query_range?query=sum_over_time%28broker_uncleanleaderelectionspersec_total%7B%7D%5B1m%5D%29" + startEndStepParams;

    testClusterMetrics(timeSpan, metricsSupplier.uncleanLeaderElectionsGauge(), expectedUrl);
  }

  @Test
  public void testTotalOfflinePartitionsCount() {
    // Offline partitions are summed across brokers as an instant query.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%28broker_offlinepartitionscount%29";

    testClusterMetrics(timeSpan, metricsSupplier.totalOfflinePartitionsCount(), expectedUrl);
  }

  @Test
  public void testUnderReplicatedPartitions() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%28broker_underreplicatedpartitions%29";

    testClusterMetrics(timeSpan, metricsSupplier.underReplicatedPartitions(), expectedUrl);
  }

  @Test
  public void testTopicMessagesInGauge() {
    // A single-valued topic tag renders as topic="testTopic" followed by the trailing comma that
    // gauge selectors keep.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query_range?query=sum_over_time%28topic_messagesinpersec_total%7Btopic%3D%22testTopic%22%2C%7D%5B1m%5D%29" + startEndStepParams;

    testClusterMetrics(timeSpan, metricsSupplier.topicMessagesInGauge(topicQueryTag), expectedUrl);
  }

  @Test
  public void testTopicMessagesInGaugeWithBatchTopics() {
    // The | in the tag value switches to regex matching, topic=~"ein|zwei|polizei", so one request
    // covers all listed topics.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query_range?query=sum_over_time%28topic_messagesinpersec_total%7Btopic%3D%7E%22ein%7Czwei%7Cpolizei%22%2C%7D%5B1m%5D%29" + startEndStepParams;

    testClusterMetrics(timeSpan, metricsSupplier.topicMessagesInGauge(batchedTopicQueryTag), expectedUrl);
  }

  @Test
  public void testTopicMessagesInSum() {
    // Sum descriptors group per topic: sum by (topic)(sum_over_time(...{topic="testTopic"}[30m])).
    // Unlike gauges, these selectors have no trailing comma.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%29%28sum_over_time%28topic_messagesinpersec_total%7Btopic%3D%22testTopic%22%7D%5B30m%5D%29%29";
    testClusterMetrics(timeSpan, metricsSupplier.topicMessagesInSum(topicQueryTag), expectedUrl);
  }

  @Test
  public void testTopicMessagesInSumWithBatchedTopics() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%29%28sum_over_time%28topic_messagesinpersec_total%7Btopic%3D%7E%22ein%7Czwei%7Cpolizei%22%7D%5B30m%5D%29%29";

    testClusterMetrics(timeSpan, metricsSupplier.topicMessagesInSum(batchedTopicQueryTag), expectedUrl);
  }

  @Test
  public void testProducerMessagesInGauge() {
    // Without tags the producer gauge still writes empty braces.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query_range?query=sum_over_time%28broker_producer_messagesinpersec_total%7B%7D%5B1m%5D%29" + startEndStepParams;

    testClusterMetrics(timeSpan, metricsSupplier.producerMessagesInGauge(), expectedUrl);
  }

  @Test
  public void testProducerMessagesInGaugeWithBatchedTopics() {
    // With tags the same gauge gains the regex topic matcher and the trailing comma.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query_range?query=sum_over_time%28broker_producer_messagesinpersec_total%7Btopic%3D%7E%22ein%7Czwei%7Cpolizei%22%2C%7D%5B1m%5D%29" + startEndStepParams;

    testClusterMetrics(timeSpan, metricsSupplier.producerMessagesInGauge(batchedTopicQueryTag), expectedUrl);
  }

  @Test
  public void testProducerMessagesInSum() {
    // The tagless producer sum has no braces at all and no by clause.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum_over_time%28broker_producer_messagesinpersec_total%5B30m%5D%29";

    testClusterMetrics(timeSpan, metricsSupplier.producerMessagesInSum(), expectedUrl);
  }

  @Test
  public void testProducerMessagesInSumWithBatchedTopics() {
    // With tags the producer sum gains a selector but still no aggregation around it.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum_over_time%28broker_producer_messagesinpersec_total%7Btopic%3D%7E%22ein%7Czwei%7Cpolizei%22%7D%5B30m%5D%29";

    testClusterMetrics(timeSpan, metricsSupplier.producerMessagesInSum(batchedTopicQueryTag), expectedUrl);
  }

  @Test
  public void testTopicMessagesInRate() {
    // Topic rates aggregate the fifteen-minute rate per topic, with no range.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%29%28topic_messagesinpersec_fifteenminuterate%7Btopic%3D%22testTopic%22%7D%29";
    testClusterMetrics(timeSpan, metricsSupplier.topicMessagesInRate(topicQueryTag), expectedUrl);
  }

  @Test
  public void testTopicBytesInGauge() {
    // Byte gauges use the same range form as the message gauges: a 1m window stepped every 60
    // seconds.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query_range?query=sum_over_time%28topic_bytesinpersec_total%7Btopic%3D%22testTopic%22%2C%7D%5B1m%5D%29" + startEndStepParams;
    testClusterMetrics(timeSpan, metricsSupplier.topicBytesInGauge(topicQueryTag), expectedUrl);
  }

  @Test
  public void testTopicBytesInGaugeWithBatchedTopics() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query_range?query=sum_over_time%28topic_bytesinpersec_total%7Btopic%3D%7E%22ein%7Czwei%7Cpolizei%22%2C%7D%5B1m%5D%29" + startEndStepParams;

    testClusterMetrics(timeSpan, metricsSupplier.topicBytesInGauge(batchedTopicQueryTag), expectedUrl);
  }

  @Test
  public void testTopicBytesInSum() {
    // Byte sums use the same per-topic form as the message sums.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%29%28sum_over_time%28topic_bytesinpersec_total%7Btopic%3D%22testTopic%22%7D%5B30m%5D%29%29";
    testClusterMetrics(timeSpan, metricsSupplier.topicBytesInSum(topicQueryTag), expectedUrl);
  }

  @Test
  public void testTopicBytesInSumWithBatchedTopics() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%29%28sum_over_time%28topic_bytesinpersec_total%7Btopic%3D%7E%22ein%7Czwei%7Cpolizei%22%7D%5B30m%5D%29%29";

    testClusterMetrics(timeSpan, metricsSupplier.topicBytesInSum(batchedTopicQueryTag), expectedUrl);
  }

  @Test
  public void testTopicBytesInRate() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%29%28topic_bytesinpersec_fifteenminuterate%7Btopic%3D%22testTopic%22%7D%29";
    testClusterMetrics(timeSpan, metricsSupplier.topicBytesInRate(topicQueryTag), expectedUrl);
  }

  @Test
  public void testTopicBytesOutGauge() {
    // Outgoing byte gauges mirror the incoming ones.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query_range?query=sum_over_time%28topic_bytesoutpersec_total%7Btopic%3D%22testTopic%22%2C%7D%5B1m%5D%29" + startEndStepParams;
    testClusterMetrics(timeSpan, metricsSupplier.topicBytesOutGauge(topicQueryTag), expectedUrl);
  }

  @Test
  public void testTopicBytesOutGaugeWIthBatchedTopics() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query_range?query=sum_over_time%28topic_bytesoutpersec_total%7Btopic%3D%7E%22ein%7Czwei%7Cpolizei%22%2C%7D%5B1m%5D%29" + startEndStepParams;

    testClusterMetrics(timeSpan, metricsSupplier.topicBytesOutGauge(batchedTopicQueryTag), expectedUrl);
  }

  @Test
  public void testTopicBytesOutSum() {
    // Outgoing byte sums mirror the incoming ones, with the [30m] range.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%29%28sum_over_time%28topic_bytesoutpersec_total%7Btopic%3D%22testTopic%22%7D%5B30m%5D%29%29";
    testClusterMetrics(timeSpan, metricsSupplier.topicBytesOutSum(topicQueryTag), expectedUrl);
  }

  @Test
  public void testTopicBytesOutSumWithBatchedTopics() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%29%28sum_over_time%28topic_bytesoutpersec_total%7Btopic%3D%7E%22ein%7Czwei%7Cpolizei%22%7D%5B30m%5D%29%29";

    testClusterMetrics(timeSpan, metricsSupplier.topicBytesOutSum(batchedTopicQueryTag), expectedUrl);
  }

  @Test
  public void testTopicBytesOutRate() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%29%28topic_bytesoutpersec_fifteenminuterate%7Btopic%3D%22testTopic%22%7D%29";
    testClusterMetrics(timeSpan, metricsSupplier.topicBytesOutRate(topicQueryTag), expectedUrl);
  }

  @Test
  public void testGroupLag() throws UnsupportedEncodingException {
    // Lag is computed in PromQL as the log end offset per partition, taken as the max across
    // instances, minus the committed offset per group, partition and topic. ignoring(group,
    // instance, job) with group_right lets several group series match one end-offset series and
    // keeps the group labels on the result.
    String query = "((max without(instance) (sum_over_time(partition_log_endoffset[1m]))) - ignoring(group, instance, job) " +
            "group_right max by (group,partition,topic) (sum_over_time(group_committed_offset{group=\"testGroup\",}[1m])))";
    // Built with the range helper, so this is a query_range request carrying the default start,
    // end and step.
    testClusterMetrics(timeSpan, metricsSupplier.groupLag(groupQueryTag), createRangeQueryEncodedUrl(query));
  }

  @Test
  public void testGroupCommittedOffset() throws UnsupportedEncodingException {
    // The committed offset takes the max per group, partition and topic over each one-minute
    // window.
    String query = "max by (group,partition,topic) (max_over_time(group_committed_offset{group=\"testGroup\",}[1m]))";
    testClusterMetrics(timeSpan, metricsSupplier.groupCommittedOffset(groupQueryTag), createRangeQueryEncodedUrl(query));
  }

  @Test
  public void testTopicPartitionBytesInSum() {
    // Partition queries group by topic and partition, and match both labels in the order of the
    // tag map.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%2Cpartition%29%28sum_over_time%28topic_partition_bytesinpersec_total%7Btopic" +
            "%3D%22testTopic%22%2Cpartition%3D%221%22%7D%5B30m%5D%29%29";

    testClusterMetrics(timeSpan, metricsSupplier.topicPartitionBytesInSum(partitionQueryTags), expectedUrl);
  }

  @Test
  public void testTopicPartitionBytesInSumWithBatchedTopics() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%2Cpartition%29%28sum_over_time%28topic_partition_bytesinpersec_total%7Btopic" +
            "%3D%7E%22ein%7Czwei%7Cpolizei%22%2Cpartition%3D%221%22%7D%5B30m%5D%29%29";

    // Only the topic becomes a regex match; partition="1" stays exact.
    testClusterMetrics(timeSpan, metricsSupplier.topicPartitionBytesInSum(batchedPartitionQueryTag), expectedUrl);
  }

  @Test
  public void testTopicPartitionBytesInRate() {
    // Partition rates aggregate the fifteen-minute rate per topic and partition, with no range.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%2Cpartition%29%28topic_partition_bytesinpersec_fifteenminuterate%7Btopic" +
            "%3D%22testTopic%22%2Cpartition%3D%221%22%7D%29";

    testClusterMetrics(timeSpan, metricsSupplier.topicPartitionBytesInRate(partitionQueryTags), expectedUrl);
  }

  @Test
  public void testTopicPartitionBytesOutSum() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%2Cpartition%29%28sum_over_time%28topic_partition_bytesoutpersec_total%7Btopic" +
            "%3D%22testTopic%22%2Cpartition%3D%221%22%7D%5B30m%5D%29%29";

    testClusterMetrics(timeSpan, metricsSupplier.topicPartitionBytesOutSum(partitionQueryTags), expectedUrl);
  }

  @Test
  public void testTopicPartitionBytesOutSumWithBatchedTopics() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%2Cpartition%29%28sum_over_time%28topic_partition_bytesoutpersec_total%7Btopic" +
            "%3D%7E%22ein%7Czwei%7Cpolizei%22%2Cpartition%3D%221%22%7D%5B30m%5D%29%29";

    testClusterMetrics(timeSpan, metricsSupplier.topicPartitionBytesOutSum(batchedPartitionQueryTag), expectedUrl);
  }

  @Test
  public void testTopicPartitionBytesOutRate() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%2Cpartition%29%28topic_partition_bytesoutpersec_fifteenminuterate%7Btopic" +
            "%3D%22testTopic%22%2Cpartition%3D%221%22%7D%29";

    testClusterMetrics(timeSpan, metricsSupplier.topicPartitionBytesOutRate(partitionQueryTags), expectedUrl);
  }

  @Test
  public void testTopicPartitionReplicasCount() {
    // Replica counts are summed per topic and partition, with no range.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%2Cpartition%29%28topic_partition_replicascount%7Btopic" +
            "%3D%22testTopic%22%2Cpartition%3D%221%22%7D%29";

    testClusterMetrics(timeSpan, metricsSupplier.topicPartitionReplicasCount(partitionQueryTags), expectedUrl);
  }

  @Test
  public void testTopicPartitionInSyncReplicasCount() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%2Cpartition%29%28topic_partition_insyncreplicascount%7Btopic" +
            "%3D%22testTopic%22%2Cpartition%3D%221%22%7D%29";

    testClusterMetrics(timeSpan, metricsSupplier.topicPartitionInSyncReplicasCount(partitionQueryTags), expectedUrl);
  }

  @Test
  public void testTopicPartitionUnderReplicated() {
    // The under-replicated flag uses the same per-partition grouping as the replica counts.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=sum%20by%20%28topic%2Cpartition%29%28topic_partition_underreplicated%7Btopic" +
            "%3D%22testTopic%22%2Cpartition%3D%221%22%7D%29";

    testClusterMetrics(timeSpan, metricsSupplier.topicPartitionUnderReplicated(partitionQueryTags), expectedUrl);
  }

  /*
    Connect metrics.
  */

  @Test
  public void testConnectWorkerUptime() {
    // Worker uptime is the evaluation time minus the process start time, both in seconds: time() -
    // process_start_time_seconds.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=time%28%29%20-%20process_start_time_seconds";

    testClusterMetrics(timeSpan, metricsSupplier.connectWorkerUptime(), expectedUrl);
  }

  @Test
  public void testConnectorCount() {
    // Worker-level Connect metrics are sent as bare metric names with no label selector.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=kafka_connect_worker_connector_count";

    testClusterMetrics(timeSpan, metricsSupplier.connectorCount(), expectedUrl);
  }

  @Test
  public void testConnectorStartupAttemptsTotal() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=kafka_connect_worker_connector_startup_attempts_total";

    testClusterMetrics(timeSpan, metricsSupplier.connectorStartupAttemptsTotal(), expectedUrl);
  }

  @Test
  public void testConnectorStartupFailureTotal() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=kafka_connect_worker_connector_startup_failure_total";

    testClusterMetrics(timeSpan, metricsSupplier.connectorStartupFailureTotal(), expectedUrl);
  }

  @Test
  public void testConnectorTaskCount() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=kafka_connect_worker_task_count";

    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskCount(), expectedUrl);
  }

  @Test
  public void testConnectorTaskStartupAttemptsTotal() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=kafka_connect_worker_task_startup_attempts_total";

    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskStartupAttemptsTotal(), expectedUrl);
  }

  @Test
  public void testConnectorTaskStartupFailureTotal() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=kafka_connect_worker_task_startup_failure_total";

    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskStartupFailureTotal(), expectedUrl);
  }

  @Test
  public void testConnectorTaskStartupSuccessTotal() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=kafka_connect_worker_task_startup_success_total";

    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskStartupSuccessTotal(), expectedUrl);
  }

  @Test
  public void testWorkerCompletedRebalancesTotal() {
    // Rebalance metrics are also bare names; no tags are passed to their descriptors.
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=kafka_connect_worker_rebalance_completed_rebalances_total";

    testClusterMetrics(timeSpan, metricsSupplier.workerCompletedRebalancesTotal(), expectedUrl);
  }

  @Test
  public void testWorkerRebalanceAvgTimeMs() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=kafka_connect_worker_rebalance_rebalance_avg_time_ms";

    testClusterMetrics(timeSpan, metricsSupplier.workerRebalanceAvgTimeMs(), expectedUrl);
  }

  @Test
  public void testWorkerRebalanceMaxTimeMs() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=kafka_connect_worker_rebalance_rebalance_max_time_ms";

    testClusterMetrics(timeSpan, metricsSupplier.workerRebalanceMaxTimeMs(), expectedUrl);
  }

  @Test
  public void testWorkerEpoch() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=kafka_connect_worker_rebalance_epoch";

    testClusterMetrics(timeSpan, metricsSupplier.workerEpoch(), expectedUrl);
  }

  @Test
  public void testWorkerRebalancing() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=kafka_connect_worker_rebalance_rebalancing";

    testClusterMetrics(timeSpan, metricsSupplier.workerRebalancing(), expectedUrl);
  }

  @Test
  public void testWorkerTimeSinceLastRebalanceMs() {
    String expectedUrl = "http://prometheus_host:9090/api/v1/query?query=kafka_connect_worker_rebalance_time_since_last_rebalance_ms";

    testClusterMetrics(timeSpan, metricsSupplier.workerTimeSinceLastRebalanceMs(), expectedUrl);
  }

  @Test
  public void testConnectorTaskOffsetCommitAvgTimeMs() throws UnsupportedEncodingException {
    // Task metrics turn the connectorName and connectorTaskId tags into the labels connector and
    // task, in that order, with no trailing comma; the expected URL is built by encoding this
    // readable text.
    String query = "kafka_connect_connector_task_offset_commit_avg_time_ms{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskOffsetCommitAvgTimeMs(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorTaskOffsetCommitMaxTimeMs() throws UnsupportedEncodingException {
    String query = "kafka_connect_connector_task_offset_commit_max_time_ms{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskOffsetCommitMaxTimeMs(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorTaskOffsetCommitSuccessPercentage() throws UnsupportedEncodingException {
    String query = "kafka_connect_connector_task_offset_commit_success_percentage{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskOffsetCommitSuccessPercentage(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorTaskOffsetCommitFailurePercentage() throws UnsupportedEncodingException {
    String query = "kafka_connect_connector_task_offset_commit_failure_percentage{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskOffsetCommitFailurePercentage(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorTaskRunningRatio() throws UnsupportedEncodingException {
    String query = "kafka_connect_connector_task_running_ratio{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskRunningRatio(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorTaskPauseRatio() throws UnsupportedEncodingException {
    String query = "kafka_connect_connector_task_pause_ratio{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskPauseRatio(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorTaskBatchSizeAvg() throws UnsupportedEncodingException {
    String query = "kafka_connect_connector_task_batch_size_avg{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskBatchSizeAvg(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorTaskBatchSizeMax() throws UnsupportedEncodingException {
    String query = "kafka_connect_connector_task_batch_size_max{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskBatchSizeMax(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorSourceTaskRecordWriteRate() throws UnsupportedEncodingException {
    // Source task metrics use the same connector and task label mapping.
    String query = "kafka_connect_source_task_source_record_write_rate{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorSourceTaskRecordWriteRate(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorSourceTaskPollBatchSizeAvgTimeMs() throws UnsupportedEncodingException {
    String query = "kafka_connect_source_task_poll_batch_avg_time_ms{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorSourceTaskPollBatchSizeAvgTimeMs(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorSourceTaskPollBatchSizeMaxTimeMs() throws UnsupportedEncodingException {
    String query = "kafka_connect_source_task_poll_batch_max_time_ms{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorSourceTaskPollBatchSizeMaxTimeMs(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorSourceTaskSourceRecordWriteTotal() throws UnsupportedEncodingException {
    String query = "kafka_connect_source_task_source_record_write_total{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorSourceTaskSourceRecordWriteTotal(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorSourceTaskSourceRecordPollTotal() throws UnsupportedEncodingException {
    String query = "kafka_connect_source_task_source_record_poll_total{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorSourceTaskSourceRecordPollTotal(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorSourceTaskSourceRecordPollRate() throws UnsupportedEncodingException {
    String query = "kafka_connect_source_task_source_record_poll_rate{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorSourceTaskSourceRecordPollRate(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorSourceTaskSourceRecordActiveCount() throws UnsupportedEncodingException {
    String query = "kafka_connect_source_task_source_record_active_count{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorSourceTaskSourceRecordActiveCount(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorSourceTaskSourceRecordActiveCountMax() throws UnsupportedEncodingException {
    String query = "kafka_connect_source_task_source_record_active_count_max{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorSourceTaskSourceRecordActiveCountMax(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorSourceTaskSourceRecordActiveCountAvg() throws UnsupportedEncodingException {
    String query = "kafka_connect_source_task_source_record_active_count_avg{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorSourceTaskSourceRecordActiveCountAvg(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorSinkTaskPartitionCount() throws UnsupportedEncodingException {
    // Sink task metrics use the same mapping as source tasks.
    String query = "kafka_connect_sink_task_partition_count{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorSinkTaskPartitionCount(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorSinkTaskSinkRecordLagMax() throws UnsupportedEncodingException {
    String query = "kafka_connect_sink_task_sink_record_lag_max{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorSinkTaskSinkRecordLagMax(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorSinkTaskSinkRecordSendRate() throws UnsupportedEncodingException {
    String query = "kafka_connect_sink_task_sink_record_send_rate{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorSinkTaskSinkRecordSendRate(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorSinkTaskPutBatchSizeAvgTimeMs() throws UnsupportedEncodingException {
    String query = "kafka_connect_sink_task_put_batch_avg_time_ms{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorSinkTaskPutBatchSizeAvgTimeMs(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorTaskLastErrorTimeStamp() throws UnsupportedEncodingException {
    // Error metrics follow the same tag mapping as the other task metrics.
    String query = "kafka_connect_task_error_last_error_timestamp{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskLastErrorTimeStamp(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorTaskTotalRecordFailures() throws UnsupportedEncodingException {
    String query = "kafka_connect_task_error_total_record_failures{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskTotalRecordFailures(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorTaskTotalRecordErrors() throws UnsupportedEncodingException {
    String query = "kafka_connect_task_error_total_record_errors{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskTotalRecordErrors(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorTaskTotalRecordSkipped() throws UnsupportedEncodingException {
    String query = "kafka_connect_task_error_total_records_skipped{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskTotalRecordSkipped(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorTaskTotalRetries() throws UnsupportedEncodingException {
    String query = "kafka_connect_task_error_total_retries{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskTotalRetries(connectorTaskTags), createQueryEncodedUrl(query));
  }

  @Test
  public void testConnectorTaskTotalErrorsLogged() throws UnsupportedEncodingException {
    String query = "kafka_connect_task_error_total_errors_logged{connector=\"testConnector\",task=\"1\"}";
    testClusterMetrics(timeSpan, metricsSupplier.connectorTaskTotalErrorsLogged(connectorTaskTags), createQueryEncodedUrl(query));
  }

  /*
    Verification of interval length.
   */

  @Test
  public void test30mIntervalWithoutDuration() {
    // A TimeSpan built with the constructor instead of TimeSpan.from, without a name, still yields
    // the 1m window and step=60 for a 30-minute span; start and end are the millisecond bounds
    // divided by 1000.
    TimeSpan timeSpan = new TimeSpan(1602657000000L, 1602658800000L);
    String expectedUrl = "http://prometheus_host:9090/api/v1/query_range?query=sum_over_time%28topic_bytesinpersec_total%7Btopic%3D%22testTopic%22%2C%7D%5B1m%5D%29&start=1602657000&end=1602658800&step=60";

    testClusterMetrics(timeSpan, metricsSupplier.topicBytesInGauge(topicQueryTag), expectedUrl);
  }

  @Test
  public void testIntervalDefaultsTo1min() {
    // This span lasts only 30 seconds (1603759440000 - 1603759410000 = 30000 ms), yet the expected
    // URL still has a [1m] window and step=60, so here the interval does not shrink below one
    // minute.
    TimeSpan timeSpan = new TimeSpan(1603759410000L, 1603759440000L);
    String expectedUrl = "http://prometheus_host:9090/api/v1/query_range?query=sum_over_time%28topic_bytesinpersec_total%7Btopic%3D%22testTopic%22%2C%7D%5B1m%5D%29&start=1603759410&end=1603759440&step=60";

    testClusterMetrics(timeSpan, metricsSupplier.topicBytesInGauge(topicQueryTag), expectedUrl);
  }

  @Test
  public void testRangeQueryAggregation() throws IOException {
    // Every request of this fetcher returns the parsed matrix response, a range result.
    PrometheusMetricsFetcher metricsFetcher = createPrometheusFetcher("prometheus/matrix-response.json");

    Map<String, String> queryLabels = new HashMap<>();
    queryLabels.put("clientId", "console-producer");
    queryLabels.put("partition", "1");
    queryLabels.put("topic", "tester2");
    // The expected key is the gauge descriptor rebuilt with the series labels clientId, partition
    // and topic, while the request below uses the tagless descriptor; the test therefore requires
    // results keyed by the labels of the returned series, not by the requested descriptor.
    MetricDescriptor expectedDescriptor = metricsSupplier.producerMessagesInGauge(queryLabels);

    // Keys are epoch milliseconds 60000 apart, one per 60-second step; a TreeMap keeps them
    // ordered, although map equality ignores order.
    Map<Long, Double> expectedMetrics = new TreeMap<>();
    expectedMetrics.put(1610585090000L, 5.0);
    expectedMetrics.put(1610585150000L, 5.0);
    expectedMetrics.put(1610585210000L, 1.0);
    expectedMetrics.put(1610585270000L, 4.0);
    expectedMetrics.put(1610585330000L, 13.0);

    Map<MetricDescriptor, Map<Long, Double>> expectedResult = new HashMap<>();
    expectedResult.put(expectedDescriptor, expectedMetrics);

    Map<MetricDescriptor, Map<Long, Double>> actualResult =
            metricsFetcher.getClusterMetrics( timeSpan, Collections.singleton(metricsSupplier.producerMessagesInGauge()));

    // The comparison relies on MetricDescriptor's equals and hashCode and on the values being
    // exactly equal doubles.
    assertEquals(expectedResult, actualResult);
  }

  @Test
  public void testVectorResponseHandling() throws IOException {
    // Uses the vector response, an instant result holding a single sample.
    PrometheusMetricsFetcher metricsFetcher = createPrometheusFetcher("prometheus/vector-response.json");

    Map<MetricDescriptor, Map<Long, Double>> actualResult =
            metricsFetcher.getClusterMetrics(timeSpan, Collections.singleton(metricsSupplier.topicBytesInSum(topicQueryTag)));

    Map<Long, Double> expectedMetrics = new TreeMap<>();
    // A single point keyed by its timestamp in milliseconds.
    expectedMetrics.put(1610602720000L, 7843.0);

    Map<MetricDescriptor, Map<Long, Double>> expectedResult = new HashMap<>();
    // Here the key equals the requested descriptor, built again from the same supplier and tags.
    expectedResult.put(metricsSupplier.topicBytesInSum(topicQueryTag), expectedMetrics);

    assertEquals(expectedResult, actualResult);
  }
}
