/*
 * Checks how the messaging service turns a data message into notification 1243. It runs against a
 * local HTTP server that serves the app's own logo at a single path. Text-only messages must use
 * big-text style on the push channel and open the home activity or the given link. Messages with
 * an image must show the downloaded image in a custom expanded view, and when the download fails
 * the image must be hidden and the message moved to the second text field. Every test goes through
 * receive, which clears notifications, delivers the message and polls until 1243 appears.
 */
package com.tt.inovanex.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.tt.inovanex.HomeActivity;
import com.tt.inovanex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private MyFirebaseMessagingService service;
    private NotificationManager manager;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // create() runs the service's onCreate, so the service is in the state it would have when
        // a message arrives.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        manager = service.getSystemService(NotificationManager.class);
        // The path is relative to the working directory, so the tests must run from the module
        // root. Serving the real bytes lets the image actually decode.
        byte[] logo = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_logo.png"));
        // Any other path answers 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port, which url() reads back from the server.
        server.createContext("/logo.png", exchange -> {
            // Sending the exact length avoids chunked encoding, and close() ends the response.
            exchange.sendResponseHeaders(200, logo.length);
            exchange.getResponseBody().write(logo);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // stop(0) returns without waiting, freeing the port before the next test's server starts.
        server.stop(0);
    }

    @Test
    public void textOnlyShowsBigTextAndOpensHomeOrTheLink() throws InterruptedException {
        Notification shown = receive(Map.of("title", "Hola", "message", "Mensaje"));
        assertEquals("channel-sublimegracia.radio-pushs", shown.getChannelId());
        assertEquals("Hola", shown.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("Mensaje", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Without a link, the content intent targets the home activity component.
        assertEquals(HomeActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // With a link, the content intent becomes a view intent on that URI.
        Intent link = shadowOf(receive(Map.of("title", "Hola", "message", "Mensaje",
                "link", "https://example.org/noticia")).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://example.org/noticia"), link.getData());
    }

    @Test
    public void imgUrlShowsTheImageOrMovesTheMessageWhenTheFetchFails() throws InterruptedException {
        // When the fetch succeeds, the title, the image and the message are all visible in their
        // own fields.
        View shown = expanded(receive(Map.of("title", "Hola", "message", "Mensaje", "img_url", url("/logo.png"))));
        assertEquals("Hola", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        ImageView image = shown.findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        assertEquals("Mensaje", ((TextView) shown.findViewById(R.id.message)).getText().toString());

        // This path answers 404, so the fetch fails, the image and first message field are gone,
        // and the text moves to message2.
        View failed = expanded(receive(Map.of("title", "Hola", "message", "Mensaje", "img_url", url("/nada.png"))));
        assertEquals(View.GONE, failed.findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, failed.findViewById(R.id.message).getVisibility());
        assertEquals("Mensaje", ((TextView) failed.findViewById(R.id.message2)).getText().toString());
        // Runs after the failed fetch as well, so a queue must stop whether its request succeeded
        // or failed.
        assertQueuesStopped();
    }

    @Test
    public void imgNameAfterAnImgUrlMessageStillTriesItsImage() throws InterruptedException {
        receive(Map.of("title", "Hola", "message", "Mensaje", "img_url", url("/logo.png")));
        // The expected result is the failed-fetch layout rather than a plain big-text
        // notification, so an img_name message following an img_url message must still go through
        // the image path.
        View failed = expanded(receive(Map.of("title", "Hola", "message", "Otro", "img_name", "logo.png")));
        assertEquals(View.GONE, failed.findViewById(R.id.image).getVisibility());
        assertEquals("Otro", ((TextView) failed.findViewById(R.id.message2)).getText().toString());
        assertQueuesStopped();
    }

    /** Hands the data to the service as FCM does and waits, bounded, for notification 1243. */
    private Notification receive(Map<String, String> data) throws InterruptedException {
        // Clearing first keeps the poll below from finding the previous message's 1243.
        manager.cancelAll();
        service.onMessageReceived(new RemoteMessage.Builder("radio@fcm.googleapis.com").setData(data).build());
        // Polling is bounded to 200 rounds of 25 ms, about 5 seconds. If the notification never
        // appears, null is returned and the caller's assertions fail.
        for (int i = 0; i < 200 && shadowOf(manager).getNotification(1243) == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(manager).getNotification(1243);
    }

    /** Each message's request queue stops once its image has been delivered, so no Volley thread is left. */
    private void assertQueuesStopped() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Volley's worker threads are recognised by their class name. Each one gets up to 5
            // seconds to finish before the check fails.
            if (thread.getClass().getName().startsWith("com.android.volley")) {
                thread.join(5000);
                assertFalse(thread.getClass().getSimpleName() + " still running", thread.isAlive());
            }
        }
    }

    private View expanded(Notification notification) {
        assertNotNull("no expanded view", notification.bigContentView);
        // Applying the RemoteViews inflates the expanded layout so its fields can be read as a
        // user would see them.
        return notification.bigContentView.apply(service, new FrameLayout(service));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
