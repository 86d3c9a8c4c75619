package com.welridor.smm.kafka.services.metric.cm;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.welridor.smm.kafka.common.config.KafkaMetricsConfig;
import com.welridor.smm.kafka.services.management.cm.KafkaClusterInfoService;
import com.welridor.smm.kafka.services.management.dtos.BrokerNode;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricDescriptorSupplier;
import com.welridor.smm.kafka.services.metric.MetricTimeSpanController;
import com.welridor.smm.kafka.services.metric.MetricTsToDataSortedMap;
import com.welridor.smm.kafka.services.metric.MetricUtils;
import com.welridor.smm.kafka.services.metric.MetricsEmitter;
import com.welridor.smm.kafka.services.metric.MetricsFetcher;
import com.welridor.smm.kafka.services.metric.MetricsService;
import com.welridor.smm.kafka.services.metric.MetricsStoreApiClient;
import com.welridor.smm.kafka.services.metric.TimeSpan;
import com.welridor.smm.kafka.services.metric.cm.pojo.TimeSeriesRequest;
import com.welridor.smm.kafka.services.metric.cm.pojo.TimeSeriesResponse;
import com.welridor.smm.kafka.services.metric.dtos.AggrTopicMetrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClouderaManager implementation for fetching metrics
 */

public class CMMetricsFetcher implements MetricsFetcher {

    private static final Logger LOG = LoggerFactory.getLogger(CMMetricsFetcher.class);

    private static final String DESCRIPTORS_MESSAGE = "metricDescriptors must not be empty!";

    private static final Map<String, String> METRICS_SERVICE_TAGS_TO_CM_ATTRIBUTES = ImmutableMap.<String, String>builder()
            // Kafka metrics
            .put("topic", "kafkaTopicName")
            .put("partition", "kafkaPartitionId")
            .put("clientId", "kafkaClientId")
            .put("group", "kafkaConsumerGroup")
            .put("hostname", "hostname")
            .put("logicalPartition", "logicalPartition")
            .put("serviceName", "serviceName")
            // Kafka Connect metrics
            .put("connectorName", "kafkaConnectConnectorName")
            .put("connectorTaskId", "kafkaConnectConnectorTaskId")
            // Metrics service tags shared between Kafka and Kafka Connect metrics
            .put("roleType", "roleType")
            .build();

    private final MetricTimeSpanController metricTimeSpanController = new CMMetricTimeSpanController();

    private final MetricsStoreApiClient metricsStoreApiClient;

    private final MetricsEmitter metricsEmitter;

    private final String serviceName;

    /**
     * This is set only by configure(). Until then it is false, and descriptors sharing the same
     * query tags are sent in one request.
     */
    private boolean requestMetricsSeparately;

    public CMMetricsFetcher(MetricsStoreApiClient metricsStoreApiClient, MetricsEmitter metricsEmitter, KafkaClusterInfoService cmKafkaInfoService) {
        this.metricsStoreApiClient = metricsStoreApiClient;
        this.metricsEmitter = metricsEmitter;
        this.serviceName = cmKafkaInfoService.getServiceName();
    }

    @Override
    public Map<MetricDescriptor, Map<Long, Double>> getBrokerMetrics(@NonNull BrokerNode brokerNode,
                                                                     @NonNull TimeSpan timeSpan,
                                                                     @NonNull Collection<MetricDescriptor> metricDescriptors) {

        // Only an empty collection is rejected here. A collection holding just the dummy
        // descriptor passes this check, is filtered down to nothing, and ends in a query that
        // returns an empty map.
        Preconditions.checkArgument(!metricDescriptors.isEmpty(), DESCRIPTORS_MESSAGE);

        Collection<MetricDescriptor> queryableMetrics = filterQueryableMetricDescriptors(metricDescriptors)
                .stream()
                .map(MetricDescriptor::copy).collect(Collectors.toList());
        // The hostname tag goes on the copies made above, so every query for this broker is
        // filtered by its host while the caller's collection stays as passed in.
        queryableMetrics.forEach(md -> md.queryTags().put("hostname", String.valueOf(brokerNode.host())));

        return queryMetrics(queryableMetrics, timeSpan);
    }

    @Override
    public Map<MetricDescriptor, Map<Long, Double>> getClusterMetrics(@NonNull TimeSpan timeSpan,
                                                                      @NonNull Collection<MetricDescriptor> metricDescriptors) {

        Preconditions.checkArgument(!metricDescriptors.isEmpty(), DESCRIPTORS_MESSAGE);

        Collection<MetricDescriptor> queryableMetrics = filterQueryableMetricDescriptors(metricDescriptors);

        return queryMetrics(queryableMetrics, timeSpan);
    }

