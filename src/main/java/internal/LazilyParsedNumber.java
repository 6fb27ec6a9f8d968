/*
 * Holds a number's original text and parses it on each accessor call, so no precision is lost
 * until a caller picks a type.
 */
package internal;

import java.math.BigDecimal;

/** A number kept as its text and parsed only when a value is asked for. */
public final class LazilyParsedNumber extends Number {
    private final String value;

    public LazilyParsedNumber(String value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        // On failure it falls back to BigDecimal: "1.9" gives 1, and past the int range only the
        // low 32 bits remain, so "3000000000" gives -1294967296.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // Text such as "1.0" or "1e2" is not a plain int.
            return new BigDecimal(value).intValue();
        }
    }

    @Override
    public long longValue() {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return new BigDecimal(value).longValue();
        }
    }

    @Override
    public float floatValue() {
        return Float.parseFloat(value);
    }

    @Override
    public double doubleValue() {
        return Double.parseDouble(value);
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares text, so "1" and "1.0" differ though their values match.
        return obj instanceof LazilyParsedNumber && value.equals(((LazilyParsedNumber) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
