/*
 * Process-wide converter from a failed call's throwable to an RpcError, logging a warning on the
 * way; init must run before getInstance returns anything but null.
 */
package errors;

import android.content.Context;
import android.util.Log;

import ws.wamp.jawampa.ApplicationError;

/**
 * Turns a failed call's throwable into the RpcError its callback gets.
 */
public class ErrorHandler {
    private static final String TAG = "ErrorHandler";
    private static ErrorHandler instance;

    private ErrorHandler() {
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new ErrorHandler();
        }
    }

    public static ErrorHandler getInstance() {
        return instance;
    }

    /**
     * An ApplicationError gives its uri, any other throwable its message.
     */
    public RpcError handle(Throwable throwable, String rpc) {
        // For a throwable without a message the error text is null, and the log line shows it as
        // "null".
        String error = throwable instanceof ApplicationError ? ((ApplicationError) throwable).uri() : throwable.getMessage();
        Log.w(TAG, rpc + " failed: " + error);
        return new RpcError(rpc, error);
    }
}
