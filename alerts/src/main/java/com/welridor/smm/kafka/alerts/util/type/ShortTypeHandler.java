/*
 * Compares short integer operands by parsing each operand's string form with Short.parseShort.
 */
package com.welridor.smm.kafka.alerts.util.type;

class ShortTypeHandler extends TypeHandler {
    @Override
    public Type getType() {
        return Type.SHORT;
    }

    @Override
    public boolean validate(final Object obj) {
        // Values outside -32768 to 32767, such as 40000, fail validation because parseShort
        // rejects them.
        try {
            Short.parseShort(obj.toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected boolean isEquals(final Object left, final Object right) {
        // Each comparison reparses both operands and throws NumberFormatException, instead of
        // returning false, when one is not a valid short.
        return Short.parseShort(left.toString()) == Short.parseShort(right.toString());
    }

    @Override
    protected boolean isLessThan(final Object left, final Object right) {
        return Short.parseShort(left.toString()) < Short.parseShort(right.toString());
    }

    @Override
    protected boolean isGreaterThan(final Object left, final Object right) {
        return Short.parseShort(left.toString()) > Short.parseShort(right.toString());
    }
}
