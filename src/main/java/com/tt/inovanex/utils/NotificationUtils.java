/*
 * Builds, posts and cancels a single ongoing media-control notification with a compact and an
 * expanded custom layout. showControlsNotification wraps the two action strings from the caller in
 * broadcast PendingIntents aimed at MyBroadcast. It hands them to both layout builders so the
 * buttons fire them, then posts the notification under one fixed id. cancelControlNotification
 * removes it using that same id, so repeated show calls replace the notification instead of
 * stacking new ones. On Android O and later the low-importance channel is created before posting.
 */
package com.tt.inovanex.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.tt.inovanex.HomeActivity;
import com.tt.inovanex.MyBroadcast;
import com.tt.inovanex.R;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationUtils {

    /**
     * The AtomicInteger is created and incremented once at class load, so this is always 1. notify
     * and cancel both use it, which is how they target the same notification.
     */
    private final static int NOTIFICATION_ID = new AtomicInteger(0).incrementAndGet();


    public static void showControlsNotification(Context context,
                                                Bitmap bitmap,
                                                String line_one,
                                                String line_two,
                                                boolean playing,
                                                String action1,
                                                String action2) {


        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // action1 is later bound to the play/pause button and action2 to the close button, and
        // both are delivered to MyBroadcast.
        Intent play_button_intent = new Intent(context, MyBroadcast.class).setAction(action1);
        Intent destroy_button_intent = new Intent(context, MyBroadcast.class).setAction(action2);

        // The distinct request codes 100 and 200 keep the two broadcast PendingIntents apart, so
        // one does not stand in for the other.
        PendingIntent action1_PendingIntent = PendingIntent.getBroadcast(context,100, play_button_intent, 0);
        PendingIntent action2_PendingIntent = PendingIntent.getBroadcast(context,200, destroy_button_intent, 0);

        Intent intent = new Intent(context, HomeActivity.class);
        // Tapping the body of the notification opens HomeActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // Notification channels exist only from API 26. On older releases NotificationCompat
        // ignores the channel id and uses the priority set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel-sublimegracia.radio-ok";
            String channelTitle = "Notificaciones Barra";
            // Low importance, together with no lights, vibration, badge or sound, keeps the
            // frequent reposts on each track or play-state change silent.
            NotificationChannel channel = new NotificationChannel(channelId, channelTitle, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);

            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);

            manager.createNotificationChannel(channel);


            // Remove channels left over from earlier versions
            String idv1 = "channel-sublimegracia.radio";
            // Each deletion has its own try block, so a failure on one id is logged and the
            // remaining ids are still attempted.
            try {
                manager.deleteNotificationChannel(idv1);
            } catch (Exception e) {
                Log.e("devlog", "error borrando canal", e);
            }
            String idv2 = "channel-sublimegracia.radio-new";
            try {
                manager.deleteNotificationChannel(idv2);
            } catch (Exception e) {
                Log.e("devlog", "error borrando canal 2", e);
            }
            String idv3 = "channel-sublimegracia.radio-final";
            try {
                manager.deleteNotificationChannel(idv3);
            } catch (Exception e) {
                Log.e("devlog", "error borrando canal 3", e);
            }
        }


        // This id must match channelId above exactly. Otherwise, on API 26 and later, the
        // notification is posted to a channel that was never created.
        Notification customNotification = new NotificationCompat.Builder(context, "channel-sublimegracia.radio-ok")
                .setSmallIcon(R.mipmap.ic_logo)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContent(buildRemoteView(context, bitmap, line_one, line_two, playing, action1_PendingIntent, action2_PendingIntent))
                .setCustomBigContentView(buildExpandedRemoteView(context, bitmap, line_one, line_two, playing, action1_PendingIntent, action2_PendingIntent))
                .setOngoing(true)
                .build();

        // Assigning flags overwrites the whole field, leaving FLAG_ONGOING_EVENT as the only flag
        // set after build.
        customNotification.flags = Notification.FLAG_ONGOING_EVENT;


        // The id is the same on every call. For example, calling again with playing switched from
        // true to false replaces the shown notification and swaps the pause icon for the play
        // icon.
        manager.notify(NOTIFICATION_ID, customNotification);


    }

    /**
     * Fills the large layout with both text lines, the artwork bitmap and the play/pause icon, and
     * wires the play and close buttons to the given intents.
     */
    private static RemoteViews buildExpandedRemoteView(Context context,
                                                       Bitmap bitmap,
                                                       String line_one,
                                                       String line_two,
                                                       boolean playing,
                                                       PendingIntent action1_PendingIntent,
                                                       PendingIntent action2_PendingIntent
    ) {
// Using RemoteViews to bind custom layouts into Notification
        RemoteViews expandedView = new RemoteViews(context.getPackageName(),
                R.layout.notification_expanded);
        expandedView.setTextViewText(R.id.notification_line_one, line_one);
        expandedView.setTextViewText(R.id.notification_line_two, line_two);
        // The icon shows the action the button offers: when playing is true it shows the pause
        // image, and when false it shows the play image.
        expandedView.setImageViewResource(R.id.notification_expanded_play, (playing) ? R.drawable.iconopausa : R.drawable.botonplay);
        expandedView.setImageViewBitmap(R.id.notification_image, bitmap);


// Notification Play button click event
        expandedView.setOnClickPendingIntent(R.id.notification_expanded_play, action1_PendingIntent);


// Notification Close button click event
        expandedView.setOnClickPendingIntent(R.id.notification_expanded_close, action2_PendingIntent);

        return expandedView;
    }


    /**
     * Mirrors buildExpandedRemoteView for the collapsed layout, filling the same text and image
     * ids.
     */
    private static RemoteViews buildRemoteView(Context context,
                                               Bitmap bitmap,
                                               String line_one,
                                               String line_two,
                                               boolean playing,
                                               PendingIntent action1_PendingIntent,
                                               PendingIntent action2_PendingIntent) {
        RemoteViews notificationView = new RemoteViews(context.getPackageName(),
                R.layout.notification);

// Set the texts, play/pause icon and image of the compact layout
        notificationView.setTextViewText(R.id.notification_line_one, line_one);
        notificationView.setTextViewText(R.id.notification_line_two, line_two);
        // Same playing-to-icon rule as the expanded layout, applied to the compact layout's own
        // play button id.
        notificationView.setImageViewResource(R.id.notification_play, (playing) ? R.drawable.iconopausa : R.drawable.botonplay);
        notificationView.setImageViewBitmap(R.id.notification_image, bitmap);


// Notification Button 1 click event
        notificationView.setOnClickPendingIntent(R.id.notification_play, action1_PendingIntent);


// Notification Button 2 click event
        notificationView.setOnClickPendingIntent(R.id.notification_expanded_close, action2_PendingIntent);
        return notificationView;
    }


    /**
     * Removes the notification posted under the shared id.
     */
    public static void cancelControlNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }


}
