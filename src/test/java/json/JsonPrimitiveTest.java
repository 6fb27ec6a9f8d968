/*
 * Unit tests of JsonPrimitive's equality, hashing and conversion rules. Numbers compare by value
 * whatever their boxed type, and strings never equal numbers. String values parse into numbers or
 * booleans when asked, and a null string is refused at construction.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JsonPrimitiveTest {

    @Test
    public void numbersCompareByValueAcrossTypes() {
        assertEquals(new JsonPrimitive(1), new JsonPrimitive(1L));
        // The int 1 equals the double 1.0, so the comparison goes by numeric value and not by the
        // boxed class.
        assertEquals(new JsonPrimitive(1), new JsonPrimitive(1.0));
        assertNotEquals(new JsonPrimitive(1), new JsonPrimitive(1.5));
        // NaN must equal NaN here, unlike == on doubles, so a primitive holding NaN still equals
        // itself.
        assertEquals(new JsonPrimitive(Double.NaN), new JsonPrimitive(Double.NaN));
    }

    @Test
    public void stringNeverEqualsNumber() {
        assertNotEquals(new JsonPrimitive("1"), new JsonPrimitive(1));
        // Checked in both orders so that equals stays symmetric.
        assertNotEquals(new JsonPrimitive(1), new JsonPrimitive("1"));
    }

    @Test
    public void equalIntegralValuesHashAlike() {
        // Equal values must hash alike for hashCode to agree with the cross-type equals above.
        assertEquals(new JsonPrimitive(7).hashCode(), new JsonPrimitive(7L).hashCode());
    }

    @Test
    public void stringValueConvertsOnRequest() {
        JsonPrimitive twelve = new JsonPrimitive("12");
        assertEquals(12, twelve.getAsInt());
        assertEquals(12.0, twelve.getAsDouble(), 0.0);
        assertEquals(12L, twelve.getAsNumber().longValue());
        // The boolean parse ignores case, so "TRUE" reads as true.
        assertTrue(new JsonPrimitive("TRUE").getAsBoolean());
    }

    @Test(expected = NullPointerException.class)
    public void constructorRejectsNull() {
        new JsonPrimitive((String) null);
    }
}
