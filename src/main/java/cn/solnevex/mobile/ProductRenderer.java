/*
 * Renders new managed MP4 files with the FFmpegKit engine. transcodePortrait runs the page's
 * encoder argument list (built from portraitDetails) on one managed clip. render turns the
 * product assets picked with selectProduct into one portrait video: each photo becomes a still
 * clip and each video is scaled into the same 720x1280, 30 fps H.264 frame, then the clips are
 * joined. Inputs are managed ids only and the output is always named by MediaFiles.next; the page
 * never gives a path. Any failure deletes the output and the temporary clips.
 */
package cn.solnevex.mobile;

import android.content.Context;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class ProductRenderer {
    /** Reports one render step: completed of total steps are done. */
    interface Progress {
        void step(String message, int completed, int total);
    }

    // Output options the page's encoder list may use; each takes one value, except -an.
    private static final Set<String> OPTIONS = Set.of(
        "-c:v", "-c:a", "-pix_fmt", "-crf", "-preset", "-b:v", "-b:a", "-maxrate", "-bufsize", "-vf", "-r",
        "-profile:v", "-level", "-g", "-color_primaries", "-color_trc", "-colorspace", "-color_range",
        "-movflags", "-tag:v", "-ar", "-ac"
    );
    // A value has no path, quote or space, and names no filter that reads another file.
    private static final String VALUE = "[A-Za-z0-9_:=.,+\\-]{1,160}";
    private static final String FILE_FILTER = "(?i).*\\b(a?movie|subtitles|ass|sendcmd|a?zmq|lut1d|lut3d|haldclut|file|filename)\\b.*";
    private static final String FRAME = "scale=720:1280:force_original_aspect_ratio=decrease,"
        + "pad=720:1280:(ow-iw)/2:(oh-ih)/2,setsar=1,fps=30,format=yuv420p";

    private final Context context;
    private final MediaFiles media;

    ProductRenderer(Context context, MediaFiles media) {
        this.context = context;
        this.media = media;
    }

    JSObject transcodePortrait(File source, JSArray args, String name) throws Exception {
        List<String> command = new ArrayList<>(List.of("-i", source.getAbsolutePath()));
        command.addAll(encoderArgs(args));
        return run(command, name);
    }

    /**
     * Options: assets (1 to 10 managed photo or video ids, in order), seconds (each photo's
     * length, 1 to 10, default 3) and name. Steps: one per asset, then the join.
     */
    JSObject render(PluginCall call, Progress progress) throws Exception {
        JSArray assets = call.getArray("assets");
        if (assets == null || assets.length() == 0 || assets.length() > 10) throw new IOException("请选择 1～10 份门店照片或视频。");
        List<File> inputs = new ArrayList<>();
        for (int index = 0; index < assets.length(); index++) inputs.add(media.existing(assets.optString(index, null)));
        String seconds = String.valueOf(Math.max(1, Math.min(10, call.getInt("seconds", 3))));
        int total = inputs.size() + 1;
        File work = new File(context.getCacheDir(), "render-" + UUID.randomUUID());
        if (!work.mkdirs()) throw new IOException("手机空间不足，无法合成。");
        try {
            StringBuilder list = new StringBuilder();
            for (int index = 0; index < inputs.size(); index++) {
                progress.step("正在处理第 " + (index + 1) + " 份素材", index, total);
                File input = inputs.get(index);
                String mime = MediaFiles.mime(input);
                List<String> command = new ArrayList<>();
                if (mime.startsWith("image/")) command.addAll(List.of("-loop", "1", "-t", seconds));
                else if (!mime.startsWith("video/")) throw new IOException("只能用门店照片或视频合成。");
                File clip = new File(work, index + ".mp4");
                command.addAll(List.of("-i", input.getAbsolutePath(), "-an", "-vf", FRAME, "-c:v", "libx264", clip.getAbsolutePath()));
                execute(command, clip);
                list.append("file '").append(clip.getAbsolutePath()).append("'\n");
            }
            progress.step("正在合成成片", inputs.size(), total);
            File listFile = new File(work, "clips.txt");
            Files.write(listFile.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
            JSObject result = run(List.of("-f", "concat", "-safe", "0", "-i", listFile.getAbsolutePath(), "-c", "copy", "-movflags", "+faststart"), call.getString("name", "智灵成片.mp4"));
            progress.step("成片已完成", total, total);
            return result;
        } finally {
            File[] left = work.listFiles();
            if (left != null) for (File file : left) file.delete();
            work.delete();
        }
    }

    // Checks the page's list: known options only, each followed by a safe value.
    private static List<String> encoderArgs(JSArray args) throws IOException {
        List<String> checked = new ArrayList<>();
        if (args == null) return checked;
        if (args.length() > 60) throw new IOException("底片优化参数不正确。");
        for (int index = 0; index < args.length(); index++) {
            String option = args.optString(index, "");
            checked.add(option);
            if (option.equals("-an")) continue;
            String value = index + 1 < args.length() ? args.optString(index + 1, "") : "";
            if (!OPTIONS.contains(option) || !value.matches(VALUE) || value.matches(FILE_FILTER)) throw new IOException("底片优化参数不正确。");
            checked.add(value);
            index++;
        }
        return checked;
    }

    // Runs inputs and options into a new managed MP4 and returns its info. The engine writes into
    // the cache, where sweep does not look; the finished file, described under the same name, then
    // moves to its managed name.
    private JSObject run(List<String> command, String name) throws Exception {
        File target = media.next("video/mp4");
        File encoded = new File(context.getCacheDir(), target.getName());
        try {
            List<String> full = new ArrayList<>(command);
            full.add(encoded.getAbsolutePath());
            execute(full, encoded);
            JSObject info = MediaFiles.info(encoded, name);
            Files.move(encoded.toPath(), target.toPath());
            return info;
        } catch (Exception e) {
            encoded.delete();
            target.delete();
            throw e;
        }
    }

    private static void execute(List<String> command, File output) throws IOException {
        List<String> full = new ArrayList<>(List.of("-hide_banner", "-nostdin", "-y"));
        full.addAll(command);
        if (!ReturnCode.isSuccess(FFmpegKit.executeWithArguments(full.toArray(new String[0])).getReturnCode()) || output.length() == 0) {
            output.delete();
            throw new IOException("手机未能生成这段视频，请换一段可以正常播放的素材。");
        }
    }
}
