/*
 * Shows an incoming-call notification with its own looping ringtone and vibration, and turns taps
 * on that notification into events for the web layer. showIncoming filters the call (ignored while
 * fg is set, reported as muted during snooze, ignored if that id is already ringing), then builds
 * three PendingIntents, posts the notification, starts sound and arms a 60-second auto-cancel.
 * ringingId is the state shared with cancel: it names the call whose notification, sound and
 * timeout are live, and cancel clears all three together. fromIntent reads the extras those
 * PendingIntents carry when the activity opens. It forwards them to the plugin, or parks them in
 * the pending fields while no plugin is attached.
 */
package ru.prilarix.messenger;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import com.getcapacitor.JSObject;

public final class PrilarixCall {

    /**
     * Channel ids: Android keeps a channel's sound and importance once it is created, so changing
     * these settings needs a new id.
     */
    static final String CH_CALL = "prilarix_calls_v1";
    static final String CH_MSG = "prilarix_msgs_v1";
    static final String CH_LINK = "prilarix_link_v1";
    static final int CALL_NOTE = 7111;

    static volatile PrilarixWebPlugin plugin;
    static volatile boolean fg = false;
    /**
     * Empty means nothing is ringing; otherwise it is the call id whose notification and sound are
     * active.
     */
    static volatile String ringingId = "";
    static volatile long pendingAt = 0L;
    /**
     * Latest call action from fromIntent, kept even after it is emitted, with pendingAt as its
     * elapsedRealtime stamp.
     */
    static volatile JSObject pendingAct = null;
    static volatile String pendingChat = null;
    static volatile boolean inCall = false;

    /**
     * The auto-cancel timeout is posted here, so it runs on the main thread.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static MediaPlayer player;
    private static Vibrator vib;
    private static Runnable timeout;

    private PrilarixCall() {}

    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("prilarix_link", Context.MODE_PRIVATE);
    }

    /**
     * getIdentifier returns 0 when the drawable is not in the package, so the system incoming-call
     * icon is used instead.
     */
    static int icon(Context c) {
        int r = c.getResources().getIdentifier("ic_stat_prilarix", "drawable", c.getPackageName());
        return r != 0 ? r : android.R.drawable.sym_call_incoming;
    }

