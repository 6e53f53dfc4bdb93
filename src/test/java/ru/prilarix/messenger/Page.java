package ru.prilarix.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The web page's side of the bridge in tests: MainActivity as the launcher starts it, and calls and
 *  listeners posted to the bridge's message handler as the page posts them. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    private int ids;

    Page(Intent launch) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        web = activity.getBridge().getWebView();
    }

    /** Calls a plugin method and waits for its answer: the JavaScript that the bridge runs. */
    String call(String method, String options) {
        String id = "c" + (++ids);
        post(id, method, options);
        return await("\"callbackId\":\"" + id + "\"");
    }

    /** Adds a listener for the event; its events reach the page under the id "on-" + event. */
    void listen(String event) {
        post("on-" + event, "addListener", "{\"eventName\":\"" + event + "\"}");
        CountDownLatch added = new CountDownLatch(1);
        activity.getBridge().execute(added::countDown);
        until(() -> added.getCount() == 0);
    }

    void post(String id, String method, String options) {
        MessageHandler h = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
        h.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"Prilarix\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
    }

    /** Runs the main looper until the last JavaScript handed to the web view holds the text. */
    String await(final String text) {
        try {
            return until(() -> {
                String js = shadowOf(web).getLastEvaluatedJavascript();
                return js != null && js.contains(text) ? js : null;
            });
        } catch (AssertionError e) {
            throw new AssertionError("the page got no " + text + "; last: " + shadowOf(web).getLastEvaluatedJavascript());
        }
    }

    /** Runs the main looper until the value is there (not null, not false), for at most 5 s. */
    static <T> T until(Supplier<T> value) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out");
    }
}
