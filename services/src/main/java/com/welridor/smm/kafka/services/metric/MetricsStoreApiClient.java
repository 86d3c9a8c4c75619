package com.welridor.smm.kafka.services.metric;

import java.util.Map;

/**
 * Client of the REST API of a metrics store.
 */
public interface MetricsStoreApiClient {

    /**
     * GETs the given path with the given query parameters and reads the JSON answer as the given type.
     */
    <T> T apiGet(String path, Map<String, String> params, Class<T> responseType);

    /**
     * POSTs the given body as JSON to the given path and reads the JSON answer as the given type.
     */
    <T> T apiPost(String path, Object body, Class<T> responseType);
}
