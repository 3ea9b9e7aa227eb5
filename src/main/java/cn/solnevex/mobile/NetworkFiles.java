/*
 * Does the app's outgoing HTTP work under host allowlists: it fetches share pages, streams
 * server-sent events from vendor APIs, downloads media to disk, and uploads files either raw or as
 * multipart forms. Every request is opened by connect, which turns a scope ("share", "asset" or
 * "vendor") into a set of allowed hosts, requires https on the default port, checks that each
 * resolved address is public, and turns off automatic redirects. Share page fetches and downloads
 * go through publicResponse, which follows redirects itself so that connect checks every hop
 * again. Caller headers pass through the headers filter, and response bodies are read with size
 * caps by text or pipe.
 */
package cn.solnevex.mobile;

import com.getcapacitor.JSObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

final class NetworkFiles {
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";
    private static final int BUFFER = 65536;
    /**
     * With hop running from 0 to 6, publicResponse makes at most seven requests, so it follows at
     * most six redirects.
     */
    private static final int MAX_MEDIA_REDIRECTS = 6;
    /**
     * Matched by domain suffix for the share scope; the asset scope also accepts these hosts, but
     * only when the URL is already https.
     */
    private static final String[] SITES = {
        "douyin.com", "iesdouyin.com", "kuaishou.com", "gifshow.com",
        "douyinvod.com", "douyincdn.com", "bytedance.com", "365yg.com",
        "yximgs.com", "kwimgs.com", "kuaishouvod.com", "pstatp.com",
        "bytecdn.cn", "douyinpic.com", "snssdk.com", "ixigua.com", "kwaicdn.com"
    };
    /**
     * Hosts for the asset scope; a plain http URL to one of these on the default port is rewritten
     * to https before it is checked.
     */
    private static final String[] ASSETS = {
        "aliyuncs.com", "alicdn.com", "alibabacloud.com",
        "volces.com", "volcengine.com", "volcenginecdn.com", "volccdn.com",
        "volcvideo.com", "volcvod.com", "ibytedtos.com", "byteimg.com", "bytecdn.cn"
    };
    private static final String[] SHARE_CDNS = {
        // 仅在分享下载范围内放行的 CDN 域名，不属于素材范围。
        "amemv.com", "zjbyte.com", "toutiaovod.com",
        "bytevcloudapi.com", "bytegoofy.com", "feelgood.cn"
    };

    /**
     * Thrown by download in share scope when the response has a non-5xx error status or a content
     * type that is not video.
     */
    static final class ShareVideoUnavailable extends IOException {
        ShareVideoUnavailable() {
            super("这条分享没有返回可下载的公开视频。");
        }
    }

    /**
     * Thrown by download for other error statuses; status keeps the HTTP code for the caller.
     */
    static final class MediaHttpFailure extends IOException {
        final int status;
        MediaHttpFailure(int status) {
            super("官方媒体无法下载，请稍后查看原任务。");
            this.status = status;
        }
    }

    /**
     * Receives one server-sent event at a time: its data lines joined with newlines, with the
     * "data:" prefixes removed.
     */
    interface EventSink {
        void event(String data);
    }

