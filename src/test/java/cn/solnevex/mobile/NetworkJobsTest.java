package cn.solnevex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The vendor and asset hosts resolve to a public address in src/test/resources/hosts, and their
 * https connections are carried to a server on this machine that answers as the vendor does.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    private static final String PORT = "test.vendor.port";

    private WebLayer web;

    private HttpServer server;

    private final List<Map<String, List<String>>> headers = new ArrayList<>();

    private final List<String> bodies = new ArrayList<>();

    private String reply = "";

    /** Bytes answered instead of reply, when set. */
    private byte[] raw;

    private String type = "text/event-stream";

    @Before
    public void start() throws IOException {

        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(final URL url) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier test in this JVM; it reads the port of the current server.
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            headers.add(Map.copyOf(exchange.getRequestHeaders()));
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = raw != null ? raw : reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        web = new WebLayer();

    }

    @After
    public void stop() {

        server.stop(0);

    }

    @Test
    public void streamPassesEachEventUntilDone() throws Exception {

        reply = "data: a\n\ndata:b\ndata: c\n\nevent: x\n: note\ndata: [DONE]\n\ndata: after\n\n";
        String listener = web.send("addListener", new JSONObject().put("eventName", "httpEvent"));
        JSONObject options = new JSONObject().put("id", "0123456789abcdef0123456789abcdef").put("url", "https://api.minimaxi.com/v1/t2a")
            .put("body", new JSONObject().put("text", "你好"))
            .put("headers", new JSONObject().put("Authorization", "Bearer k").put("Cookie", "c=1").put("X-Trace", "7"));
        JSONObject done = web.await(web.send("stream", options));
        assertTrue(done.toString(), done.getBoolean("success"));
        assertEquals(200, done.getJSONObject("data").getInt("status"));
        web.settle(0);
        List<String> events = new ArrayList<>();
        for (JSONObject answer : web.answers) {
            if (listener.equals(answer.optString("callbackId"))) {
                assertEquals(options.getString("id"), answer.getJSONObject("data").getString("id"));
                events.add(answer.getJSONObject("data").getString("data"));
            }
        }
        assertEquals(List.of("a", "b\nc", "[DONE]"), events);
        assertEquals("{\"text\":\"你好\"}", bodies.get(0));
        assertEquals(List.of("Bearer k"), headers.get(0).get("Authorization"));
        assertEquals(List.of("7"), headers.get(0).get("X-trace"));
        assertNull(headers.get(0).get("Cookie"));

        type = "application/json";
        reply = "{\"error\":1}";
        JSONObject whole = web.call("stream", options.toString());
        assertEquals(reply, whole.getJSONObject("data").getString("data"));
        options.put("headers", new JSONObject().put("X-Trace", "1\r\nHost: evil"));
        assertEquals("上传凭证格式不正确。", web.call("stream", options.toString()).getJSONObject("error").getString("message"));

    }

    @Test
    public void uploadSendsRawOrMultipartWithAssetHeaders() throws Exception {

        File asset = new File(new MediaFiles(web.activity).root, "0123456789abcdef0123456789abcdef.m4a");
        Files.writeString(asset.toPath(), "voice");
        type = "application/json";
        reply = "{\"ok\":true}";
        JSONObject put = new JSONObject().put("asset", asset.getName()).put("url", "https://bucket.oss.aliyuncs.com/a.m4a")
            .put("headers", new JSONObject().put("Authorization", "Bearer k").put("x-oss-meta", "m"));
        JSONObject sent = web.call("upload", put.toString()).getJSONObject("data");
        assertEquals(reply, sent.getString("data"));
        assertEquals("voice", bodies.get(0));
        assertEquals(List.of("audio/mp4"), headers.get(0).get("Content-type"));
        assertEquals(List.of("m"), headers.get(0).get("X-oss-meta"));
        assertNull(headers.get(0).get("Authorization"));

        JSONObject form = new JSONObject().put("asset", asset.getName()).put("url", "https://api.minimaxi.com/v1/files/upload")
            .put("method", "POST").put("mini", true).put("fields", new JSONObject().put("purpose", "voice_clone"));
        assertTrue(web.call("upload", form.toString()).getBoolean("success"));
        String body = bodies.get(1);
        String boundary = headers.get(1).get("Content-type").get(0).replaceFirst(".*boundary=", "");
        assertTrue(body, body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"purpose\"\r\n\r\nvoice_clone\r\n"));
        assertTrue(body, body.contains("filename=\"" + asset.getName() + "\"\r\nContent-Type: audio/mp4\r\n\r\nvoice\r\n--" + boundary + "--\r\n"));
        assertFalse(web.call("upload", form.put("fields", new JSONObject().put("purpose", "voice_clone").put("bad name", "x")).toString())
            .getBoolean("success"));

    }

    @Test
    public void inspectReadsASharePageAndDownloadKeepsOnlyMedia() throws Exception {

        type = "text/html; charset=utf-8";
        reply = "<title>分享</title>";
        JSONObject page = web.call("inspect", "{\"url\":\"https://www.douyin.com/video/1\"}").getJSONObject("data");
        assertEquals(200, page.getInt("status"));
        assertEquals(reply, page.getString("data"));
        assertEquals(type, page.getJSONObject("headers").getString("content-type"));

        raw = Files.readAllBytes(new File(getClass().getResource("/hosts").toURI()).toPath());
        type = "application/vnd.apple.mpegurl";
        JSONObject playlist = web.call("download", "{\"url\":\"https://www.douyin.com/a.m3u8\",\"purpose\":\"share\"}");
        assertEquals("这条分享没有返回可下载的公开视频。", playlist.getJSONObject("error").getString("message"));
        type = "video/mp4";
        JSONObject small = web.call("download", "{\"url\":\"https://www.douyin.com/a.mp4\",\"purpose\":\"share\",\"limit\":10}");
        assertFalse(small.getBoolean("success"));
        assertEquals(0, new MediaFiles(web.activity).root.list().length);

        File clip = new File(web.activity.getCacheDir(), "clip.mp4");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x48:duration=1",
            "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start().waitFor());
        raw = Files.readAllBytes(clip.toPath());
        JSONObject video = web.call("download", "{\"url\":\"https://bucket.oss.aliyuncs.com/a.mp4\"}").getJSONObject("data");
        assertTrue(video.getString("id").matches("[0-9a-f]{32}\\.mp4"));
        assertEquals(64, video.getInt("width"));
        assertEquals(raw.length, video.getLong("bytes"));

    }

}