    @Override
    public Map<MetricDescriptor, Map<Long, Double>> getHostMetrics(@NonNull BrokerNode brokerNode,
                                                                   @NonNull TimeSpan timeSpan,
                                                                   @NonNull Collection<MetricDescriptor> metricDescriptors) {
        Preconditions.checkArgument(!metricDescriptors.isEmpty(), DESCRIPTORS_MESSAGE);

        // Host metrics come from the same per-broker query, filtered by the broker's hostname.
        return getBrokerMetrics(brokerNode, timeSpan, metricDescriptors);
    }

    @Override
    public MetricDescriptorSupplier getMetricDescriptorSupplier() {
        return new CMMetricDescriptorSupplier(this.serviceName);
    }

    @Override
    public boolean emitMetrics(Map<MetricDescriptor, Long> metrics) throws Exception {
        return metricsEmitter.emitMetrics(metrics);
    }

    @Override
    public boolean supportsBatchMetricsRequest() {
        return true;
    }

    /**
     * Adjusts the messages in, bytes in and bytes out sums of a topic for time spans whose timestamps are cached:
     * each sum is replaced by the max of itself and the latest sums queried for all lower time periods.
     */
    @Override
    public void adjustTopicOverviewMetrics(MetricsService metricsService,
                                           AggrTopicMetrics aggrTopicMetric,
                                           TimeSpan timeSpan,
                                           String topic) {

        // Only time spans with cached timestamps are adjusted
        if(!getMetricTimeSpanController().isTimeStampCached(timeSpan)) {
            return;
        }
        // A single-topic collection makes every lower-period sum cover just this topic.
        final Collection<String> singletonTopicCollection  = Collections.singleton(topic);
        final Long maxMessagesInSum = getMaxSumAmongLowerTimePeriods(
                aggrTopicMetric.getMessagesIn(),
                timeSpan,
                ts -> metricsService.getTopicMessagesInSum(ts, singletonTopicCollection));

        final Long maxBytesInSum = getMaxSumAmongLowerTimePeriods(
                aggrTopicMetric.getBytesIn(),
                timeSpan,
                ts -> metricsService.getTopicBytesInSum(ts, singletonTopicCollection));

        final Long maxBytesOutSum = getMaxSumAmongLowerTimePeriods(
                aggrTopicMetric.getBytesOut(),
                timeSpan,
                ts -> metricsService.getTopicBytesOutSum(ts, singletonTopicCollection));

        // The setters run only after all three sums are computed, so each lookup sees the original
        // values.
        aggrTopicMetric.setMessagesIn(maxMessagesInSum);
        aggrTopicMetric.setBytesIn(maxBytesInSum);
        aggrTopicMetric.setBytesOut(maxBytesOutSum);
    }
    /**
     * Returns the max of the given value and the latest values fetched for every time period lower than
     * the time period of the given time span.
     */
    private Long getMaxSumAmongLowerTimePeriods(Long maxValue,
                                                TimeSpan timeSpan,
                                                Function<TimeSpan, Map<MetricDescriptor, MetricTsToDataSortedMap<Long>>> getMetrics) {
        // Periods are walked in enum declaration order, stopping at the span's own period. The
        // declaration order therefore decides which periods count as lower.
        final TimeSpan.TimePeriod[] timePeriods = TimeSpan.TimePeriod.values() ;

        for(TimeSpan.TimePeriod timePeriod : timePeriods) {
            if(timePeriod == timeSpan.timePeriod()) {
                break;
            }

            // A value of zero is used when no series or several series come back, so such a period
            // never raises the max. For example, an input of 500 with lower periods giving 450 and
            // 620 returns 620.
            Long currentValue = 0L;
            final Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> singleEntryMap
                    = getMetrics.apply(new TimeSpan(timePeriod));
            // A single-topic query is expected to yield exactly one series. More than one is only
            // logged and otherwise ignored.
            if(singleEntryMap.size() == 1) {
                final MetricTsToDataSortedMap<Long> metric = singleEntryMap.entrySet().iterator().next().getValue();
                currentValue =  MetricUtils.extractLongMaxTimestampValue(metric);

            }

            if( singleEntryMap.size() > 1) {
                LOG.warn(
                        "{} metrics found for {} period while comparing with time span {} for metric descriptors {}",
                        singleEntryMap.size(),
                        timePeriod,
                        timeSpan,
                        singleEntryMap.keySet()
                );
            }

            if(currentValue > maxValue) {
                maxValue = currentValue;
            }
        }

        return maxValue;
    }

