/*
 * Observer for connection state changes; MainActivity implements it to show the state.
 */
package connection;

/**
 * Told of each state change, on the connection's own status thread.
 */
public interface ConnectionListener {
    void onStateChanged(ConnectionState state);
}
