/*
 * Holds one time-series query with its time window, turning epoch-millisecond bounds into ISO-8601
 * UTC text when the request is built, so every field is fixed from then on.
 */
package com.welridor.smm.kafka.services.metric.cm.pojo;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

public class TimeSeriesRequest {

    /**
     * The rollup is not stored per request and appears only in the text that toString builds.
     */
    public static final String DESIRED_ROLLUP = "RAW";

    private final String query;
    private final String from;
    private final String to;

    public TimeSeriesRequest(String query, long startTimeMs, long endTimeMs) {
        this.query = query;
        // A start of zero or below leaves from null, meaning no lower bound; for example, 1000 ms
        // becomes "1970-01-01T00:00:01Z".
        if(startTimeMs > 0L) {
            this.from = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(startTimeMs));
        }
        else {
            from = null;
        }
        // A non-positive end falls back to the literal "now" rather than null.
        if(endTimeMs > 0L) {
            this.to = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(endTimeMs));
        }
        else {
            to = "now";
        }
    }

    public String getQuery() {
        return query;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /**
     * A null from is printed as 'null' inside the quotes.
     */
    @Override
    public String toString() {
        return "{ desiredRollup: '" + DESIRED_ROLLUP + '\'' +
                ", query: '" + query + '\'' +
                ", from: '" + from + '\'' +
                ", to: '" + to + '\'' +
                '}';
    }
}