    @Override
    public MetricTimeSpanController getMetricTimeSpanController() {
        return metricTimeSpanController;
    }

    public void configure(Map<String, ?> conf) {
        this.requestMetricsSeparately = KafkaMetricsConfig.requestMetricsSeparately(conf);
    }

    @Override
    public void close() throws Exception {
    }

    /**
     * Does the main logic to query metrics from CM
     * Order of logic:
     * + first group the requested metrics with the same query tags together (or one group per metric if
     *   metrics are requested separately)
     * + then for every group of metrics do one CM query and fetch the data
     * + then parse the data of type TimeSeriesResponse to the desired Map<MetricDescriptor, Map<Long, Double>>
     * Note: queries CM in parallel because the metrics of all the groups are queried at once
     *
     * @param metricDescriptors - list of metrics, which should be queried from CM
     * @param timeSpan          - desired time span provided with start and end times
     * @return - metrics with values grouped by metricDescriptor and pairs of (timestamp, metricValue)
     */
    private Map<MetricDescriptor, Map<Long, Double>> queryMetrics(Collection<MetricDescriptor> metricDescriptors,
                                                                  TimeSpan timeSpan) {

        // Check for wildcard topic because cloudera manager does not support querying for
        // specific set of topics and only accepts one topic as a query string parameter value
        // but it also supports wildcard topic
        for (MetricDescriptor metricDescriptor : metricDescriptors) {
            // A "|" in a topic value would mean several topics. CM takes only one value or a
            // wildcard, so this fails before any request is sent.
            String topic = metricDescriptor.queryTags().get("topic");
            if (topic != null && topic.contains("|")) {
                throw new IllegalArgumentException("CMMetricsFetcher does not support querying for multiple " +
                        "topics for one MetricDescriptor! Only wildcards are allowed!");
            }
        }

        Stream<TypedMetricRequest> requestStream;
        // In separate mode each descriptor gets its own request built from its own tags. Otherwise
        // one request covers every descriptor with identical query tags.
        if (this.requestMetricsSeparately) {
            requestStream = metricDescriptors.parallelStream()
                    .map(md -> TypedMetricRequest.buildTypedMetricRequest(md.queryTags(), Collections.singleton(md), timeSpan));
        } else {
            requestStream = MetricUtils
                .groupByQueryTags(metricDescriptors)
                .entrySet()
                .parallelStream()
                .map(e -> TypedMetricRequest.buildTypedMetricRequest(e.getKey(), e.getValue(), timeSpan));
        }

        // the CM query part happens here
        return requestStream.map(this::getMetricsFromCmApi)
                // combine the results in ConcurrentHashMap because the results may be accessed in parallel
                .reduce(new ConcurrentHashMap<>(), (m1, m2) -> {
                    m1.putAll(m2);
                    return m1;
                });
    }

    /**
     * Method "getMetricsFromCmApi" takes a TypedMetricRequest which was created using the queryTags and a list of metricDescriptors
     * and uses the request field of this TypedMetricRequest to do a query to Cloudera manager.
     *
     * @param typedMetricRequest - typedMetricRequest contains the query string for the Cloudera Manager request
     * @return - the metrics which were queried are returned in the format: Map<MetricDescriptor, Map<Long, Double>>
     * + the Map index is the MetricDescriptor and the values are the tsData Map, where tsData is a map of timestamps and data
     */
    private Map<MetricDescriptor, Map<Long, Double>> getMetricsFromCmApi(TypedMetricRequest typedMetricRequest) {

        // A null request gives an empty result instead of a query.
        if (typedMetricRequest == null) {
            return new HashMap<>();
        }

        // CM Request part
        long beginTimeMs = System.currentTimeMillis();
        // This makes one blocking POST to /timeseries per request, run on a parallel stream
        // worker.
        TimeSeriesResponse response = metricsStoreApiClient.apiPost("/timeseries", typedMetricRequest.request, TimeSeriesResponse.class);

        // Match the metricDescriptors of the expected metrics to the ones extracted from the timeSeriesItems
        Map<MetricDescriptor, Map<Long, Double>> targetResult = new HashMap<>();
        Map<MetricDescriptor, Integer> averageCountMap = new HashMap<>();
        response.getItems()
                .stream()
                .flatMap(item -> item.getTimeSeries().stream())
                .forEach(timeSeriesItem -> {
                    // Only series whose metric name matches a requested descriptor are kept.
                    // Unmatched series are logged in extractMetricDescriptor and dropped.
                    MetricDescriptor extractedMetricDescriptor = extractMetricDescriptor(timeSeriesItem.getMetadata(), typedMetricRequest.metricDescriptors);
                    if (extractedMetricDescriptor != null) {
                        Map<Long, Double> metrics = extractMetrics(timeSeriesItem.getData());

                        // This runs before the put below, while targetResult may still hold an
                        // earlier series for the same extracted descriptor. Several series can map
                        // to one descriptor, because its tags come only from the attributes it
                        // names.
                        CMAggregatorUtils.maybeAggregate(
                                metrics,
                                targetResult,
                                extractedMetricDescriptor,
                                averageCountMap
                        );
                        targetResult.put(extractedMetricDescriptor, metrics);
                    }
                });
        // Do post processing for average aggregation function if any
        CMAggregatorUtils.avgPostHandler(targetResult, averageCountMap);

        LOG.debug("Fetched and parsed metrics from CM for timeSpan: {}, params: {}, receivedMetricPoints: {}, time taken: {} ms, queried metricDescriptor(s): {}",
                typedMetricRequest.timeSpan,
                typedMetricRequest.request,
                targetResult.size(),
                (System.currentTimeMillis() - beginTimeMs),
                typedMetricRequest.metricDescriptors);
        LOG.trace("Parsed metrics for timeSpan. timeSpan: {}, metrics: {}", typedMetricRequest.timeSpan, targetResult);

        return targetResult;
    }