    /**
     * Fetches a share URL after redirects and reports the final status, the Content-Type and
     * Location headers, the final URL, and the body for textual 200 responses only.
     */
    static JSObject inspect(String value) throws Exception {
        HttpURLConnection conn = publicResponse(value, "share", 12000, true);
        try {
            int status = conn.getResponseCode();
            String type = conn.getHeaderField("Content-Type");
            String location = conn.getHeaderField("Location");
            // "text/html; charset=utf-8" counts as a page, but a 200 "video/mp4" response or any
            // non-200 status gives empty data.
            boolean page = status == 200 && type != null && type.matches("(?i)^(text/.*|application/(xhtml\\+xml|json)(?:\\s*;.*)?)$");
            JSObject headers = new JSObject();
            if (type != null) headers.put("content-type", type);
            if (location != null) headers.put("location", location);
            return new JSObject().put("status", status).put("headers", headers)
                .put("data", page ? text(conn.getInputStream(), 2_000_000) : "")
                .put("url", conn.getURL().toString());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * POSTs a JSON body to a vendor host; an event-stream response is pushed event by event into
     * sink, and any other response is returned whole as text.
     */
    static JSObject stream(String value, JSObject headers, Object body, int timeout, EventSink sink) throws Exception {
        HttpURLConnection conn = connect(value, "vendor", "POST", timeout);
        try {
            headers(conn, headers, true);
            conn.setDoOutput(true);
            byte[] json = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
            // The byte length is known in advance, so the body is sent with a fixed length and not
            // chunked.
            conn.setFixedLengthStreamingMode(json.length);
            try (OutputStream out = conn.getOutputStream()) { out.write(json); }
            int status = conn.getResponseCode();
            String type = conn.getContentType();
            JSObject response = new JSObject().put("status", status);
            // Error statuses, and any response that is not an event stream, come back as text
            // capped at 2,000,000 bytes; the error stream is read from status 400 upward.
            if (status < 200 || status >= 300 || type == null || !type.contains("text/event-stream")) {
                return response.put("data", text(status < 400 ? conn.getInputStream() : conn.getErrorStream(), 2_000_000));
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8), 8192)) {
                StringBuilder event = new StringBuilder();
                String line;
                long total = 0;
                while ((line = reader.readLine()) != null) {
                    // Counts characters without line terminators, so the 24,000,000 cap is on text
                    // length, not exact bytes.
                    total += line.length();
                    if (total > 24_000_000L || line.length() > 2_000_000) throw new IOException("语音服务返回的数据过大。");
                    if (line.isEmpty()) {
                        if (event.length() > 0) {
                            String data = event.toString();
                            sink.event(data);
                            event.setLength(0);
                            // A "[DONE]" payload is still passed to the sink before reading stops.
                            if ("[DONE]".equals(data.trim())) break;
                        }
                    } else if (line.startsWith("data:")) {
                        if (event.length() > 0) event.append('\n');
                        // "data: abc" and "data:abc" both yield "abc"; other lines, such as
                        // "event:" or comments, are ignored.
                        event.append(line.substring(line.startsWith("data: ") ? 6 : 5));
                    }
                }
                // Flushes a last event that was not followed by a blank line before the stream
                // ended.
                if (event.length() > 0) sink.event(event.toString());
                return response;
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Streams a media URL into target through a ".part" file, so target is only replaced by a
     * rename once the whole body has been written.
     */
    static void download(String value, String scope, File target, long maxBytes) throws Exception {
        boolean share = "share".equals(scope);
        File temporary = new File(target.getPath() + ".part");
        HttpURLConnection conn = publicResponse(value, scope, 90000, false);
        try {
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                // In share scope a 4xx means the share has no public video; a 5xx, or any error in
                // another scope, becomes MediaHttpFailure.
                if (share && status < 500) throw new ShareVideoUnavailable();
                throw new MediaHttpFailure(status);
            }
            String type = conn.getContentType();
            // Accepts types such as "video/mp4" or "application/octet-stream" and rejects HLS
            // playlist types; when Content-Type is missing the check is skipped.
            if (type != null && share && !type.matches(
                "(?i)^(video/(?!vnd\\.mpegurl\\b|mpegurl\\b)[^;]+|(application|binary)/octet-stream)(?:\\s*;.*)?$"
            )) {
                throw new ShareVideoUnavailable();
            }
            // Applies to every scope, so asset downloads that return text or JSON fail here.
            if (type != null && type.matches("(?i)^(text/.*|application/json.*)$")) {
                throw new IOException("该地址未返回媒体文件。");
            }
            String length = conn.getHeaderField("Content-Length");
            // A Content-Length that is not a number makes parseLong throw NumberFormatException;
            // pipe still enforces maxBytes when the header is absent.
            if (length != null && Long.parseLong(length) > maxBytes) throw new IOException("媒体超过本次下载上限。");
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(temporary)) {
                if (pipe(in, out, maxBytes) <= 0) throw new IOException("官方返回了空媒体。");
            }
            if (!temporary.renameTo(target)) throw new IOException("手机无法保存媒体，请检查剩余空间。");
        } finally {
            conn.disconnect();
            // After a successful rename the part file no longer exists; after any failure the
            // partial file is removed.
            if (temporary.exists()) temporary.delete();
        }
    }

    /**
     * Sends file with a raw PUT when form is null, or with a multipart POST whose extra fields come
     * from form.
     */
    static JSObject upload(File file, String type, String value, String method, JSObject headers, JSObject form, boolean vendor) throws Exception {
        boolean formExpected = form != null;
        // Ties the method to the body shape: multipart needs POST and a raw upload needs PUT.
        if (!method.equals(formExpected ? "POST" : "PUT")) throw new IOException("上传方法不正确。");
        if (vendor && (
            !value.equals("https://api.minimaxi.com/v1/files/upload")
                || form == null
                || !form.optString("purpose").equals("voice_clone")
                || !type.startsWith("audio/")
        )) {
            throw new IOException("海螺只能接收复刻音色的录音。");
        }
        HttpURLConnection conn = connect(value, vendor ? "vendor" : "asset", method, 90000);
        try {
            headers(conn, headers, vendor);
            conn.setDoOutput(true);
            if (form == null) {
                // A Content-Type given in the caller's headers takes priority over type.
                if (conn.getRequestProperty("Content-Type") == null) conn.setRequestProperty("Content-Type", type);
                conn.setFixedLengthStreamingMode(file.length());
                try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) { pipe(in, out, file.length()); }
            } else {
                String boundary = "solnevex-" + UUID.randomUUID();
                StringBuilder fields = new StringBuilder();
                Iterator<String> names = form.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    // Field names go into the part header unescaped, so they are limited to
                    // letters, digits, underscore and hyphen.
                    if (!name.matches("[A-Za-z0-9_-]+")) throw new IOException("无效的临时上传字段。");
                    fields.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                        .append(name).append("\"\r\n\r\n").append(form.optString(name)).append("\r\n");
                }
                fields.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                    .append(file.getName()).append("\"\r\nContent-Type: ").append(type).append("\r\n\r\n");
                byte[] prefix = fields.toString().getBytes(StandardCharsets.UTF_8);
                byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // The declared length must match the bytes written exactly: for example a 120-byte
                // prefix, a 1,000-byte file and a 60-byte suffix give 1,180.
                conn.setFixedLengthStreamingMode(prefix.length + file.length() + suffix.length);
                try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                    out.write(prefix); pipe(in, out, file.length()); out.write(suffix);
                }
            }
            int status = conn.getResponseCode();
            return new JSObject().put("status", status).put("headers", new JSObject())
                .put("data", text(status < 400 ? conn.getInputStream() : conn.getErrorStream(), 64_000));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Sends a GET and follows 301, 302, 303, 307 and 308 redirects by hand, reconnecting through
     * connect so each new host is checked against the same scope.
     */
    private static HttpURLConnection publicResponse(String value, String scope, int timeout, boolean acceptPage) throws Exception {
        String current = value;
        for (int hop = 0; hop <= MAX_MEDIA_REDIRECTS; hop += 1) {
            HttpURLConnection conn = connect(current, scope, "GET", timeout);
            boolean closeOnFailure = true;
            try {
                if (acceptPage) conn.setRequestProperty("Accept", "text/html,application/xhtml+xml");
                int status = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                if ((status == 301 || status == 302 || status == 303 || status == 307 || status == 308) && location != null) {
                    // Resolves a relative Location against the URL that was just requested, so
                    // "/v/1" on a share host stays on that host.
                    current = new URL(conn.getURL(), location).toString();
                    continue;
                }
                // The open connection is returned to the caller, which must disconnect it;
                // redirect hops are disconnected in the finally block.
                closeOnFailure = false;
                return conn;
            } finally {
                if (closeOnFailure) conn.disconnect();
            }
        }
        throw new IOException("媒体链接的跳转次数过多。");
    }

