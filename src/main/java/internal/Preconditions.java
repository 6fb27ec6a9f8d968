/*
 * Null guard that returns its argument, so it fits inside an assignment or call.
 */
package internal;

public final class Preconditions {
    private Preconditions() {
    }

    /** Returns obj, or throws NullPointerException when it is null. */
    public static <T> T checkNotNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }
}
