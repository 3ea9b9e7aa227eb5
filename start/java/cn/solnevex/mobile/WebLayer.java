/*
 * Plays the web layer's part against MainActivity under Robolectric: sends plugin calls to the
 * Capacitor bridge as the page does (a message to the "androidBridge" interface) and collects what
 * the bridge evaluates back (window.Capacitor.fromNative(...)), including listener events. It also
 * plays the device's user: pickers, the camera and the save dialog answer with the files in picks
 * (none: cancelled), permission requests answer with what was granted up front, and the app's own
 * screens (the portal) are started and handed to onOpened, their result going back to the caller.
 * The network's hosts are played by VendorHosts.
 */
package cn.solnevex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStoreStub;
import stubs.DeviceFiles;
import stubs.VendorHosts;

public final class WebLayer {

    private static final String ANSWER = "window.Capacitor.fromNative(";

    public final MainActivity activity;

    /** The share, storage and vendor hosts: serves the folder given as -Dvendor, or an empty one. */
    public final VendorHosts vendor = new VendorHosts(System.getProperty("vendor"));

    /** Every answer and event the bridge sent so far, in order. */
    public final List<JSONObject> answers = new ArrayList<>();

    /** The files the next picker, camera or save dialog answers with; empty cancels it. */
    public List<File> picks = new ArrayList<>();

    /** Acts on each of the app's own screens a call starts; by default the user goes back. */
    public Consumer<Activity> onOpened = Activity::finish;

    private final WebView webView;

    private IntentForResult opening;

    private Activity opened;

    private PermissionsRequest askedBefore;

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
        Robolectric.setupContentProvider(DeviceFiles.class, DeviceFiles.AUTHORITY);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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
            answerDevice();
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

    /** Answers what the app asked of the device or the user since the last look. */
    private void answerDevice() {

        ShadowActivity main = shadowOf(activity);
        if (opened != null && opened.isFinishing()) {
            main.callOnActivityResult(opening.requestCode, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
            opened = null;
        }
        PermissionsRequest asked = main.getLastRequestedPermission();
        if (asked != null && asked != askedBefore) {
            askedBefore = asked;
            int[] results = new int[asked.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = activity.checkSelfPermission(asked.requestedPermissions[i]);
            }
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        }
        IntentForResult started = main.getNextStartedActivityForResult();
        if (started == null) {
            return;
        }
        Intent intent = started.intent;
        if (intent.getComponent() != null && activity.getPackageName().equals(intent.getComponent().getPackageName())) {
            opening = started;
            try {
                opened = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            } catch (ClassNotFoundException error) {
                throw new IllegalStateException(error);
            }
            onOpened.accept(opened);
            return;
        }
        Intent data = null;
        if (!picks.isEmpty() && MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
            try (OutputStream stream = activity.getContentResolver().openOutputStream(output)) {
                Files.copy(picks.get(0).toPath(), stream);
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        } else if (!picks.isEmpty()) {
            data = new Intent().setData(DeviceFiles.uri(picks.get(0)));
            if (picks.size() > 1) {
                ClipData clip = ClipData.newRawUri("", data.getData());
                for (File file : picks.subList(1, picks.size())) {
                    clip.addItem(new ClipData.Item(DeviceFiles.uri(file)));
                }
                data.setClipData(clip);
            }
        }
        main.callOnActivityResult(started.requestCode, picks.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);

    }

}
