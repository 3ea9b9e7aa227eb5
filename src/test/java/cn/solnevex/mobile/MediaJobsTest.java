package cn.solnevex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WebLayer web;

    @Before
    public void start() {

        web = new WebLayer();

    }

    /** Makes a small media file with Debian's ffmpeg from the given lavfi inputs and options. */
    private File make(final String name, final String... args) throws Exception {

        File file = new File(folder.getRoot(), name);
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        command.addAll(List.of(args));
        command.add(file.getPath());
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return file;

    }

    private File clip(final String name) throws Exception {

        return make(name, "-f", "lavfi", "-i", "testsrc=size=320x240:rate=30:duration=2", "-f", "lavfi", "-i", "sine=duration=2",
            "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest");

    }

    private File picture(final String name) throws Exception {

        return make(name, "-f", "lavfi", "-i", "testsrc=size=64x48", "-frames:v", "1");

    }

    private JSONObject pick(final String method, final String options, final File... files) throws Exception {

        web.picks = List.of(files);
        JSONObject answer = web.call(method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");

    }

    @Test
    public void selectImportsAManagedVideoAndSound() throws Exception {

        JSONObject video = pick("select", "{\"kind\":\"video\"}", clip("clip.mp4"));
        assertTrue(video.getString("id").matches("[0-9a-f]{32}\\.mp4"));
        assertEquals(320, video.getInt("width"));
        assertEquals(240, video.getInt("height"));
        assertEquals(2000, video.getLong("durationMs"), 100);

        web.picks = List.of();
        assertTrue(web.call("select", "{\"kind\":\"video\"}").getJSONObject("data").getBoolean("cancelled"));

        // A provider that names an ogg file application/ogg leaves the type to its extension.
        FileNameMap types = URLConnection.getFileNameMap();
        URLConnection.setFileNameMap(name -> name.endsWith(".ogg") ? "application/ogg" : types.getContentTypeFor(name));
        try {
            JSONObject sound = pick("select", "{\"kind\":\"audio\"}", make("voice.ogg", "-f", "lavfi", "-i", "sine=duration=1", "-c:a", "libopus"));
            assertTrue(sound.getString("id").matches("[0-9a-f]{32}\\.ogg"));
            assertTrue(sound.getBoolean("hasAudio"));
        } finally {
            URLConnection.setFileNameMap(types);
        }

    }

    @Test
    public void selectProductKeepsTheLimitAndCountsTheRest() throws Exception {

        JSONObject picked = pick("selectProduct", "{\"limit\":2}", picture("a.jpg"), clip("b.mp4"), picture("c.jpg"));
        assertEquals(2, picked.getJSONArray("assets").length());
        assertEquals(1, picked.getInt("skipped"));

    }

    @Test
    public void transcodePortraitWritesANewManagedMp4() throws Exception {

        String source = pick("select", "{\"kind\":\"video\"}", clip("clip.mp4")).getString("id");
        JSONObject done = web.call("transcodePortrait", "{\"asset\":\"" + source
            + "\",\"args\":[\"-c:v\",\"libx264\",\"-pix_fmt\",\"yuv420p\",\"-vf\",\"scale=160:120\",\"-an\"],\"name\":\"out.mp4\"}");
        assertTrue(done.toString(), done.getBoolean("success"));
        JSONObject info = done.getJSONObject("data");
        assertTrue(info.getString("id").matches("[0-9a-f]{32}\\.mp4"));
        assertFalse(source.equals(info.getString("id")));
        assertEquals(160, info.getInt("width"));
        assertFalse(info.getBoolean("hasAudio"));
        assertEquals("out.mp4", info.getString("name"));

        JSONObject unsafe = web.call("transcodePortrait", "{\"asset\":\"" + source + "\",\"args\":[\"-vf\",\"movie=/etc/passwd\"]}");
        assertFalse(unsafe.getBoolean("success"));
        JSONObject bad = web.call("transcodePortrait", "{\"asset\":\"../clip.mp4\",\"args\":[]}");
        assertFalse(bad.getBoolean("success"));

    }

    @Test
    public void sweepDuringARenderRemovesNothingOfIt() throws Exception {

        String source = pick("select", "{\"kind\":\"video\"}", make("long.mp4", "-f", "lavfi", "-i",
            "testsrc=size=640x480:rate=30:duration=8", "-c:v", "libx264", "-pix_fmt", "yuv420p")).getString("id");
        String render = web.send("transcodePortrait", new JSONObject("{\"asset\":\"" + source
            + "\",\"args\":[\"-c:v\",\"libx264\",\"-preset\",\"slower\"]}"));
        List<Integer> removed = new ArrayList<>();
        while (web.answers.stream().noneMatch(answer -> render.equals(answer.optString("callbackId")))) {
            removed.add(web.call("sweep", "{\"keep\":[\"" + source + "\"]}").getJSONObject("data").getInt("removed"));
        }
        // The last sweep may meet the finished output, which it was not asked to keep.
        assertTrue(removed.size() > 1);
        assertEquals(0, removed.subList(0, removed.size() - 1).stream().mapToInt(Integer::intValue).sum());
        JSONObject done = web.await(render);
        assertTrue(done.toString(), done.getBoolean("success"));
        assertEquals(640, done.getJSONObject("data").getInt("width"));

    }

    @Test
    public void renderProductReportsEachStepAndMakesOneVideo() throws Exception {

        JSONObject picked = pick("selectProduct", "{\"limit\":2}", picture("a.jpg"), clip("b.mp4"));
        String listener = web.send("addListener", new JSONObject("{\"eventName\":\"productProgress\"}"));
        JSONObject options = new JSONObject().put("seconds", 1).put("assets", new org.json.JSONArray()
            .put(picked.getJSONArray("assets").getJSONObject(0).getString("id"))
            .put(picked.getJSONArray("assets").getJSONObject(1).getString("id")));
        JSONObject done = web.await(web.send("renderProduct", options));
        assertTrue(done.toString(), done.getBoolean("success"));
        JSONObject video = done.getJSONObject("data");
        assertEquals(720, video.getInt("width"));
        assertEquals(1280, video.getInt("height"));
        assertEquals(3000, video.getLong("durationMs"), 200);

        web.settle(0);
        List<Integer> completed = new ArrayList<>();
        for (JSONObject answer : web.answers) {
            if (listener.equals(answer.optString("callbackId"))) {
                assertEquals(3, answer.getJSONObject("data").getInt("total"));
                completed.add(answer.getJSONObject("data").getInt("completed"));
            }
        }
        assertEquals(List.of(0, 1, 2, 3), completed);

        assertFalse(web.call("renderProduct", "{\"assets\":[\"nope.mp4\"]}").getBoolean("success"));

    }


    @Test
    public void capturedPhotoIsManagedDescribedEncodedAndRemoved() throws Exception {

        JSONObject photo = pick("captureImage", "{}", picture("shot.jpg"));
        String id = photo.getString("id");
        assertTrue(id.matches("[0-9a-f]{32}\\.jpg"));
        assertEquals(64, photo.getInt("width"));
        assertEquals(0, web.activity.getCacheDir().list((dir, name) -> name.startsWith("shot-")).length);

        String url = web.call("imageData", "{\"asset\":\"" + id + "\"}").getJSONObject("data").getString("data");
        assertTrue(url, url.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = android.util.Base64.decode(url.substring(url.indexOf(',') + 1), android.util.Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        JSONObject info = web.call("mediaInfo", "{\"asset\":\"" + id + "\",\"name\":\"a?b.jpg\"}").getJSONObject("data");
        assertEquals("ab.jpg", info.getString("name"));
        assertEquals(48, info.getInt("height"));

        assertTrue(web.call("remove", "{\"asset\":\"" + id + "\"}").getBoolean("success"));
        assertFalse(web.call("mediaInfo", "{\"asset\":\"" + id + "\"}").getBoolean("success"));
        web.picks = List.of();
        assertTrue(web.call("captureImage", "{}").getJSONObject("data").getBoolean("cancelled"));

    }

    @Test
    public void galleryTakesOnlyMp4AndExportTextWritesThePick() throws Exception {

        String video = pick("select", "{\"kind\":\"video\"}", clip("clip.mp4")).getString("id");
        JSONObject saved = web.call("gallery", "{\"asset\":\"" + video + "\"}");
        assertTrue(saved.toString(), saved.getBoolean("success"));
        assertTrue(saved.getJSONObject("data").getString("uri").startsWith("content://media/"));

        String photo = pick("select", "{\"kind\":\"image\"}", picture("a.jpg")).getString("id");
        JSONObject refused = web.call("gallery", "{\"asset\":\"" + photo + "\"}");
        assertFalse(refused.getBoolean("success"));

        File srt = folder.newFile("out.srt");
        java.nio.file.Files.writeString(srt.toPath(), "old text that is longer");
        JSONObject written = pick("exportText", "{\"text\":\"1\\n00:00:00,000 --> 00:00:01,000\\n你好\\n\"}", srt);
        assertTrue(written.getBoolean("saved"));
        assertEquals("1\n00:00:00,000 --> 00:00:01,000\n你好\n", java.nio.file.Files.readString(srt.toPath()));
        web.picks = List.of();
        assertFalse(web.call("exportText", "{\"text\":\"x\"}").getJSONObject("data").getBoolean("saved"));

    }

    @Test
    public void setKeepScreenOnTogglesTheWindowFlag() throws Exception {

        int flag = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue(web.call("setKeepScreenOn", "{\"enabled\":true}").getBoolean("success"));
        assertEquals(flag, web.activity.getWindow().getAttributes().flags & flag);
        web.call("setKeepScreenOn", "{\"enabled\":false}");
        assertEquals(0, web.activity.getWindow().getAttributes().flags & flag);

    }

    @Test
    public void recordingNeedsTheMicrophoneAndGivesAnM4aOnce() throws Exception {

        JSONObject denied = web.call("startRecord", "{}");
        assertEquals("请允许麦克风权限，或选相册视频抽原声。", denied.getJSONObject("error").getString("message"));

        org.robolectric.Shadows.shadowOf(web.activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        assertTrue(web.call("startRecord", "{}").getBoolean("success"));
        Thread.sleep(500);
        JSONObject stopped = web.call("stopRecord", "{}");
        assertTrue(stopped.toString(), stopped.getBoolean("success"));
        JSONObject audio = stopped.getJSONObject("data");
        assertTrue(audio.getString("id").matches("[0-9a-f]{32}\\.m4a"));
        assertEquals("audio/mp4", audio.getString("mime"));
        assertTrue(audio.getBoolean("hasAudio"));
        assertEquals(500, audio.getLong("durationMs"), 250);
        assertFalse(web.call("stopRecord", "{}").getBoolean("success"));

    }

    @Test
    public void portraitDetailsAndClockReadTheTracks() throws Exception {

        String video = "{\"kind\":\"video\"}";
        String hlg = "{\"asset\":\"" + pick("select", video, make("hlg.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=30:duration=2",
            "-f", "lavfi", "-i", "sine=duration=2", "-c:v", "libx264", "-pix_fmt", "yuv420p10le", "-color_trc", "arib-std-b67",
            "-color_range", "pc", "-c:a", "aac", "-shortest")).getString("id") + "\"}";
        JSONObject details = web.call("portraitDetails", hlg).getJSONObject("data");
        assertEquals(2000, details.getLong("durationMs"), 50);
        assertEquals(320, details.getInt("width"));
        assertEquals("h264", details.getString("codec"));
        assertEquals(30, details.getDouble("frameRate"), 0);
        assertEquals("hlg", details.getString("transfer"));
        assertEquals("yuv420p10le", details.getString("pixelFormat"));
        assertTrue(details.getBoolean("fullRange"));
        assertEquals("mp4", details.getString("format"));
        JSONObject clock = web.call("portraitClock", hlg).getJSONObject("data");
        assertEquals(2000, clock.getLong("durationMs"), 50);
        assertEquals(0, clock.getLong("videoOffsetMs"));

        File picture = make("v.mp4", "-f", "lavfi", "-i", "testsrc=size=64x48:duration=2", "-pix_fmt", "yuv420p");
        File sound = make("a.m4a", "-f", "lavfi", "-i", "sine=duration=2.2");
        String late = pick("select", video, make("late.mp4", "-itsoffset", "0.2", "-i", picture.getPath(), "-i", sound.getPath(),
            "-map", "0:v", "-map", "1:a", "-c", "copy")).getString("id");
        assertEquals(200, web.call("portraitClock", "{\"asset\":\"" + late + "\"}").getJSONObject("data").getLong("videoOffsetMs"), 50);

        String cut = pick("select", video, make("short.mp4", "-f", "lavfi", "-i", "testsrc=size=64x48:duration=1.4", "-f", "lavfi", "-i",
            "sine=duration=2", "-pix_fmt", "yuv420p")).getString("id");
        assertEquals("高清原片的画面比原声短，无法完整对齐。", message("portraitClock", "{\"asset\":\"" + cut + "\"}"));
        String mute = "{\"asset\":\"" + pick("select", video, picture).getString("id") + "\"}";
        assertEquals("高清原片缺少可用画面或声音。", message("portraitClock", mute));
        assertEquals(64, web.call("portraitDetails", mute).getJSONObject("data").getInt("width"));
        File blind = new File(web.activity.getFilesDir(), "mobile-media/0123456789abcdef0123456789abcdef.mp4");
        Files.copy(sound.toPath(), blind.toPath());
        assertEquals("这段底片没有可用的画面，请重新选一段。", message("portraitDetails", "{\"asset\":\"" + blind.getName() + "\"}"));

    }

    private String message(final String method, final String options) throws Exception {

        return web.call(method, options).getJSONObject("error").getString("message");

    }

    @Test
    public void extractAndBurnSettleOnceThroughTheExport() throws Exception {

        String id = pick("select", "{\"kind\":\"video\"}", clip("clip.mp4")).getString("id");
        File media = new File(web.activity.getFilesDir(), "mobile-media");
        // Robolectric's device has no codecs, so media3 ends each export with an error.
        String[][] jobs = {{"extract", "{\"asset\":\"" + id + "\"}", "本机没有抽出音轨，请换一段视频或录音。"},
            {"burn", "{\"asset\":\"" + id + "\",\"cues\":[{\"startMs\":0,\"endMs\":1000,\"text\":\"你好\"}]}",
                "本机压字幕没有完成，高清原片可以直接保存。"}};
        for (String[] job : jobs) {
            String callback = web.send(job[0], new JSONObject(job[1]));
            assertEquals(job[2], web.await(callback).getJSONObject("error").getString("message"));
            web.settle(1000);
            assertEquals(1, web.answers.stream().filter(answer -> callback.equals(answer.optString("callbackId"))).count());
            assertEquals(List.of(id), List.of(media.list()));
        }

        assertEquals("声音样本请至少录 10 秒。", message("extract", "{\"asset\":\"" + id + "\",\"clone\":true}"));
        String mute = pick("select", "{\"kind\":\"video\"}",
            make("mute.mp4", "-f", "lavfi", "-i", "testsrc=size=64x48:duration=1", "-pix_fmt", "yuv420p")).getString("id");
        assertEquals("视频里没有能提取的声音。", message("extract", "{\"asset\":\"" + mute + "\"}"));
        assertEquals("字幕数据超出本机压制上限。", message("burn", "{\"asset\":\"" + id + "\"}"));
        assertEquals("手机暂时压不了字幕，高清原片可直接保存。",
            message("burn", "{\"asset\":\"" + id + "\",\"cues\":[{\"startMs\":900,\"endMs\":100,\"text\":\"x\"}]}"));

    }

}
