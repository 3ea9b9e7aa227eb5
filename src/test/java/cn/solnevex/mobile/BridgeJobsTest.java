package cn.solnevex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {

    private WebLayer web;

    @Before
    public void start() {

        web = new WebLayer();

    }

    @Test
    public void sweepAndRemove() throws Exception {

        JSONObject swept = web.call("sweep", "{\"keep\":[]}");
        assertTrue(swept.toString(), swept.getBoolean("success"));
        assertEquals(0, swept.getJSONObject("data").getInt("removed"));

        JSONObject removed = web.call("remove", "{\"asset\":\"bad\"}");
        assertFalse(removed.getBoolean("success"));

    }

    @Test
    public void sweepRemovesOnlyUnkeptManagedNames() throws Exception {

        File media = new MediaFiles(web.activity).root;
        String hex = "0123456789abcdef0123456789abcdef";
        String[] removable = {hex + ".mp4", hex + ".mp4.part", "ffffffffffffffffffffffffffffffff.jpg"};
        String[] kept = {"aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa.m4a", "shot-1.jpg", hex.toUpperCase() + ".mp4", hex + ".toolong", hex + ".mp4.tmp"};
        for (String name : removable) {
            Files.write(new File(media, name).toPath(), new byte[10]);
        }
        for (String name : kept) {
            Files.write(new File(media, name).toPath(), new byte[1]);
        }
        new File(media, "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb.mp4").mkdir();

        JSONObject swept = web.call("sweep", "{\"keep\":[\"" + kept[0] + "\"]}").getJSONObject("data");
        assertEquals(3, swept.getInt("removed"));
        assertEquals(30, swept.getLong("bytes"));
        assertEquals(kept.length + 1, media.list().length);

    }

    @Test
    public void managedIdsAndNamesFollowTheirRules() throws Exception {

        MediaFiles files = new MediaFiles(web.activity);
        for (String id : new String[] {null, "../0123456789abcdef0123456789abcdef.mp4", "0123456789ABCDEF0123456789abcdef.mp4",
                "0123456789abcdef0123456789abcdef.exe", "0123456789abcdef0123456789abcdef.mp4.part"}) {
            assertThrows(String.valueOf(id), java.io.IOException.class, () -> files.file(id));
        }
        File audio = files.next("audio/x-m4a");
        assertEquals(files.root, audio.getParentFile());
        assertEquals("audio/mp4", MediaFiles.mime(audio));
        assertEquals("image/heic", MediaFiles.mime(files.next("image/heif")));
        assertEquals("application/octet-stream", MediaFiles.mime(new File("clip.txt")));
        assertThrows(java.io.IOException.class, () -> files.next("VIDEO/MP4"));
        assertThrows(java.io.IOException.class, () -> files.existing(audio.getName()));

        assertEquals("ab.mp4", MediaFiles.safeName(" a/b?.mp4\u200b "));
        assertEquals("智灵素材", MediaFiles.safeName(" <> "));
        assertEquals(100, MediaFiles.safeName("x".repeat(150)).length());

    }

    @Test
    public void vaultKeepsTheLastSaveEncrypted() throws Exception {

        JSONObject empty = web.call("readVault", "{}");
        assertTrue(empty.toString(), empty.getBoolean("success"));
        assertFalse(empty.getJSONObject("data").has("data"));

        assertTrue(web.call("saveVault", "{\"data\":\"{\\\"k\\\":\\\"v1\\\"}\"}").getBoolean("success"));
        assertEquals("{\"k\":\"v1\"}", web.call("readVault", "{}").getJSONObject("data").getString("data"));
        byte[] stored = Files.readAllBytes(new File(web.activity.getFilesDir(), "vault.bin").toPath());
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("{\"k\":\"v1\"}"));

        assertTrue(web.call("saveVault", "{\"data\":\"second\"}").getBoolean("success"));
        assertEquals("second", web.call("readVault", "{}").getJSONObject("data").getString("data"));

    }

    @Test
    public void portalFillsTheCopiedKey() throws Exception {

        List<String> loaded = new ArrayList<>();
        web.onOpened = portal -> {
            WebView view = find(portal.getWindow().getDecorView(), WebView.class, null);
            loaded.add(shadowOf(view).getLastLoadedUrl());
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://evil.example.com/"));
            assertEquals("该地址不在当前服务的官网范围内。请使用手机短信验证码登录。", ShadowToast.getTextOfLatestToast());
            portal.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("key", "sk-123"));
            find(portal.getWindow().getDecorView(), Button.class, "已复制钥匙，返回填入").performClick();
        };
        JSONObject filled = web.call("openDesktopPortal", "{\"provider\":\"kit\"}");
        assertEquals("[https://console.volcengine.com/]", loaded.toString());
        assertTrue(filled.toString(), filled.getJSONObject("data").getBoolean("fill"));
        assertEquals("sk-123", filled.getJSONObject("data").getString("copied"));

        web.onOpened = Activity::finish;
        JSONObject back = web.call("openDesktopPortal", "{\"provider\":\"mini\"}");
        assertFalse(back.getJSONObject("data").getBoolean("fill"));
        assertEquals("", back.getJSONObject("data").getString("copied"));
        assertFalse(web.call("openDesktopPortal", "{\"provider\":\"x\"}").getBoolean("success"));

    }

    @Test
    public void portalRotatesZoomsAndOpensOutside() throws Exception {

        List<String> seen = new ArrayList<>();
        web.onOpened = portal -> {
            View root = portal.getWindow().getDecorView();
            WebView view = find(root, WebView.class, null);
            find(root, Button.class, "横屏切换").performClick();
            seen.add(String.valueOf(portal.getRequestedOrientation()));
            android.content.res.Configuration landscape = new android.content.res.Configuration(portal.getResources().getConfiguration());
            landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
            portal.onConfigurationChanged(landscape);
            seen.add(String.valueOf(find(root, Button.class, "竖屏切换") != null));
            String script = shadowOf(view).getLastEvaluatedJavascript();
            seen.add(script.substring(script.lastIndexOf('(')));
            find(root, Button.class, "缩小全览").performClick();
            seen.add(String.valueOf(find(root, Button.class, "放大填写") != null));
            find(root, Button.class, "外部打开").performClick();
            seen.add(shadowOf(portal).getNextStartedActivity().getDataString());
            portal.finish();
        };
        web.call("openDesktopPortal", "{\"provider\":\"ali\"}");
        assertEquals(List.of(String.valueOf(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE), "true", "(true)",
            "true", "https://bailian.console.aliyun.com/?tab=model#/api-key"), seen);

    }

    /** A page dialog's result, as WebView makes it; true when confirmed. */
    private static android.webkit.JsResult jsResult() throws Exception {

        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object ignore = java.lang.reflect.Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] {receiver}, (proxy, method, args) -> null);
        return org.robolectric.util.ReflectionHelpers.callConstructor(android.webkit.JsResult.class,
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(receiver, ignore));

    }

    private static boolean confirmed(final android.webkit.JsResult result) {

        return org.robolectric.util.ReflectionHelpers.callInstanceMethod(result, "getResult");

    }

    @Test
    public void portalAnswersPageDialogsAndForwardsPopups() throws Exception {

        List<Object> seen = new ArrayList<>();
        web.onOpened = portal -> {
            try {
                WebView view = find(portal.getWindow().getDecorView(), WebView.class, null);
                android.webkit.WebChromeClient chrome = shadowOf(view).getWebChromeClient();
                android.webkit.JsResult outside = jsResult();
                chrome.onJsAlert(view, "https://evil.example.com/", "hi", outside);
                seen.add(confirmed(outside));
                android.webkit.JsResult asked = jsResult();
                chrome.onJsConfirm(view, "https://signin.volcengine.com/login", "继续？", asked);
                android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
                seen.add(shadowOf(dialog).getTitle().toString());
                dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                web.settle(0);
                seen.add(confirmed(asked));

                WebView.WebViewTransport transport = view.new WebViewTransport();
                seen.add(chrome.onCreateWindow(view, false, false, android.os.Message.obtain(new android.os.Handler(android.os.Looper.getMainLooper()), 0, transport)));
                seen.add(chrome.onCreateWindow(view, false, true, android.os.Message.obtain(new android.os.Handler(android.os.Looper.getMainLooper()), 0, transport)));
                WebView popup = transport.getWebView();
                seen.add(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://signin.volcengine.com/next", true)));
                web.settle(0);
                seen.add(shadowOf(view).getLastLoadedUrl());
            } catch (Exception error) {
                throw new AssertionError(error);
            }
            portal.finish();
        };
        web.call("openDesktopPortal", "{\"provider\":\"kit\"}");
        assertEquals(List.of(false, "signin.volcengine.com", true, false, true, true, "https://signin.volcengine.com/next"), seen);

    }

    @Test
    public void portalAllowsOnlyTheProvidersHttpsHosts() throws Exception {

        List<WebViewClient> clients = new ArrayList<>();
        web.onOpened = portal -> {
            clients.add(shadowOf(find(portal.getWindow().getDecorView(), WebView.class, null)).getWebViewClient());
            portal.finish();
        };
        web.call("openDesktopPortal", "{\"provider\":\"kit\"}");
        WebViewClient client = clients.get(0);

        String[] allowed = {"https://signin.volcengine.com/login", "https://iam.console.volcengine.com/",
            "https://www.volcengine.com:443/"};
        for (String url : allowed) {
            assertNull(url, client.shouldInterceptRequest(null, request(url, true)));
        }
        assertNull(client.shouldInterceptRequest(null, request("https://lf.volccdn.com/app.js", false)));
        assertNull(client.shouldInterceptRequest(null, request("data:image/png;base64,AA==", false)));

        String[] blocked = {"https://lf.volccdn.com/", "https://x.signin.volcengine.com/",
            "https://console.volcengine.com:8443/", "https://a@console.volcengine.com/",
            "http://console.volcengine.com/", "https://console.volcengine.com.evil.com/"};
        for (String url : blocked) {
            WebResourceResponse response = client.shouldInterceptRequest(null, request(url, true));
            assertEquals(url, 403, response.getStatusCode());
        }

    }

    private String refusal(final String method, final JSONObject options) throws Exception {

        JSONObject answer = web.await(web.send(method, options));
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");

    }

    @Test
    public void networkJobsRefuseAddressesOutsideTheirScope() throws Exception {

        String outside = "媒体地址不在官方安全范围内。";
        String[] pages = {"https://evil.example.com/v", "https://douyin.com.evil.com/", "https://www.douyin.com:8443/",
            "https://a@www.douyin.com/", "ftp://www.douyin.com/"};
        for (String url : pages) {
            assertEquals(url, outside, refusal("inspect", new JSONObject().put("url", url)));
        }

        String id = "0123456789abcdef0123456789abcdef";
        assertEquals("流式请求编号不正确。", refusal("stream", new JSONObject().put("id", "x").put("url", "https://api.minimaxi.com/")));
        assertEquals(outside, refusal("stream", new JSONObject().put("id", id).put("url", "https://minimaxi.com/")));
        assertEquals(outside, refusal("stream", new JSONObject().put("id", id).put("url", "https://x.dashscope.aliyuncs.com/")));
        assertEquals(outside, refusal("stream", new JSONObject().put("id", id).put("url", "http://api.minimaxi.com/")));

        assertEquals(outside, refusal("download", new JSONObject().put("url", "https://www.douyin.com.evil.com/a.mp4")));
        assertEquals(outside, refusal("download", new JSONObject().put("url", "https://api.minimaxi.com/a.mp4")));
        assertEquals(outside, refusal("download", new JSONObject().put("url", "https://feelgood.cn/a.mp4").put("purpose", "asset")));
        assertEquals(0, new File(web.activity.getFilesDir(), "mobile-media").list().length);

        File asset = new File(web.activity.getFilesDir(), "mobile-media/0123456789abcdef0123456789abcdef.m4a");
        Files.write(asset.toPath(), new byte[] {1, 2, 3});
        JSONObject upload = new JSONObject().put("asset", asset.getName()).put("url", "https://evil.example.com/put");
        assertEquals(outside, refusal("upload", upload));
        assertEquals("上传方法不正确。", refusal("upload", upload.put("method", "POST")));
        JSONObject mini = new JSONObject().put("asset", asset.getName()).put("url", "https://api.minimaxi.com/v1/files/upload")
            .put("method", "POST").put("mini", true).put("fields", new JSONObject().put("purpose", "other"));
        assertEquals("海螺只能接收复刻音色的录音。", refusal("upload", mini));

    }

    @Test
    public void networkJobsRefuseNamesThatResolveToNonPublicAddresses() throws Exception {

        // src/test/resources/hosts resolves these names.
        for (String name : new String[] {"lan", "loop", "carrier", "bench", "doc", "multicast", "ula", "doc6", "mixed"}) {
            assertEquals(name, "媒体地址未指向公网。", refusal("inspect", new JSONObject().put("url", "https://" + name + ".douyin.com/")));
        }
        assertEquals("媒体地址未指向公网。", refusal("download", new JSONObject().put("url", "http://lan.douyin.com/a.mp4").put("purpose", "share")));

    }

    private static WebResourceRequest request(final String url, final boolean mainFrame) {

        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };

    }

    private static <T extends View> T find(final View view, final Class<T> type, final String text) {

        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;

    }

}
