/*
 * Contact data bound from event JSON; Serializable, so EventDispatcher can send it as the USER
 * broadcast extra.
 */
package lv.norvivio.smartmex.model;

import java.io.Serializable;

/**
 * A contact as the backend sends it; bound by Jackson.
 */
public class Contact implements Serializable {
    /**
     * Compared with the stored user id to decide whether an update concerns the signed-in user.
     */
    private int id;
    private String displayName;
    private String accountName;
    private String number;
    /**
     * The id of an entry of the presence list.
     */
    private int presence;
    private int icon;

    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getPresence() {
        return presence;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
