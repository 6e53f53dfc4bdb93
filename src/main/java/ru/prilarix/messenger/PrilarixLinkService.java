/*
 * Keeps a WebSocket link to the server open in a foreground service while the page is closed,
 * turns incoming JSON frames into call and message notifications, and lets other code send call
 * replies back. onStartCommand checks that a url and token are stored, posts the ongoing
 * notification, then calls connect, which drops any earlier socket and opens a new one. Listener
 * callbacks arrive on OkHttp threads and are posted to the main-thread Handler, so onFrame, lost
 * and the retry timer all run on the main looper. current is the socket this service owns, while
 * socket is set only once that socket opens and is what the static sendCall uses.
 */
package ru.prilarix.messenger;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Foreground-сервис фоновой связи с сервером (WebSocket): звонки и сообщения приходят, пока
 * PRILARIX закрыт, а ответы на звонки («decline», «muted») уходят звонящему.
 */
public class PrilarixLinkService extends Service {
    /**
     * Notification id of the ongoing link notification, which the link test looks up by this id.
     */
    static final int NOTE_ID = 7121;
    /**
     * One id for every message notification; the chat passed as tag to notify tells them apart.
     */
    static final int MSG_NOTE = 7131;
    /** Пауза перед переподключением после обрыва. */
    static final long RETRY_MS = 3_000;

    /** Открытое соединение; null, пока его нет. */
    private static volatile WebSocket socket;

    /**
     * A single client serves every reconnect; each connect builds a new WebSocket on it.
     */
    private final OkHttpClient http = new OkHttpClient();
    /**
     * Main-looper handler that serializes frame handling, drop handling and the retry timer with
     * onStartCommand and onDestroy.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /** Соединение этого сервиса, открытое или ещё открывающееся. */
    private volatile WebSocket current;
    /**
     * Set in onStartCommand and cleared in onDestroy, both on the main thread; lost reads it
     * before scheduling a retry.
     */
    private boolean running;

    /**
     * Returning null makes the service unbindable; the plugin controls it only through
     * startForegroundService and stopService.
     */
    @Override
    public IBinder onBind(Intent i) { return null; }

    /**
     * Without both stored values the service stops at once, and START_NOT_STICKY keeps the system
     * from recreating it. Otherwise it goes foreground before connecting, and START_STICKY asks
     * for a restart after the process is killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences p = PrilarixCall.prefs(this);
        if (p.getString("url", null) == null || p.getString("token", null) == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        PrilarixCall.channels(this);
        // Tapping the ongoing notification opens the app through PrilarixCall.openIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 21, PrilarixCall.openIntent(this), PrilarixCall.pf());
        Notification n = new NotificationCompat.Builder(this, PrilarixCall.CH_LINK)
                .setSmallIcon(PrilarixCall.icon(this))
                .setContentTitle("PRILARIX на связи")
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
        // From API 34 on, startForeground needs a foreground service type, here remote messaging;
        // older versions take the untyped call.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        } else {
            startForeground(NOTE_ID, n);
        }
        running = true;
        // A repeated start command reconnects and replaces whatever socket was there.
        connect();
        return START_STICKY;
    }

    /** (Пере)подключается с адресом и токеном из настроек; прежнее соединение закрывается. */
    private void connect() {
        // Settings are read fresh on each call, so url and token stored by a later link call apply
        // on the next connect or retry.
        SharedPreferences p = PrilarixCall.prefs(this);
        String url = p.getString("url", null), token = p.getString("token", null);
        // Both fields are cleared before the old socket is cancelled, so its later onClosed or
        // onFailure fails the ws == current check in lost and schedules no second reconnect.
        WebSocket old = current;
        current = null;
        socket = null;
        if (old != null) old.cancel();
        // Once unlink has removed the values, a retry ends here with no socket, no listener and so
        // no further retry.
        if (url == null || token == null) return;
        Request req = new Request.Builder().url(url).header("Authorization", "Bearer " + token).build();
        // newWebSocket returns at once, so current is set here, but socket waits for onOpen on
        // OkHttp's thread.
        current = http.newWebSocket(req, listener);
    }

