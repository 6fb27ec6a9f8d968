/*
 * Presence list entry bound from JSON; PresenceUtils matches its id and resolves its icon name.
 */
package lv.norvivio.smartmex.model;

/**
 * One entry of the presence list; icon is the name of a drawable.
 */
public class Presence {
    private int id;
    private String name;
    private String icon;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }
}
