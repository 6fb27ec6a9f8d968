/*
 * Factory for the app's notifications. The constructor makes sure the single low-importance
 * channel exists, and builder supplies the shared title, text, icon and tap action that the create
 * methods and CallNotifier refine.
 */
package lv.norvivio.smartmex.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import lv.lmt.zvanuparvaldnieks.R;
import lv.norvivio.smartmex.MainActivity;

/**
 * Builds the app's notifications on its one channel; each opens MainActivity when tapped.
 */
public class NotificationHelper {
    public static final String CHANNEL_ID = "smartmex";

    public NotificationHelper(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists adds no second channel, so every construction
        // reuses the same one.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }

    public Notification createDefault(Context context, String tag) {
        return builder(context, context.getString(R.string.app_name), null, R.drawable.ic_notification).build();
    }

    public Notification createForContact(String displayName, String presenceName, int icon, int historyCount, Context context, String tag) {
        // The presence name becomes the text and the history count the badge number.
        return builder(context, displayName, presenceName, icon).setNumber(historyCount).build();
    }

    Notification.Builder builder(Context context, String title, String text, int icon) {
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code and intent are the same every time, so all notifications share one
        // PendingIntent that opens MainActivity, in a new task when needed.
        PendingIntent open = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon)
                .setContentIntent(open);
    }
}
