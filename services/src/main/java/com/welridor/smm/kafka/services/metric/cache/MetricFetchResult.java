/*
 * Carries the outcome of a metric fetch: success is one shared instance with no details, and an
 * error holds a message and the exception that caused it.
 */
package com.welridor.smm.kafka.services.metric.cache;

public final class MetricFetchResult {

    private enum State {
        OK, ERROR;
    }

    /**
     * ok() always returns this single instance, so its message and exception are always null.
     */
    private static final MetricFetchResult OK_RESULT = new MetricFetchResult(State.OK);

    private State state;
    private String errorMessage;
    private Exception exception;

    private MetricFetchResult(State state, String errorMessage, Exception e) {
        this.state = state;
        this.errorMessage = errorMessage;
        this.exception = e;
    }

    private MetricFetchResult(State state) {
        this.state = state;
    }

    public static MetricFetchResult ok() {
        return OK_RESULT;
    }

    /**
     * Each error gets a new instance, so its message and exception stay with that one failure.
     */
    public static MetricFetchResult error(String errorMessage, Exception e) {
        return new MetricFetchResult(State.ERROR, errorMessage, e);
    }

    public boolean isOK() {
        return state == State.OK;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Exception getException() {
        return exception;
    }
}
