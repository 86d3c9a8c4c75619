/*
 * Jackson binding of time series answers: items hold series, each with metadata and data points;
 * unknown fields are skipped.
 */
package com.welridor.smm.kafka.services.metric.cm.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

/**
 * Answer of CM's {@code POST /timeseries}.
 */
@lombok.Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeSeriesResponse {

    private List<Item> items;

    @lombok.Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {
        private List<TimeSeries> timeSeries;
    }

    @lombok.Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TimeSeries {
        private Metadata metadata;
        private List<Data> data;
    }

    @lombok.Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Metadata {
        private String metricName;
        private Map<String, String> attributes;
    }

    @lombok.Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        private String timestamp;
        private Double value;
        private String type;

        /**
         * Parses the ISO-8601 instant and drops seconds and fractions, e.g. a point 42.5 s past a
         * minute maps to that minute's start in epoch ms. Instant.parse throws
         * DateTimeParseException for other formats.
         */
        public Long getTimestampMsTruncatedToMinutes() {
            return Instant.parse(timestamp).truncatedTo(ChronoUnit.MINUTES).toEpochMilli();
        }
    }
}
