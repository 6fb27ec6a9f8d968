/*
 * Single connection kind, passed to EventDispatcher's constructor.
 */
package lv.norvivio.smartmex.model;

public enum ConnectionType {
    WAMP
}
