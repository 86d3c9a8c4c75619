/*
 * Jackson-serialized view of Kafka Connect connectors, keyed by connector name, where each
 * connector carries its tasks keyed by task id. Core Connector and Task objects are copied into
 * private nested DTOs whose @JsonProperty fields form the JSON output. Unknown properties are
 * ignored when reading.
 */
package com.welridor.smm.kafka.services.connect.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.services.connect.core.Connector;
import com.welridor.smm.kafka.services.connect.core.ConnectorState;
import com.welridor.smm.kafka.services.connect.core.Task;
import com.welridor.smm.kafka.services.connect.core.TaskState;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ConnectorsDTO {

    @JsonProperty
    private Map<String, ConnectorDTO> connectors;

    /**
     * The list must not be null; two connectors with the same name make Collectors.toMap throw
     * IllegalStateException.
     */
    public ConnectorsDTO(List<Connector> connectors) {
        this.connectors = connectors.stream().collect(Collectors.toMap(x -> x.name(),
                x -> new ConnectorDTO(x.name(), x.config(), x.type(), x.state(), x.workerId(),
                        x.tasks())));
    }

    @Override
    public String toString() {
        return "ConnectorsDTO [connectors=" + connectors + "]";
    }

    
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static final class ConnectorDTO {

        @JsonProperty
        private String name;

        @JsonProperty
        private Map<String, ?> config;

        @JsonProperty
        private Map<Integer, TaskDTO> tasks;

        @JsonProperty
        private ConnectorState state;

        @JsonProperty
        private String workerId;

        @JsonProperty
        private String type;

        /**
         * The argument order (type before state) differs from the field order, so callers must
         * pass values positionally as declared here.
         */
        public ConnectorDTO(String name, Map<String, ?> config, String type,
                ConnectorState state, String workerId, List<Task> tasks) {
            this.name = name;
            this.config = config;
            this.state = state;
            this.workerId = workerId;
            this.type = type;
            // Task ids become map keys; duplicate ids throw IllegalStateException, and a null task
            // list throws a NullPointerException.
            this.tasks = tasks.stream().collect(Collectors.toMap(x -> x.id(),
                    x -> new TaskDTO(x.workerId(), x.state(), x.trace())));
        }

        @Override
        public String toString() {
            return "ConnectorDTO [config=" + config + ", name=" + name + ", state=" + state
                    + ", tasks=" + tasks + ", workerId=" + workerId + ", type=" + type + "]";
        }
    }
    
    /**
     * Per-task status: the worker running it, its state, and the trace text reported with it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static final class TaskDTO {

        @JsonProperty
        private String workerId;

        @JsonProperty
        private TaskState state;

        @JsonProperty
        private String trace;

        public TaskDTO(String workerId, TaskState state, String trace) {
            this.workerId = workerId;
            this.state = state;
            this.trace = trace;
        }

        @Override
        public String toString() {
            return "TaskDTO [state=" + state + ", trace=" + trace + ", workerId=" + workerId + "]";
        }
    }

}
