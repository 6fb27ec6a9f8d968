/*
 * Call data bound from event JSON; Serializable, so EventDispatcher can pass it in an Intent extra
 * to TransferNotificationsService.
 */
package lv.norvivio.smartmex.model;

import java.io.Serializable;

/**
 * A call as the backend's call events carry it; bound by Jackson.
 */
public class CallResponse implements Serializable {
    /**
     * Also keys the call's notification and its pickup entry.
     */
    private long id;
    private String number;
    private String name;
    private CallType type;

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public CallType getType() {
        return type;
    }
}