    private final WebSocketListener listener = new WebSocketListener() {
        // The socket is published for sendCall only if it is still current; a socket replaced
        // while opening is never published.
        @Override public void onOpen(WebSocket ws, Response r) { if (ws == current) socket = ws; }

        @Override public void onMessage(WebSocket ws, final String text) {
            // Frames arrive on OkHttp's reader thread, and posting them keeps parsing and
            // notifications on the main thread in arrival order.
            h.post(new Runnable() { public void run() { onFrame(text); } });
        }

        // Answering the server's close with code 1000 completes the close handshake, so onClosed
        // and then lost follow.
        @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }

        @Override public void onClosed(WebSocket ws, int code, String reason) { lost(ws); }

        @Override public void onFailure(WebSocket ws, Throwable t, Response r) { lost(ws); }
    };

    /**
     * The check runs on the main thread, so it is ordered after any connect or onDestroy that
     * already replaced or cleared current.
     */
    private void lost(final WebSocket ws) {
        h.post(new Runnable() { public void run() {
            // An old connection that was replaced or closed on purpose is not reconnected.
            if (ws != current) return;
            current = null;
            socket = null;
            // The retry waits RETRY_MS, 3000 ms, and is cancelled by the
            // removeCallbacksAndMessages in onDestroy.
            if (running) h.postDelayed(new Runnable() { public void run() { connect(); } }, RETRY_MS);
        }});
    }

    private void onFrame(String text) {
        JSONObject m;
        // Text that is not a JSON object is ignored.
        try { m = new JSONObject(text); } catch (JSONException e) { return; }
        // optString gives "" for a missing key, so a frame without type or act matches no branch
        // and is dropped.
        String type = m.optString("type");
        if ("call".equals(type)) {
            String act = m.optString("act");
            if ("ring".equals(act)) {
                PrilarixCall.showIncoming(this, m.optString("callId"), m.optString("from"),
                        m.optString("fromName"), m.optBoolean("video"));
            } else if ("cancel".equals(act)) {
                PrilarixCall.cancel(this, m.optString("callId"));
            }
        } else if ("message".equals(type) && !PrilarixCall.fg) {
            message(m.optString("chat"), m.optString("fromName"), m.optString("text"));
        }
    }

    /** Уведомление о сообщении, одно на чат; нажатие открывает этот чат. */
    private void message(String chat, String fromName, String text) {
        // The chat id rides in the prilarix_chat extra, which the plugin hands to the page through
        // pending or the openChat event.
        Intent open = PrilarixCall.openIntent(this).putExtra("prilarix_chat", chat);
        // The chat's hashCode serves as request code because extras alone do not make two
        // PendingIntents differ, so each chat keeps its own tap target.
        PendingIntent pi = PendingIntent.getActivity(this, chat.hashCode(), open, PrilarixCall.pf());
        Notification n = new NotificationCompat.Builder(this, PrilarixCall.CH_MSG)
                .setSmallIcon(PrilarixCall.icon(this)).setColor(0xFF8F6BFF)
                .setContentTitle(fromName)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        // With the chat as tag and MSG_NOTE as id, a newer message in the same chat replaces its
        // notification; a SecurityException from notify drops the notification silently.
        try { NotificationManagerCompat.from(this).notify(chat, MSG_NOTE, n); }
        catch (SecurityException ignored) {}
    }

    /** Ответ на звонок звонящему; без открытого соединения ничего не делает. */
    static void sendCall(String to, String act, String callId) {
        // The static field is read once so the check and the send use the same socket; onOpen sets
        // it, and connect, lost and onDestroy clear it.
        WebSocket ws = socket;
        // With no open link the reply is dropped, not queued.
        if (ws == null) return;
        JSONObject m = new JSONObject();
        // For example, to u7, act decline and callId k3 give
        // {"type":"call","to":"u7","act":"decline","callId":"k3"}.
        try { m.put("type", "call").put("to", to).put("act", act).put("callId", callId); }
        catch (JSONException ignored) {}
        ws.send(m.toString());
    }

    /**
     * running goes false and queued callbacks are removed first, so no pending retry can reopen
     * the link. The fields are cleared before closing, so a later lost finds no current socket.
     */
    @Override public void onDestroy() {
        running = false;
        h.removeCallbacksAndMessages(null);
        WebSocket ws = current;
        current = null;
        socket = null;
        // close with code 1000 starts a normal closing handshake instead of the abrupt drop that
        // cancel gives.
        if (ws != null) ws.close(1000, null);
        super.onDestroy();
    }
}
