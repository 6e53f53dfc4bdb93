/*
 * Handles the notification's decline button without opening the app. It stops the ringing, reports
 * "decline" for the call through PrilarixLinkService.sendCall, and emits the same callAction event
 * shape that fromIntent builds when a plugin is attached.
 */
package ru.prilarix.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;

/** Кнопка «Отклонить» на уведомлении звонка — отклоняет, не открывая приложение. */
public class PrilarixCallReceiver extends BroadcastReceiver {
    static final String DECLINE = "prilarix.call.DECLINE";

    @Override public void onReceive(Context ctx, Intent intent) {
        if (intent == null || !DECLINE.equals(intent.getAction())) return;
        String callId = intent.getStringExtra("prilarix_call");
        String from = intent.getStringExtra("prilarix_from");
        // A null id cancels whatever is ringing.
        PrilarixCall.cancel(ctx, callId);
        PrilarixLinkService.sendCall(from, "decline", callId);
        JSObject ev = new JSObject();
        // Null extras become empty strings, so the event fields are always strings.
        ev.put("callId", callId == null ? "" : callId);
        ev.put("act", "decline");
        ev.put("from", from == null ? "" : from);
        PrilarixWebPlugin p = PrilarixCall.plugin;
        if (p != null) p.emit("callAction", ev);
    }
}
