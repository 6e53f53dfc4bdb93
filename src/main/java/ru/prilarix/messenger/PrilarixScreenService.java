package ru.prilarix.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground-сервис на время показа экрана: держит уведомление с кнопкой
 * «Остановить». Тип заявляется как mediaProjection, а при выданном
 * RECORD_AUDIO (Android 11+) — mediaProjection|microphone.
 * На Android ≤9 типа нет, startForeground без него.
 */
public class PrilarixScreenService extends Service {
    static final String CHANNEL = "prilarix_screen";
    static final int NOTE_ID = 7101;
    /** Кнопка «Стоп». Приходит как startService того же сервиса → обрабатываем
     *  здесь же. */
    static final String ACTION_STOP = "prilarix.screen.STOP";

    /** Результат старта foreground-сервиса: ok и текст ошибки (или null). */
    interface Ready { void done(boolean ok, String err); }
    /** Клик по кнопке «Стоп» в шторке → колбэк в плагин. */
    static volatile Runnable onStopTap;

    /** Одноразовый колбэк: вызывается, когда startForeground отработал
     *  или провалился. */
    static volatile Ready onReady;

    @Override
    public IBinder onBind(Intent i) { return null; }

    /**
     * Every start that is not a stop rebuilds the notification and calls startForeground again.
     * onReady is reported only if it was set before this call.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Стоп из шторки — сообщаем плагину и гасим сервис.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // The volatile field is read once into a local, so it cannot turn null between the
            // check and the call.
            Runnable t = onStopTap;
            if (t != null) t.run();
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when missing. A device that already has it keeps the old
        // name, description and importance.
        if (Build.VERSION.SDK_INT >= 26 && nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Показ экрана",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Пока вы показываете экран в звонке PRILARIX");
            nm.createNotificationChannel(ch);
        }
        // Тап по уведомлению возвращает пользователя в приложение.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = null;
        if (launch != null) {
            // FLAG_IMMUTABLE is mandatory for PendingIntents from Android 12. FLAG_UPDATE_CURRENT
            // refreshes extras on a matching intent.
            pi = PendingIntent.getActivity(this, 1, launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Кнопка «Стоп» — тот же сервис со спец-action (onStartCommand ловит).
        Intent stopIntent = new Intent(this, PrilarixScreenService.class).setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(this, 2, stopIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // getIdentifier returns 0 when no such drawable exists.
        int icon = getResources().getIdentifier("ic_stat_prilarix", "drawable", getPackageName());
        if (icon == 0) icon = android.R.drawable.ic_menu_share; // не обязаны иметь ассет
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle("PRILARIX показывает экран")
                .setContentText("Собеседник видит ваш экран. Нажмите, чтобы вернуться в звонок")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setColor(0xFF8F6BFF)
                .addAction(0, "Остановить", stopPi);
        if (pi != null) nb.setContentIntent(pi);
        Notification n = nb.build();
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
                // Микрофон — только при уже выданном RECORD_AUDIO (Android 11+).
                if (Build.VERSION.SDK_INT >= 30
                        && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                            == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                }
                // If the combined type is rejected, it retries with screen capture only. If that
                // also throws, the outer catch reports the failure.
                try {
                    startForeground(NOTE_ID, n, type);
                } catch (Exception withMic) {
                    // microphone-тип недопустим → экран без микрофона лучше,
                    // чем вообще без экрана
                    startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                }
            } else {
                // Before Android 10 there is no typed startForeground overload.
                startForeground(NOTE_ID, n);
            }
        } catch (Exception e) {
            // Старт не удался — не роняем процесс, отдаём причину и умираем чисто
            Ready r = onReady; onReady = null;
            // A null exception message shows as the text "null" rather than
            // failing.
            if (r != null) r.done(false, "service: " + e.getMessage());
            stopSelf();
            return START_NOT_STICKY;
        }
        // Reading and clearing the field before calling makes each registered callback fire at
        // most once, on success or failure alike.
        Ready r = onReady; onReady = null;
        if (r != null) r.done(true, null);
        // NOT_STICKY: if the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Снимаем уведомление foreground-сервиса при уничтожении.
        try { stopForeground(true); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
