/*
 * Lists the operand types that a type handler can be registered for.
 */
package com.welridor.smm.kafka.alerts.util.type;

public enum Type {
    BOOLEAN,
    SHORT,
    INTEGER,
    FLOAT,
    DOUBLE,
    LONG,
    STRING,
    ENUM
}
