/*
 * Drives the plugin's stream, upload, inspect and download calls through WebLayer and checks both
 * the answers and what reached the hosts. Each test gets a fresh WebLayer in start, and stop shuts
 * down its hosts. The serve method places a reply file under the hosts' folder, and sent reads
 * back a request's body, stored beside that path with a .sent suffix. Recorded request headers are
 * read by request order, index 0 for a test's first request. The download test also runs the
 * machine's ffmpeg program to make a real video clip.
 */
package cn.solnevex.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The vendor, asset and share hosts resolve to a public address in src/test/resources/hosts, and
 * their https connections are carried to the starter's VendorHosts, serving files the tests write.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    private WebLayer web;

    @Before
    public void start() {

        web = new WebLayer();

    }

    @After
    public void stop() {

        // Each WebLayer starts its own VendorHosts, so each test's hosts are stopped here.
        web.vendor.stop();

    }

    /** Writes a file that the hosts answer at the given path. */
    private void serve(final String path, final byte[] body) throws Exception {

        File file = new File(web.vendor.folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);

    }

    private String sent(final String path) throws Exception {

        // The hosts keep a request's body in a file named after the path plus ".sent".
        return Files.readString(new File(web.vendor.folder, path + ".sent").toPath());

    }

    @Test
    public void streamPassesEachEventUntilDone() throws Exception {

        // Traced through the parser: "data: a" gives "a"; "data:b" and "data: c" join as "b\nc",
        // so the space after the colon is optional; the event line and the ": note" comment are
        // dropped, leaving "[DONE]"; and "after", which comes past [DONE], is never delivered.
        serve("v1/t2a.sse", "data: a\n\ndata:b\ndata: c\n\nevent: x\n: note\ndata: [DONE]\n\ndata: after\n\n".getBytes(UTF_8));
        String listener = web.send("addListener", new JSONObject().put("eventName", "httpEvent"));
        JSONObject options = new JSONObject().put("id", "0123456789abcdef0123456789abcdef").put("url", "https://api.minimaxi.com/v1/t2a.sse")
            .put("body", new JSONObject().put("text", "你好"))
            .put("headers", new JSONObject().put("Authorization", "Bearer k").put("Cookie", "c=1").put("X-Trace", "7"));
        // The resolve comes only once the stream is done, so every event has been sent by then.
        JSONObject done = web.await(web.send("stream", options));
        assertTrue(done.toString(), done.getBoolean("success"));
        assertEquals(200, done.getJSONObject("data").getInt("status"));
        // Runs any main-thread tasks still queued so that late event evaluations land in answers.
        web.settle(0);
        List<String> events = new ArrayList<>();
        for (JSONObject answer : web.answers) {
            if (listener.equals(answer.optString("callbackId"))) {
                // Each event carries the id given in the stream's options.
                assertEquals(options.getString("id"), answer.getJSONObject("data").getString("id"));
                events.add(answer.getJSONObject("data").getString("data"));
            }
        }
        assertEquals(List.of("a", "b\nc", "[DONE]"), events);
        assertEquals("{\"text\":\"你好\"}", sent("v1/t2a.sse"));
        // The header keys are spelled with only their first letter capital, as the recorded header
        // maps give them.
        assertEquals(List.of("Bearer k"), web.vendor.headers.get(0).get("Authorization"));
        assertEquals(List.of("7"), web.vendor.headers.get(0).get("X-trace"));
        // Authorization and X-Trace are forwarded, but the Cookie header is not.
        assertNull(web.vendor.headers.get(0).get("Cookie"));

        String reply = "{\"error\":1}";
        serve("v1/t2a.json", reply.getBytes(UTF_8));
        // A reply without event lines comes back whole in data; options.put changes options
        // itself, so later calls reuse the new url.
        JSONObject whole = web.call("stream", options.put("url", "https://api.minimaxi.com/v1/t2a.json").toString());
        assertEquals(reply, whole.getJSONObject("data").getString("data"));
        options.put("headers", new JSONObject().put("X-Trace", "1\r\nHost: evil"));
        // A header value holding CR LF is refused with this error before anything is sent.
        assertEquals("上传凭证格式不正确。", web.call("stream", options.toString()).getJSONObject("error").getString("message"));

    }

    @Test
    public void uploadSendsRawOrMultipartWithAssetHeaders() throws Exception {

        File asset = new File(new MediaFiles(web.activity).root, "0123456789abcdef0123456789abcdef.m4a");
        Files.writeString(asset.toPath(), "voice");
        JSONObject put = new JSONObject().put("asset", asset.getName()).put("url", "https://bucket.oss.aliyuncs.com/a.m4a")
            .put("headers", new JSONObject().put("Authorization", "Bearer k").put("x-oss-meta", "m"));
        JSONObject sent = web.call("upload", put.toString()).getJSONObject("data");
        // Five is the byte length of "voice".
        assertEquals("{\"received\":5}", sent.getString("data"));
        assertEquals("voice", sent("a.m4a"));
        // The content type comes from the .m4a asset, and the Authorization header is dropped for
        // the storage host while x-oss-meta passes.
        assertEquals(List.of("audio/mp4"), web.vendor.headers.get(0).get("Content-type"));
        assertEquals(List.of("m"), web.vendor.headers.get(0).get("X-oss-meta"));
        assertNull(web.vendor.headers.get(0).get("Authorization"));

        // With mini and fields set, the file goes as a multipart POST instead of a raw body.
        JSONObject form = new JSONObject().put("asset", asset.getName()).put("url", "https://api.minimaxi.com/v1/files/upload")
            .put("method", "POST").put("mini", true).put("fields", new JSONObject().put("purpose", "voice_clone"));
        assertTrue(web.call("upload", form.toString()).getBoolean("success"));
        String body = sent("v1/files/upload");
        // The boundary is read from the second request's content type, which is this upload's.
        String boundary = web.vendor.headers.get(1).get("Content-type").get(0).replaceFirst(".*boundary=", "");
        // Fields come first, each as its own form-data part.
        assertTrue(body, body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"purpose\"\r\n\r\nvoice_clone\r\n"));
        assertTrue(body, body.contains("filename=\"" + asset.getName() + "\"\r\nContent-Type: audio/mp4\r\n\r\nvoice\r\n--" + boundary + "--\r\n"));
        // A field name with a space makes the whole call fail.
        assertFalse(web.call("upload", form.put("fields", new JSONObject().put("purpose", "voice_clone").put("bad name", "x")).toString())
            .getBoolean("success"));

    }

    @Test
    public void inspectReadsASharePageAndDownloadKeepsOnlyMedia() throws Exception {

        String reply = "<title>分享</title>";
        serve("video/1.html", reply.getBytes(UTF_8));
        JSONObject page = web.call("inspect", "{\"url\":\"https://www.douyin.com/video/1.html\"}").getJSONObject("data");
        assertEquals(200, page.getInt("status"));
        assertEquals(reply, page.getString("data"));
        // Response header names come back in lower case.
        assertEquals("text/html; charset=utf-8", page.getJSONObject("headers").getString("content-type"));

        // The hosts resource is plain text, not media, so serving it as a playlist must be refused
        // for a share.
        serve("a.m3u8", Files.readAllBytes(new File(getClass().getResource("/hosts").toURI()).toPath()));
        JSONObject playlist = web.call("download", "{\"url\":\"https://www.douyin.com/a.m3u8\",\"purpose\":\"share\"}");
        assertEquals("这条分享没有返回可下载的公开视频。", playlist.getJSONObject("error").getString("message"));
        JSONObject missing = web.call("download", "{\"url\":\"https://www.douyin.com/none.mp4\",\"purpose\":\"share\"}");
        // A path the host cannot serve gives this error code.
        assertEquals("SHARE_VIDEO_UNAVAILABLE", missing.getJSONObject("error").getString("code"));

        File clip = new File(web.activity.getCacheDir(), "clip.mp4");
        // Needs ffmpeg on the PATH: it makes a one-second 64x48 test video.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x48:duration=1",
            "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start().waitFor());
        byte[] raw = Files.readAllBytes(clip.toPath());
        serve("a.mp4", raw);
        JSONObject small = web.call("download", "{\"url\":\"https://www.douyin.com/a.mp4\",\"purpose\":\"share\",\"limit\":10}");
        assertFalse(small.getBoolean("success"));
        // A failed download leaves no file in the managed folder.
        assertEquals(0, new MediaFiles(web.activity).root.list().length);
        JSONObject video = web.call("download", "{\"url\":\"https://bucket.oss.aliyuncs.com/a.mp4\"}").getJSONObject("data");
        // Managed ids are 32 hex digits plus the extension.
        assertTrue(video.getString("id").matches("[0-9a-f]{32}\\.mp4"));
        // The width is read from the clip, matching the 64x48 size given to ffmpeg.
        assertEquals(64, video.getInt("width"));
        assertArrayEquals(raw, Files.readAllBytes(new File(new MediaFiles(web.activity).root, video.getString("id")).toPath()));

    }

}
