/*
 * Handles string operands: only String instances validate, = and != use equals and are
 * case-sensitive, and ordering falls to the base class and throws.
 */
package com.welridor.smm.kafka.alerts.util.type;

class StringTypeHandler extends TypeHandler {
    @Override
    public Type getType() {
        return Type.STRING;
    }

    @Override
    public boolean validate(final Object obj) {
        return obj instanceof String;
    }

    @Override
    protected boolean isEquals(final Object left, final Object right) {
        return left.equals(right);
    }
}
