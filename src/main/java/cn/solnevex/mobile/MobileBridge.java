/*
 * Exposes native services to the web layer as Capacitor plugin methods: an encrypted settings
 * vault, network streaming, download and upload, media pickers, camera capture, product rendering,
 * audio extraction, caption burning, microphone recording, gallery and subtitle exports, and cache
 * cleanup. Most methods hand their work to task(), which runs it on the single io thread and maps
 * any failure to a rejection. Long renders go through renderTask() on a separate renderer thread,
 * so they do not queue ahead of quick io jobs. Recorder and Transformer state is changed only
 * inside ui.post callbacks or listeners, so one main-thread owner serializes recording and export.
 * Pickers and the camera resolve through @ActivityCallback methods, which receive the saved
 * PluginCall.
 */
package cn.solnevex.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.media3.common.MimeTypes;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The JavaScript/native contract: vault, portal, pickers, product assets, voice tools, and
 * gallery/document exports. Slow work runs on background executors.
 */
@CapacitorPlugin(name = "SolneVexMobile", permissions = {
    @Permission(alias = "mic", strings = { Manifest.permission.RECORD_AUDIO }),
    @Permission(alias = "legacyGallery", strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
})
public final class MobileBridge extends Plugin {
    // Unit of work for task() and renderTask(): its returned object resolves the call, and any
    // thrown exception becomes a rejection.
    interface Replier {
        JSObject run() throws Exception;
    }

    // Single thread, so every task() job runs one at a time in submission order.
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    // Posts to the main looper. Recorder and Transformer fields are read and written from
    // callbacks posted here.
    private final Handler ui = new Handler(Looper.getMainLooper());
    // Separate single thread for renders, so a long render never delays vault, network or picker
    // jobs waiting on io.
    private final ExecutorService renderer = Executors.newSingleThreadExecutor();
    private SecureVault vault;
    private MediaFiles files;
    // Non-null only while a recording is running. startMic uses it to refuse a second concurrent
    // recording.
    private MediaRecorder activeRecorder;
    private File micFile;
    // Info for the last finished recording, kept until stopRecord hands it out. It is filled
    // either by stopRecord itself or by the max-duration listener.
    private JSObject recorded;
    // Non-null while an export runs. transform() uses it as a one-at-a-time lock.
    private Transformer transformer;
    // Output file of the running export. releaseTransform deletes it on discard, and sweep skips
    // it.
    private File transforming;
    // Pending timeout runnable for the current export. It is kept so releaseTransform can unpost
    // it.
    private Runnable exportTimeout;

    @Override
    public void load() {
        vault = new SecureVault(getContext());
    }

    // Creates MediaFiles on first use, because its constructor can throw IOException, which load()
    // could not report. Callers reach it from the io thread.
    private MediaFiles files() throws IOException {
        if (files == null) {
            files = new MediaFiles(getContext());
        }
        return files;
    }

    // Resolves with the Replier's object, or rejects with a code the web layer can branch on.
    // Share-video failures, HTTP status codes (for example status 404 gives code HTTP_404),
    // timeouts and dropped connections each get their own code.
    private void task(PluginCall call, String fallback, Replier replier) {
        io.execute(() -> {
            try {
                call.resolve(replier.run());
            } catch (NetworkFiles.ShareVideoUnavailable e) {
                call.reject(e.getMessage(), "SHARE_VIDEO_UNAVAILABLE");
            } catch (NetworkFiles.MediaHttpFailure e) {
                call.reject(e.getMessage(), "HTTP_" + e.status);
            } catch (SocketTimeoutException e) {
                call.reject("连接超时，请检查网络后重试。", "NETWORK_TIMEOUT");
            } catch (SocketException | UnknownHostException e) {
                call.reject("网络连接中断，请检查网络后重试。", "NETWORK_INTERRUPTED");
            } catch (Exception e) {
                // Other exceptions pass their message through only if it starts with a CJK
                // ideograph and has at most 110 more non-newline characters. An English message
                // such as "EACCES" therefore falls back to the caller's generic text.
                String safe = e.getMessage();
                call.reject(safe != null && safe.matches("^[\\u4e00-\\u9fff][^\\r\\n]{0,110}$") ? safe : fallback);
            }
        });
    }

    @PluginMethod
    public void readVault(PluginCall call) {
        task(call, "手机安全存储没有打开，请重启应用再试。", () -> new JSObject().put("data", vault.read()));
    }

    @PluginMethod
    public void saveVault(PluginCall call) {
        task(call, "手机无法保存设置，请检查可用空间。", () -> {
            vault.save(call.getString("data"));
            return new JSObject();
        });
    }

    @PluginMethod
    public void inspect(PluginCall call) {
        task(call, "没有读到这个分享链接，请试试相册视频。", () -> NetworkFiles.inspect(call.getString("url", "")));
    }

    @PluginMethod
    public void stream(PluginCall call) {
        // The id is echoed on every httpEvent so the web layer can route chunks to the right
        // request. It must be exactly 32 lowercase hex characters.
        final String id = call.getString("id", "");
        if (!id.matches("[0-9a-f]{32}")) {
            call.reject("流式请求编号不正确。");
            return;
        }
        // The call resolves only after the stream ends. Each chunk is posted to the main thread
        // before notifyListeners, with a default timeout of 70000 ms.
        task(call, "没有连上官方服务，请检查网络后重试。", () -> NetworkFiles.stream(
            call.getString("url", ""),
            call.getObject("headers"),
            call.getObject("body"),
            call.getInt("timeout", 70000),
            data -> ui.post(() -> notifyListeners("httpEvent", new JSObject().put("id", id).put("data", data)))
        ));
    }

    @PluginMethod
    public void download(PluginCall call) {
        task(call, "媒体下载未完成，请检查网络和存储空间。", () -> {
            String mime = call.getString("mime", "video/mp4");
            // The target file is reserved before the request starts, so any failure must delete
            // it, as the catch below does.
            File target = files().next(mime);
            try {
                NetworkFiles.download(
                    call.getString("url", ""),
                    call.getString("purpose", "asset"),
                    target,
                    Math.min(MediaFiles.VIDEO_MAX, call.getInt("limit", 209715200))
                );
                return MediaFiles.info(target, call.getString("name", "智灵成片.mp4"));
            } catch (Exception e) {
                target.delete();
                throw e;
            }
        });
    }

    @PluginMethod
    public void upload(PluginCall call) {
        task(call, "素材没有上传完成，请检查网络后再试。", () -> {
            // existing() resolves the asset name to a managed file; a bad or missing asset throws
            // and rejects through task().
            File file = files().existing(call.getString("asset"));
            return NetworkFiles.upload(
                file,
                MediaFiles.mime(file),
                call.getString("url", ""),
                call.getString("method", "PUT"),
                call.getObject("headers"),
                call.getObject("fields"),
                call.getBoolean("mini", false)
            );
        });
    }

    @PluginMethod
    public void mediaInfo(PluginCall call) {
        task(call, "手机无法读取这份素材。", () -> {
            File file = files().existing(call.getString("asset"));
            return MediaFiles.info(file, call.getString("name", "智灵素材"));
        });
    }

    @PluginMethod
    public void portraitClock(PluginCall call) {
        task(call, "手机无法读取高清原片的原声。", () -> {
            File file = files().existing(call.getString("asset"));
            return MediaFiles.portraitClock(file, call.getBoolean("detectFace", false));
        });
    }

    @PluginMethod
    public void portraitDetails(PluginCall call) {
        task(call, "手机无法读取这段真人底片。", () -> {
            File file = files().existing(call.getString("asset"));
            return MediaFiles.portraitDetails(file);
        });
    }

    @PluginMethod
    public void transcodePortrait(PluginCall call) {
        renderTask(call, "手机未能优化这段底片，请换一段可以正常播放的视频。", () -> {
            MediaFiles media = new MediaFiles(getContext());
            File file = media.existing(call.getString("asset"));
            return new ProductRenderer(getContext(), media).transcodePortrait(
                file,
                call.getArray("args"),
                call.getString("name", "兼容底片.mp4")
            );
        });
    }

    @PluginMethod
    public void setKeepScreenOn(PluginCall call) {
        // Only MainActivity knows how to hold the screen awake. Any other host resolves without
        // effect, so callers never see an error here.
        AppCompatActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity main = (MainActivity) activity;
            main.runOnUiThread(() -> {
                main.setTaskWake(call.getBoolean("enabled", false));
                call.resolve();
            });
        } else {
            call.resolve();
        }
    }

    @PluginMethod
    public void openDesktopPortal(PluginCall call) {
        String provider = call.getString("provider", "");
        // Only the three known provider keys are accepted, so no other string is forwarded to
        // DesktopPortalActivity.
        if (!provider.matches("ali|kit|mini")) {
            call.reject("没有找到对应的官网。");
            return;
        }
        try {
            startActivityForResult(
                call,
                new Intent(getContext(), DesktopPortalActivity.class).putExtra("provider", provider),
                "portalDone"
            );
        } catch (RuntimeException e) {
            call.reject("内置页面没有打开，可用手机浏览器去官网领钥匙。");
        }
    }

    @ActivityCallback
    private void portalDone(PluginCall call, ActivityResult result) {
        // A null call means the saved call was not recovered, so there is nothing to resolve.
        if (call == null) {
            return;
        }
        Intent data = result.getData();
        // fill is true only for RESULT_OK with result data. Then copied carries the portal's
        // copied text; otherwise copied is an empty string.
        boolean fill = result.getResultCode() == Activity.RESULT_OK && data != null;
        call.resolve(new JSObject().put("fill", fill).put("copied", fill ? data.getStringExtra("copied") : ""));
    }

    // Prefers the system photo picker, using the multi-select contract when limit is above 1. If
    // the picker is missing or building or launching it throws, the given document intent is used
    // instead.
    private void launchVisual(
        PluginCall call,
        ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType,
        int limit,
        Intent documentIntent,
        String callbackName
    ) {
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getContext())) {
            PickVisualMediaRequest request = new PickVisualMediaRequest.Builder().setMediaType(mediaType).build();
            try {
                Intent intent = limit > 1
                    ? new ActivityResultContracts.PickMultipleVisualMedia(limit).createIntent(getContext(), request)
                    : new ActivityResultContracts.PickVisualMedia().createIntent(getContext(), request);
                startActivityForResult(call, intent, callbackName);
                return;
            } catch (RuntimeException ignored) {
                // Falls back to the document picker below.
            }
        }
        try {
            startActivityForResult(call, documentIntent, callbackName);
        } catch (RuntimeException e) {
            call.reject("手机没有可用的相册选择器。");
        }
    }

    @PluginMethod
    public void select(PluginCall call) {
        String kind = call.getString("kind", "");
        if (!kind.matches("video|image|audio")) {
            call.reject("请选择视频、图片或录音。");
            return;
        }
        Intent documentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType(kind + "/*")
            .addCategory(Intent.CATEGORY_OPENABLE);
        // Audio skips the photo picker, whose media types cover only images and video, and goes
        // straight to the document picker.
        if (kind.equals("audio")) {
            if (call.getBoolean("music", false)) {
                documentIntent.putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    new String[] {
                        "audio/mpeg", "audio/mp4", "audio/x-m4a", "audio/m4a", "audio/wav", "audio/x-wav", "audio/wave"
                    }
                );
            }
            try {
                startActivityForResult(call, documentIntent, "picked");
            } catch (RuntimeException e) {
                call.reject("手机没有可用的录音文件选择器。");
            }
            return;
        }
        ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType = kind.equals("image") ?
            ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE :
            ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE;
        launchVisual(call, mediaType, 1, documentIntent, "picked");
    }

    @ActivityCallback
    private void picked(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        // A cancelled picker or one that returns no URI resolves with cancelled=true rather than
        // rejecting.
        Uri uri = result.getData() == null ? null : result.getData().getData();
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            call.resolve(new JSObject().put("cancelled", true));
            return;
        }
        task(
            call,
            "这份相册素材无法读取。",
            () -> files().importFile(
                uri,
                call.getString("kind", ""),
                Math.min(MediaFiles.VIDEO_MAX, call.getInt("maxBytes", 209715200))
            )
        );
    }

    @PluginMethod
    public void selectProduct(PluginCall call) {
        // Clamps the requested count to 0..10. Zero resolves at once with an empty asset list,
        // without opening a picker.
        int limit = Math.max(0, Math.min(10, call.getInt("limit", 10)));
        if (limit == 0) {
            call.resolve(new JSObject().put("assets", new JSArray()).put("skipped", 0));
            return;
        }
        Intent documentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("*/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" })
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
        launchVisual(
            call,
            ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE,
            limit,
            documentIntent,
            "productPicked"
        );
    }

    @ActivityCallback
    private void productPicked(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        // Multi-selection arrives as ClipData, and a single pick as getData(). A cancel leaves the
        // list empty, so the call resolves with no assets and skipped=0.
        List<Uri> uris = new ArrayList<>();
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            ClipData clip = result.getData().getClipData();
            if (clip != null) {
                for (int index = 0; index < clip.getItemCount(); index += 1) {
                    uris.add(clip.getItemAt(index).getUri());
                }
            } else if (result.getData().getData() != null) {
                uris.add(result.getData().getData());
            }
        }
        task(call, "无法读取所选门店素材。", () -> {
            // The limit is clamped again from the call, because the picker may return more items
            // than requested.
            int limit = Math.max(0, Math.min(10, call.getInt("limit", 10)));
            // Items past the limit count as skipped up front. For example, 12 picks with limit 10
            // start with skipped=2.
            int skipped = Math.max(0, uris.size() - limit);
            JSArray assets = new JSArray();
            for (int index = 0; index < Math.min(limit, uris.size()); index += 1) {
                Uri uri = uris.get(index);
                String type = getContext().getContentResolver().getType(uri);
                // The kind comes from the content resolver's MIME type. Anything that is not
                // image/ or video/ is skipped rather than failing the whole call.
                String kind = type != null && type.startsWith("image/") ? "image" :
                    type != null && type.startsWith("video/") ? "video" : "";
                try {
                    if (kind.isEmpty()) {
                        skipped += 1;
                        continue;
                    }
                    // Images are capped at 25 MiB and videos at 200 MiB. An import that throws
                    // adds to skipped, and the remaining items are still processed.
                    assets.put(files().importFile(
                        uri,
                        kind,
                        kind.equals("image") ? 26214400L : MediaFiles.VIDEO_MAX
                    ));
                } catch (IOException | RuntimeException ignored) {
                    skipped += 1;
                }
            }
            return new JSObject().put("assets", assets).put("skipped", skipped);
        });
    }

    @PluginMethod
    public void renderProduct(PluginCall call) {
        renderTask(call, "手机没能完成这次合成，请检查空间或换一份普通 MP4 再试。", () -> new ProductRenderer(getContext(), new MediaFiles(getContext())).render(
            call,
            (message, completed, total) -> ui.post(() -> notifyListeners(
                "productProgress",
                new JSObject().put("message", message).put("completed", completed).put("total", total)
            ))
        ));
    }

    // Holds the MainActivity renderer wake flag for the whole job and clears it in finally, so a
    // failed render also releases it.
    private void renderTask(PluginCall call, String fallback, Replier replier) {
        renderer.execute(() -> {
            AppCompatActivity activity = getActivity();
            MainActivity main = activity instanceof MainActivity ? (MainActivity) activity : null;
            if (main != null) {
                main.setRendererWake(true);
            }
            try {
                call.resolve(replier.run());
            } catch (Exception e) {
                // Restores the interrupt flag, so a shutdownNow during a render stays visible to
                // the renderer thread.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // Uses the same rule as task(): a single-line message starting with a CJK
                // character passes through, and anything else becomes the fallback.
                String safe = e.getMessage();
                call.reject(safe != null && safe.matches("^[\\u4e00-\\u9fff][^\\r\\n]{0,110}$") ? safe : fallback);
            } finally {
                if (main != null) {
                    main.setRendererWake(false);
                }
            }
        });
    }

    @PluginMethod
    public void captureImage(PluginCall call) {
        // The camera app writes into a fresh cache file that it reaches through the FileProvider
        // URI below.
        File target = new File(getContext().getCacheDir(), "shot-" + UUID.randomUUID() + ".jpg");
        try {
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", target);
            // Only the file name is stored in the call data. captureDone receives nothing but the
            // call, so this is how it finds the file.
            call.getData().put("captureName", target.getName());
            startActivityForResult(
                call,
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
                "captureDone"
            );
        } catch (Exception e) {
            // Any failure before the camera opens removes the reserved file.
            target.delete();
            call.reject("没有打开相机。可以先拍照，再从相册选照片。");
        }
    }

    @ActivityCallback
    private void captureDone(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        String name = call.getString("captureName", "");
        // The stored name must match shot-, a 36-character UUID and .jpg. This limits the callback
        // to files that captureImage itself created in the cache directory.
        if (!name.matches("shot-[a-f0-9-]{36}\\.jpg")) {
            call.reject("手机没有保存拍摄文件。");
            return;
        }
        File capture = new File(getContext().getCacheDir(), name);
        // On cancel, the partial cache file is removed and the call resolves as cancelled instead
        // of rejecting.
        if (result.getResultCode() != Activity.RESULT_OK) {
            capture.delete();
            call.resolve(new JSObject().put("cancelled", true));
            return;
        }
        task(call, "手机没有保存拍摄文件。", () -> {
            File managed = files().next("image/jpeg");
            try {
                try (
                    FileInputStream input = new FileInputStream(capture);
                    FileOutputStream output = new FileOutputStream(managed)
                ) {
                    // Copies at most 25 MiB. A zero-byte copy means the camera wrote no photo, so
                    // it is treated as a failure.
                    if (NetworkFiles.pipe(input, output, 26214400L) == 0L) {
                        throw new IOException("拍摄没有返回可用照片。");
                    }
                }
                return MediaFiles.info(managed, "刚拍的照片.jpg");
            } catch (Exception e) {
                managed.delete();
                throw e;
            } finally {
                // The cache capture is always deleted. On success only the managed copy remains,
                // and on failure neither file remains.
                capture.delete();
            }
        });
    }

    @PluginMethod
    public void imageData(PluginCall call) {
        task(
            call,
            "手机无法处理这张图，请换一张清楚的截图。",
            () -> new JSObject().put("data", files().picture(files().existing(call.getString("asset"))))
        );
    }

    @PluginMethod
    public void extract(PluginCall call) {
        // Validation and media probing run on io. Only the export itself is posted to the main
        // thread, where transform() keeps its state.
        io.execute(() -> {
            try {
                File source = files().existing(call.getString("asset"));
                File target = files().next("audio/mp4");
                MediaFiles.Stats sourceStats = MediaFiles.stats(source);
                boolean clone = call.getBoolean("clone", false);
                boolean music = call.getBoolean("music", false);
                if (!sourceStats.audio()) {
                    call.reject("视频里没有能提取的声音。");
                    return;
                }
                // Voice-clone samples need at least 9800 ms, which leaves 200 ms of slack below
                // the 10 seconds asked of the user.
                if (clone && sourceStats.ms() < 9800) {
                    call.reject("声音样本请至少录 10 秒。");
                    return;
                }
                // Plain extraction is limited to 300000 ms (5 minutes). Clone and music extraction
                // skip this cap.
                if (!clone && !music && sourceStats.ms() > 5 * 60_000L) {
                    call.reject("一次可提取 5 分钟原声，请先在相册剪短。");
                    return;
                }
                EditedMediaItem audio = files().audioItem(source, clone, music, sourceStats.ms());
                ui.post(() -> transform(
                    call,
                    files.audioEncoder(clone, music),
                    audio,
                    target,
                    music ? "视频配乐.m4a" : "本机提取音轨.m4a",
                    false
                ));
            } catch (Exception e) {
                call.reject("手机没能提取音轨，请换一段可正常播放的视频或录音。");
            }
        });
    }

    @PluginMethod
    public void burn(PluginCall call) {
        io.execute(() -> {
            try {
                File source = files().existing(call.getString("asset"));
                File target = files().next("video/mp4");
                MediaFiles.Stats sourceStats = MediaFiles.stats(source);
                JSArray cues = call.getArray("cues");
                // A missing cue array, or more than 250 cues, is rejected before any media item is
                // built.
                if (cues == null || cues.length() > 250) {
                    call.reject("字幕数据超出本机压制上限。");
                    return;
                }
                // Caption layout uses the source width from stats.
                EditedMediaItem video = files().captionItem(source, cues, sourceStats.width());
                ui.post(
                    () -> transform(
                        call,
                        new Transformer.Builder(getContext()).setVideoMimeType(MimeTypes.VIDEO_H264),
                        video,
                        target,
                        "智灵字幕成片.mp4",
                        true
                    )
                );
            } catch (Exception e) {
                call.reject("手机暂时压不了字幕，高清原片可直接保存。");
            }
        });
    }

    // Runs on the main thread. It starts one Media3 export and settles the call exactly once,
    // through completion, error or timeout, each of which first clears the shared state.
    private void transform(
        PluginCall call,
        Transformer.Builder encoder,
        EditedMediaItem item,
        File target,
        String fileName,
        boolean caption
    ) {
        // Only one export may run at a time, whether audio extraction or captioning.
        if (transformer != null) {
            call.reject("已有一份素材正在处理。");
            return;
        }
        String failure = caption ? "本机压字幕没有完成，高清原片可以直接保存。" : "本机没有抽出音轨，请换一段视频或录音。";
        Transformer.Listener listener = new Transformer.Listener() {
            @Override
            public void onCompleted(Composition composition, ExportResult exportResult) {
                releaseTransform(false);
                // After success the file is kept, and its info is read on io. If that read fails,
                // the output is deleted and the call rejects.
                task(call, failure, () -> {
                    try {
                        return MediaFiles.info(target, fileName);
                    } catch (Exception e) {
                        target.delete();
                        throw e;
                    }
                });
            }

            @Override
            public void onError(Composition composition, ExportResult exportResult, ExportException exception) {
                // On error the partial output is discarded before rejecting.
                releaseTransform(true);
                call.reject(failure);
            }
        };
        try {
            // The fields are set before start() so that a listener or timeout firing later finds
            // the matching target.
            transformer = encoder.addListener(listener).build();
            transforming = target;
            transformer.start(item, target.getAbsolutePath());
            exportTimeout = () -> {
                // Acts only if the same target is still exporting, so a timeout left over from an
                // earlier export cannot cancel a newer one.
                if (transformer != null && target.equals(transforming)) {
                    transformer.cancel();
                    releaseTransform(true);
                    call.reject(failure);
                }
            };
            // Captioning gets a longer timeout than audio extraction.
            ui.postDelayed(exportTimeout, caption ? 100_000L : 60_000L);
        } catch (RuntimeException e) {
            releaseTransform(true);
            call.reject(failure);
        }
    }

    // Unposts the timeout and clears the lock fields. discard also deletes the output file, which
    // is used on error, timeout and destroy but not on success.
    private void releaseTransform(boolean discard) {
        if (exportTimeout != null) {
            ui.removeCallbacks(exportTimeout);
        }
        exportTimeout = null;
        transformer = null;
        if (discard && transforming != null) {
            transforming.delete();
        }
        transforming = null;
    }

    @PluginMethod
    public void startRecord(PluginCall call) {
        // Requests the mic permission only when it is not already granted. The callback then
        // starts recording or rejects.
        if (getPermissionState("mic") != PermissionState.GRANTED) {
            requestPermissionForAlias("mic", call, "microphoneAllowed");
        } else {
            startMic(call);
        }
    }

    @PermissionCallback
    private void microphoneAllowed(PluginCall call) {
        if (getPermissionState("mic") == PermissionState.GRANTED) {
            startMic(call);
        } else {
            call.reject("请允许麦克风权限，或选相册视频抽原声。");
        }
    }

    private void startMic(PluginCall call) {
        // Runs on the main thread so the recorder fields and the info listener share one thread
        // with stopRecord.
        ui.post(() -> {
            if (activeRecorder != null) {
                call.reject("手机正在录音。");
                return;
            }
            // Clears any earlier recording, so a later stopRecord cannot return stale audio.
            recorded = null;
            try {
                micFile = files().next("audio/mp4");
                // API 31 and above use the Context-taking constructor; older releases use the
                // no-argument one.
                activeRecorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(getContext()) : new MediaRecorder();
                activeRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                // MediaRecorder requires this order: source, then format, then encoder settings
                // and output file, then prepare, then start.
                activeRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                activeRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                activeRecorder.setAudioChannels(1);
                activeRecorder.setAudioSamplingRate(24_000);
                activeRecorder.setAudioEncodingBitRate(64_000);
                activeRecorder.setOutputFile(micFile.getAbsolutePath());
                // Records mono AAC at 24 kHz and 64 kbps for at most 15 seconds.
                activeRecorder.setMaxDuration(15_000);
                activeRecorder.setOnInfoListener(
                    (source, what, extra) -> {
                        // When 15 s is reached, the recording finishes itself and leaves its info
                        // in recorded for stopRecord. The source check ignores events from a
                        // recorder that has already been replaced.
                        if (source == activeRecorder && what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                            finishMic();
                        }
                    }
                );
                activeRecorder.prepare();
                activeRecorder.start();
                call.resolve();
            } catch (Exception e) {
                // Releases any half-built recorder and deletes the reserved file before rejecting.
                discardMic();
                call.reject("麦克风没有启动，请确认权限，或改选相册视频。");
            }
        });
    }

    // Stops and releases the recorder, then validates the file. recorded is set only if
    // MediaFiles.info accepts the file; otherwise the file is deleted.
    private void finishMic() {
        if (activeRecorder == null) {
            return;
        }
        try {
            // stop() can throw, for example when nothing was captured. The file check below
            // decides whether the recording is usable.
            activeRecorder.stop();
        } catch (RuntimeException ignored) {
            // Ignored; the recorded file is checked below.
        }
        activeRecorder.release();
        activeRecorder = null;
        try {
            recorded = MediaFiles.info(micFile, "手机原声.m4a");
        } catch (Exception e) {
            micFile.delete();
        }
        micFile = null;
    }

    // Drops the recorder and its file without producing a result. It is used on start failure and
    // on destroy.
    private void discardMic() {
        if (activeRecorder != null) {
            activeRecorder.release();
            activeRecorder = null;
        }
        if (micFile != null) {
            micFile.delete();
        }
        micFile = null;
    }

    @PluginMethod
    public void stopRecord(PluginCall call) {
        ui.post(() -> {
            // Has no effect if the max-duration listener already finished the recording, in which
            // case the result saved then is returned.
            finishMic();
            JSObject result = recorded;
            if (result == null) {
                call.reject("没有录到可用声音，请再录 10～15 秒。");
                return;
            }
            call.resolve(result);
            // Cleared after handing it out, so a second stopRecord without a new recording
            // rejects.
            recorded = null;
        });
    }

    @PluginMethod
    public void gallery(PluginCall call) {
        // Before API 29, writing to the shared gallery needs WRITE_EXTERNAL_STORAGE. From API 29
        // on, MediaStore inserts need no permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && getPermissionState("legacyGallery") != PermissionState.GRANTED) {
            requestPermissionForAlias("legacyGallery", call, "galleryAllowed");
        } else {
            saveGallery(call);
        }
    }

    @PermissionCallback
    private void galleryAllowed(PluginCall call) {
        if (getPermissionState("legacyGallery") == PermissionState.GRANTED) {
            saveGallery(call);
        } else {
            call.reject("请允许保存到系统相册。");
        }
    }

    private void saveGallery(PluginCall call) {
        task(call, "没有保存到系统相册，请检查存储空间。", () -> {
            File source = files().existing(call.getString("asset"));
            // Only managed files whose MIME type is video/mp4 may be exported.
            if (!"video/mp4".equals(MediaFiles.mime(source))) {
                throw new IOException("只有已完成的 MP4 成片可以保存。");
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, MediaFiles.safeName(call.getString("name", "智灵成片.mp4")));
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/智灵AI");
                // IS_PENDING=1 keeps the row hidden from other apps until the copy finishes and
                // the flag is reset to 0 below.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }
            Uri uri = getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("手机相册无法新增视频。");
            }
            try {
                try (
                    OutputStream output = getContext().getContentResolver().openOutputStream(uri);
                    FileInputStream input = new FileInputStream(source)
                ) {
                    if (output == null) {
                        throw new IOException("手机相册没有返回写入位置。");
                    }
                    // The copy limit equals the source length, so the whole file is allowed
                    // through.
                    NetworkFiles.pipe(input, output, source.length());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues done = new ContentValues();
                    done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContext().getContentResolver().update(uri, done, null, null);
                }
                return new JSObject().put("uri", uri.toString());
            } catch (Exception e) {
                // A failed copy removes the inserted gallery row, so no empty or partial video is
                // left.
                getContext().getContentResolver().delete(uri, null, null);
                throw e;
            }
        });
    }

    @PluginMethod
    public void exportText(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .setType("application/x-subrip")
            .addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, MediaFiles.safeName(call.getString("name", "智灵字幕.srt")));
        startActivityForResult(call, intent, "writeDocument");
    }

    @ActivityCallback
    private void writeDocument(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        Uri uri = result.getData() == null ? null : result.getData().getData();
        // A cancelled save dialog resolves with saved=false instead of rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            call.resolve(new JSObject().put("saved", false));
            return;
        }
        task(call, "字幕文件保存失败。", () -> {
            // Mode wt truncates the chosen document, so an overwritten file does not keep leftover
            // bytes.
            try (OutputStream output = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                if (output == null) {
                    throw new IOException("手机没有可写的字幕文件位置。");
                }
                // The text is written as UTF-8.
                output.write(call.getString("text", "").getBytes(StandardCharsets.UTF_8));
            }
            return new JSObject().put("saved", true);
        });
    }

    @PluginMethod
    public void remove(PluginCall call) {
        task(call, "这份本机文件没有删除。", () -> {
            File file = files().file(call.getString("asset"));
            // A missing file, or a path that is not a regular file, counts as already removed.
            // Only a failed delete of an existing file rejects.
            if (file.isFile() && !file.delete()) {
                throw new IOException("这份素材可能正在播放，请关闭预览再删除。");
            }
            return new JSObject();
        });
    }

    @PluginMethod
    public void sweep(PluginCall call) {
        task(call, "手机缓存没有完成清理。", () -> {
            Set<String> keep = new HashSet<>();
            JSArray names = call.getArray("keep");
            if (names != null) {
                for (int index = 0; index < names.length(); index += 1) {
                    keep.add(names.getString(index));
                }
            }
            // Deletes only regular files in the managed root that are not listed in keep, and
            // returns the count and the total bytes freed.
            File[] children = files().root.listFiles();
            int removed = 0;
            long bytes = 0;
            if (children != null) {
                for (File child : children) {
                    String name = child.getName();
                    // Only names of 32 hex characters with a 2- to 5-character extension and an
                    // optional .part suffix qualify. For example, 32 hex characters followed by
                    // .mp4.part qualifies, while shot-*.jpg does not.
                    if (!name.matches("[0-9a-f]{32}\\.[a-z0-9]{2,5}(?:\\.part)?") || keep.contains(name) || !child.isFile()) {
                        continue;
                    }
                    // Skips the file of a running recording or export, so sweep never deletes
                    // active output.
                    if (micFile != null && micFile.equals(child) || transforming != null && transforming.equals(child)) {
                        continue;
                    }
                    long size = child.length();
                    // Sizes are read before deleting, and only files that were actually deleted
                    // are counted.
                    if (child.delete()) {
                        removed += 1;
                        bytes += size;
                    }
                }
            }
            return new JSObject().put("removed", removed).put("bytes", bytes);
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the recorder, cancels any export and deletes its partial output, then
        // interrupts both executors before the base cleanup runs.
        discardMic();
        if (transformer != null) {
            transformer.cancel();
            releaseTransform(true);
        }
        io.shutdownNow();
        renderer.shutdownNow();
        super.handleOnDestroy();
    }
}
