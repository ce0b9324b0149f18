/*
 * Drives the app headlessly under Robolectric as a one-off command. It opens the home activity
 * and, if push.* system properties are set, feeds a message built from them to the messaging
 * service. It then prints every active notification, and if the press property is set it clicks
 * one control button and prints again. Printing walks each notification's expanded view
 * recursively, collecting visible texts, button icon names and whether any image shows.
 * Notifications without an expanded view fall back to their big-text extras.
 */
package com.tt.inovanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.tt.inovanex.fcm.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The start command, not a test: runs the app in Robolectric as a user would and prints the
 * notifications it shows. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    @Test
    public void run() throws InterruptedException {
        Robolectric.buildActivity(HomeActivity.class).setup();
        Map<String, String> data = new HashMap<>();
        // Only these five keys are forwarded, and unset properties are left out of the map rather
        // than sent as empty values. For example, -Dpush.title=Hola -Dpush.message=Hi gives a
        // two-entry map.
        for (String key : new String[] {"title", "message", "img_url", "img_name", "link"}) {
            if (System.getProperty("push." + key) != null) {
                data.put(key, System.getProperty("push." + key));
            }
        }
        // With no push property set, no message is sent and only the controls notification is
        // printed.
        if (!data.isEmpty()) {
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                    .onMessageReceived(new RemoteMessage.Builder("radio@fcm.googleapis.com").setData(data).build());
            // Notification 1243 appears asynchronously, so this polls up to 200 times with 25 ms
            // between polls, about 5 seconds. The main looper is idled each round so posted work
            // runs. If the notification never appears, printing goes ahead without it.
            for (int i = 0; i < 200 && shadowOf(manager).getNotification(1243) == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        print();
        String press = System.getProperty("press");
        if (press != null) {
            System.out.println("press " + press);
            // Any press value other than "play" clicks the close button. The click happens in the
            // collapsed view of notification 1, which the activity setup above has posted.
            shadowOf(manager).getNotification(1).contentView.apply(context, new FrameLayout(context))
                    .findViewById("play".equals(press) ? R.id.notification_play : R.id.notification_expanded_close)
                    .performClick();
            // Delivers the queued broadcast so the second print shows its effect.
            shadowOf(Looper.getMainLooper()).idle();
            print();
        }
    }

    private void print() {
        StatusBarNotification[] shown = manager.getActiveNotifications();
        System.out.println(shown.length + " notification(s) showing");
        for (StatusBarNotification each : shown) {
            Notification notification = each.getNotification();
            StringBuilder texts = new StringBuilder();
            // A one-element array lets the recursive read set the flag through a parameter.
            boolean[] image = {false};
            // When there is no expanded layout, the title and text come from the big-text extras.
            // A missing extra is appended as the text "null".
            if (notification.bigContentView != null) {
                read(notification.bigContentView.apply(context, new FrameLayout(context)), texts, image);
            } else {
                texts.append(" | ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG))
                        .append(" | ").append(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
            }
            // Produces one line per notification, for example "id 1, channel X | texts... | [icon]
            // | image shown: false".
            System.out.println("id " + each.getId() + ", channel " + notification.getChannelId()
                    + texts + " | image shown: " + image[0]);
        }
    }

    /** Collects what a person sees in the view: its texts, button icons, and whether an image shows. */
    private void read(View view, StringBuilder texts, boolean[] image) {
        // A view that is not visible is skipped together with its whole subtree, so hidden fields
        // such as a gone image or message are not reported.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                read(((ViewGroup) view).getChildAt(i), texts, image);
            }
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            // Empty TextViews are skipped so unused text slots add nothing.
            texts.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ImageButton) {
            // This branch must come before the ImageView check because ImageButton extends
            // ImageView. The icon is printed by its resource entry name.
            texts.append(" | [").append(context.getResources().getResourceEntryName(
                    shadowOf(((ImageButton) view).getDrawable()).getCreatedFromResId())).append("]");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // Any other ImageView with a drawable counts as an image shown.
            image[0] = true;
        }
    }
}
