/*
 * Shows one provider's official sign-in page in a desktop-mode WebView, keeps all loading inside
 * the hosts listed for that provider in an asset policy, and hands the clipboard text back to the
 * caller. onCreate checks the PROVIDER extra, reads the policy and a viewport script from assets,
 * builds a toolbar, progress bar, tip line and web view, then loads the policy's "url". Every
 * navigation and sub-resource passes through allows: blocked page loads get a toast from
 * blockNavigation, and blocked sub-resources get an empty 403. window.open is caught in a hidden
 * popup web view whose first main-frame GET is replayed in the main view, or the popup is dropped
 * after 12 seconds. The viewport script runs again on page finish, history changes and rotation,
 * and fill returns the clipboard text under COPIED.
 */
package cn.solnevex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DesktopPortalActivity extends Activity {

    /**
     * Result extra key; fill puts the clipboard text here, or an empty string.
     */
    static final String COPIED = "copied";

    /**
     * Intent extra naming the provider's entry in desktop-portals.json; onCreate finishes at once
     * unless it is exactly ali, kit or mini.
     */
    static final String PROVIDER = "provider";

    /**
     * User agent of a desktop browser, so the site serves its desktop layout; only the main web
     * view uses it, not the popup.
     */
    private static final String DESKTOP_UA =

        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "

            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";

    private static final String SMS_HINT = "请使用手机短信验证码登录。";

    /**
     * Main-looper handler for popupTimeout and the forwardPopup posts; onDestroy drops all its
     * pending callbacks.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * One shared Runnable instance, so a single removeCallbacks(fitPage) cancels every pending
     * viewport pass that scheduleViewport queued.
     */
    private final Runnable fitPage = this::applyViewport;

    /**
     * Armed by captureWindow; if the popup has not forwarded a main-frame navigation within 12
     * seconds, it is torn down and the user is asked to tap again.
     */
    private final Runnable popupTimeout =

        () -> {

            closePopup();

            toast("官网的新页面没有打开，请再点一次，或用外部浏览器打开。");

        };

    /**
     * Provider entry from the asset, holding "url" and the "pages", "pageSuffixes" and "resources"
     * host arrays that allows reads.
     */
    private JSONObject policy;

    private String home;

    /**
     * Script text that must evaluate to a function, because applyViewport appends "(true)" or
     * "(false)" to call it.
     */
    private String viewportScript;

    /**
     * Current orientation, taken in onCreate and updated by onConfigurationChanged; rotate
     * requests the opposite one.
     */
    private boolean landscape;

    private LinearLayout root;

    private WebView web;

    /**
     * Hidden window made for window.open, or null when there is none.
     */
    private WebView popup;

    private ProgressBar loading;

    private Button rotate;

    private Button zoom;

    /**
     * At most one page dialog is shown at a time; showJsDialog cancels the previous one before
     * making a new one.
     */
    private AlertDialog jsDialog;

    /**
     * True after toggleZoom has zoomed out; reset to false on each page start and each rotation.
     */
    private boolean overview;

    @Override
    public void onCreate(final Bundle saved) {

        super.onCreate(saved);

        String name = getIntent().getStringExtra(PROVIDER);

        // The provider is checked before any asset is read, so an unknown or missing name never
        // reaches the policy lookup.
        if (name == null || !name.matches("ali|kit|mini")) {

            finish();

            return;

        }

        try {

            // A missing asset or provider key, malformed JSON, or a home URL that allows rejects
            // all end in the catch below, with a toast and finish.
            policy = new JSONObject(readAsset("desktop-portals.json")).getJSONObject(name);

            home = policy.getString("url");

            viewportScript = readAsset("desktop-portal-viewport.js");

            // The home URL must pass the page-level check itself, so a policy whose url host is
            // not in pages or pageSuffixes is refused.
            if (!allows(home, true)) throw new IllegalArgumentException();

        } catch (final Exception ignored) {

            toast("没有打开官方领钥匙页面，请返回后再试。");

            finish();

            return;

        }

        landscape = getResources().getConfiguration().orientation ==

            Configuration.ORIENTATION_LANDSCAPE;

        // Draws edge to edge; the insets listener below supplies the padding instead.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        root = new LinearLayout(this);

        root.setOrientation(LinearLayout.VERTICAL);

        root.setBackgroundColor(0xff131a28);

        // Pads the root by the system bars and cutout, and the bottom by the larger of the
        // navigation bar and the keyboard, so the IME never covers the page. Returning CONSUMED
        // stops child views from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {

            Insets systemInsets = insets.getInsets(

                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());

            view.setPadding(

                systemInsets.left,

                systemInsets.top,

                systemInsets.right,

                Math.max(systemInsets.bottom, keyboard.bottom));

            return WindowInsetsCompat.CONSUMED;

        });

        LinearLayout actions = new LinearLayout(this);

        actions.setPadding(dp(6), dp(4), dp(6), 0);

        // Weights split the toolbar width: they add up to 5.13, so the fill button gets about 1.65
        // / 5.13, or roughly 32 percent.
        actions.addView(button("返回", false, this::finish), slot(.58f));

        actions.addView(rotate = button("横屏切换", false, this::rotate), slot(.95f));

        actions.addView(zoom = button("缩小全览", false, this::toggleZoom), slot(1.00f));

        actions.addView(button("外部打开", false, this::openOutside), slot(.95f));

        actions.addView(button("已复制钥匙，返回填入", true, this::fill), slot(1.65f));

        root.addView(actions);

        // A thin horizontal bar driven by onProgressChanged; showProgress hides it at 100.
        loading = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);

        loading.setMax(100);

        loading.setProgressTintList(ColorStateList.valueOf(0xffb9f677));

        loading.setProgressBackgroundTintList(ColorStateList.valueOf(0xff29374c));

        loading.setContentDescription("官网加载进度");

        root.addView(loading, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));

        TextView tip = new TextView(this);

        tip.setText("① 点手机短信验证码登录 → ② 首次使用点开通服务 → ③ 复制 API Key 后点右上角返回填入");

        tip.setTextColor(0xffcfdaed);

        tip.setTextSize(11f);

        tip.setPadding(dp(11), dp(6), dp(11), dp(8));

        root.addView(tip);

        web = new WebView(this);

        WebSettings settings = web.getSettings();

        // JavaScript and DOM storage stay on for the site's login. Wide viewport plus overview
        // mode lay the desktop page out at full width and fit it to the screen. File and content
        // access are off, and mixed content is refused.
        settings.setUserAgentString(DESKTOP_UA);

        settings.setJavaScriptEnabled(true);

        settings.setDomStorageEnabled(true);

        settings.setUseWideViewPort(true);

        settings.setLoadWithOverviewMode(true);

        settings.setSupportZoom(true);

        settings.setBuiltInZoomControls(true);

        settings.setDisplayZoomControls(false);

        settings.setAllowFileAccess(false);

        settings.setAllowContentAccess(false);

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // With multiple windows on, window.open reaches onCreateWindow below instead of loading in
        // this view.
        settings.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.setSafeBrowsingEnabled(true);

        web.setHorizontalScrollBarEnabled(true);

        web.setVerticalScrollBarEnabled(true);

        // Cookies, including third-party ones, are kept so a login session survives moves between
        // the policy's hosts.
        CookieManager.getInstance().setAcceptCookie(true);

        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(

            new WebViewClient() {

                // Returning true cancels the load; blockNavigation shows a toast only when the
                // target is a main-frame page.
                @Override

                public boolean shouldOverrideUrlLoading(

                    WebView view,

                    WebResourceRequest request) {

                    return blockNavigation(

                        request.getUrl().toString(),

                        request.isForMainFrame());

                }

                // Older callback with no frame information, so every URL is checked as a page.
                @Override

                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    return blockNavigation(url, true);

                }

                @Override

                public void onPageStarted(WebView view, String url, Bitmap icon) {

                    // Pending viewport passes and any popup from the previous page are cleared
                    // first. If the page being started is itself outside the policy, for example
                    // after a redirect, loading stops and the bar is hidden.
                    view.removeCallbacks(fitPage);

                    closePopup();

                    if (blockNavigation(url, true)) {

                        view.stopLoading();

                        showProgress(100);

                        return;

                    }

                    resetZoomButton();

                    showProgress(0);

                }

                @Override

                public void onPageFinished(WebView view, String url) {

                    // The viewport script runs only on allowed pages, once now and again after 400
                    // and 1200 ms.
                    if (allows(url, true)) scheduleViewport(view);

                    showProgress(100);

                }

                @Override

                public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {

                    // A page that changes its URL through the history API does not fire
                    // onPageFinished, so the viewport is applied here as well.
                    if (allows(url, true)) scheduleViewport(view);

                }

                @Override

                public WebResourceResponse shouldInterceptRequest(

                    WebView view,

                    WebResourceRequest request) {

                    // Every request is checked: main frames only against pages and pageSuffixes,
                    // and sub-resources also against resources plus data, blob and about URLs. A
                    // null return lets the load proceed; a rejected one gets an empty 403.
                    return allows(request.getUrl().toString(), request.isForMainFrame()) ?

                        null :

                        blockedResponse();

                }

                @Override

                public void onReceivedError(

                    WebView view,

                    WebResourceRequest request,

                    WebResourceError error) {

                    // Only a main-frame failure hides the bar; failed sub-resources leave it as it
                    // is.
                    if (request.isForMainFrame()) showProgress(100);

                }

                @Override

                public void onReceivedSslError(

                    WebView view,

                    SslErrorHandler handler,

                    SslError error) {

                    // The connection is always cancelled on a certificate error, never continued.
                    handler.cancel();

                    toast("无法安全连接官网，可用外部浏览器重试。");

                }

            });

        web.setWebChromeClient(

            new WebChromeClient() {

                @Override

                public void onProgressChanged(WebView view, int percent) {

                    showProgress(percent);

                }

                @Override

                public boolean onJsAlert(

                    WebView view,

                    String url,

                    String message,

                    JsResult result) {

                    return showJsDialog(url, message, result, false);

                }

                @Override

                public boolean onJsConfirm(

                    WebView view,

                    String url,

                    String message,

                    JsResult result) {

                    return showJsDialog(url, message, result, true);

                }

                @Override

                public boolean onCreateWindow(

                    WebView view,

                    boolean dialog,

                    boolean user,

                    Message message) {

                    // A popup is made only for a user gesture on an allowed page; returning false
                    // lets WebView refuse the window.
                    return user &&

                        allows(view.getUrl(), true) &&

                        captureWindow(message);

                }

            });

        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);

        ViewCompat.requestApplyInsets(root);

        updateRotateText();

        // restoreState returns null when the bundle holds no saved web state; in that case, or on
        // a fresh start, home is loaded.
        if (saved == null || web.restoreState(saved) == null) {

            web.loadUrl(home);

        }

    }

    /**
     * Reads a whole asset into memory and decodes it as UTF-8.
     */
    private String readAsset(final String name) throws IOException {

        try (InputStream input = getAssets().open(name);

             ByteArrayOutputStream output = new ByteArrayOutputStream()) {

            NetworkFiles.pipe(input, output, 16_000L);

            return new String(output.toByteArray(), StandardCharsets.UTF_8);

        }

    }

    private void showProgress(final int percent) {

        loading.setProgress(percent);

        // INVISIBLE rather than GONE keeps the bar's 3 dp, so the page does not jump when loading
        // ends.
        loading.setVisibility(percent < 100 ? View.VISIBLE : View.INVISIBLE);

    }

    private void applyViewport() {

        // web is null after onDestroy, and the current URL is checked, so the script never runs on
        // a page outside the policy.
        if (web != null && !isFinishing() && allows(web.getUrl(), true)) {

            web.evaluateJavascript(viewportScript + "(" + landscape + ")", null);

        }

    }

    private void scheduleViewport(final WebView view) {

        // Clearing first keeps repeated calls from piling up passes; the runs at 0, 400 and 1200
        // ms catch layout that settles late.
        view.removeCallbacks(fitPage);

        applyViewport();

        view.postDelayed(fitPage, 400);

        view.postDelayed(fitPage, 1200);

    }

    private void resetZoomButton() {

        overview = false;

        zoom.setText("缩小全览");

    }

    private void toggleZoom() {

        // zoomOut returns false once it cannot zoom further, so the loop stops there or after 16
        // steps. Zooming back in is one zoomBy(1.85f) step.
        if (!allows(web.getUrl(), true)) return;

        if (overview) {

            web.zoomBy(1.85f);

        } else {

            for (int index = 0; index < 16 && web.zoomOut(); index++) {

            }

        }

        overview = !overview;

        zoom.setText(overview ? "放大填写" : "缩小全览");

    }

    /**
     * Always returns true, so WebView never shows its own dialog. Each path ends in confirm or
     * cancel on the JsResult, so the page script is not left waiting.
     */
    private boolean showJsDialog(

        final String url,

        final String message,

        final JsResult result,

        final boolean cancelAction) {

        // For a page outside the policy or a closing activity, cancel makes alert return and
        // confirm return false.
        if (isFinishing() || isDestroyed() || !allows(url, true)) {

            result.cancel();

            return true;

        }

        // Cancelling the old dialog fires its cancel listener, which cancels that dialog's own
        // JsResult.
        if (jsDialog != null) jsDialog.cancel();

        // The title is the page's host, taken from the URL rather than from page-chosen text.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)

            .setTitle(Uri.parse(url).getHost())

            .setMessage(message)

            .setPositiveButton("确定", (ignored, ignoredIndex) -> result.confirm());

        if (cancelAction) {

            dialog.setNegativeButton("取消", (ignored, ignoredIndex) -> result.cancel());

        }

        jsDialog = dialog.create();

        jsDialog.setOnCancelListener(ignored -> result.cancel());

        // The field is cleared only if it still holds this dialog, because an older dialog's
        // dismiss can arrive after a newer one has been stored.
        jsDialog.setOnDismissListener(

            dismissed -> {

                if (jsDialog == dismissed) jsDialog = null;

            });

        try {

            // show throws BadTokenException once the activity window is gone; the page is then
            // answered with cancel.
            jsDialog.show();

        } catch (final WindowManager.BadTokenException expired) {

            jsDialog = null;

            result.cancel();

        }

        return true;

    }

    /**
     * Hands the opener a hidden, zero-size WebView whose client never renders content. An
     * about:blank main frame may load so the window can open; the first other main-frame
     * navigation is forwarded, and every other request gets a 403.
     */
    private boolean captureWindow(final Message message) {

        if (isFinishing() ||

            !(message.obj instanceof WebView.WebViewTransport)) return false;

        WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;

        closePopup();

        popup = new WebView(this);

        popup.getSettings().setAllowFileAccess(false);

        popup.getSettings().setAllowContentAccess(false);

        popup.setVisibility(View.GONE);

        popup.setWebViewClient(

            new WebViewClient() {

                @Override

                public boolean shouldOverrideUrlLoading(

                    WebView view,

                    WebResourceRequest request) {

                    String target = request.getUrl().toString();

                    if (request.isForMainFrame() && "about:blank".equals(target)) return false;

                    if (request.isForMainFrame()) {

                        forwardPopup(view, target, request.getMethod());

                    }

                    return true;

                }

                @Override

                public WebResourceResponse shouldInterceptRequest(

                    WebView view,

                    WebResourceRequest request) {

                    String target = request.getUrl().toString();

                    if (request.isForMainFrame() && "about:blank".equals(target)) return null;

                    if (request.isForMainFrame()) {

                        forwardPopup(view, target, request.getMethod());

                    }

                    return blockedResponse();

                }

            });

        // Added with zero size and GONE, so it never shows on screen.
        root.addView(popup, new LinearLayout.LayoutParams(0, 0));

        // The popup is set on the transport before sendToTarget, which completes the window
        // creation for the opener.
        transport.setWebView(popup);

        message.sendToTarget();

        ui.postDelayed(popupTimeout, 12_000);

        return true;

    }

    /**
     * Callers include shouldInterceptRequest, which runs off the main thread, so the work is
     * posted. The source != popup check drops calls from a popup that was already replaced or
     * closed; since closePopup nulls popup, only the first forward from a popup acts.
     */
    private void forwardPopup(

        final WebView source,

        final String url,

        final String method) {

        ui.post(

            () -> {

                if (source != popup) return;

                closePopup();

                if (web == null || isFinishing() ||

                    blockNavigation(url, true)) return;

                // Only GET is replayed in the main view, because loadUrl cannot resend a request
                // body; other methods get a toast.
                if ("GET".equalsIgnoreCase(method)) {

                    web.loadUrl(url);

                    return;

                }

                toast("请在当前官网页面提交，或用外部浏览器打开。");

            });

    }

    /**
     * popup is nulled before destroy, so a nested call sees no popup. Repeated calls are harmless,
     * and the timeout is always removed first.
     */
    private void closePopup() {

        ui.removeCallbacks(popupTimeout);

        WebView current = popup;

        if (current == null) return;

        popup = null;

        current.stopLoading();

        root.removeView(current);

        current.destroy();

    }

    /**
     * A new response with a new empty stream on every call, because a response body stream is used
     * up once it is read.
     */
    private static WebResourceResponse blockedResponse() {

        return new WebResourceResponse(

            "text/plain",

            "UTF-8",

            403,

            "Blocked",

            Collections.emptyMap(),

            new ByteArrayInputStream(new byte[0]));

    }

    private boolean allows(final String raw, final boolean page) {

        try {

            URI uri = URI.create(raw);

            String scheme = uri.getScheme();

            if (!page &&

                ("data".equals(scheme) ||

                    "blob".equals(scheme) ||

                    "about:blank".equals(raw) ||

                    "about:srcdoc".equals(raw))) return true;

            // && binds tighter than ||, so the port test reads "a port is given and it is not
            // 443".
            if (!"https".equalsIgnoreCase(scheme) ||

                uri.getHost() == null ||

                uri.getUserInfo() != null ||

                uri.getPort() != -1 &&

                uri.getPort() != 443) return false;

            // Only the host is lowercased, so list entries must already be lower case to match.
            String host = uri.getHost().toLowerCase(Locale.ROOT);

            return matches(host, policy.getJSONArray("pages"), false) ||

                matches(host, policy.getJSONArray("pageSuffixes"), true) ||

                !page && matches(host, policy.getJSONArray("resources"), true);

        } catch (final Exception ignored) {

            return false;

        }

    }

    /**
     * Matches an exact host, or with wildcard any subdomain depth. The leading dot keeps
     * "badx.com" from matching "x.com".
     */
    private static boolean matches(

        final String host,

        final JSONArray list,

        final boolean wildcard) {

        for (int index = 0; index < list.length(); index++) {

            String allowed = list.optString(index);

            if (host.equals(allowed) ||

                wildcard && host.endsWith("." + allowed)) return true;

        }

        return false;

    }

    /**
     * Returns true to cancel. Page loads also get a toast, worded one way for http or https
     * targets and another way for any other scheme.
     */
    private boolean blockNavigation(

        final String target,

        final boolean page) {

        if (allows(target, page)) return false;

        if (page) {

            String scheme = Uri.parse(target).getScheme();

            toast(

                "https".equalsIgnoreCase(scheme) ||

                    "http".equalsIgnoreCase(scheme) ?

                    "该地址不在当前服务的官网范围内。请使用手机短信验证码登录。" :

                    SMS_HINT);

        }

        return true;

    }

    private void openOutside() {

        String current = web.getUrl();

        // Only an allowed URL is handed to the browser; a null or outside page falls back to home.
        if (current == null || !allows(current, true)) current = home;

        try {

            startActivity(

                new Intent(Intent.ACTION_VIEW, Uri.parse(current))

                    .addCategory(Intent.CATEGORY_BROWSABLE));

        } catch (final Exception ignored) {

            toast("手机未找到可用浏览器。");

        }

    }

    /**
     * Returns the first clip item's text if it has at most 550 characters. Longer or non-text
     * clips, an empty clipboard, or a runtime error all give an empty string, still with
     * RESULT_OK.
     */
    private void fill() {

        String secret = "";

        try {

            Object object = getSystemService(CLIPBOARD_SERVICE);

            ClipboardManager clipboard = object instanceof ClipboardManager ?

                (ClipboardManager) object : null;

            ClipData clip = clipboard == null ?

                null : clipboard.getPrimaryClip();

            CharSequence item = clip == null || clip.getItemCount() == 0 ?

                null : clip.getItemAt(0).getText();

            if (item != null && item.length() <= 550) secret = item.toString();

        } catch (final RuntimeException ignored) {

        }

        setResult(RESULT_OK, new Intent().putExtra(COPIED, secret));

        finish();

    }

    /**
     * Toolbar button with a rounded background; primary gives a green fill and dark text,
     * otherwise a dark fill and white text.
     */
    private Button button(

        final String label,

        final boolean primary,

        final Runnable action) {

        Button button = new Button(this);

        button.setText(label);

        button.setTextSize(12f);

        button.setAllCaps(false);

        button.setMinWidth(0);

        button.setMinimumWidth(0);

        button.setMinHeight(dp(44));

        button.setPadding(dp(3), 0, dp(3), 0);

        button.setTextColor(primary ? 0xff142719 : 0xffffffff);

        GradientDrawable shape = new GradientDrawable();

        shape.setColor(primary ? 0xffb9f677 : 0xff27334a);

        shape.setCornerRadius(dp(9));

        button.setBackground(shape);

        button.setOnClickListener(view -> action.run());

        return button;

    }

    /**
     * Zero width lets the weight decide the share, at a fixed 45 dp height.
     */
    private LinearLayout.LayoutParams slot(final float weight) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(

            0,

            dp(45),

            weight);

        params.setMargins(dp(2), 0, dp(2), 0);

        return params;

    }

    /**
     * Float product rounded to the nearest int: at density 2.75, dp(6) is round(16.5) = 17 px.
     */
    private int dp(final int value) {

        return Math.round(value *

            getResources().getDisplayMetrics().density);

    }

    private void toast(final String value) {

        Toast.makeText(this, value, Toast.LENGTH_SHORT).show();

    }

    /**
     * Only asks for the opposite orientation; landscape itself changes later, in
     * onConfigurationChanged or in onCreate if the activity is recreated.
     */
    private void rotate() {

        setRequestedOrientation(

            landscape ?

                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT :

                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    }

    private void updateRotateText() {

        if (rotate != null) {

            rotate.setText(landscape ? "竖屏切换" : "横屏切换");

        }

    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {

        super.onConfigurationChanged(configuration);

        boolean rotated =

            configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Changes that do not flip the orientation, and calls after web is gone, are ignored.
        if (landscape == rotated || web == null) return;

        landscape = rotated;

        updateRotateText();

        resetZoomButton();

        // The viewport script runs again with the new landscape flag, and zoom returns to its
        // normal state.
        scheduleViewport(web);

    }

    @Override
    protected void onSaveInstanceState(final Bundle saved) {

        super.onSaveInstanceState(saved);

        // Saves the page history that onCreate passes to restoreState.
        if (web != null) web.saveState(saved);

    }

    @Override
    protected void onDestroy() {

        // Cancelling the dialog answers any pending JsResult. Then the popup and handler posts go,
        // and web is nulled before destroy so late callbacks such as applyViewport bail out.
        if (jsDialog != null) jsDialog.cancel();

        closePopup();

        ui.removeCallbacksAndMessages(null);

        WebView current = web;

        if (current != null) {

            web = null;

            current.removeCallbacks(fitPage);

            current.stopLoading();

            root.removeView(current);

            current.destroy();

        }

        super.onDestroy();

    }

}
