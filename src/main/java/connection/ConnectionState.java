/*
 * Connection phases that listeners receive; MainActivity shows the constant's name as text.
 */
package connection;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
