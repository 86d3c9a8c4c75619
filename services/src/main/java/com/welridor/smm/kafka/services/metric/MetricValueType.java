package com.welridor.smm.kafka.services.metric;

/**
 * Type of the values of a metric: the fetched values (doubles) are converted to it.
 */
public enum MetricValueType {
    SHORT,
    INT,
    FLOAT,
    LONG,
    DOUBLE;

    /**
     * A null value stays null, so gaps in the fetched series survive the conversion.
     */
    public Number convert(Double value) {
        if (value == null) {
            return null;
        }
        // Narrowing truncates toward zero: 2.9 gives INT 2 and -2.9 gives -2. DOUBLE returns the
        // value unchanged.
        switch (this) {
            case SHORT:
                return value.shortValue();
            case INT:
                return value.intValue();
            case FLOAT:
                return value.floatValue();
            case LONG:
                return value.longValue();
            default:
                return value;
        }
    }
}
