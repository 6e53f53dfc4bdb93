/*
 * Robolectric tests of the Prilarix plugin, driven through the bridge as the page drives it: call
 * notification taps, the one-time pending hand-over, picture-in-picture from call state, screen
 * sharing through PrilarixScreenService, and link argument checks. A custom Activity shadow
 * records the PiP params the activity sets, and the PiP assertions read them there.
 */
package ru.prilarix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.Rational;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrilarixWebPluginTest.ShadowPipActivity.class)
public class PrilarixWebPluginTest {

    /** Keeps the PiP params that the activity hands to the system. */
    @Implements(Activity.class)
    public static class ShadowPipActivity extends ShadowActivity {
        /**
         * Static, so start resets it before each test.
         */
        static PictureInPictureParams pip;

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams params) { pip = params; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private Page page;

    @Before
    public void start() {
        ShadowPipActivity.pip = null;
        page = new Page(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void callTapsReachThePageAndArePending() {
        page.listen("callAction");
        // The activity is paused before the ring so the call notification is posted.
        page.controller.pause();
        PrilarixCall.showIncoming(app, "c1", "u2", "Anna", false);
        Notification ring = shadowOf(nm).getNotification(PrilarixCall.CALL_NOTE);

        // The content tap reaches the page as act open with callId c1 and from u2. It leaves the
        // notification ringing and lets the activity show over the lock screen.
        page.controller.newIntent(shadowOf(ring.contentIntent).getSavedIntent());
        assertTrue(page.await("\"act\":\"open\"").contains("\"callId\":\"c1\",\"act\":\"open\",\"from\":\"u2\""));
        assertNotNull("open leaves it ringing", shadowOf(nm).getNotification(PrilarixCall.CALL_NOTE));
        assertTrue(shadowOf(page.activity).getShowWhenLocked());
        // pending returns the open action once; the second call gets act null.
        assertTrue(page.call("pending", "{}").contains("\"act\":{\"callId\":\"c1\",\"act\":\"open\""));
        assertTrue("handed over once", page.call("pending", "{}").contains("\"act\":null"));

        // The answer action reaches the page as answer and removes the notification.
        PendingIntent answer = ring.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class);
        page.controller.newIntent(shadowOf(answer).getSavedIntent());
        page.await("\"act\":\"answer\"");
        assertNull(shadowOf(nm).getNotification(PrilarixCall.CALL_NOTE));

        // After 61 s the stored answer is stale, so pending gives act null, and ending the call
        // clears show-when-locked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue("stale", page.call("pending", "{}").contains("\"act\":null"));
        page.call("setInCall", "{\"on\":false}");
        Page.until(() -> !shadowOf(page.activity).getShowWhenLocked());
    }

    @Test
    public void messageTapWithNoPluginIsPendingChat() {
        PrilarixWebPlugin plugin = PrilarixCall.plugin;
        // With no plugin registered, the message tap is kept as pendingChat. The plugin is
        // restored before pending, which returns the chat once.
        PrilarixCall.plugin = null;
        page.controller.newIntent(PrilarixCall.openIntent(app).putExtra("prilarix_chat", "ch9"));
        PrilarixCall.plugin = plugin;
        assertTrue(page.call("pending", "{}").contains("\"chat\":\"ch9\""));
        assertTrue(page.call("pending", "{}").contains("\"chat\":null"));
    }

    @Test
    public void callStateDrivesPictureInPicture() {
        // Before any call, setPipAspect sets no PiP params.
        page.call("setPipAspect", "{\"w\":30,\"h\":10}");
        assertNull("not in a call", ShadowPipActivity.pip);
        page.call("setInCall", "{\"on\":true}");
        assertTrue(ShadowPipActivity.pip.isAutoEnterEnabled());
        // The assertions expect the ratio clamped, with 30:10 becoming 23:10 and 1:5 becoming
        // 10:23.
        assertEquals(new Rational(23, 10), ShadowPipActivity.pip.getAspectRatio());
        page.call("setPipAspect", "{\"w\":1,\"h\":5}");
        assertEquals(new Rational(10, 23), ShadowPipActivity.pip.getAspectRatio());
        page.call("setInCall", "{\"on\":false}");
        // Ending the call turns auto-enter off and clears PrilarixCall.inCall.
        assertFalse(ShadowPipActivity.pip.isAutoEnterEnabled());
        assertFalse(PrilarixCall.inCall);

        page.listen("pip");
        // Entering PiP raises the pip event with on true.
        page.activity.onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(page.await("on-pip").contains("\"on\":true"));
    }

    @Test
    public void screenShareResolvesAndItsStopActionTellsThePage() {
        page.listen("screenStop");
        // The message is posted without waiting, because the reply comes only after the service
        // starts.
        page.post("share", "startScreenShare", "{}");
        Intent started = Page.until(() -> shadowOf(app).getNextStartedService());
        ServiceController<PrilarixScreenService> screen =
                Robolectric.buildService(PrilarixScreenService.class, started).create().startCommand(0, 1);
        assertTrue(page.await("\"callbackId\":\"share\"").contains("\"success\":true"));

        Notification n = shadowOf(nm).getNotification(PrilarixScreenService.NOTE_ID);
        // Sending the notification's first action back to the service raises screenStop and makes
        // it stop itself, and destroying it removes its notification.
        screen.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        page.await("on-screenStop");
        assertTrue(shadowOf(screen.get()).isStoppedBySelf());
        screen.destroy();
        assertNull(shadowOf(nm).getNotification(PrilarixScreenService.NOTE_ID));
    }

    @Test
    public void screenShareThatCannotStartIsRejected() {
        page.post("share", "startScreenShare", "{}");
        Intent started = Page.until(() -> shadowOf(app).getNextStartedService());
        ServiceController<PrilarixScreenService> screen =
                Robolectric.buildService(PrilarixScreenService.class, started).create();
        // The shadow makes startForeground throw, and the page receives a rejection containing
        // "service: denied".
        shadowOf(screen.get()).setThrowInStartForeground(new IllegalStateException("denied"));
        screen.startCommand(0, 1);
        assertTrue(page.await("\"callbackId\":\"share\"").contains("service: denied"));
    }

    @Test
    public void linkWithoutUrlIsRejected() {
        // A link call without url is rejected and starts no service.
        assertTrue(page.call("link", "{\"token\":\"t\"}").contains("\"success\":false"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
