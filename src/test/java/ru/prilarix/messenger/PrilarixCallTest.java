/*
 * Robolectric tests of PrilarixCall's incoming-call notification: when it is shown, how long it
 * rings, and when it vibrates.
 */
package ru.prilarix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrilarixCallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void appNotInFront() {
        // fg is static and outlives each test, so every test starts with the app in the
        // background, after a cancel with a null id.
        PrilarixCall.fg = false;
        PrilarixCall.cancel(app, null);
    }

    private Notification ringing() {
        return shadowOf(nm).getNotification(PrilarixCall.CALL_NOTE);
    }

    @Test
    public void ringsOnceAndStopsAfterAMinute() {
        // An empty call id posts nothing, and neither does a ring while fg is true.
        PrilarixCall.showIncoming(app, "", "u1", "Anna", false);
        assertNull("empty id", ringing());
        PrilarixCall.fg = true;
        PrilarixCall.showIncoming(app, "r1", "u1", "Anna", false);
        assertNull("app in front", ringing());
        PrilarixCall.fg = false;

        // A video ring posts a CallStyle notification on CH_CALL with a full-screen intent.
        PrilarixCall.showIncoming(app, "r1", "u1", "Anna", true);
        Notification n = ringing();
        assertEquals(PrilarixCall.CH_CALL, n.getChannelId());
        assertEquals("android.app.Notification$CallStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(n.fullScreenIntent);
        // After 30 s the same id rings again, then 31 more seconds pass; at 61 s the notification
        // is gone, so the repeat did not restart the minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        PrilarixCall.showIncoming(app, "r1", "u1", "Anna", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull("a repeat does not restart the minute", ringing());
    }

    @Test
    public void vibratesUnlessSilent() {
        AudioManager am = app.getSystemService(AudioManager.class);
        Vibrator vib = app.getSystemService(Vibrator.class);
        // Silent mode gives no vibration, while vibrate mode vibrates.
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        PrilarixCall.showIncoming(app, "s1", "u1", "Anna", false);
        assertFalse(shadowOf(vib).isVibrating());
        PrilarixCall.cancel(app, "s1");
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        PrilarixCall.showIncoming(app, "s2", "u1", "Anna", false);
        assertTrue(shadowOf(vib).isVibrating());
        // A cancel with an empty id still stops vibration and removes the notification.
        PrilarixCall.cancel(app, "");
        assertFalse(shadowOf(vib).isVibrating());
        assertNull(ringing());
    }
}
