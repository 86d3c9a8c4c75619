/*
 * Holds six series for a connector task as maps with Long keys and Long values, for JSON exchange
 * through Jackson, with unknown JSON properties ignored on reading. It has no logic of its own:
 * values are set and read back by reference, and nothing in this class fills the maps.
 */
package com.welridor.smm.kafka.services.metric.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ConnectorTaskErrorMetrics {

    /**
     * Every field stays null until its setter runs, and Jackson leaves it null when the JSON lacks
     * the property.
     */
    @JsonProperty
    private Map<Long, Long> connectorTaskLastErrorTimeStamp;

    @JsonProperty
    private Map<Long, Long> connectorTaskTotalRecordFailures;

    @JsonProperty
    private Map<Long, Long> connectorTaskTotalRecordErrors;

    @JsonProperty
    private Map<Long, Long> connectorTaskTotalRecordSkipped;

    @JsonProperty
    private Map<Long, Long> connectorTaskTotalRetries;

    @JsonProperty
    private Map<Long, Long> connectorTaskTotalErrorsLogged;

    /**
     * Accessors return the stored map itself, so changes a caller makes to it are seen through
     * this object as well.
     */
    public Map<Long, Long> connectorTaskLastErrorTimeStamp() {
        return connectorTaskLastErrorTimeStamp;
    }

    public Map<Long, Long> connectorTaskTotalRecordFailures() {
        return connectorTaskTotalRecordFailures;
    }

    public Map<Long, Long> connectorTaskTotalRecordErrors() {
        return connectorTaskTotalRecordErrors;
    }

    public Map<Long, Long> connectorTaskTotalRecordSkipped() {
        return connectorTaskTotalRecordSkipped;
    }

    public Map<Long, Long> connectorTaskTotalRetries() {
        return connectorTaskTotalRetries;
    }

    public Map<Long, Long> connectorTaskTotalErrorsLogged() {
        return connectorTaskTotalErrorsLogged;
    }

    /**
     * Setters keep the given reference without copying; passing null clears the series.
     */
    public void setConnectorTaskLastErrorTimeStamp(
        Map<Long, Long> connectorTaskLastErrorTimeStamp
    ) {
        this.connectorTaskLastErrorTimeStamp = connectorTaskLastErrorTimeStamp;
    }

    public void setConnectorTaskTotalRecordFailures(
        Map<Long, Long> connectorTaskTotalRecordFailures
    ) {
        this.connectorTaskTotalRecordFailures = connectorTaskTotalRecordFailures;
    }

    public void setConnectorTaskTotalRecordErrors(Map<Long, Long> connectorTaskTotalRecordErrors) {
        this.connectorTaskTotalRecordErrors = connectorTaskTotalRecordErrors;
    }

    public void setConnectorTaskTotalRecordSkipped(Map<Long, Long> connectorTaskTotalRecordSkipped) {
        this.connectorTaskTotalRecordSkipped = connectorTaskTotalRecordSkipped;
    }

    public void setConnectorTaskTotalRetries(Map<Long, Long> connectorTaskTotalRetries) {
        this.connectorTaskTotalRetries = connectorTaskTotalRetries;
    }

    public void setConnectorTaskTotalErrorsLogged(Map<Long, Long> connectorTaskTotalErrorsLogged) {
        this.connectorTaskTotalErrorsLogged = connectorTaskTotalErrorsLogged;
    }
}
