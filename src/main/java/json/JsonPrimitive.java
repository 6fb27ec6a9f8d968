/*
 * Immutable JSON scalar holding a Boolean, Number or String. The getAs methods convert between
 * these forms on demand, parsing strings when a number or boolean is asked for, and equals and
 * hashCode treat numbers by value rather than by boxed type.
 */
package json;

import internal.LazilyParsedNumber;
import internal.Preconditions;

import java.math.BigInteger;

public final class JsonPrimitive extends JsonElement {
    private final Object value;

    public JsonPrimitive(Boolean bool) {
        this.value = Preconditions.checkNotNull(bool);
    }

    public JsonPrimitive(Number number) {
        this.value = Preconditions.checkNotNull(number);
    }

    public JsonPrimitive(String string) {
        this.value = Preconditions.checkNotNull(string);
    }

    /**
     * True only for whole-number boxed types; Float, Double and BigDecimal, as well as strings,
     * count as non-integral.
     */
    private static boolean isIntegral(JsonPrimitive jsonPrimitive) {
        Object obj = jsonPrimitive.value;
        if (!(obj instanceof Number)) {
            return false;
        }
        Number number = (Number) obj;
        return (number instanceof BigInteger) || (number instanceof Long) || (number instanceof Integer) || (number instanceof Short) || (number instanceof Byte);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && JsonPrimitive.class == obj.getClass()) {
            JsonPrimitive jsonPrimitive = (JsonPrimitive) obj;
            if (this.value == null) {
                return jsonPrimitive.value == null;
            } else if (isIntegral(this) && isIntegral(jsonPrimitive)) {
                // Integral values compare as longs, so Integer 5 equals Long 5L.
                return getAsNumber().longValue() == jsonPrimitive.getAsNumber().longValue();
            } else {
                if (!(this.value instanceof Number) || !(jsonPrimitive.value instanceof Number)) {
                    return this.value.equals(jsonPrimitive.value);
                }
                // Mixed or floating numbers compare as doubles: Integer 1 against Double 1.0 fails
                // the both-integral test and lands here, where 1.0 == 1.0 makes them equal.
                double doubleValue = getAsNumber().doubleValue();
                double doubleValue2 = jsonPrimitive.getAsNumber().doubleValue();
                // Two NaN values count as equal.
                return doubleValue == doubleValue2 || (Double.isNaN(doubleValue) && Double.isNaN(doubleValue2));
            }
        }
        return false;
    }

    @Override
    public String getAsString() {
        if (isNumber()) {
            return getAsNumber().toString();
        }
        if (isBoolean()) {
            return ((Boolean) this.value).toString();
        }
        return (String) this.value;
    }

    @Override
    public int hashCode() {
        long longValue;
        if (this.value == null) {
            return 31;
        }
        // Integral values hash their long value, so Integer 5 and Long 5L both give 5 after the
        // high and low 32 bits are folded together.
        if (isIntegral(this)) {
            longValue = getAsNumber().longValue();
        } else {
            if (!(this.value instanceof Number)) {
                return this.value.hashCode();
            }
            longValue = Double.doubleToLongBits(getAsNumber().doubleValue());
        }
        return (int) ((longValue >>> 32) ^ longValue);
    }

    public boolean isBoolean() {
        return this.value instanceof Boolean;
    }

    public boolean isNumber() {
        return this.value instanceof Number;
    }

    public boolean isString() {
        return this.value instanceof String;
    }

    public boolean getAsBoolean() {
        if (isBoolean()) {
            return (Boolean) this.value;
        }
        // Non-boolean values are parsed: only text equal to "true", ignoring case, gives true, so
        // the number 1 reads as false.
        return Boolean.parseBoolean(getAsString());
    }

    public double getAsDouble() {
        return isNumber() ? getAsNumber().doubleValue() : Double.parseDouble(getAsString());
    }

    public int getAsInt() {
        // A number is truncated by intValue (3.7 gives 3), while a string goes through
        // Integer.parseInt, so "3.7" throws NumberFormatException.
        return isNumber() ? getAsNumber().intValue() : Integer.parseInt(getAsString());
    }

    public long getAsLong() {
        return isNumber() ? getAsNumber().longValue() : Long.parseLong(getAsString());
    }

    public Number getAsNumber() {
        // A string value is returned wrapped in LazilyParsedNumber. So isNumber stays false while
        // getAsNumber still returns a Number.
        return this.value instanceof String ? new LazilyParsedNumber((String) this.value) : (Number) this.value;
    }
}
