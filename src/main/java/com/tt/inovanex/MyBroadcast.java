/*
 * Keeps the single play/pause flag the app shares and turns button broadcasts into notification
 * updates. A play broadcast inverts the flag and posts the controls again, and a close broadcast
 * cancels them. showControls is also the entry point HomeActivity uses.
 */
package com.tt.inovanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.tt.inovanex.utils.NotificationUtils;

/**
 * Receives the two buttons of the player controls: action1 flips play/pause and shows the
 * controls again with the other icon, action2 closes them.
 */
public class MyBroadcast extends BroadcastReceiver {

    /**
     * Both strings are prefixed with the application id and handed to the notification as the
     * button actions, and onReceive matches incoming intents against the same strings.
     */
    public static final String ACTION_PLAY = BuildConfig.APPLICATION_ID + ".action.PLAY";
    public static final String ACTION_CLOSE = BuildConfig.APPLICATION_ID + ".action.CLOSE";

    /**
     * Static, so HomeActivity and every receiver instance share it. It lives only as long as the
     * process does.
     */
    static boolean playing = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_PLAY.equals(intent.getAction())) {
            // The flip must come before showControls, because showControls reads the flag to
            // choose the icon. For example, true becomes false and the play icon is posted.
            playing = !playing;
            showControls(context);
        } else if (ACTION_CLOSE.equals(intent.getAction())) {
            NotificationUtils.cancelControlNotification(context);
        }
    }

    static void showControls(Context context) {
        NotificationUtils.showControlsNotification(context,
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_logo),
                context.getString(R.string.app_name),
                context.getString(R.string.status),
                playing, ACTION_PLAY, ACTION_CLOSE);
    }
}
