package ru.prilarix.messenger;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.os.Build;
import android.util.Rational;

final class PrilarixPip {
    private PrilarixPip() {}

    /** Параметры PiP: пропорции по MainActivity.pipW/H, с потолком 2.3:1
     *  (и полом 1:2.3). autoEnter — уезжать в PiP при выходе на Home сразу
     *  (Android 12+).
     */
    static PictureInPictureParams params(boolean autoEnter) {
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder();
        // Clamping to at least 1 keeps the division below from hitting zero or a negative height.
        // For example, pipH = 0 is treated as 1.
        int w = Math.max(1, MainActivity.pipW);
        int h = Math.max(1, MainActivity.pipH);
        // With the defaults 9×16 the ratio is 0.5625, inside both bounds, so 9:16 is passed
        // through unchanged.
        double ar = (double) w / h;
        // Потолок/пол границ PiP: шире 2.3:1 → 23:10; уже 1:2.3 → 10:23.
        if (ar > 2.3) { w = 23; h = 10; }
        else if (ar < 1.0 / 2.3) { w = 10; h = 23; }
        b.setAspectRatio(new Rational(w, h));
        if (Build.VERSION.SDK_INT >= 31) {
            b.setAutoEnterEnabled(autoEnter);
            // Плавное изменение размера окна при смене пропорций.
            b.setSeamlessResizeEnabled(true);
        }
        return b.build();
    }

    static void enter(Activity a) {
        a.enterPictureInPictureMode(params(false));
    }

    /**
     * Below Android 12 this does nothing. There, entering PiP is done explicitly from
     * MainActivity.onUserLeaveHint.
     */
    static void auto(Activity a, boolean on) {
        if (Build.VERSION.SDK_INT >= 31) a.setPictureInPictureParams(params(on));
    }
}
