/*
 * Call direction; CallNotifier shows the constant's name as subtext.
 */
package lv.norvivio.smartmex.model;

/**
 * The call's direction, as the backend sends it.
 */
public enum CallType {
    INBOUND,
    OUTBOUND
}
