package ru.prilarix.messenger;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

public class MainActivity extends BridgeActivity {

    // Ширина/высота для пропорций окна PiP (см. PrilarixPip.params).
    static volatile int pipW = 9, pipH = 16;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin must be registered before super.onCreate, which builds the bridge from the
        // plugins registered so far.
        registerPlugin(PrilarixWebPlugin.class);
        super.onCreate(savedInstanceState);
        turnRule(getResources().getConfiguration());
        PrilarixCall.fromIntent(this, getIntent());
    }

    /** Правило ориентации: на телефоне (smallestScreenWidthDp < 600) —
     *  portrait, иначе — UNSPECIFIED. В multi-window не трогаем. */
    void turnRule(Configuration cfg) {
        if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) return;
        // A value of 0 means the width is undefined, so the device is treated as not a phone. For
        // example, 411 dp gives portrait and 800 dp gives UNSPECIFIED.
        boolean phone = cfg.smallestScreenWidthDp > 0 && cfg.smallestScreenWidthDp < 600;
        int want = phone ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                         : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // Setting the orientation only when it differs avoids redundant requests, since this also
        // runs on every configuration change.
        if (getRequestedOrientation() != want) {
            setRequestedOrientation(want);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        turnRule(newConfig);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PrilarixCall.fromIntent(this, intent);
    }

    @Override
    public void onResume() { super.onResume(); PrilarixCall.fg = true; }

    @Override
    public void onPause() { super.onPause(); PrilarixCall.fg = false; }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Уходим на Home во время звонка → в Картинку-в-картинке.
        if (PrilarixCall.inCall && Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 31) try {
            // Android 8..11: PiP берём ЯВНО здесь. На 12+ — автовход через
            // параметры PiP (PrilarixPip.auto).
            PrilarixPip.enter(this);
        } catch (Exception ignored) {}
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        PrilarixWebPlugin p = PrilarixCall.plugin;
        // While PrilarixCall.plugin is null, the mode change is not sent anywhere.
        if (p != null) {
            JSObject o = new JSObject();
            o.put("on", inPip);
            p.emit("pip", o);
        }
    }
}
