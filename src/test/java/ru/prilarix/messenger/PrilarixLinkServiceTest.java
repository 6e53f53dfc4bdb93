/*
 * End-to-end Robolectric tests of PrilarixLinkService against a local MockWebServer that upgrades
 * to a WebSocket. Setup has the page call link, then builds and starts the service by hand from
 * the intent link started. The server side sends frames through client and records the app's
 * replies in got. Each test checks ring and cancel handling, replies to the caller, message
 * notifications with chat opening, or reconnecting.
 */
package ru.prilarix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PrilarixLinkServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final MockWebServer server = new MockWebServer();
    /** Frames that the server got from the app. */
    private final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
    /**
     * Set on the server's thread in onOpen and polled from the test thread, hence volatile.
     */
    private volatile WebSocket client;
    private Page page;
    private ServiceController<PrilarixLinkService> link;

    /**
     * Each enqueued response accepts one upgrade, so the reconnect test enqueues a second one
     * before dropping the first socket.
     */
    private void acceptOne() {
        client = null;
        server.enqueue(new MockResponse.Builder().webSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response r) { client = ws; }
            @Override public void onMessage(WebSocket ws, String text) { got.add(text); }
            @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }
        }).build());
    }

    @Before
    public void start() throws Exception {
        acceptOne();
        // Port 0 lets the system pick a free port, and getPort gives it for the link URL.
        server.start(InetAddress.getLoopbackAddress(), 0);
        page = new Page(new Intent(Intent.ACTION_MAIN));
        // The activity is paused before linking, keeping the app out of the front until
        // messageNotificationOpensTheChat resumes it.
        page.controller.pause();
        page.call("link", "{\"url\":\"ws://127.0.0.1:" + server.getPort() + "/\",\"token\":\"tok\"}");
        // link only requests the start; the service is created from that intent and its
        // onStartCommand is run here.
        link = Robolectric.buildService(PrilarixLinkService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // The upgrade request carries the stored token as "Bearer tok".
        assertEquals("Bearer tok", server.takeRequest(5, TimeUnit.SECONDS).getHeaders().get("Authorization"));
        assertNotNull(shadowOf(nm).getNotification(PrilarixLinkService.NOTE_ID));
        // Tests send frames only after the server side of the socket is open.
        Page.until(() -> client);
    }

    @After
    public void stop() {
        link.destroy();
        server.close();
    }

    private void ring(String callId) {
        client.send("{\"type\":\"call\",\"act\":\"ring\",\"callId\":\"" + callId
                + "\",\"from\":\"u7\",\"fromName\":\"Boris\",\"video\":true}");
    }

    private Notification message(String chat) {
        client.send("{\"type\":\"message\",\"chat\":\"" + chat + "\",\"fromName\":\"Vera\",\"text\":\"hi\"}");
        // Waits until the notification tagged with the chat appears and returns it.
        return Page.until(() -> shadowOf(nm).getNotification(chat, PrilarixLinkService.MSG_NOTE));
    }

    @Test
    public void ringAndCancelFrames() {
        ring("k1");
        Notification n = Page.until(() -> shadowOf(nm).getNotification(PrilarixCall.CALL_NOTE));
        assertEquals("Boris", n.extras.getString(Notification.EXTRA_TITLE));
        // This cancel names another id. The message frame after it is handled in order, so once
        // its notification appears the cancel was already processed, and the still-present ring is
        // meaningful.
        client.send("{\"type\":\"call\",\"act\":\"cancel\",\"callId\":\"k2\"}");
        message("after-k2");
        assertNotNull("another call's cancel", shadowOf(nm).getNotification(PrilarixCall.CALL_NOTE));
        client.send("{\"type\":\"call\",\"act\":\"cancel\",\"callId\":\"k1\"}");
        Page.until(() -> shadowOf(nm).getNotification(PrilarixCall.CALL_NOTE) == null);
    }

    @Test
    public void declineActionAnswersTheCaller() throws Exception {
        ring("k3");
        Notification n = Page.until(() -> shadowOf(nm).getNotification(PrilarixCall.CALL_NOTE));
        // Firing the decline action sends decline to caller u7 over the link and removes the ring.
        n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"type\":\"call\",\"to\":\"u7\",\"act\":\"decline\",\"callId\":\"k3\"}",
                got.poll(5, TimeUnit.SECONDS));
        assertNull(shadowOf(nm).getNotification(PrilarixCall.CALL_NOTE));
    }

    @Test
    public void ringWhileSnoozedSendsMuted() {
        // Snoozes ten minutes ahead, 600 000 ms past now in epoch milliseconds.
        page.call("snooze", "{\"until\":" + (System.currentTimeMillis() + 600_000) + "}");
        ring("k4");
        assertEquals("{\"type\":\"call\",\"to\":\"u7\",\"act\":\"muted\",\"callId\":\"k4\"}",
                Page.until(got::poll));
        assertNull(shadowOf(nm).getNotification(PrilarixCall.CALL_NOTE));
    }

    @Test
    public void messageNotificationOpensTheChat() {
        Notification n = message("ch1");
        assertEquals("Vera", n.extras.getString(Notification.EXTRA_TITLE));

        ring("k6");
        Page.until(() -> shadowOf(nm).getNotification(PrilarixCall.CALL_NOTE));
        // After the resume the app is in front. The cancel frame sent after ch2's message acts as
        // a barrier, so the ch2 check runs only once that message was handled.
        page.controller.resume();
        client.send("{\"type\":\"message\",\"chat\":\"ch2\",\"fromName\":\"Vera\",\"text\":\"hi\"}");
        client.send("{\"type\":\"call\",\"act\":\"cancel\",\"callId\":\"k6\"}");
        Page.until(() -> shadowOf(nm).getNotification(PrilarixCall.CALL_NOTE) == null);
        assertNull("the app is in front", shadowOf(nm).getNotification("ch2", PrilarixLinkService.MSG_NOTE));

        page.listen("openChat");
        // The ch1 notification's saved intent, delivered as a new intent, raises openChat with
        // chat ch1 on the page.
        page.controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        page.await("\"chat\":\"ch1\"");
    }

    @Test
    public void reconnectsAfterTheServerDropsIt() {
        WebSocket first = client;
        acceptOne();
        // The server closes with 1001. Each loop advances the main looper by RETRY_MS until the
        // app reconnects to the second upgrade, and a ring then proves the new socket works.
        first.close(1001, "going away");
        Page.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PrilarixLinkService.RETRY_MS));
            return client;
        });
        ring("k5");
        Page.until(() -> shadowOf(nm).getNotification(PrilarixCall.CALL_NOTE));
    }
}
