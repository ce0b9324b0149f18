/*
 * Turns each incoming push data message into a system notification. It reads the title, message,
 * image URL, image name and link from the data map, builds a tap action, and on Android O and
 * later registers a high-importance channel. It then takes one of three display paths: download an
 * image from a full URL, download an image by name from a fixed host, or show expanded plain text.
 * The image paths post the notification later, from Volley callbacks, using remoteView to fill a
 * custom expanded layout with or without the bitmap. Every path posts under id 1243, so a newer
 * notification replaces the older one.
 */
package com.tt.inovanex.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tt.inovanex.HomeActivity;
import com.tt.inovanex.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final String TAG = getClass().getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.e(TAG, "Llego una notificacion!");
        Log.e(TAG, "From: " + remoteMessage);

        // Only the data map is read, so any missing key gives null, and a null title or message is
        // passed on to the builder and to remoteView as it is.
        final String title = remoteMessage.getData().get("title");
        final String message = remoteMessage.getData().get("message");
        final String imgUrl = remoteMessage.getData().get("img_url");
        final String imgName = remoteMessage.getData().get("img_name");
        final String link = remoteMessage.getData().get("link");
        Intent intent;

        // An absent or empty link opens the home screen. Otherwise the link is handed to whichever
        // app handles ACTION_VIEW for that URI.
        if (link == null || link.equals("")) {
            intent = new Intent(this, HomeActivity.class);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once, so the tap action works a
        // single time.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        /**
         * Obtenemos el sonido por defecto para alertas
         */
        final Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        /**
         * Obtenemos el NotificationManager
         */
        final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        //ID de nuestro canal
        final String id = "channel-sublimegracia.radio-pushs";

        //Nombre de nuestro canal
        CharSequence name = "Notificaciones Pushs";

        //Si estamos o no en un Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            /**
             * Si estamos en un Android O tenemos que registrar el canal
             */
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Registering again on every message does no harm. Once the channel exists, the system
            // keeps the importance, light and vibration settings it was first created with.
            final NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.enableLights(true);
            channel.enableVibration(false);
            channel.setShowBadge(true);
            channel.setImportance(importance);
            notificationManager.createNotificationChannel(channel);

        }

        // The channel id is given on every Android version. Below O it is ignored, and the sound
        // and priority set below take effect instead.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, id);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(sound);
        notificationBuilder.setSmallIcon(R.mipmap.ic_logo);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);

        notificationManager.cancel(1234);

        // A full image URL takes precedence over an image name. The plain-text style is used only
        // when both are null or empty.
        if (imgUrl!=null && !imgUrl.equals("")){
            Log.e(TAG, "opcion 1");

            // A new queue is created for each message, and each callback stops it once its single
            // request has finished.
            final RequestQueue requestQueue = Volley.newRequestQueue(this);
            Log.e(TAG, "Try to load image: "+imgUrl);

            // A maximum width and height of 0 mean the image is not resized, and a null config
            // leaves the bitmap format to the decoder's default.
            final ImageRequest imageRequest = new ImageRequest(imgUrl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            // This runs after onMessageReceived has returned, so the notification
                            // only appears once the download has completed.
                            notificationBuilder.setCustomBigContentView(remoteView(true, title,message,bitmap));
                            notificationManager.notify(1243, notificationBuilder.build());
                            requestQueue.stop();
                        }
                    }, 0, 0, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "opcion 1 fallo la imagen!");
                            // A failed download still posts the notification, with the image
                            // hidden and the message shown in the layout's second text view.
                            notificationBuilder.setCustomBigContentView(remoteView(false, title,message,null));
                            notificationManager.notify(1243, notificationBuilder.build());
                            requestQueue.stop();
                        }
                    });
            requestQueue.add(imageRequest);
        } else if(imgName!=null && !imgName.equals("")){
            Log.e(TAG, "opcion 2");
            // The image name is appended as it is to a fixed base address, and the rest of this
            // path mirrors the URL path above.
            final String imgNameUrl = "https://app.push-images.example/"+imgName;
            Log.e(TAG, "Try to load image: "+imgNameUrl);
            final RequestQueue requestQueue2 = Volley.newRequestQueue(this);
            final ImageRequest imageRequest2 = new ImageRequest(imgNameUrl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            notificationBuilder.setCustomBigContentView(remoteView(true, title,message,bitmap));
                            notificationManager.notify(1243, notificationBuilder.build());
                            requestQueue2.stop();
                        }
                    }, 0, 0, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "opcion 2 fallo la imagen!");
                            notificationBuilder.setCustomBigContentView(remoteView(false, title,message,null));
                            notificationManager.notify(1243, notificationBuilder.build());
                            requestQueue2.stop();
                        }
                    });
            requestQueue2.add(imageRequest2);
        } else {
            Log.e(TAG, "opcion 3");
            // With no image, the standard expanded text style shows the whole message instead of
            // the custom layout.
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(message)
                    .setBigContentTitle(title));
            notificationManager.notify(1243, notificationBuilder.build());
        }
    }

    /**
     * Fills the big_notification layout and shows each view only when it has a value. hasImg
     * chooses which of the two message views gets the text. If message is null, neither message
     * view is changed, so both keep the layout's own state.
     */
    private RemoteViews remoteView(boolean hasImg, String title, String message, Bitmap bitmap){
        Log.i("title",String.valueOf(title));
        Log.i("message",String.valueOf(message));
        final RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.big_notification);
        // The image view follows the bitmap, not hasImg. Both callers pass true together with the
        // downloaded bitmap, and false together with null.
        if(bitmap != null){
            remoteViews.setImageViewBitmap(R.id.image,bitmap);
            remoteViews.setViewVisibility(R.id.image, View.VISIBLE);
        }else{
            remoteViews.setViewVisibility(R.id.image, View.GONE);
        }
        if(title != null){
            remoteViews.setTextViewText(R.id.title, title);
            remoteViews.setViewVisibility(R.id.title, View.VISIBLE);
        }else{
            remoteViews.setViewVisibility(R.id.title, View.GONE);
        }
        if(message != null){
            // These two blocks always pick opposite views. For example, hasImg=false hides message
            // and fills and shows message2, while hasImg=true does the reverse.
            if(hasImg){
                remoteViews.setTextViewText(R.id.message, message);
                remoteViews.setViewVisibility(R.id.message, View.VISIBLE);
            }else{
                remoteViews.setViewVisibility(R.id.message, View.GONE);
            }
            if(!hasImg){
                remoteViews.setTextViewText(R.id.message2, message);
                remoteViews.setViewVisibility(R.id.message2, View.VISIBLE);
            }else{
                remoteViews.setViewVisibility(R.id.message2, View.GONE);
            }
        }
        return remoteViews;
    }
}