    /**
     * Filters the given list of metric descriptors by removing dummy entries.
     * @param metricDescriptors Metric Descriptors supplied.
     * @return Filtered list of metric descriptors.
     */
    private static Collection<MetricDescriptor> filterQueryableMetricDescriptors(Collection<MetricDescriptor> metricDescriptors) {
        // The dummy descriptor is removed by identity, so an equal but separate descriptor
        // instance is kept and queried.
        return metricDescriptors.stream()
                .filter(md -> md != CMMetricDescriptorSupplier.DUMMY_METRIC_DESCRIPTOR)
                .collect(Collectors.toList());
    }

    /**
     * Takes the list of data from TimeSeriesResponse and returns it in the format: Map<Long, Double>, where Long is timestamp and Double is metric value for this timestamp.
     *
     * @param data - list of data from TimeSeriesResponse
     * @return - Map<Long, Double>, where Long is timestamp and Double is metric value for this timestamp
     */
    private Map<Long, Double> extractMetrics(List<TimeSeriesResponse.Data> data) {
        return data.stream()
                .collect(Collectors.toMap(TimeSeriesResponse.Data::getTimestampMsTruncatedToMinutes, TimeSeriesResponse.Data::getValue,
                        (oldValue, value) -> value));
    }

    /**
     * Extracts metric descriptor from a metadata and a list of metricDescriptors and attempts to match them.
     * + First it finds metricDescriptor for the concrete metadata by metricName
     * + Then it converts metrics service query tags to monitoring instance query tags
     * Basically is does this conversion: "metadata.attributes.metricTag" => "metricDescriptor.queryTags.metricTag"
     * and attaches those queryTags to the metricDescriptor to create a new one
     *
     * @param metadata          - used for metricName and query tags
     * @param metricDescriptors - the list is used to find a matching metricDescriptor for the data extracted from metadata
     * @return the metric descriptor extracted from metadata, or null if no metricDescriptor matched
     */
    private MetricDescriptor extractMetricDescriptor(TimeSeriesResponse.Metadata metadata, Collection<MetricDescriptor> metricDescriptors) {
        Optional<MetricDescriptor> metricDescriptorOptional = metricDescriptors
                .stream()
                .filter(md -> md.metricName().getName().equals(metadata.getMetricName()))
                .findFirst();

        if (!metricDescriptorOptional.isPresent()) {
            LOG.error("No metricDescriptor matched for metadata of time series data returned. MetricName of metadata: {}", metadata.getMetricName());
            return null;
        }

        MetricDescriptor metricDescriptor = metricDescriptorOptional.get();
        Map<String, String> attributes = metadata.getAttributes();
        Map<String, String> queryTags = new HashMap<>();

        // Only tags listed on the metric name are copied. A tag with no mapped attribute, or whose
        // attribute is absent, is left out, so the built descriptor may carry fewer tags than
        // requested.
        metricDescriptor
            .metricName()
            .getTags()
            .forEach(tag -> {
                String cmAttribute = METRICS_SERVICE_TAGS_TO_CM_ATTRIBUTES.get(tag);
                if ((cmAttribute != null) && attributes.containsKey(cmAttribute)) {
                    queryTags.put(tag, attributes.get(cmAttribute));
                }
                // Handle category
                if ("category".equals(tag)) {
                    maybeAddCategoryQueryTag(attributes, queryTags);
                }
            });

        // The new descriptor keeps the matched descriptor's name and aggregation function, but its
        // query tags come from the response.
        return MetricDescriptor.newBuilder()
                .withQueryTags(queryTags)
                .withAggregationFunction(metricDescriptor.aggrFunction())
                .build(metricDescriptor.metricName());
    }

