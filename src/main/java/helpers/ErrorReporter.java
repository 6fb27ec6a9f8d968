/*
 * Forwards a failed call's throwable to Crashlytics, tagged with the rpc name.
 */
package helpers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ErrorReporter {
    /**
     * Records the throwable with the rpc that failed as a custom key.
     */
    public void report(String rpc, Throwable throwable) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Set first so the recorded exception carries it; the next report overwrites it.
        crashlytics.setCustomKey("rpc", rpc);
        crashlytics.recordException(throwable);
    }
}
