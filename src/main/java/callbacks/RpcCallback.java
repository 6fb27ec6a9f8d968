/*
 * Single callback that receives a call's outcome, result and error side by side.
 */
package callbacks;

import errors.RpcError;

/**
 * Gets either the call's result or, when it failed, its error.
 */
public interface RpcCallback<T> {
    void onResult(T result, RpcError error);
}
