/*
 * Compares float operands by parsing each operand's string form with Float.parseFloat.
 */
package com.welridor.smm.kafka.alerts.util.type;

class FloatTypeHandler extends TypeHandler {
    @Override
    public Type getType() {
        return Type.FLOAT;
    }

    @Override
    public boolean validate(final Object obj) {
        // Out-of-range input still validates: "1e40" parses to Infinity instead of throwing.
        try {
            Float.parseFloat(obj.toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected boolean isEquals(final Object left, final Object right) {
        // Parsing rounds to float, so "16777217" and "16777216" both become 16777216 and compare
        // equal.
        return Float.parseFloat(left.toString()) == Float.parseFloat(right.toString());
    }

    @Override
    protected boolean isLessThan(final Object left, final Object right) {
        return Float.parseFloat(left.toString()) < Float.parseFloat(right.toString());
    }

    @Override
    protected boolean isGreaterThan(final Object left, final Object right) {
        return Float.parseFloat(left.toString()) > Float.parseFloat(right.toString());
    }
}
