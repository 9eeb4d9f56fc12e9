/*
 * Wraps one JSON scalar, a Boolean, Number or String, set at construction and never null. The
 * getters convert between kinds: numeric getters parse strings, getAsString renders numbers and
 * booleans, and getAsBoolean treats any string other than true, ignoring case, as false. equals
 * and hashCode compare integral numbers by long value and other numbers by double value, so
 * matching values of different Number types compare equal.
 */
package json;

import java.math.BigInteger;
import java.util.Objects;

import com.google.gson.JsonElement;
import com.google.gson.internal.LazilyParsedNumber;

public final class JsonPrimitive extends JsonElement {

    /**
     * Only these five types count as integral; floating types and any other Number,
     * LazilyParsedNumber included, are compared as doubles.
     */
    private static boolean isIntegral(JsonPrimitive primitive) {
        if (primitive.value instanceof Number) {
            Number number = (Number) primitive.value;
            return number instanceof BigInteger
                    || number instanceof Long || number instanceof Integer
                    || number instanceof Short || number instanceof Byte;
        }
        return false;
    }

    @Override
    public int getAsInt() {
        // A string is parsed strictly, so "3.0" throws NumberFormatException here, while a Double
        // 3.7 is truncated to 3.
        return isNumber() ? getAsNumber().intValue() : Integer.parseInt(getAsString());
    }

    private final Object value;

    public JsonPrimitive(Boolean bool) {
        value = Objects.requireNonNull(bool);
    }

    public JsonPrimitive(Number number) {
        value = Objects.requireNonNull(number);
    }

    public JsonPrimitive(String string) {
        value = Objects.requireNonNull(string);
    }

    @Override
    public JsonPrimitive deepCopy() {
        // Returns the same object, since the wrapped value cannot change.
        return this;
    }

    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    public boolean isNumber() {
        return value instanceof Number;
    }

    public boolean isString() {
        return value instanceof String;
    }

    public boolean getAsBoolean() {
        // Example: "TRUE" gives true, while "yes" gives false.
        return isBoolean() ? (boolean) value : Boolean.parseBoolean(this.getAsString());
    }

    public Number getAsNumber() {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            // The string is wrapped lazily, so an unparseable one fails only when a value is read
            // from the result.
            return new LazilyParsedNumber((String) value);
        }
        throw new UnsupportedOperationException("Primitive is neither a number nor a string");
    }

    public double getAsDouble() {
        return isNumber() ? getAsNumber().doubleValue() : Double.parseDouble(getAsString());
    }

    public long getAsLong() {
        return isNumber() ? getAsNumber().longValue() : Long.parseLong(getAsString());
    }

    @Override
    public String getAsString() {
        if (isString())
            return (String) value;
        else if (isNumber())
            return getAsNumber().toString();
        else if (isBoolean())
            return ((Boolean) value).toString();
        else
            throw new AssertionError("Unexpected value type: " + value.getClass());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        else if (obj == null || obj.getClass() != JsonPrimitive.class)
            return false;

        JsonPrimitive other = (JsonPrimitive) obj;

        if (this.value == null) {
            return other.value == null;
        } else if (isIntegral(this) && isIntegral(other)) {
            return this.getAsNumber().longValue() == other.getAsNumber().longValue();
        } else if (value instanceof Number && other.value instanceof Number) {
            double a = this.getAsNumber().doubleValue();
            double b = other.getAsNumber().doubleValue();
            // NaN counts as equal to NaN here, unlike with ==.
            return a == b || (Double.isNaN(a) && Double.isNaN(b));
        } else {
            return value.equals(other.value);
        }
    }

    @Override
    public int hashCode() {
        if (value == null)
            return 31;

        if (isIntegral(this)) {
            long l = getAsNumber().longValue();
            // Folds the 64-bit value into an int the way Long.hashCode does, so Integer 5 and Long
            // 5 hash alike.
            return (int) (l ^ (l >>> 32));
        } else if (value instanceof Number) {
            long l = Double.doubleToLongBits(getAsNumber().doubleValue());
            return (int) (l ^ (l >>> 32));
        }
        return value.hashCode();
    }
}
