/*
 * Treats values as ints by parsing their toString(): validate reports whether parsing succeeds,
 * and each comparison parses both sides again on every call.
 */
package com.welridor.smm.kafka.alerts.util.type;

class IntegerTypeHandler extends TypeHandler {
    @Override
    public Type getType() {
        return Type.INTEGER;
    }

    @Override
    public boolean validate(final Object obj) {
        try {
            // Decimals such as "1.5" and values outside the int range such as "3000000000" fail; a
            // null obj throws NullPointerException rather than returning false.
            Integer.parseInt(obj.toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected boolean isEquals(final Object left, final Object right) {
        // Comparison is numeric, so "007" equals "7"; an unparsable side throws
        // NumberFormatException.
        return Integer.parseInt(left.toString()) == Integer.parseInt(right.toString());
    }

    @Override
    protected boolean isLessThan(final Object left, final Object right) {
        return Integer.parseInt(left.toString()) < Integer.parseInt(right.toString());
    }

    @Override
    protected boolean isGreaterThan(final Object left, final Object right) {
        return Integer.parseInt(left.toString()) > Integer.parseInt(right.toString());
    }
}
