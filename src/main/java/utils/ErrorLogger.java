/*
 * Logs throwables at error level; a missing message is logged as "null".
 */
package utils;

import android.util.Log;

public class ErrorLogger {
    public void log(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}
