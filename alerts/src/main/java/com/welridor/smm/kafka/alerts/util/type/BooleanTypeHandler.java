/*
 * Handles boolean operands, accepting any object whose string form is exactly true or false, so
 * Boolean objects and matching strings both pass.
 */
package com.welridor.smm.kafka.alerts.util.type;

class BooleanTypeHandler extends TypeHandler {

    @Override
    public Type getType() {
        return Type.BOOLEAN;
    }

    @Override
    public boolean validate(final Object obj) {
        String objAsString = obj.toString();
        return objAsString.equals("true") || objAsString.equals("false");
    }

    @Override
    protected boolean isEquals(final Object left, final Object right) {
        String leftAsString = left.toString();
        String rightAsString = right.toString();
        // Operands that fail validation, such as "TRUE", are never equal, so = yields false and !=
        // yields true.
        if (validate(left) && validate(right)) {
            return leftAsString.equals(rightAsString);
        } else {
            return false;
        }
    }
}
