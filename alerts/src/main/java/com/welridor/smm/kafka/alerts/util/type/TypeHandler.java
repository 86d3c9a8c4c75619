/*
 * Base for per-type operand handlers. Each subclass reports its Type, validates operands and
 * supplies equality, and may also supply ordering. handleRelationalOperation maps an operator
 * string onto these primitives.
 */
package com.welridor.smm.kafka.alerts.util.type;

public abstract class TypeHandler {
    public abstract Type getType();

    public abstract boolean validate(final Object obj);

    public boolean handleRelationalOperation(final Object left,
                                             final String operator,
                                             final Object right) {

        // Operators must match exactly, without surrounding spaces; any other string throws
        // IllegalArgumentException.
        switch (operator) {
        case "=":
            return isEquals(left, right);
        case "!=":
            return !isEquals(left, right);
        case ">":
            return isGreaterThan(left, right);
        case "<":
            return isLessThan(left, right);
        case ">=":
            // Because the ordering check runs first, >= and <= throw IllegalStateException for a
            // handler without ordering, even when the operands are equal.
            return isGreaterThan(left, right) || isEquals(left, right);
        case "<=":
            return isLessThan(left, right) || isEquals(left, right);
        default:
            throw new IllegalArgumentException("Invalid operator : '" + operator + "'");
        }
    }

    protected abstract boolean isEquals(final Object left,
                                        final Object right);

    /**
     * By default ordering throws, so < and > work only in handlers that override these methods.
     */
    protected boolean isLessThan(final Object left,
                                 final Object right) {
        throw new IllegalStateException("Can't use '<' with class type : " + getType());
    }

    protected boolean isGreaterThan(final Object left,
                                    final Object right) {
        throw new IllegalStateException("Can't use '>' with class type : " + getType());
    }
}
