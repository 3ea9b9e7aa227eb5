/*
 * Manages a private media folder under the app's files directory: it names new files with random
 * 32-hex ids, resolves ids back to files inside that folder, copies picked content into it, and
 * reports metadata as JSObject values. Probing uses MediaMetadataRetriever (stats, info) and
 * MediaExtractor (portraitDetails, portraitClock), and portraitClock can also sample one frame for
 * a face position. The other methods build inputs for a media3 Transformer: audioItem and
 * audioEncoder set up trimmed, downmixed or re-encoded audio, and captionItem draws timed captions
 * over a video through a BitmapOverlay. Importing runs next, then the byte copy, then info, and
 * deletes the new file if either later step fails.
 */
package cn.solnevex.mobile;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.FaceDetector;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.common.audio.SonicAudioProcessor;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.StaticOverlaySettings;
import androidx.media3.transformer.AudioEncoderSettings;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.Transformer;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;

final class MediaFiles {
    /**
     * Package-visible byte cap of 200 MiB (200 × 1024 × 1024 = 209,715,200) for callers to pass as
     * a size limit.
     */
    static final long VIDEO_MAX = 200L * 1024L * 1024L;
    /**
     * Accepted id shape: exactly 32 lowercase hex digits, a dot and one of thirteen extensions. It
     * matches what next builds from a dash-stripped UUID, and it cannot contain a slash or a
     * second dot.
     */
    private static final String FILE_ID = "[0-9a-f]{32}\\.(mp4|mov|webm|mp3|m4a|aac|wav|flac|ogg|jpg|png|webp|heic)";

    /**
     * Folder that holds every stored file; it is created in the constructor and shared by file,
     * existing and next.
     */
    final File root;
    private final Context context;

    /**
     * Creates the folder if absent. If mkdirs fails and the directory still does not exist,
     * construction ends with an IOException, so an instance is only built when root is a directory
     * at that moment.
     */
    MediaFiles(Context context) throws IOException {
        this.context = context;
        root = new File(context.getFilesDir(), "mobile-media");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("手机无法创建本机素材目录。");
    }

    /**
     * Maps an id to a path without touching its contents; the file need not exist yet. The regex
     * rejects null and any other shape. The canonical check then requires the resolved parent to
     * be root itself, so a link inside root that points elsewhere also fails.
     */
    File file(String id) throws IOException {
        if (id == null || !id.matches(FILE_ID)) throw new IOException("这个素材编号不正确。");
        var file = new File(root, id);
        if (!root.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) throw new IOException("素材位置已改变。");
        return file;
    }

    /**
     * Same as file, but also requires a regular, non-empty file; a zero-length leftover is
     * reported as removed.
     */
    File existing(String id) throws IOException {
        var file = file(id);
        if (!file.isFile() || file.length() == 0) throw new IOException("这份素材已移除，请重新选择。");
        return file;
    }

    /**
     * Turns a MIME type into an extension, with several aliases sharing one (audio/x-wav and
     * audio/wave both give wav). The random UUID with dashes stripped is 32 hex characters, so the
     * name passes file's regex. The switch matches exactly, so an upper-case spelling or an
     * unknown type throws. Only a path is returned; no file is created.
     */
    File next(String mime) throws IOException {
        final String ext = switch (mime) {
            case "video/mp4" -> "mp4";
            case "video/quicktime" -> "mov";
            case "video/webm" -> "webm";
            case "audio/mpeg" -> "mp3";
            case "audio/mp4", "audio/x-m4a", "audio/m4a" -> "m4a";
            case "audio/aac" -> "aac";
            case "audio/wav", "audio/wave", "audio/x-wav" -> "wav";
            case "audio/flac", "audio/x-flac" -> "flac";
            case "audio/ogg" -> "ogg";
            case "image/jpeg" -> "jpg";
            case "image/png" -> "png";
            case "image/webp" -> "webp";
            case "image/heic", "image/heif" -> "heic";
            default -> throw new IOException("请使用常见的 MP4、照片或音乐文件格式。");
        };
        return file(UUID.randomUUID().toString().replace("-", "") + "." + ext);
    }

