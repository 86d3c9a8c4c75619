/*
 * Builds one JSON-serializable snapshot per Kafka Connect worker host from time-series metrics
 * that MetricsService fetches for a TimeSpan. from() reads the connector count metric and collects
 * the distinct "hostname" query tag values of its descriptors. For each host it calls
 * initializeMetrics, which resolves the host's IP address and fills every series field through
 * latest(), picking the series whose descriptor carries that hostname tag. Connector count is
 * queried once to find hosts and again for each host; every other metric is queried once per host.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.services.metric.MetricDescriptor;
import com.welridor.smm.kafka.services.metric.MetricTsToDataSortedMap;
import com.welridor.smm.kafka.services.metric.MetricsService;
import com.welridor.smm.kafka.services.metric.TimeSpan;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ConnectWorkerMetrics {

    /**
     * Holds the hostname query tag value this instance was built for, copied as is from a metric
     * descriptor.
     */
    @JsonProperty
    private String hostName;

    /**
     * Filled by a DNS lookup of hostName when the instance is built, not read from any metric.
     */
    @JsonProperty
    private String ipAddress;

    /**
     * Uptime holds Double values and workerRebalancing holds Short values; every other series
     * holds Long values.
     */
    @JsonProperty
    private Map<Long, Double> uptime;

    @JsonProperty
    private Map<Long, Long> taskCount;

    @JsonProperty
    private Map<Long, Long> connectorCount;

    @JsonProperty
    private Map<Long, Long> connectorStartupAttemptsTotal;

    @JsonProperty
    private Map<Long, Long> connectorStartupFailureTotal;

    @JsonProperty
    private Map<Long, Long> taskStartupAttemptsTotal;

    @JsonProperty
    private Map<Long, Long> taskStartupSuccessTotal;

    @JsonProperty
    private Map<Long, Long> taskStartupFailureTotal;

    @JsonProperty
    private Map<Long, Long> workerCompletedRebalancesTotal;

    @JsonProperty
    private Map<Long, Long> workerRebalanceAvgTimeMs;

    @JsonProperty
    private Map<Long, Long> workerRebalanceMaxTimeMs;

    @JsonProperty
    private Map<Long, Long> workerEpoch;

    @JsonProperty
    private Map<Long, Short> workerRebalancing;

    @JsonProperty
    private Map<Long, Long> workerTimeSinceLastRebalanceMs;

    /**
     * Accessors return the stored map itself; a series is null when no descriptor of that metric
     * matched the host.
     */
    public String hostName() {
        return hostName;
    }

    public String ipAddress() {
        return ipAddress;
    }

    public Map<Long, Long> taskCount() {
        return taskCount;
    }

    public Map<Long, Long> connectorCount() {
        return connectorCount;
    }

    public Map<Long, Long> connectorStartupAttemptsTotal() {
        return connectorStartupAttemptsTotal;
    }

    public Map<Long, Long> connectorStartupFailureTotal() {
        return connectorStartupFailureTotal;
    }

    public Map<Long, Long> taskStartupAttemptsTotal() {
        return taskStartupAttemptsTotal;
    }

    public Map<Long, Long> taskStartupSuccessTotal() {
        return taskStartupSuccessTotal;
    }

    public Map<Long, Long> taskStartupFailureTotal() {
        return taskStartupFailureTotal;
    }

    public Map<Long, Long> workerCompletedRebalancesTotal() {
        return workerCompletedRebalancesTotal;
    }

    public Map<Long, Long> workerRebalanceAvgTimeMs() {
        return workerRebalanceAvgTimeMs;
    }

    public Map<Long, Long> workerRebalanceMaxTimeMs() {
        return workerRebalanceMaxTimeMs;
    }

    public Map<Long, Long> workerEpoch() {
        return workerEpoch;
    }

    public Map<Long, Short> workerRebalancing() {
        return workerRebalancing;
    }

    public Map<Long, Long> workerTimeSinceLastRebalanceMs() {
        return workerTimeSinceLastRebalanceMs;
    }

    public Map<Long, Double> uptime() {
        return uptime;
    }

    /**
     * Setters store the given reference as is; initializeMetrics uses them to fill a fresh
     * instance.
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setUptime(Map<Long, Double> uptime) {
        this.uptime = uptime;
    }

    public void setTaskCount(Map<Long, Long> taskCount) {
        this.taskCount = taskCount;
    }

    public void setConnectorCount(Map<Long, Long> connectorCount) {
        this.connectorCount = connectorCount;
    }

    public void setConnectorStartupAttemptsTotal(Map<Long, Long> connectorStartupAttemptsTotal) {
        this.connectorStartupAttemptsTotal = connectorStartupAttemptsTotal;
    }

    public void setConnectorStartupFailureTotal(Map<Long, Long> connectorStartupFailureTotal) {
        this.connectorStartupFailureTotal = connectorStartupFailureTotal;
    }

    public void setTaskStartupAttemptsTotal(Map<Long, Long> taskStartupAttemptsTotal) {
        this.taskStartupAttemptsTotal = taskStartupAttemptsTotal;
    }

    public void setTaskStartupSuccessTotal(Map<Long, Long> taskStartupSuccessTotal) {
        this.taskStartupSuccessTotal = taskStartupSuccessTotal;
    }

    public void setTaskStartupFailureTotal(Map<Long, Long> taskStartupFailureTotal) {
        this.taskStartupFailureTotal = taskStartupFailureTotal;
    }

    public void setWorkerCompletedRebalancesTotal(
        Map<Long, Long> workerCompletedRebalancesTotal
    ) {
        this.workerCompletedRebalancesTotal = workerCompletedRebalancesTotal;
    }

    public void setWorkerRebalanceAvgTimeMs(Map<Long, Long> workerRebalanceAvgTimeMs) {
        this.workerRebalanceAvgTimeMs = workerRebalanceAvgTimeMs;
    }

    public void setWorkerRebalanceMaxTimeMs(Map<Long, Long> workerRebalanceMaxTimeMs) {
        this.workerRebalanceMaxTimeMs = workerRebalanceMaxTimeMs;
    }

    public void setWorkerEpoch(Map<Long, Long> workerEpoch) {
        this.workerEpoch = workerEpoch;
    }

    public void setWorkerRebalancing(Map<Long, Short> workerRebalancing) {
        this.workerRebalancing = workerRebalancing;
    }

    public void setWorkerTimeSinceLastRebalanceMs(Map<Long, Long> workerTimeSinceLastRebalanceMs) {
        this.workerTimeSinceLastRebalanceMs = workerTimeSinceLastRebalanceMs;
    }

    /**
     * Resolves the name through InetAddress and returns the textual address. An unresolvable host
     * becomes an IllegalStateException, which propagates out of from() and fails the whole list,
     * not just this host.
     */
    private static String getIpAddress(String hostName) {
        try {
            return InetAddress.getByName(hostName).getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each metric is fetched from the service for the whole time span and then narrowed to this
     * host's series by latest(). The IP lookup runs before any metric query, so a DNS failure
     * stops the build before the service is called for this host.
     */
    private static ConnectWorkerMetrics initializeMetrics(MetricsService service, TimeSpan timeSpan,
        String hostName) {
        ConnectWorkerMetrics metrics = new ConnectWorkerMetrics();
        metrics.setHostName(hostName);
        metrics.setIpAddress(getIpAddress(hostName));
        metrics.setUptime(latest(service.getWorkerUptime(timeSpan), hostName));
        // Connector count is fetched here again even though from() already fetched it, so every
        // host issues its own query.
        metrics.setConnectorCount(latest(service.getConnectorCount(timeSpan), hostName));
        metrics.setConnectorStartupAttemptsTotal(
            latest(service.getConnectorStartupAttemptsTotal(timeSpan), hostName));
        metrics.setConnectorStartupFailureTotal(
            latest(service.getConnectorStartupFailureTotal(timeSpan), hostName));
        metrics.setTaskCount(latest(service.getConnectTaskCount(timeSpan), hostName));
        metrics.setTaskStartupAttemptsTotal(
            latest(service.getConnectTaskStartupAttemptsTotal(timeSpan), hostName));
        metrics.setTaskStartupFailureTotal(
            latest(service.getConnectTaskStartupFailureTotal(timeSpan), hostName));
        metrics.setTaskStartupSuccessTotal(
            latest(service.getConnectTaskStartupSuccessTotal(timeSpan), hostName));
        metrics.setWorkerCompletedRebalancesTotal(
            latest(service.getWorkerCompletedRebalancesTotal(timeSpan), hostName));
        metrics.setWorkerRebalanceAvgTimeMs(
            latest(service.getWorkerRebalanceAvgTimeMs(timeSpan), hostName));
        metrics.setWorkerRebalanceMaxTimeMs(
            latest(service.getWorkerRebalanceMaxTimeMs(timeSpan), hostName));
        metrics.setWorkerEpoch(latest(service.getWorkerEpoch(timeSpan), hostName));
        metrics.setWorkerRebalancing(latest(service.getWorkerRebalancing(timeSpan), hostName));
        metrics.setWorkerTimeSinceLastRebalanceMs(
            latest(service.getWorkerTimeSinceLastRebalanceMs(timeSpan), hostName));
        return metrics;
    }

    /**
     * An empty connector count result gives an empty list. A host is listed only if it reports
     * connector count, and the list order follows set iteration, so callers should not rely on it.
     */
    public static List<ConnectWorkerMetrics> from(final TimeSpan timeSpan,
        final MetricsService metricsService) {
        // Lets pick a metric and identify all distinct host names from available hostname
        // tags.
        final Map<MetricDescriptor, MetricTsToDataSortedMap<Long>> connectorCount =
            metricsService.getConnectorCount(timeSpan);
        // Collecting into a Set removes duplicates: descriptors tagged host-a, host-a and host-b
        // give two hosts and so two snapshots.
        final Set<String> hostNames = connectorCount.keySet().stream()
            .map(ConnectWorkerMetrics::extractHostName).collect(Collectors.toSet());

        return hostNames.stream()
            .map(hostName -> initializeMetrics(metricsService, timeSpan, hostName))
            .collect(Collectors.toList());
    }

    /**
     * Reads only the "hostname" key of the descriptor's query tags; other tags play no part in
     * matching.
     */
    private static String extractHostName(MetricDescriptor descriptor) {
        return descriptor.queryTags().get("hostname");
    }

    /**
     * Returns the whole series of a descriptor whose hostname tag equals hostName, or null if none
     * does. The series comes back as the service's own map object, typed as a Map with Long keys.
     * When several descriptors share the host, findAny returns one of them and the rest are
     * dropped.
     */
    private static <T> Map<Long, T> latest(Map<MetricDescriptor, MetricTsToDataSortedMap<T>> metrics,
        String hostName
    ) {
        return metrics.entrySet()
            .stream().filter(x -> extractHostName(x.getKey()).equals(hostName))
            .map(Map.Entry::getValue).findAny().orElse(null);
    }

}
