/*
 * Runs the app under Robolectric and checks the controls notification, id 1, through the
 * notification manager shadow. Each test opens HomeActivity, which sets the play flag back to
 * true, so the tests do not depend on their order. Buttons are pressed by inflating the
 * notification's RemoteViews into real views and clicking them, then idling the main looper so the
 * broadcast reaches MyBroadcast. Icons are compared by the resource id each drawable was created
 * from.
 */
package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * These channels are created before opening so the test can show that opening the app deletes
     * them.
     */
    private static final String[] LEGACY_CHANNELS = {"channel-sublimegracia.radio",
            "channel-sublimegracia.radio-new", "channel-sublimegracia.radio-final"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    @Test
    public void openingShowsOngoingControlsAndDeletesLegacyChannels() {
        for (String legacy : LEGACY_CHANNELS) {
            manager.createNotificationChannel(new NotificationChannel(legacy, legacy, NotificationManager.IMPORTANCE_LOW));
        }
        Notification controls = open();
        // assertEquals on the whole flags field means the ongoing flag must be the only flag set,
        // not just one among several.
        assertEquals(Notification.FLAG_ONGOING_EVENT, controls.flags);
        assertEquals("channel-sublimegracia.radio-ok", controls.getChannelId());
        // The play flag is true after opening, so the pause icon is expected.
        assertEquals(R.drawable.iconopausa, icon(controls.contentView, R.id.notification_play));
        for (String legacy : LEGACY_CHANNELS) {
            assertNull(manager.getNotificationChannel(legacy));
        }
    }

    @Test
    public void playButtonFlipsTheIconInBothViews() {
        // The first tap happens in the collapsed view and the second in the expanded view, so both
        // layouts must carry a working play button. The two flips take the icon from pause to play
        // and back to pause.
        tap(open().contentView, R.id.notification_play);
        Notification paused = shadowOf(manager).getNotification(1);
        assertEquals(R.drawable.botonplay, icon(paused.contentView, R.id.notification_play));
        tap(paused.bigContentView, R.id.notification_expanded_play);
        assertEquals(R.drawable.iconopausa,
                icon(shadowOf(manager).getNotification(1).bigContentView, R.id.notification_expanded_play));
    }

    @Test
    public void closeButtonRemovesTheControlsFromBothViews() {
        // The same close id is looked up in the collapsed layout and then in the expanded layout.
        // The second open() posts the controls again before the second tap.
        tap(open().contentView, R.id.notification_expanded_close);
        assertNull(shadowOf(manager).getNotification(1));
        tap(open().bigContentView, R.id.notification_expanded_close);
        assertNull(shadowOf(manager).getNotification(1));
    }

    private Notification open() {
        // setup() drives the activity through create, start and resume, so onCreate posts
        // notification 1 before it is read.
        Robolectric.buildActivity(HomeActivity.class).setup();
        return shadowOf(manager).getNotification(1);
    }

    /** Taps a button as a user does: on the applied view, then lets the broadcast arrive. */
    private void tap(RemoteViews views, int button) {
        // Applying the RemoteViews inflates views whose click sends the button's pending intent,
        // and the broadcast is queued on the main looper. Idling the looper delivers it before the
        // caller reads the notification again.
        views.apply(context, new FrameLayout(context)).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int icon(RemoteViews views, int button) {
        ImageButton shown = views.apply(context, new FrameLayout(context)).findViewById(button);
        // Drawables cannot be compared directly, so the shadow reports the resource id each one
        // was loaded from.
        return shadowOf(shown.getDrawable()).getCreatedFromResId();
    }
}