    /**
     * Inverse of next, keyed on the text after the last dot. With no dot, lastIndexOf gives -1,
     * the whole name is matched, and it falls to application/octet-stream. Aliases collapse to one
     * type, e.g. audio/x-m4a → m4a → audio/mp4.
     */
    static String mime(File file) {
        return switch (file.getName().substring(file.getName().lastIndexOf('.') + 1)) {
            case "mp4" -> "video/mp4";
            case "mov" -> "video/quicktime";
            case "webm" -> "video/webm";
            case "mp3" -> "audio/mpeg";
            case "m4a" -> "audio/mp4";
            case "aac" -> "audio/aac";
            case "wav" -> "audio/wav";
            case "flac" -> "audio/flac";
            case "ogg" -> "audio/ogg";
            case "jpg" -> "image/jpeg";
            case "png" -> "image/png";
            case "webp" -> "image/webp";
            case "heic" -> "image/heic";
            default -> "application/octet-stream";
        };
    }

    /**
     * Removes characters that are illegal in common file names, plus control and format
     * characters, then trims and keeps at most 100 UTF-16 units. Null, or a name that ends up
     * empty, gets the default. Example: " a/b?.mp4 " becomes "ab.mp4".
     */
    static String safeName(String raw) {
        var clean = raw == null ? "" : raw.replaceAll("[<>:\"/\\\\|?*\\p{Cc}\\p{Cf}]", "").trim();
        if (clean.isEmpty()) return "智灵素材";
        return clean.length() > 100 ? clean.substring(0, 100) : clean;
    }

    /**
     * Probe result: duration in ms, display width and height after rotation, whether audio exists,
     * the raw color-transfer code, and rotation in degrees as read.
     */
    record Stats(long ms, int width, int height, boolean audio, int colorTransfer, int rotation) {
        /**
         * ST2084 and HLG count as HDR; portraitDetails labels HLG as hlg and the other as pq.
         */
        boolean hdr() {
            return colorTransfer == MediaFormat.COLOR_TRANSFER_ST2084 || colorTransfer == MediaFormat.COLOR_TRANSFER_HLG;
        }
    }

