/*
 * Posts one high-importance notification that opens PushBlankActivity when tapped. notification()
 * cancels the app's other notifications, registers the channel on Android 8.0 and later, builds
 * the notification from the given title and body, attaches a PendingIntent and posts it. The
 * notification id comes from createID(), which reads the current clock.
 */
package com.ixratra.photofast.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixratra.photofast.PushBlankActivity;
import com.ixratra.photofast.R;

import java.util.Calendar;

public class PushHelper {
    public void notification(String title, String body, Context context) {
        Log.d("cacaca", "notification");
        Log.d("cacacpp", "------------");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removing every notification this app shows first means at most one posted by this helper
        // stays visible.
        notificationManager.cancelAll();
        int id = createID();
        String channelId = "channel-id";

        // Notification channels exist only from API 26. The channel is registered again on every
        // call, which the system allows for an id it already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Channel Name";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.photofast)
                .setContentTitle(title)
                .setContentText(body)
                .setVibrate(new long[]{100, 250})
                .setLights(Color.YELLOW, 500, 5000)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.colorWhite));

        Log.d("cacacpp", "context.getClass()" + context.getClass().getSimpleName());

        Intent newIntent = new Intent(context, PushBlankActivity.class);
        PendingIntent contentIntent;
        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added there.
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationBuilder.setContentIntent(contentIntent);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(id, notification);
    }

    public int createID() {
        // Casting the millisecond clock to int keeps only its low 32 bits. The id can therefore be
        // negative, and it repeats after 2^32 ms, about 49.7 days.
        return (int) Calendar.getInstance().getTime().getTime();
    }
}