    /**
     * Builds an unopened connection only when the host fits the scope, the URL is https on port
     * 443 or the default, no user info is present, and every resolved address is public.
     */
    private static HttpURLConnection connect(String value, String scope, String method, int timeout) throws Exception {
        URL url = URI.create(value).toURL();
        String host = url.getHost().toLowerCase(Locale.ROOT);
        boolean asset = "asset".equals(scope) && suffix(host, ASSETS);
        boolean site = "share".equals(scope) && (suffix(host, SITES) || suffix(host, SHARE_CDNS));
        if ((asset || site) && "http".equals(url.getProtocol())
            && url.getUserInfo() == null && (url.getPort() == -1 || url.getPort() == 80)) {
            // getFile keeps the path and query, so the rewritten URL differs from the original
            // only in scheme.
            url = new URL("https://" + host + url.getFile());
        }
        // Vendor scope allows only exact API hosts plus one regional subdomain pattern; share
        // allows share sites and share CDNs; asset allows site and asset domains.
        boolean secure = "vendor".equals(scope)
            ? host.equals("dashscope.aliyuncs.com")
                || host.equals("mediakit.cn-beijing.volces.com")
                || host.equals("api.minimaxi.com")
                || host.matches("[a-z0-9-]+\\.cn-beijing\\.maas\\.aliyuncs\\.com")
            : site || ("asset".equals(scope) && (suffix(host, SITES) || asset));
        if (!secure || !"https".equals(url.getProtocol()) || url.getUserInfo() != null
            || (url.getPort() != -1 && url.getPort() != 443)) throw new IOException("媒体地址不在官方安全范围内。");
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (!publicAddress(address)) throw new IOException("媒体地址未指向公网。");
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Redirects are followed in publicResponse so that each target goes through these checks.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(15000);
        // Read timeout is clamped to 1 to 90 seconds: 12000 stays 12000, 200000 becomes 90000, and
        // 0 becomes 1000.
        conn.setReadTimeout(Math.max(1000, Math.min(timeout, 90000)));
        conn.setRequestMethod(method);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", USER_AGENT);
        if (site) conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
        return conn;
    }