    /**
     * Makes sure that that the same category tag value will be inserted in the query tags,
     * so the metric value parsed from metadata will attached to the correct metricDescriptor
     */
    private static void maybeAddCategoryQueryTag(Map<String, ?> attributes, Map<String, String> queryTags) {
        // Only the listed categories are copied verbatim. Any other value leaves the category tag
        // out.
        switch ((String) attributes.get("category")) {

            case "SERVICE":
            case "ROLE":
            case "KAFKA_BROKER_TOPIC":

            case "KAFKA_CONNECT_CONNECTOR_TASK_METRICS":
            case "KAFKA_CONNECT_CONNECTOR_SOURCE_TASK_METRICS":
            case "KAFKA_CONNECT_CONNECTOR_SINK_TASK_METRICS":
            case "KAFKA_CONNECT_CONNECTOR_TASK_ERROR_METRICS":

            // Disk stats
            case "HOST":
            case "DISK":
                queryTags.put("category", (String) attributes.get("category"));
                break;
            default:
        }
    }

    /**
     * Groups metric request to be sent to CM
     */
    public static class TypedMetricRequest {
        private final Collection<MetricDescriptor> metricDescriptors;
        private final TimeSeriesRequest request;
        private final TimeSpan timeSpan;

        public TypedMetricRequest(Collection<MetricDescriptor> metricDescriptors, TimeSeriesRequest request, TimeSpan timeSpan) {
            this.metricDescriptors = metricDescriptors;
            this.request = request;
            this.timeSpan = timeSpan;
        }

        public TimeSeriesRequest getRequest() {
            return request;
        }

        /**
         * The request's start and end come from the time span, and the same span is kept for
         * logging.
         */
        public static TypedMetricRequest buildTypedMetricRequest(Map<String, String> queryTags, Collection<MetricDescriptor> metricDescriptors, TimeSpan timeSpan) {
            return new TypedMetricRequest(
                    metricDescriptors,
                    new TimeSeriesRequest(
                            buildQuery(queryTags, metricDescriptors),
                            timeSpan.startTimeMs(),
                            timeSpan.endTimeMs()
                    ),
                    timeSpan
            );
        }

        /**
         * Builds a CM-specific query string based on queryTags and requested metricDescriptors.
         *
         * @param queryTags         - tags used as filters for the query; tags with value "%" are skipped
         * @param metricDescriptors - supplies the names of the metrics, which should be queried
         * @return the query string, i.e.: "select metric1, metric2 where key1="value1" and key2="value2""
         */
        public static String buildQuery(Map<String, String> queryTags, Collection<MetricDescriptor> metricDescriptors) {
            StringBuilder query = new StringBuilder("select ");
            query.append(metricDescriptors.stream()
                    .map(md -> md.metricName().getName())
                    .collect(Collectors.joining(", ")));

            List<String> whereClause = new ArrayList<>();

            // Build Query filters
            if (queryTags != null && !queryTags.isEmpty()) {
                queryTags.forEach((qtk, qtv) -> {
                    // The value "%" means any value, so the tag adds no filter. For example,
                    // {topic="%", hostname="h1"} with metrics m1 and m2 gives: select m1, m2 where
                    // hostname="h1".
                    if (!"%".equals(qtv)) {
                        // A tag key with no mapping is used as the CM attribute name as it is.
                        whereClause.add(METRICS_SERVICE_TAGS_TO_CM_ATTRIBUTES.getOrDefault(qtk, qtk) + "=" + doubleQuote(qtv));
                    }
                });
            }
            // With no filters left, the query is only the select list, with no where clause.
            if (!whereClause.isEmpty()) {
                query.append(" where ");
                query.append(String.join(" and ", whereClause));
            }
            return query.toString();
        }

        private static String doubleQuote(String str) {
            String quotedStr = "";
            if (!str.isEmpty()) {
                quotedStr = "\"" + str + "\"";
            }
            return quotedStr;
        }
    }

}
