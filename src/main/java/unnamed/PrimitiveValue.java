/*
 * Wraps one boolean, number or string as a tree element and converts it on demand. The numeric
 * getters parse strings, and numberValue wraps a string in a LazyNumber. Characters are stored as
 * one-character strings, and setValue rejects other types through a precondition check. Equality
 * compares integral numbers by their long value and other numbers by their double value, so
 * Integer 1 equals Long 1.
 */
package unnamed;

import java.math.BigInteger;

/**
 * Internal class representing any primitive types.
 */
public final class PrimitiveValue extends TreeElement {
    private static final Class<?>[] primitiveTypes = new Class[]{
            int.class, long.class, short.class, float.class, double.class,
            byte.class, boolean.class, char.class, Integer.class, Long.class, Short.class, Float.class, Double.class,
            Byte.class, Boolean.class, Character.class};

    private Object value;

    public PrimitiveValue(Boolean b) {
        setValue(b);
    }

    public PrimitiveValue(Number n) {
        setValue(n);
    }

    public PrimitiveValue(String s) {
        setValue(s);
    }

    /**
     * Non-boolean values go through stringValue, so a number such as 1 gives false, since only the
     * text "true" in any case parses as true.
     */
    public boolean booleanValue() {
        return isBoolean() ? getBooleanObject() : Boolean.parseBoolean(stringValue());
    }

    /**
     * A string is parsed, so "abc" throws NumberFormatException; a boolean takes the same path and
     * also throws.
     */
    public double doubleValue2() {
        return isNumber() ? numberValue().doubleValue() : Double.parseDouble(stringValue());
    }

    Boolean getBooleanObject() {
        return (Boolean) value;
    }

    /**
     * A string with a fraction such as "1.5" throws here, while a Double 1.5 truncates to 1.
     */
    public int intValue2() {
        return isNumber() ? numberValue().intValue() : Integer.parseInt(stringValue());
    }

    public long longValue2() {
        return isNumber() ? numberValue().longValue() : Long.parseLong(stringValue());
    }

    public String stringValue() {
        if (isNumber()) {
            return numberValue().toString();
        } else if (isBoolean()) {
            return getBooleanObject().toString();
        } else {
            return (String) value;
        }
    }

    /**
     * Strings are wrapped rather than parsed here; a boolean value fails the cast with
     * ClassCastException.
     */
    public Number numberValue() {
        return value instanceof String ? new LazyNumber((String) value) : (Number) value;
    }

    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    public boolean isString() {
        return value instanceof String;
    }

    public boolean isNumber() {
        return value instanceof Number;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final PrimitiveValue other = (PrimitiveValue) obj;
        if (value == null) {
            if (other.value != null) {
                return false;
            }
        } else if (isIntegral(this) && isIntegral(other)) {
            return numberValue().longValue() == other.numberValue().longValue();
        } else if (value instanceof Number && other.value instanceof Number) {
            double d1 = numberValue().doubleValue();
            double d2 = other.numberValue().doubleValue();
            return d1 == d2 || (Double.isNaN(d1) && Double.isNaN(d2));
        } else if (!value.equals(other.value)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        if (value == null) {
            return 31;
        }
        // Integral values hash by their long value and other numbers by their double bits, each
        // folded to 32 bits by xoring the high and low halves, so 5 hashes to 5.
        long value2;
        if (isIntegral(this)) {
            value2 = numberValue().longValue();
        } else if (value instanceof Number) {
            value2 = Double.doubleToLongBits(numberValue().doubleValue());
        } else {
            return value.hashCode();
        }
        return (int) (value2 ^ (value2 >>> 32));
    }

    private static boolean isIntegral(PrimitiveValue obj) {
        Object objValue = obj.value;
        return objValue instanceof Number &&
                (objValue instanceof BigInteger ||
                        objValue instanceof Long ||
                        objValue instanceof Integer ||
                        objValue instanceof Short ||
                        objValue instanceof Byte);
    }

    /**
     * Accepts strings and any runtime class assignable to a listed class; an object's class is
     * never a primitive, so only the wrapper entries can match, and a null value throws at
     * getClass.
     */
    private static boolean isSimpleType(Object value) {
        if (value instanceof String) {
            return true;
        }
        Class<?> raw = value.getClass();
        for (Class<?> type : primitiveTypes) {
            if (type.isAssignableFrom(raw)) {
                return true;
            }
        }
        return false;
    }

    void setValue(Object value) {
        // A char is stored as a one-character string, so it later reads back as a string, never a
        // Character.
        if (value instanceof Character) {
            this.value = String.valueOf(((Character) value).charValue());
        } else {
            // Other types, such as a List, reach the check with false.
            Preconditions.checkArgument(value instanceof Number || isSimpleType(value));
            this.value = value;
        }
    }

}
