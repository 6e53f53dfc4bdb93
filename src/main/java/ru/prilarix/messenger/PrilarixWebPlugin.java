/*
 * Exposes native call, link, picture-in-picture and screen-share controls to the web page as the
 * Capacitor plugin Prilarix, and lets native code raise page events through the static
 * PrilarixCall.plugin reference that load sets. Most methods write shared static state in
 * PrilarixCall, MainActivity or PrilarixScreenService, or stored preferences, and resolve at once.
 * startScreenShare instead resolves or rejects later, when the screen service reports through its
 * Ready callback. link stores url and token before starting PrilarixLinkService, because that
 * service stops itself when either is missing.
 */
package ru.prilarix.messenger;

import android.content.Intent;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/** Плагин «Prilarix» для веб-страницы: её команды и события звонков, чатов, PiP и показа экрана. */
@CapacitorPlugin(name = "Prilarix")
public class PrilarixWebPlugin extends Plugin {

    /**
     * Registers this instance for native events; the MainActivity test checks it is the bridge's
     * own plugin instance.
     */
    @Override
    public void load() { PrilarixCall.plugin = this; }

    @Override
    protected void handleOnDestroy() {
        // The reference is cleared only if it still points here, so a newer instance registered
        // meanwhile stays in place.
        if (PrilarixCall.plugin == this) PrilarixCall.plugin = null;
    }

    /**
     * Events such as screenStop reach page listeners added with addListener.
     */
    void emit(String event, JSObject data) { notifyListeners(event, data); }

    /** Нажатие, которым открыли приложение: действие звонка (пока свежее, до 60 с) и чат. */
    @PluginMethod
    public void pending(PluginCall call) {
        JSObject act = PrilarixCall.pendingAct;
        // pendingAt uses the elapsedRealtime clock, so an action from 61 s ago yields act null.
        if (SystemClock.elapsedRealtime() - PrilarixCall.pendingAt >= 60_000) act = null;
        String chat = PrilarixCall.pendingChat;
        // Both values are cleared whether or not they were returned, so a second call gives nulls.
        PrilarixCall.pendingAct = null;
        PrilarixCall.pendingChat = null;
        JSObject r = new JSObject();
        // JSONObject.NULL keeps the keys present as JSON null, e.g. {"act":null,"chat":"ch9"}.
        r.put("act", act != null ? act : JSONObject.NULL);
        r.put("chat", chat != null ? chat : JSONObject.NULL);
        call.resolve(r);
    }

    @PluginMethod
    public void setInCall(PluginCall call) {
        // A missing on reads as false and ends the call state.
        boolean on = call.getBoolean("on", false);
        PrilarixCall.inCall = on;
        PrilarixPip.auto(getActivity(), on);
        // Ending the call also clears the lock-screen override; the plugin test waits for
        // show-when-locked to turn off.
        if (!on) PrilarixCall.overLock(getActivity(), false);
        call.resolve();
    }

    @PluginMethod
    public void setPipAspect(PluginCall call) {
        // A missing w or h keeps the current value; the new ratio reaches PiP only during a call
        // and otherwise waits for the next setInCall.
        MainActivity.pipW = call.getInt("w", MainActivity.pipW);
        MainActivity.pipH = call.getInt("h", MainActivity.pipH);
        if (PrilarixCall.inCall) PrilarixPip.auto(getActivity(), true);
        call.resolve();
    }

    /** Страница сама ответила или отклонила звонок — гасим звонок. */
    @PluginMethod
    public void stopRing(PluginCall call) {
        PrilarixCall.cancel(getContext(), call.getString("callId"));
        call.resolve();
    }

    /** До какого времени (мс эпохи) не звонить; 0 — снова звонить. */
    @PluginMethod
    public void snooze(PluginCall call) {
        // A missing until stores 0; the link test snoozes 600 000 ms ahead and then expects a ring
        // answered with muted and no notification.
        PrilarixCall.prefs(getContext()).edit().putLong("snooze", call.getLong("until", 0L)).apply();
        call.resolve();
    }

    @PluginMethod
    public void startScreenShare(final PluginCall call) {
        // The callbacks are static on the service and set before it starts, so the service can
        // settle this call; a second startScreenShare overwrites them.
        PrilarixScreenService.onReady = new PrilarixScreenService.Ready() {
            public void done(boolean ok, String err) { if (ok) call.resolve(); else call.reject(err); }
        };
        PrilarixScreenService.onStopTap = new Runnable() {
            public void run() { emit("screenStop", new JSObject()); }
        };
        // The call is not resolved here; onReady settles it.
        ContextCompat.startForegroundService(getContext(), new Intent(getContext(), PrilarixScreenService.class));
    }

    @PluginMethod
    public void stopScreenShare(PluginCall call) {
        getContext().stopService(new Intent(getContext(), PrilarixScreenService.class));
        call.resolve();
    }

    /** Фоновая связь с сервером: адрес и токен хранятся, пока не вызван unlink. */
    @PluginMethod
    public void link(PluginCall call) {
        String url = call.getString("url"), token = call.getString("token");
        // Both values are required, and a rejected call starts no service, as the plugin test
        // checks.
        if (url == null || token == null) {
            call.reject("url and token are required");
            return;
        }
        // apply writes in the background, but SharedPreferences serves the new values from memory
        // at once, so the service started next reads them.
        PrilarixCall.prefs(getContext()).edit().putString("url", url).putString("token", token).apply();
        ContextCompat.startForegroundService(getContext(), new Intent(getContext(), PrilarixLinkService.class));
        call.resolve();
    }

    @PluginMethod
    public void unlink(PluginCall call) {
        // The values are removed first, so any retry still pending returns from connect without a
        // socket.
        PrilarixCall.prefs(getContext()).edit().remove("url").remove("token").apply();
        getContext().stopService(new Intent(getContext(), PrilarixLinkService.class));
        call.resolve();
    }
}
