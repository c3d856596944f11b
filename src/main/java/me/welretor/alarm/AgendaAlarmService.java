/*
 * Handles three kinds of intent in one IntentService, one intent at a time on a worker thread.
 * CREATE, and every other action that isn't REMIND, queries the item table for future sessions and
 * builds the same reminder PendingIntent for each one. CREATE sets that intent as an alarm; any
 * other action cancels it. When an alarm fires, Android delivers the REMIND intent back here, and
 * it becomes a notification.
 */
package me.welretor.alarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Date;

import me.welretor.R;
import me.welretor.db.tables.ItemTable;
import me.welretor.util.DateUtils;

/**
 * Sets ("CREATE") a reminder alarm before each bookmarked session of the current event that is
 * still to come, or cancels ("CANCEL") that of each session still to come, bookmarked or no longer;
 * a due alarm comes back here and shows a notification.
 */
public class AgendaAlarmService extends IntentService {
    /**
     * Ten minutes in milliseconds; a session with start_date 1,000,000 gets its alarm at 400,000.
     */
    private static final long REMIND_BEFORE_MS = 10 * 60 * 1000L;
    private static final String ACTION_REMIND = "REMIND";
    private static final String CHANNEL_ID = "agenda";

    public AgendaAlarmService() {
        super("AgendaAlarmService");
    }

    public static Intent createIntent(Context context, String action) {
        return new Intent(context, AgendaAlarmService.class).setAction(action);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_REMIND.equals(intent.getAction())) {
            remind(intent);
            return;
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Any action other than CREATE or REMIND falls through to cancelling.
        boolean create = "CREATE".equals(intent.getAction());
        Cursor cursor = getContentResolver().query(ItemTable.CONTENT_URI, new String[]{"item_id", "name", "start_date"},
                create ? "type = ? AND bookmarked = 1 AND start_date > ?" : "type = ? AND start_date > ?",
                new String[]{"SESSION", String.valueOf(System.currentTimeMillis())}, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                long start = cursor.getLong(2);
                // The item uri in the data tells the alarms of different sessions apart.
                Intent remind = createIntent(this, ACTION_REMIND).setData(ItemTable.buildItemUri(cursor.getString(0)))
                        .putExtra("name", cursor.getString(1)).putExtra("start", start);
                // Android matches PendingIntents by action, data and component, not by extras.
                // With request code 0 everywhere, the item uri alone keeps them apart.
                // FLAG_UPDATE_CURRENT refreshes name and start when a session is scheduled again,
                // and cancel finds the same intent.
                PendingIntent pending = PendingIntent.getService(this, 0, remind,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if (create) {
                    // A session starting less than ten minutes from now gets a trigger time in the
                    // past, which AlarmManager fires at once.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, start - REMIND_BEFORE_MS, pending);
                } else {
                    alarmManager.cancel(pending);
                }
            }
        } finally {
            cursor.close();
        }
    }

    private void remind(Intent intent) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and creating an existing channel again
        // changes nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The id is derived from the item uri, so each session has a single notification and a
        // repeated reminder replaces it.
        manager.notify(intent.getDataString().hashCode(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(intent.getStringExtra("name"))
                .setContentText(DateUtils.getTimeString(new Date(intent.getLongExtra("start", 0))))
                .build());
    }
}
