/*
 * Immutable pair of the failed rpc's name and its error text; toString joins them as "rpc: error",
 * and either may be null, printed as "null".
 */
package errors;

/**
 * What a failed call hands its callback: the rpc name and the error's uri or message.
 */
public class RpcError {
    private final String rpc;
    private final String error;

    public RpcError(String rpc, String error) {
        this.rpc = rpc;
        this.error = error;
    }

    public String getRpc() {
        return rpc;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return rpc + ": " + error;
    }
}