    static void channels(Context c) {
        // Channels exist only from API 26; below that the builder's priority and category are
        // used.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CH_CALL) == null) {
            NotificationChannel ch = new NotificationChannel(CH_CALL, "Входящие звонки",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Звонок на весь экран, даже когда PRILARIX закрыт");
            // The call channel is silent and does not vibrate because startSound plays the
            // ringtone and vibration itself and stops them on cancel.
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(CH_MSG) == null) {
            NotificationChannel ch = new NotificationChannel(CH_MSG, "Сообщения", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Новые сообщения, когда PRILARIX закрыт");
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(CH_LINK) == null) {
            // Minimum importance keeps the always-on link notification out of the status bar and
            // away from sound.
            NotificationChannel ch = new NotificationChannel(CH_LINK, "PRILARIX на связи", NotificationManager.IMPORTANCE_MIN);
            ch.setDescription("Нужно, чтобы звонки и сообщения приходили, когда PRILARIX закрыт. Это уведомление можно скрыть в настройках Android");
            ch.setShowBadge(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
    }

    static Intent openIntent(Context c) {
        Intent i = new Intent(c, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    static void showIncoming(Context c, String callId, String from, String fromName, boolean video) {
        final Context app = c.getApplicationContext();
        if (callId == null || callId.isEmpty()) return;
        if (fg) return;
        // snooze holds a wall-clock time in milliseconds; until then the caller is told "muted"
        // and nothing rings.
        if (prefs(app).getLong("snooze", 0) > System.currentTimeMillis()) {
            PrilarixLinkService.sendCall(from, "muted", callId);
            return;
        }
        // A repeated push for the call already ringing is dropped, so the sound is not restarted.
        if (callId.equals(ringingId)) return;
        ringingId = callId;
        channels(app);
        final String name = (fromName == null || fromName.isEmpty()) ? "PRILARIX" : fromName;

        Intent openIn = openIntent(app).putExtra("prilarix_call", callId)
                .putExtra("prilarix_act", "open").putExtra("prilarix_from", from);
        // Request codes 11 and 12 keep the open and answer PendingIntents apart: both target
        // MainActivity, and intents that differ only in extras would otherwise match and overwrite
        // each other under FLAG_UPDATE_CURRENT.
        PendingIntent openPi = PendingIntent.getActivity(app, 11, openIn, pf());
        Intent ansIn = openIntent(app).putExtra("prilarix_call", callId)
                .putExtra("prilarix_act", "answer").putExtra("prilarix_from", from);
        PendingIntent ansPi = PendingIntent.getActivity(app, 12, ansIn, pf());
        Intent decIn = new Intent(app, PrilarixCallReceiver.class).setAction(PrilarixCallReceiver.DECLINE)
                .putExtra("prilarix_call", callId).putExtra("prilarix_from", from);
        PendingIntent decPi = PendingIntent.getBroadcast(app, 13, decIn, pf());

        Notification note = null;
        try {
            // CallStyle is only used from API 31; any exception while building it leaves note null
            // and falls through to the plain two-button version.
            if (Build.VERSION.SDK_INT >= 31) {
                Person caller = new Person.Builder().setName(name).setImportant(true).build();
                note = base(app, name, video, openPi)
                        .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decPi, ansPi))
                        .build();
            }
        } catch (Exception ignored) {/* падаем на обычное уведомление */}
        if (note == null) {
            note = base(app, name, video, openPi)
                    .addAction(0, "Отклонить", decPi)
                    .addAction(0, "Ответить", ansPi)
                    .build();
        }
        // Insistent makes the alert repeat until the notification is cancelled or the shade is
        // opened.
        note.flags |= Notification.FLAG_INSISTENT;
        // A SecurityException from posting is swallowed, so ringing and the timeout still start.
        try { NotificationManagerCompat.from(app).notify(CALL_NOTE, note); }
        catch (SecurityException ignored) {}
        startSound(app);
        // Only one timeout is pending at a time. If a newer call has replaced ringingId when an
        // older timeout fires, cancel returns early for the stale id.
        if (timeout != null) H.removeCallbacks(timeout);
        timeout = new Runnable() { public void run() { cancel(app, callId); } };
        H.postDelayed(timeout, 60_000);
    }

    private static NotificationCompat.Builder base(Context c, String name, boolean video, PendingIntent openPi) {
        return new NotificationCompat.Builder(c, CH_CALL)
                .setSmallIcon(icon(c)).setColor(0xFF8F6BFF)
                .setContentTitle(name)
                .setContentText(video ? "Входящий видеозвонок · PRILARIX" : "Входящий звонок · PRILARIX")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true).setAutoCancel(false)
                .setFullScreenIntent(openPi, true)
                .setContentIntent(openPi)
                .setTimeoutAfter(60_000);
    }

    static void cancel(Context c, String callId) {
        // A non-empty id that is not the ringing one is ignored; null or empty cancels whatever is
        // ringing. Example: ringing "A", cancel("B") does nothing, cancel(null) stops "A".
        if (callId != null && !callId.isEmpty() && !callId.equals(ringingId)) return;
        ringingId = "";
        stopSound();
        if (timeout != null) { H.removeCallbacks(timeout); timeout = null; }
        try { NotificationManagerCompat.from(c.getApplicationContext()).cancel(CALL_NOTE); }
        catch (Exception ignored) {}
    }

    static synchronized void startSound(Context c) {
        // Releases any previous player or vibration first so they do not overlap; synchronized
        // with stopSound for the same reason.
        stopSound();
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // A missing AudioManager is treated as normal mode. Silent mode gives neither sound nor
        // vibration, vibrate mode gives vibration only, and normal mode gives both.
        int mode = am != null ? am.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            try {
                vib = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
                // Waveform: 0 ms delay, 800 ms on, 1000 ms off; repeat index 0 loops it from the
                // start until cancel.
                long[] pat = {0, 800, 1000};
                if (vib != null && vib.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        vib.vibrate(VibrationEffect.createWaveform(pat, 0),
                                VibrationAttributes.createForUsage(VibrationAttributes.USAGE_RINGTONE));
                    } else if (Build.VERSION.SDK_INT >= 26) {
                        vib.vibrate(VibrationEffect.createWaveform(pat, 0),
                                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
                    } else {
                        vib.vibrate(pat, 0);
                    }
                }
            } catch (Exception ignored) { vib = null; }
        }
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            // Tried in order; the first URI that prepares and starts is kept, which covers devices
            // with no ringtone set.
            Uri[] uris = {
                    Settings.System.DEFAULT_RINGTONE_URI,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    Settings.System.DEFAULT_NOTIFICATION_URI };
            for (Uri u : uris) {
                if (u == null) continue;
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                    mp.setDataSource(c.getApplicationContext(), u);
                    mp.setLooping(true);
                    mp.prepare();
                    mp.start();
                    player = mp;
                    break;
                } catch (Exception e) {
                    // A player that failed to load is released before trying the next URI.
                    try { mp.release(); } catch (Exception ignored) {}
                }
            }
        }
    }

    static synchronized void stopSound() {
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (vib != null) { try { vib.cancel(); } catch (Exception ignored) {} vib = null; }
    }

    /** Разбирает намерение, которым открыли/запустили приложение. */
    static void fromIntent(Activity a, Intent i) {
        if (i == null) return;
        String chatId = i.getStringExtra("prilarix_chat");
        if (chatId != null) {
            // The extra is removed so that handling the same Intent again does not reopen the
            // chat.
            i.removeExtra("prilarix_chat");
            JSObject ch = new JSObject();
            ch.put("chat", chatId);
            PrilarixWebPlugin p = plugin;
            if (p != null) p.emit("openChat", ch);
            else pendingChat = chatId;
        }
        String callId = i.getStringExtra("prilarix_call");
        // Call extras come from the PendingIntents built in showIncoming; act is "open" or
        // "answer".
        if (callId == null) return;
        String act = i.getStringExtra("prilarix_act");
        String from = i.getStringExtra("prilarix_from");
        i.removeExtra("prilarix_call");
        // Answering stops the ringing here. Opening leaves it ringing, since the call is not yet
        // accepted.
        if ("answer".equals(act)) cancel(a, callId);
        JSObject ev = new JSObject();
        ev.put("callId", callId);
        ev.put("act", act == null ? "open" : act);
        ev.put("from", from == null ? "" : from);
        // Stored even when emitted; elapsedRealtime is unaffected by wall-clock changes.
        pendingAct = ev;
        pendingAt = SystemClock.elapsedRealtime();
        PrilarixWebPlugin p = plugin;
        if (p != null) p.emit("callAction", ev);
        // Lets the activity appear over the lock screen and wake the display for the call.
        overLock(a, true);
    }

    static void overLock(final Activity a, final boolean on) {
        if (a == null) return;
        a.runOnUiThread(new Runnable() { public void run() {
            try {
                // From API 27 the Activity methods replace the window flags used below.
                if (Build.VERSION.SDK_INT >= 27) {
                    a.setShowWhenLocked(on);
                    a.setTurnScreenOn(on);
                } else if (on) {
                    a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                } else {
                    a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                }
            } catch (Exception ignored) {}
        }});
    }

    static int pf() {
        // FLAG_UPDATE_CURRENT replaces extras on a matching PendingIntent, so a new call id
        // overrides the previous one. FLAG_IMMUTABLE is required for PendingIntents when targeting
        // API 31 or later.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
