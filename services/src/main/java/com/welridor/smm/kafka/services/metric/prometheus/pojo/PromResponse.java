package com.welridor.smm.kafka.services.metric.prometheus.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * Answer of Prometheus' {@code GET /api/v1/query} and {@code /api/v1/query_range}: a vector (one {@code value} per
 * series) or a matrix ({@code values}), each point {@code [seconds, "value"]}.
 */
@lombok.Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PromResponse {

    /**
     * Prometheus sets this to "success" or "error"; data may be absent on errors.
     */
    private String status;
    private Data data;

    @lombok.Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        private String resultType;
        private List<Result> result;
    }

    @lombok.Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result {
        private Map<String, String> metric;
        /**
         * Vector point as [seconds, "value"]; the sample value arrives as a JSON string and must
         * be parsed by the caller.
         */
        private List<Object> value;
        /**
         * Matrix series: a list of such [seconds, "value"] pairs.
         */
        private List<List<Object>> values;
    }
}
