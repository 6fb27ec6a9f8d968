/*
 * Looks up a presence id in the given list and turns the match into a display name or an icon
 * resource, with fallbacks when nothing matches.
 */
package helpers;

import android.content.Context;

import java.util.List;

import lv.lmt.zvanuparvaldnieks.R;
import lv.norvivio.smartmex.model.Presence;

public final class PresenceUtils {
    private PresenceUtils() {
    }

    /**
     * Linear scan returning the first entry with that id, so with duplicate ids the earliest wins;
     * null when none matches.
     */
    private static Presence find(int presence, List<Presence> presences) {
        for (Presence entry : presences) {
            if (entry.getId() == presence) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The name of the entry with that id, or "unknown" when none matches.
     */
    public static String getPresenceName(Context context, int presence, List<Presence> presences) {
        Presence entry = find(presence, presences);
        return entry != null ? entry.getName() : context.getString(R.string.presence_unknown);
    }

    /**
     * The drawable of the entry's icon, or the default notification icon when none matches.
     */
    public static int getPresenceIcon(Context context, int presence, List<Presence> presences) {
        Presence entry = find(presence, presences);
        // getIdentifier returns 0 for a name with no drawable, so a missing entry and an unknown
        // icon name both fall back to the default icon.
        int icon = entry == null ? 0 : context.getResources().getIdentifier(entry.getIcon(), "drawable", context.getPackageName());
        return icon != 0 ? icon : R.drawable.ic_notification;
    }
}
