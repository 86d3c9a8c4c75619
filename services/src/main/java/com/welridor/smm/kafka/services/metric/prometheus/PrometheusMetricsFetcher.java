/*
 * Answers broker, host and cluster metric requests from a Prometheus server. configure must run
 * first: it sets the base URL and builds the HTTP client with optional authentication and SSL
 * context. For each descriptor, queryMetrics derives range and granularity from the span, builds a
 * PromQL expression with buildQuery and sends one GET. It then turns each returned series into a
 * descriptor built from its labels. Broker and host requests differ from cluster ones only by a
 * matcher on the instance label.
 */
package com.welridor.smm.kafka.services.metric.prometheus;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.metric.AggregateFunction;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.MetricTimeSpanController;
import com.welridor.smm.kafka.services.metric.MetricsFetcher;
import com.welridor.smm.kafka.services.metric.MetricsService;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.metric.cm.CMMetricTimeSpanController;
import com.welridor.smm.kafka.services.metric.dtos.AggrTopicMetrics;
import com.welridor.smm.kafka.services.metric.prometheus.pojo.PromResponse;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MediaType;

import lombok.NonNull;

import org.glassfish.jersey.SslConfigurator;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prometheus implementation for fetching metrics: one PromQL query per metric descriptor through the HTTP API
 * ({@code /api/v1/query}, {@code /api/v1/query_range} for {@link AggregateFunction#QUERY_RANGE}) of the server at
 * {@code prometheus.metrics.url}; basic authentication ({@code prometheus.metrics.user}, {@code .password}) over https
 * only; an {@code ssl} map ({@code keyStorePath}, {@code keyStorePassword}, {@code keyStoreType}, {@code trustStorePath},
 * {@code trustStorePassword}, {@code trustStoreType}) gives the client's SSL context.
 */
public class PrometheusMetricsFetcher implements MetricsFetcher {

    private static final Logger LOG = LoggerFactory.getLogger(PrometheusMetricsFetcher.class);

    private static final String DESCRIPTORS_MESSAGE = "metricDescriptors must not be empty!";
    static final String URL = "prometheus.metrics.url";
    static final String USER = "prometheus.metrics.user";
    static final String PASSWORD = "prometheus.metrics.password";
    static final String SSL = "ssl";

    // query tags of the metrics service that have another label name in Prometheus
    private static final Map<String, String> METRICS_SERVICE_TAGS_TO_PROMETHEUS_LABELS = ImmutableMap.of(
            "connectorName", PrometheusMetricDescriptorSupplier.CONNECTOR,
            "connectorTaskId", PrometheusMetricDescriptorSupplier.TASK);
    /**
     * Label order in matchers and by clauses: these first, in this order, then any other tag by
     * name. It lists the service's names connectorName and connectorTaskId, because sorting
     * happens before the rename.
     */
    private static final List<String> LABEL_ORDER = Arrays.asList(PrometheusMetricDescriptorSupplier.TOPIC,
            PrometheusMetricDescriptorSupplier.PARTITION, PrometheusMetricDescriptorSupplier.CLIENT_ID,
            PrometheusMetricDescriptorSupplier.GROUP, "connectorName", "connectorTaskId");

    private final PrometheusMetricDescriptorSupplier metricDescriptorSupplier = new PrometheusMetricDescriptorSupplier();

    // Prometheus keeps every sample: the roll-up periods of the CM controller serve as the cache plan
    private final MetricTimeSpanController metricTimeSpanController = new CMMetricTimeSpanController();

    /**
     * Base URL without trailing slashes; url and client are set only by configure.
     */
    private String url;
    private Client client;

    public void configure(Map<String, ?> conf) {
        this.url = String.valueOf(conf.get(URL)).replaceAll("/+$", "");
        Object user = conf.get(USER);
        Object password = conf.get(PASSWORD);
        boolean hasUser = user != null && !String.valueOf(user).isEmpty();
        // A user needs a password entry; an empty password passes this check.
        if (hasUser && password == null) {
            throw new IllegalArgumentException(PASSWORD + " is needed with " + USER);
        }
        // Basic authentication applies only when the URL starts with https, case-sensitively;
        // otherwise the credentials are dropped with the warning below.
        Optional<HttpAuthenticationFeature> auth = hasUser && url.startsWith("https")
                ? Optional.of(HttpAuthenticationFeature.basic(String.valueOf(user), String.valueOf(password)))
                : Optional.empty();
        if (hasUser && !auth.isPresent()) {
            LOG.warn("{} is ignored: basic authentication is used over https only", USER);
        }
        Optional<SSLContext> sslContext = Optional.ofNullable((Map<?, ?>) conf.get(SSL)).map(PrometheusMetricsFetcher::sslContext);
        configureHttpClient(sslContext, auth);
        LOG.info("Prometheus at {}", url);
    }

    @VisibleForTesting
    void configureHttpClient(Optional<SSLContext> sslContext, Optional<HttpAuthenticationFeature> auth) {
        ClientBuilder builder = ClientBuilder.newBuilder();
        sslContext.ifPresent(builder::sslContext);
        Client newClient = builder.build().register(JacksonFeature.class);
        auth.ifPresent(newClient::register);
        this.client = newClient;
    }

    /**
     * Sets only the keys that are present, each as its string form; createSSLContext builds from
     * whatever was set.
     */
    private static SSLContext sslContext(Map<?, ?> ssl) {
        SslConfigurator configurator = SslConfigurator.newInstance();
        Optional.ofNullable(ssl.get("keyStorePath")).ifPresent(v -> configurator.keyStoreFile(String.valueOf(v)));
        Optional.ofNullable(ssl.get("keyStorePassword")).ifPresent(v -> configurator.keyStorePassword(String.valueOf(v)));
        Optional.ofNullable(ssl.get("keyStoreType")).ifPresent(v -> configurator.keyStoreType(String.valueOf(v)));
        Optional.ofNullable(ssl.get("trustStorePath")).ifPresent(v -> configurator.trustStoreFile(String.valueOf(v)));
        Optional.ofNullable(ssl.get("trustStorePassword")).ifPresent(v -> configurator.trustStorePassword(String.valueOf(v)));
        Optional.ofNullable(ssl.get("trustStoreType")).ifPresent(v -> configurator.trustStoreType(String.valueOf(v)));
        return configurator.createSSLContext();
    }

    @VisibleForTesting
    URI getPromQueryApiUri(boolean range) {
        return URI.create(url + (range ? "/api/v1/query_range" : "/api/v1/query"));
    }

    @VisibleForTesting
    <T> T promApiGet(URI uri, MetricDescriptor metricDescriptor, Class<T> responseType) {
        LOG.debug("Querying Prometheus for {}: {}", metricDescriptor, uri);
        return client.target(uri).request(MediaType.APPLICATION_JSON).get(responseType);
    }

    @Override
    public Map<MetricDescriptor, Map<Long, Double>> getBrokerMetrics(@NonNull BrokerNode brokerNode,
                                                                     @NonNull TimeSpan timeSpan,
                                                                     @NonNull Collection<MetricDescriptor> metricDescriptors) {
        // Rejects an empty collection with IllegalArgumentException. The Java literal puts \\d in
        // the query text, which PromQL reads as the regex \d, so host h matches instance h:9092.
        Preconditions.checkArgument(!metricDescriptors.isEmpty(), DESCRIPTORS_MESSAGE);
        // the broker's series are those of its host, on any port
        return queryMetrics(metricDescriptors, timeSpan, "instance=~\"" + brokerNode.host() + ":\\\\d{1,5}\"");
    }

    @Override
    public Map<MetricDescriptor, Map<Long, Double>> getHostMetrics(@NonNull BrokerNode brokerNode,
                                                                   @NonNull TimeSpan timeSpan,
                                                                   @NonNull Collection<MetricDescriptor> metricDescriptors) {
        // Same query as for the broker, so host series are told apart only by their descriptors.
        return getBrokerMetrics(brokerNode, timeSpan, metricDescriptors);
    }

    @Override
    public Map<MetricDescriptor, Map<Long, Double>> getClusterMetrics(@NonNull TimeSpan timeSpan,
                                                                      @NonNull Collection<MetricDescriptor> metricDescriptors) {
        Preconditions.checkArgument(!metricDescriptors.isEmpty(), DESCRIPTORS_MESSAGE);
        return queryMetrics(metricDescriptors, timeSpan, null);
    }

    @Override
    public MetricDescriptorSupplier getMetricDescriptorSupplier() {
        return metricDescriptorSupplier;
    }

    /**
     * Nothing to emit: Prometheus scrapes its targets.
     */
    @Override
    public boolean emitMetrics(Map<MetricDescriptor, Long> metrics) {
        return false;
    }

    @Override
    public boolean supportsBatchMetricsRequest() {
        // Makes MetricsCache hand the supplier one topic batch holding "%" instead of batches of
        // topic names.
        return true;
    }

    /**
     * Nothing to adjust: the sums are computed by Prometheus over the whole time span.
     */
    @Override
    public void adjustTopicOverviewMetrics(MetricsService metricsService, AggrTopicMetrics aggrTopicMetrics,
                                           TimeSpan timeSpan, String topic) {
    }

    @Override
    public MetricTimeSpanController getMetricTimeSpanController() {
        return metricTimeSpanController;
    }

    @Override
    public void close() {
        if (client != null) {
            client.close();
        }
    }

    /**
     * Sends one request per descriptor, one after the other; an exception on any descriptor ends
     * the whole call with nothing returned.
     */
    private Map<MetricDescriptor, Map<Long, Double>> queryMetrics(Collection<MetricDescriptor> metricDescriptors,
                                                                  TimeSpan timeSpan, String instanceMatcher) {
        // the latest values (TimeSpan.EMPTY): the last minute
        long endSeconds = (timeSpan.endTimeMs() < 0 ? System.currentTimeMillis() : timeSpan.endTimeMs()) / 1000;
        // Spans are in ms and Prometheus takes seconds, e.g. start 0 and end 3600000 ms give 0 and
        // 3600 s, a 60-minute range.
        long startSeconds = timeSpan.startTimeMs() < 0 ? endSeconds - 60 : timeSpan.startTimeMs() / 1000;
        // The granularity is picked from the span's length; it gives the step of range queries,
        // the resolution of RANGE subqueries and the value of the placeholder in names.
        long granularityMinutes = TimeSpan.getGranularity(Duration.ofSeconds(endSeconds - startSeconds)).toMinutes();
        // At least 1, so a 90 s span still gives [1m] and not a zero range.
        long rangeMinutes = Math.max(1, (endSeconds - startSeconds) / 60);

        Map<MetricDescriptor, Map<Long, Double>> result = new HashMap<>();
        for (MetricDescriptor metricDescriptor : metricDescriptors) {
            // Only QUERY_RANGE goes to query_range with start, end and step in seconds, e.g. a
            // 5-minute granularity gives step=300. Other functions are instant queries, whose
            // range lives inside the expression.
            boolean range = metricDescriptor.aggrFunction() == AggregateFunction.QUERY_RANGE;
            String query = buildQuery(metricDescriptor, instanceMatcher, rangeMinutes, granularityMinutes);
            String uri = getPromQueryApiUri(range) + "?query=" + encode(query)
                    + (range ? "&start=" + startSeconds + "&end=" + endSeconds + "&step=" + granularityMinutes * 60 : "");
            PromResponse response = promApiGet(URI.create(uri), metricDescriptor, PromResponse.class);

            // Fresh for each descriptor. Series whose labels reduce to the same descriptor meet
            // here, e.g. one topic on two instances when instance is not a tag of the name.
            // maybeAggregate sees each new series before it is put under that key.
            Map<MetricDescriptor, Map<Long, Double>> targetResult = new HashMap<>();
            for (PromResponse.Result series : response.getData().getResult()) {
                MetricDescriptor extracted = extractMetricDescriptor(series.getMetric(), metricDescriptor);
                Map<Long, Double> metrics = new HashMap<>();
                if (series.getValue() != null) {
                    addPoint(metrics, series.getValue());
                }
                if (series.getValues() != null) {
                    series.getValues().forEach(point -> addPoint(metrics, point));
                }
                PrometheusAggregatorUtils.maybeAggregate(metrics, targetResult, extracted);
                targetResult.put(extracted, metrics);
            }
            // Across descriptors, an equal extracted key from a later descriptor replaces an
            // earlier one.
            result.putAll(targetResult);
        }
        return result;
    }

    /**
     * The PromQL query of a descriptor: its name with the label matchers of the query tags (and of the broker's
     * instance), wrapped in the aggregation of its function.
     */
    private static String buildQuery(MetricDescriptor metricDescriptor, String instanceMatcher, long rangeMinutes,
                                     long granularityMinutes) {
        // Regex matchers are emitted before plain ones; the instance matcher goes with the plain
        // ones.
        List<String> regexMatchers = new ArrayList<>();
        List<String> plainMatchers = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (instanceMatcher != null) {
            plainMatchers.add(instanceMatcher);
        }
        // The hostname tag never becomes a matcher or a by label. The rest are sorted by
        // labelRank, then by name, so equal tags always give the same query text.
        metricDescriptor.queryTags().entrySet().stream()
                .filter(tag -> !PrometheusMetricDescriptorSupplier.HOSTNAME.equals(tag.getKey()))
                .sorted(Comparator.comparing((Map.Entry<String, String> tag) -> labelRank(tag.getKey())).thenComparing(Map.Entry::getKey))
                .forEach(tag -> {
                    String label = METRICS_SERVICE_TAGS_TO_PROMETHEUS_LABELS.getOrDefault(tag.getKey(), tag.getKey());
                    // Every tag, "%" or not, is a by label, so aggregation keeps series apart per
                    // tag value; "%" itself adds no matcher.
                    labels.add(label);
                    if ("%".equals(tag.getValue())) {
                        return;
                    }
                    // A value with | matches any alternative, e.g. topic "a|b" gives topic=~"a|b";
                    // otherwise the match is exact, e.g. topic="a".
                    if (tag.getValue().contains("|")) {
                        regexMatchers.add(label + "=~\"" + tag.getValue() + "\"");
                    } else {
                        plainMatchers.add(label + "=\"" + tag.getValue() + "\"");
                    }
                });

        String name = metricDescriptor.metricName().getName();
        String expression;
        // A {} placeholder is replaced by the matcher set, e.g. x{} gives x{topic="a",}. In a name
        // with {, the matchers are inserted after every {, ahead of existing ones, e.g. x{job="k"}
        // gives x{topic="a",job="k"}. A bare name gives x{topic="a"}. Without matchers, the name
        // stays as it is.
        if (name.contains("{}")) {
            StringBuilder matchers = new StringBuilder("{");
            regexMatchers.forEach(m -> matchers.append(m).append(","));
            plainMatchers.forEach(m -> matchers.append(m).append(","));
            expression = name.replace("{}", matchers.append("}"));
        } else if (name.contains("{")) {
            StringBuilder matchers = new StringBuilder("{");
            regexMatchers.forEach(m -> matchers.append(m).append(","));
            plainMatchers.forEach(m -> matchers.append(m).append(","));
            expression = name.replace("{", matchers);
        } else if (!regexMatchers.isEmpty() || !plainMatchers.isEmpty()) {
            List<String> allMatchers = new ArrayList<>(regexMatchers);
            allMatchers.addAll(plainMatchers);
            expression = name + "{" + String.join(",", allMatchers) + "}";
        } else {
            expression = name;
        }
        // Done after the matchers, so the placeholder may sit anywhere in the name; a 5-minute
        // granularity puts 5 in its place.
        expression = expression.replace(PrometheusMetricDescriptorSupplier.REPLACE_GRANULARITY_MINUTES,
                String.valueOf(granularityMinutes));

        AggregateFunction function = metricDescriptor.aggrFunction();
        if (function == null) {
            return expression;
        }
        // E.g. tags topic and partition give " by (topic,partition)"; with no tags, aggregation
        // runs over all series.
        String by = labels.isEmpty() ? "" : " by (" + String.join(",", labels) + ")";
        String range = "[" + rangeMinutes + "m]";
        // With a 60-minute range, tag topic and 5-minute granularity: SUM_OVER_TIME gives
        // sum_over_time(e[60m]), and SUM_SUM_OVER_TIME gives sum by
        // (topic)(sum_over_time(e[60m])). RANGE gives (e)[60m:5m]. QUERY_RANGE leaves e, its range
        // coming from the request parameters. Any other function, e.g. MAX, gives max by
        // (topic)(e).
        switch (function) {
            case SUM_OVER_TIME:
                return "sum_over_time(" + expression + range + ")";
            case SUM_SUM_OVER_TIME:
                return "sum" + by + "(sum_over_time(" + expression + range + "))";
            case RANGE:
                return "(" + expression + ")[" + rangeMinutes + "m:" + granularityMinutes + "m]";
            case QUERY_RANGE:
                return expression;
            default:
                // SUM, AVG, MIN, MAX
                return function.name().toLowerCase() + by + "(" + expression + ")";
        }
    }

    private static int labelRank(String tag) {
        int rank = LABEL_ORDER.indexOf(tag);
        return rank < 0 ? LABEL_ORDER.size() : rank;
    }

    /**
     * URLEncoder writes spaces as + and leaves * as is; both become percent escapes here, e.g. a
     * b*c gives a%20b%2Ac.
     */
    private static String encode(String query) {
        return URLEncoder.encode(query, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A");
    }

    /**
     * Each point is [seconds, value as string]. Seconds may be fractional, e.g. 1.5 becomes 1500
     * ms, and the value is parsed from its string form.
     */
    private static void addPoint(Map<Long, Double> metrics, List<Object> point) {
        long timestampMs = (long) (((Number) point.get(0)).doubleValue() * 1000);
        metrics.put(timestampMs, Double.valueOf(String.valueOf(point.get(1))));
    }

    /**
     * The requested descriptor with, as query tags, the series' labels among the tags of its metric name.
     */
    private static MetricDescriptor extractMetricDescriptor(Map<String, String> labels, MetricDescriptor requested) {
        // Keeps only the metric name's tags, read from the label under its Prometheus name but
        // stored under the service's tag name. Missing labels and the hostname tag are left out.
        // E.g. tags topic and partition with labels topic="a", instance="h:9092" give {topic:
        // "a"}.
        Map<String, String> queryTags = new HashMap<>();
        for (String tag : requested.metricName().getTags()) {
            String value = labels.get(METRICS_SERVICE_TAGS_TO_PROMETHEUS_LABELS.getOrDefault(tag, tag));
            if (value != null && !PrometheusMetricDescriptorSupplier.HOSTNAME.equals(tag)) {
                queryTags.put(tag, value);
            }
        }
        // Keeps the requested aggregate function, so the result has the same name and function
        // pair as the request and falls into the same wildcard group in MetricsCache.
        return MetricDescriptor.newBuilder()
                .withQueryTags(queryTags)
                .withAggregationFunction(requested.aggrFunction())
                .build(requested.metricName());
    }
}
