/*
 * Plays the web layer's part against MainActivity under Robolectric: sends plugin calls to the
 * Capacitor bridge as the page does (a message to the "androidBridge" interface) and collects what
 * the bridge evaluates back (window.Capacitor.fromNative(...)), including listener events.
 */
package cn.solnevex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStoreStub;

public final class WebLayer {

    private static final String ANSWER = "window.Capacitor.fromNative(";

    public final ActivityController<MainActivity> controller;

    public final MainActivity activity;

    /** Every answer and event the bridge sent so far, in order. */
    public final List<JSONObject> answers = new ArrayList<>();

    private final WebView webView;

    private final MessageHandler handler;

    private String lastScript;

    private int nextId = 1;

    public WebLayer() {

        // The device's WebView package, which the bridge checks before it loads.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        AndroidKeyStoreStub.install();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        settle(0);

    }

    /** Sends one call and returns its callback id without waiting. */
    public String send(final String method, final JSONObject options) {

        String id = String.valueOf(nextId++);
        try {
            handler.postMessage(new JSONObject()
                .put("type", "message")
                .put("callbackId", id)
                .put("pluginId", "SolneVexMobile")
                .put("methodName", method)
                .put("options", options)
                .toString());
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return id;

    }

    /** Sends one call and waits for its first answer (resolve or reject). */
    public JSONObject call(final String method, final String options) throws JSONException {

        return await(send(method, new JSONObject(options)));

    }

    /** Runs the main looper until an answer for the callback id arrives, up to two minutes. */
    public JSONObject await(final String callbackId) {

        long end = System.currentTimeMillis() + 120_000;
        int from = 0;
        while (System.currentTimeMillis() < end) {
            for (int i = from; i < answers.size(); i++) {
                if (callbackId.equals(answers.get(i).optString("callbackId"))) {
                    return answers.get(i);
                }
            }
            from = answers.size();
            settle(10);
        }
        throw new AssertionError("no answer for call " + callbackId);

    }

    /** Runs every queued main-thread task, then waits the given time for other threads. */
    public void settle(final long millis) {

        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Each answer is a new string: a changed reference is a new evaluation.
            if (script != lastScript && script != null && script.startsWith(ANSWER)) {
                try {
                    answers.add(new JSONObject(script.substring(ANSWER.length(), script.length() - 1)));
                } catch (JSONException error) {
                    throw new IllegalStateException(script, error);
                }
            }
            lastScript = script;
        }
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }

    }

}