    /**
     * Copies caller headers onto the request, throwing on malformed names or on values that
     * contain CR or LF.
     */
    private static void headers(HttpURLConnection conn, JSObject headers, boolean vendorCredential) throws IOException {
        if (headers == null) return;
        Iterator<String> names = headers.keys();
        while (names.hasNext()) {
            String name = names.next();
            String value = headers.optString(name);
            if (!name.matches("[A-Za-z0-9-]+") || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
                throw new IOException("上传凭证格式不正确。");
            }
            // Cookie, Host, Origin, Referer, Connection and the length and encoding headers are
            // always dropped; a Bearer Authorization is kept only when vendorCredential is true,
            // while other Authorization schemes pass.
            if (!name.matches("(?i)cookie|host|origin|referer|connection|content-length|transfer-encoding")
                && (vendorCredential || !name.equalsIgnoreCase("authorization") || !value.matches("(?i)^Bearer\\s+.*"))) {
                conn.setRequestProperty(name, value);
            }
        }
    }

    /**
     * Matches a whole domain or a subdomain of it: with parent "b.com", "a.b.com" matches but
     * "ab.com" does not.
     */
    private static boolean suffix(String host, String[] parents) {
        for (String parent : parents) {
            if (host.equals(parent) || host.endsWith("." + parent)) return true;
        }
        return false;
    }

    /**
     * Rejects local, loopback, link-local, site-local and multicast addresses, then the reserved
     * ranges checked below.
     */
    private static boolean publicAddress(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
            || address.isSiteLocalAddress() || address.isMulticastAddress()) return false;
        byte[] bytes = address.getAddress();
        int a = bytes[0] & 255;
        int b = bytes[1] & 255;
        int c = bytes[2] & 255;
        if (bytes.length == 4) {
            // Rejects 0.x, everything from 224 up, 100.64–100.127, 192.0.0/192.0.2/192.88.99,
            // 198.18–198.19, 198.51.100 and 203.0.113.
            return a != 0 && a < 224
                && !(a == 100 && b >= 64 && b <= 127)
                && !(a == 192 && (b == 0 && (c == 0 || c == 2) || b == 88 && c == 99))
                && !(a == 198 && (b == 18 || b == 19 || b == 51 && c == 100))
                && !(a == 203 && b == 0 && c == 113);
        }
        // An IPv6 address passes only if its first three bits are 001 (2000::/3) and it does not
        // start with 2001:0db8.
        return (bytes[0] & 0xe0) == 0x20
            && !(a == 0x20 && b == 0x01 && c == 0x0d && (bytes[3] & 255) == 0xb8);
    }

    /**
     * Copies input to output and returns the byte count, throwing as soon as the running total
     * goes over maxBytes; data written before that point stays in output.
     */
    static long pipe(InputStream input, OutputStream output, long maxBytes) throws IOException {
        byte[] buffer = new byte[BUFFER];
        long total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
            total += count;
            if (total > maxBytes) throw new IOException("素材超过本次允许的大小。");
            output.write(buffer, 0, count);
        }
        return total;
    }

    /**
     * Reads up to maxBytes and decodes it as UTF-8, cutting longer bodies without any error; a
     * null stream gives "" and the stream is always closed.
     */
    private static String text(InputStream input, int maxBytes) throws IOException {
        if (input == null) return "";
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            // Each read asks for no more than the room left, so the buffer never goes past
            // maxBytes.
            while (out.size() < maxBytes && (count = input.read(buffer, 0, Math.min(buffer.length, maxBytes - out.size()))) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            input.close();
        }
    }
}
