/*
 * Jackson-bound settings for notifier providers: a list of provider class names and an executor
 * thread pool size. The public no-arg constructor serves deserialization; nothing is validated, so
 * either value may be null.
 */
package com.welridor.smm.kafka.notification.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotifierProvidersConfig {
    @JsonProperty("providerClasses")
    private List<String> providerClasses;

    /**
     * Read from the JSON key "executor.thread.pool.size", not from the field name.
     */
    @JsonProperty("executor.thread.pool.size")
    private Integer executorThreadPoolSize;

    public NotifierProvidersConfig() {
    }

    /**
     * Stores the list as given without copying, and providerClasses() returns that same list.
     */
    public NotifierProvidersConfig(List<String> providerClasses, Integer executorThreadPoolSize) {
        this.providerClasses = providerClasses;
        this.executorThreadPoolSize = executorThreadPoolSize;
    }

    public List<String> providerClasses() {
        return providerClasses;
    }

    public Integer executorThreadPoolSize() {
        return executorThreadPoolSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NotifierProvidersConfig that = (NotifierProvidersConfig) o;
        return Objects.equals(providerClasses, that.providerClasses) &&
                Objects.equals(executorThreadPoolSize, that.executorThreadPoolSize);
    }

    @Override
    public int hashCode() {
        return Objects.hash(providerClasses, executorThreadPoolSize);
    }

    @Override
    public String toString() {
        return "NotifierProvidersConfig{" +
                "providerClasses=" + providerClasses +
                ", executorThreadPoolSize=" + executorThreadPoolSize +
                '}';
    }
}
