/*
 * Compares long integer operands by parsing each operand's string form with Long.parseLong.
 */
package com.welridor.smm.kafka.alerts.util.type;

class LongTypeHandler extends TypeHandler {
    @Override
    public Type getType() {
        return Type.LONG;
    }

    @Override
    public boolean validate(final Object obj) {
        // Only decimal integers within the long range validate, so "1.0" and "9223372036854775808"
        // both fail.
        try {
            Long.parseLong(obj.toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected boolean isEquals(final Object left, final Object right) {
        // An operand that is not a valid long throws NumberFormatException here instead of
        // yielding false.
        return Long.parseLong(left.toString()) == Long.parseLong(right.toString());
    }

    @Override
    protected boolean isLessThan(final Object left, final Object right) {
        return Long.parseLong(left.toString()) < Long.parseLong(right.toString());
    }

    @Override
    protected boolean isGreaterThan(final Object left, final Object right) {
        return Long.parseLong(left.toString()) > Long.parseLong(right.toString());
    }
}