    /**
     * Missing or non-numeric metadata becomes 0 through numeric, and color transfer is only read
     * on API 30 and newer. Only a non-positive duration is fatal, so an audio-only file passes
     * with width and height 0.
     */
    static Stats stats(File file) throws IOException {
        var retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            long ms = numeric(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            int width = (int) numeric(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = (int) numeric(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            var rotationValue = numeric(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            boolean audio = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            int transfer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? (int) numeric(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COLOR_TRANSFER)) : 0;
            if (ms <= 0) throw new IOException("这份素材损坏或没有可用的音视频。");
            // A 90 or 270 degree rotation swaps the axes, e.g. a 1920x1080 stream with rotation 90
            // reports 1080x1920.
            boolean quarter = rotationValue % 180 != 0;
            return new Stats(ms, quarter ? height : width, quarter ? width : height, audio, transfer, (int) rotationValue);
        } catch (RuntimeException error) {
            throw new IOException("这份素材损坏或手机无法读取。");
        } finally {
            retriever.release();
        }
    }

    /** 读取原片第一条视频轨的时长、尺寸、编码、帧率和色彩信息。 */
    static JSObject portraitDetails(File file) throws IOException {
        // stats runs first, so a file without a positive duration fails before any track is
        // opened. Its rotation-corrected size, its rotation and its fallback duration and transfer
        // feed the result.
        var stats = stats(file);
        var extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            // Only the first track whose MIME starts with video/ is described; all other tracks
            // are skipped.
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                var format = extractor.getTrackFormat(index);
                var mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("video/")) continue;
                double fps = 0;
                if (format.containsKey(MediaFormat.KEY_FRAME_RATE))
                    try {
                        fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    } catch (ClassCastException ignored) {
                        fps = format.getFloat(MediaFormat.KEY_FRAME_RATE);
                    }
                // Track duration is in microseconds and is rounded to ms, e.g. 5,000,600 µs → 5001
                // ms. If it is absent or rounds to 0, the stats duration is used instead.
                long ms = format.containsKey(MediaFormat.KEY_DURATION) ? Math.round(format.getLong(MediaFormat.KEY_DURATION) / 1000d) : stats.ms();
                int transfer = format.containsKey(MediaFormat.KEY_COLOR_TRANSFER) ? format.getInteger(MediaFormat.KEY_COLOR_TRANSFER) : stats.colorTransfer();
                // A missing range key gives 0, so fullRange is true only when the track explicitly
                // reports full range.
                int range = format.containsKey(MediaFormat.KEY_COLOR_RANGE) ? format.getInteger(MediaFormat.KEY_COLOR_RANGE) : 0;
                int profile = format.containsKey(MediaFormat.KEY_PROFILE) ? format.getInteger(MediaFormat.KEY_PROFILE) : 0;
                var details = new JSObject()
                    .put("durationMs", ms > 0 ? ms : stats.ms())
                    .put("width", stats.width()).put("height", stats.height())
                    .put("codec", MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime) ? "h264" : mime)
                    .put("rotation", stats.rotation()).put("frameRate", fps)
                    .put("format", mime(file).equals("video/mp4") ? "mp4" : "other")
                    .put("fullRange", range == MediaFormat.COLOR_RANGE_FULL);
                // The track's own transfer wins. If it is neither ST2084 nor HLG, the stats code
                // decides, and a file that is SDR in both gets no transfer key.
                if (transfer == MediaFormat.COLOR_TRANSFER_ST2084) details.put("transfer", "pq");
                else if (transfer == MediaFormat.COLOR_TRANSFER_HLG) details.put("transfer", "hlg");
                else if (stats.hdr()) details.put("transfer", stats.colorTransfer() == MediaFormat.COLOR_TRANSFER_HLG ? "hlg" : "pq");
                // Only the 10-bit High 10 profile adds a pixelFormat entry; any other or missing
                // profile leaves it out.
                if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10) details.put("pixelFormat", "yuv420p10le");
                return details;
            }
            throw new IOException("这段底片没有可用的画面，请重新选一段。");
        } finally {
            extractor.release();
        }
    }

    /** 读取高清原片的原声时长和画面相对原声的起始偏差。 */
    static JSObject portraitClock(File file, boolean wantFace) throws IOException {
        var extractor = new MediaExtractor();
        int video = -1;
        int audio = -1;
        long ms;
        long videoOffset;
        long samplePosition;
        try {
            extractor.setDataSource(file.getAbsolutePath());
            // Keeps the first video and the first audio track; later tracks of either kind are
            // ignored.
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                var mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                if (video < 0 && mime.startsWith("video/")) video = index;
                if (audio < 0 && mime.startsWith("audio/")) audio = index;
            }
            if (video < 0 || audio < 0) throw new IOException("高清原片缺少可用画面或声音。");
            var clockFormat = extractor.getTrackFormat(audio);
            var videoFormat = extractor.getTrackFormat(video);
            // The audio track's duration is the clock, so a missing or non-positive value is fatal
            // even when the video has a duration.
            if (!clockFormat.containsKey(MediaFormat.KEY_DURATION)) throw new IOException("手机无法读取高清原片的原声时长。");
            long audioMicros = clockFormat.getLong(MediaFormat.KEY_DURATION);
            if (audioMicros <= 0) throw new IOException("高清原片没有可用的原声。");
            // Offset in µs = first video sample time − first audio sample time; e.g. video
            // starting at 40,000 and audio at 0 gives +40,000, reported as 40 ms.
            videoOffset = firstSample(extractor, video) - firstSample(extractor, audio);
            long videoMicros = videoFormat.containsKey(MediaFormat.KEY_DURATION)
                ? videoFormat.getLong(MediaFormat.KEY_DURATION) : audioMicros;
            // Rejects a video that, shifted by the offset, ends more than 0.5 s before the audio.
            // Example: audio 10,000,000 µs, video 9,400,000 µs and offset 0 give 9.4 s < 9.5 s, so
            // it throws. Without a video duration the check is skipped.
            if (videoFormat.containsKey(MediaFormat.KEY_DURATION) && videoMicros + videoOffset < audioMicros - 500_000)
                throw new IOException("高清原片的画面比原声短，无法完整对齐。");
            ms = Math.round(audioMicros / 1000d);
            // Face sample time is half the shorter duration minus the offset, floored at 0; e.g. a
            // minimum of 10,000,000 µs with a 40,000 µs offset gives 4,960,000 µs.
            samplePosition = Math.max(0, Math.min(audioMicros, videoMicros) / 2 - videoOffset);
        } finally {
            extractor.release();
        }
        // Offset is rounded to whole ms and is negative when the video starts before the audio.
        var result = new JSObject().put("durationMs", ms).put("videoOffsetMs", Math.round(videoOffset / 1000d));
        // 人脸检测在轨道校验之后进行；没有检测到人脸时不写入 face。
        if (wantFace) {
            var face = portraitFace(file, samplePosition);
            if (face != null) result.put("face", face);
        }
        return result;
    }

    /** 先在中间位置取帧检测人脸，找不到时再用第一帧。 */
    private static JSObject portraitFace(File file, long preferredMicros) {
        var retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            var face = faceInFrame(retriever, preferredMicros);
            // Retries at time 0 only when the first attempt found nothing and was not already at
            // 0.
            if (face == null && preferredMicros != 0) face = faceInFrame(retriever, 0);
            return face;
        } catch (RuntimeException | LinkageError ignored) {
            return null; // 人脸检测出错时按没有人脸处理。
        } finally {
            // release declares IOException; failures there are swallowed so they cannot replace
            // the result already returned.
            try { retriever.release(); } catch (IOException | RuntimeException ignored) {}
        }
    }

    private static JSObject faceInFrame(MediaMetadataRetriever retriever, long microseconds) {
        // Takes the nearest sync frame at the time, scaled to fit within 480x720 on API 27+ or at
        // full size on older versions.
        Bitmap thumb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
            ? retriever.getScaledFrameAtTime(microseconds, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 480, 720)
            : retriever.getFrameAtTime(microseconds, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (thumb == null) return null;
        Bitmap base = null;
        try {
            // FaceDetector 只接受 RGB_565 位图；把帧居中铺满 360x640 的画布。
            base = Bitmap.createBitmap(360, 640, Bitmap.Config.RGB_565);
            // Cover scaling: the larger factor fills the whole canvas and crops the overflow.
            // Example: a 480x270 frame uses max(0.75, 2.37) ≈ 2.37, is drawn about 1138x640 and is
            // centred, so its sides fall off the canvas.
            float scale = Math.max(360f / thumb.getWidth(), 640f / thumb.getHeight());
            float drawnWidth = thumb.getWidth() * scale;
            float drawnHeight = thumb.getHeight() * scale;
            var target = new RectF(180f - drawnWidth / 2f, 320f - drawnHeight / 2f, 180f + drawnWidth / 2f, 320f + drawnHeight / 2f);
            var canvas = new Canvas(base);
            canvas.drawBitmap(thumb, null, target, new Paint(Paint.FILTER_BITMAP_FLAG));
            // The detector is asked for at most three faces.
            var faces = new FaceDetector.Face[3];
            int found = new FaceDetector(360, 640, faces.length).findFaces(base, faces);
            FaceDetector.Face best = null;
            for (int index = 0; index < found; index++) {
                var candidate = faces[index];
                // Among faces with confidence of at least 0.4 and a finite, positive eye spacing,
                // keeps the one with the widest spacing.
                if (candidate != null && candidate.confidence() >= 0.4f && Float.isFinite(candidate.eyesDistance())
                    && candidate.eyesDistance() > 0 && (best == null || candidate.eyesDistance() > best.eyesDistance())) best = candidate;
            }
            if (best == null) return null;
            var center = new PointF(); best.getMidPoint(center);
            if (!Float.isFinite(center.x) || !Float.isFinite(center.y)) return null;
            float eyeDistance = best.eyesDistance();
            // FaceDetector 的中点位于双眼之间；纵向焦点向下移到脸部。
            double x = normalizedFaceValue(center.x / 360d);
            // Values become fractions of the canvas clamped to 0.2–0.8. Example: midpoint (180,
            // 300) with an eye distance of 40 gives x = 0.5 and y = (300 + 18) / 640 ≈ 0.497.
            double y = normalizedFaceValue((center.y + eyeDistance * 0.45d) / 640d);
            return new JSObject().put("faceX", x).put("faceY", y)
                .put("eyesDistance", normalizedFaceValue(eyeDistance / 360d));
        } finally {
            // Both bitmaps are recycled on every exit, including the early null returns.
            if (base != null) base.recycle();
            thumb.recycle();
        }
    }

    /**
     * Clamps into [0.2, 0.8], e.g. 0.05 → 0.2 and 0.93 → 0.8.
     */
    private static double normalizedFaceValue(double value) {
        return Math.max(0.2d, Math.min(0.8d, value));
    }

    /**
     * Selects only this track, seeks to its start and reads the first sample's presentation time
     * in microseconds. Unselecting in finally leaves nothing selected, so the second call in
     * portraitClock sees only its own track.
     */
    private static long firstSample(MediaExtractor extractor, int track) throws IOException {
        extractor.selectTrack(track);
        try {
            extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // A negative index means the track yields no sample at all.
            if (extractor.getSampleTrackIndex() < 0) throw new IOException("高清原片有无法读取的音视频轨道。");
            return extractor.getSampleTime();
        } finally {
            extractor.unselectTrack(track);
        }
    }

    /**
     * Null or unparsable text, such as a decimal, becomes 0, which callers treat as unknown.
     */
    private static long numeric(String value) {
        if (value == null) return 0;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException error) {
            return 0;
        }
    }

    /**
     * Builds the descriptor returned to the page. Images are sized from their header only, with
     * duration 0 and no audio; audio and video go through stats. The id is the stored file name,
     * so it works again with file and existing.
     */
    static JSObject info(File file, String displayName) throws IOException {
        var mime = mime(file);
        Stats stats;
        if (mime.startsWith("image/")) {
            // 照片只读取尺寸，不解码像素。
            var bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            // After a failed header decode the out fields are not valid sizes; max clamps them to
            // 0, so an unreadable image still yields a result with size 0.
            stats = new Stats(0, Math.max(0, bounds.outWidth), Math.max(0, bounds.outHeight), false, 0, 0);
        } else stats = stats(file);
        // 拒绝没有画面的视频和没有音轨的音频。
        if (mime.startsWith("video/") && (stats.width() <= 0 || stats.height() <= 0)) throw new IOException("这份素材没有可用的视频画面。");
        if (mime.startsWith("audio/") && !stats.audio()) throw new IOException("这份素材没有可用的音轨。");
        return new JSObject()
            .put("id", file.getName()).put("name", safeName(displayName)).put("mime", mime)
            .put("bytes", file.length()).put("durationMs", stats.ms()).put("width", stats.width()).put("height", stats.height())
            .put("hdr", stats.hdr()).put("hasAudio", stats.audio());
    }

    /**
     * Copies a picked content URI into root and returns its info. expected is a top-level type
     * such as video, audio or image, and maxBytes is handed to the copy.
     */
    JSObject importFile(Uri uri, String expected, long maxBytes) throws IOException {
        var resolver = context.getContentResolver();
        // Default name, used when the provider returns no row.
        String name = "相册素材";
        try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = safeName(cursor.getString(0));
        }
        String mime = resolver.getType(uri);
        // When the resolver's type is missing or from another family, the display name's extension
        // decides. Example: type null and name clip.MOV give mov → video/quicktime. A name without
        // a dot keeps the whole lowercased name, which maps to the empty string.
        if (mime == null || !mime.startsWith(expected + "/")) {
            mime = name.toLowerCase(Locale.ROOT).replaceFirst(".*\\.", "");
            mime = switch (mime) {
                case "mp4" -> "video/mp4";
                case "mov" -> "video/quicktime";
                case "webm" -> "video/webm";
                case "mp3" -> "audio/mpeg";
                case "m4a" -> "audio/mp4";
                case "aac" -> "audio/aac";
                case "wav" -> "audio/wav";
                case "flac" -> "audio/flac";
                case "ogg" -> "audio/ogg";
                case "jpg", "jpeg" -> "image/jpeg";
                case "png" -> "image/png";
                case "webp" -> "image/webp";
                case "heic" -> "image/heic";
                default -> "";
            };
        }
        // An empty or mismatched type stops here, before any file is created.
        if (!mime.startsWith(expected + "/")) throw new IOException("请选择正确的素材类型。");
        var target = next(mime);
        try (InputStream input = resolver.openInputStream(uri); FileOutputStream output = new FileOutputStream(target)) {
            // 目标文件只通过随机编号生成，不接受页面提供的路径。
            if (input == null || NetworkFiles.pipe(input, output, maxBytes) == 0) throw new IOException("这份相册素材没有内容。");
        } catch (IOException | RuntimeException error) {
            // The partial copy is removed before rethrowing, so no half-written id remains in
            // root.
            target.delete();
            throw error;
        }
        // info can still reject the copy, for example a video with no frame size, and the file is
        // deleted then too.
        try {
            return info(target, name);
        } catch (IOException | RuntimeException error) {
            target.delete();
            throw error;
        }
    }

    /**
     * Returns a JPEG data URL at quality 88 of a downscaled image. API 28+ decodes with
     * ImageDecoder to an exact target size; older versions use power-of-two subsampling.
     */
    String picture(File file) throws IOException {
        Bitmap source;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 长边按比例缩到 1800 像素以内，解码为软件位图。
            source = ImageDecoder.decodeBitmap(ImageDecoder.createSource(file), (decoder, info, unused) -> {
                int width = info.getSize().getWidth();
                int height = info.getSize().getHeight();
                // Scale never exceeds 1: 4000x3000 gives 0.45 → 1800x1350, while 1200x800 stays as
                // is.
                double scale = Math.min(1d, 1800d / Math.max(width, height));
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                decoder.setTargetSize(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)));
            });
        } else {
            var options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2000) options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            source = BitmapFactory.decodeFile(file.getPath(), options);
        }
        if (source == null) throw new IOException("手机打不开这张图片。请重新截屏后再试。");
        try (var output = new ByteArrayOutputStream()) {
            source.compress(Bitmap.CompressFormat.JPEG, 88, output);
            return "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } finally {
            // The bitmap is recycled once encoding finishes or fails.
            source.recycle();
        }
    }

    /** 按用途裁剪时长；配乐以外的声音会混成单声道并重采样。 */
    EditedMediaItem audioItem(File file, boolean clone, boolean music, long ms) {
        var builder = new MediaItem.Builder().setUri(Uri.fromFile(file));
        // Clip length is 100 s for music and 15 s for a voice-clone sample; otherwise it is ms
        // itself, so nothing is clipped. Example: ms 20,000 with clone ends at 15,000. music wins
        // if both flags are set.
        long maximum = music ? 100_000L : clone ? 15_000L : ms;
        if (ms > maximum)
            builder.setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder().setEndPositionMs(maximum).build());
        // Music keeps its channels and sample rate; only the picture is dropped.
        if (music) return new EditedMediaItem.Builder(builder.build()).setRemoveVideo(true).build();
        var mixer = new ChannelMixingAudioProcessor();
        // Registers an equal-weight downmix to mono for every input layout from 1 to 8 channels,
        // e.g. stereo uses [0.5, 0.5], so a matrix exists for each of those counts.
        for (int channels = 1; channels <= 8; channels++) {
            var coefficients = new float[channels];
            Arrays.fill(coefficients, 1f / channels);
            mixer.putChannelMixingMatrix(new ChannelMixingMatrix(channels, 1, coefficients));
        }
        var sonic = new SonicAudioProcessor();
        // 复刻声音样本输出 24 kHz，其余输出 16 kHz。
        sonic.setOutputSampleRateHz(clone ? 24_000 : 16_000);
        // The mixer comes before the Sonic processor, so resampling works on the already mono
        // signal.
        return new EditedMediaItem.Builder(builder.build()).setRemoveVideo(true)
            .setEffects(new Effects(List.of(mixer, sonic), Collections.emptyList())).build();
    }

    /**
     * AAC at 160 kbps for music, 64 kbps for a voice-clone sample and 32 kbps otherwise; music
     * takes precedence as in audioItem.
     */
    Transformer.Builder audioEncoder(boolean clone, boolean music) {
        var settings = new AudioEncoderSettings.Builder()
            .setBitrate(music ? 160_000 : clone ? 64_000 : 32_000).build();
        return new Transformer.Builder(context).setAudioMimeType(MimeTypes.AUDIO_AAC)
            .setEncoderFactory(new DefaultEncoderFactory.Builder(context).setRequestedAudioEncoderSettings(settings).build());
    }

    /** 把字幕作为导出时的画面叠加层。 */
    EditedMediaItem captionItem(File video, JSONArray cues, int outputWidth) throws Exception {
        var data = new ArrayList<Cue>();
        for (int index = 0; index < cues.length(); index++) {
            var object = cues.getJSONObject(index);
            // Cue times arrive in ms and are stored in µs to match the overlay's timestamps.
            long startUs = object.getLong("startMs") * 1000;
            long endUs = object.getLong("endMs") * 1000;
            String text = object.getString("text");
            // 跳过时间无效、空白或过长的字幕。
            if (endUs <= startUs || startUs < 0 || text.trim().isEmpty() || text.length() > 90) continue;
            data.add(new Cue(startUs, endUs, text));
        }
        if (data.isEmpty()) throw new IOException("这条配音没有可用的字幕。");
        // Overlay width is the output width clamped to 240–1920, e.g. 3840 → 1920 and 100 → 240.
        var overlay = new CaptionOverlay(data, Math.max(240, Math.min(outputWidth, 1920)));
        return new EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(video)))
            .setEffects(new Effects(Collections.emptyList(), Collections.singletonList(new OverlayEffect(Collections.singletonList(overlay)))))
            .build();
    }

    /**
     * Start and end in µs; the end is exclusive in getBitmap.
     */
    private record Cue(long start, long end, String text) {}

    /**
     * Draws the active cue as white text with a black outline on a transparent strip. It reuses
     * the last page while the text is unchanged and returns a transparent 1x1 bitmap between cues.
     */
    private static final class CaptionOverlay extends BitmapOverlay {
        final List<Cue> cues;
        final int width;
        final int height;
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Anchors the strip horizontally centred and below the middle of the frame.
         */
        final StaticOverlaySettings placement = new StaticOverlaySettings.Builder().setBackgroundFrameAnchor(0f, -0.68f).build();
        final Bitmap blank = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        private Bitmap page;
        /**
         * Text of the page last drawn; empty until the first cue shows.
         */
        private String last = "";

        CaptionOverlay(List<Cue> cues, int width) {
            this.cues = cues;
            this.width = width;
            // Strip height is 14.5% of the width with a 53 px floor: width 1080 gives 157 (156.6
            // rounded), and width 240 gives 53 because 35 is below the floor.
            this.height = Math.max(53, Math.round(width * 0.145f));
            ink.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            ink.setTextAlign(Paint.Align.CENTER);
            ink.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override public StaticOverlaySettings getOverlaySettings(long microseconds) { return placement; }

        @Override
        public Bitmap getBitmap(long microseconds) {
            // Walks cues in list order and stops at the first one starting after the timestamp, so
            // the lookup depends on cues arriving in ascending start order.
            for (var item : cues) {
                if (microseconds < item.start()) break;
                if (microseconds >= item.end()) continue;
                // Identical text reuses the existing page, so back-to-back cues with the same
                // words share one bitmap.
                if (item.text().equals(last) && page != null) return page;
                last = item.text();
                page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                var canvas = new Canvas(page);
                // Base size is 6.6% of the width, shrunk so the line fits 90% of it. Example:
                // width 1080 gives 71.28; if the text measures 1200 px, the size becomes 71.28 ×
                // 972 / 1200 ≈ 57.7.
                ink.setTextSize(width * 0.066f);
                float measured = ink.measureText(last);
                if (measured > width * 0.9f) ink.setTextSize(ink.getTextSize() * width * 0.9f / measured);
                // Baseline that centres the glyph box vertically; ascent is negative, so the
                // baseline sits below the middle.
                float y = height / 2f - (ink.ascent() + ink.descent()) / 2f;
                // The stroke pass goes first and the fill is drawn over it, so only the outer part
                // of the black outline stays visible.
                ink.setStrokeWidth(Math.max(3f, width * 0.006f));
                ink.setStyle(Paint.Style.STROKE);
                ink.setColor(Color.BLACK);
                canvas.drawText(last, width / 2f, y, ink);
                ink.setStyle(Paint.Style.FILL);
                ink.setColor(Color.WHITE);
                canvas.drawText(last, width / 2f, y, ink);
                return page;
            }
            return blank;
        }
    }
}
