/*
 * Compares double operands by parsing each operand's string form, so numbers and numeric strings
 * can be mixed.
 */
package com.welridor.smm.kafka.alerts.util.type;

class DoubleTypeHandler extends TypeHandler {
    @Override
    public Type getType() {
        return Type.DOUBLE;
    }

    @Override
    public boolean validate(final Object obj) {
        // Valid means Double.parseDouble accepts the string form, which also admits values such as
        // NaN and Infinity.
        try {
            Double.parseDouble(obj.toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected boolean isEquals(final Object left, final Object right) {
        // Equality uses ==, so NaN never equals itself, while 1 and "1.0" both parse to 1.0 and
        // are equal.
        return Double.parseDouble(left.toString()) == Double.parseDouble(right.toString());
    }

    @Override
    protected boolean isLessThan(final Object left, final Object right) {
        return Double.parseDouble(left.toString()) < Double.parseDouble(right.toString());
    }

    @Override
    protected boolean isGreaterThan(final Object left, final Object right) {
        return Double.parseDouble(left.toString()) > Double.parseDouble(right.toString());
    }
}
