/*
 * STAND-IN for BelvaLin TV's own media server, which cannot be had here. It answers the calls that
 * the app makes (Api, HgtvApi, ImageLoader, SettingsActivity, UpdateChecker) from the invented
 * titles in data.json, with the JDK's HTTP server on 127.0.0.1. Posters and covers are drawn, the
 * QR image is encoded by ZXing, and every episode plays the 2 s tone in seg.ts as often as its
 * length needs.
 */
package com.belvalin.stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaServer {

    private static final double SEGMENT_SECONDS = 1.88;

    private final HttpServer http;
    private final String password, hgtvPassword;
    private final JSONObject data;
    private final byte[] segment;
    private final long started = System.currentTimeMillis();
    private final Map<String, JSONObject> progress = new ConcurrentHashMap<>();
    private final Map<String, Deque<JSONObject>> remote = new HashMap<>();
    private final Set<String> hgtvTokens = ConcurrentHashMap.newKeySet();
    /** Remote polls answered so far. */
    public final AtomicInteger polls = new AtomicInteger();

    /** Port 0 takes a free port; an empty hgtvPassword leaves the AI entry disabled. */
    public MediaServer(int port, String password, String hgtvPassword) throws Exception {
        this.password = password;
        this.hgtvPassword = hgtvPassword;
        data = new JSONObject(new String(resource("/data.json"), StandardCharsets.UTF_8));
        segment = resource("/seg.ts");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                try { send(ex, 500, error(e.toString())); } catch (Exception ignored) { }
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    public static void main(String[] args) throws Exception {
        MediaServer s = new MediaServer(Integer.getInteger("stub.port", 8787),
                System.getProperty("stub.password", "belvalin"), System.getProperty("stub.hgtvPassword", "hgtv"));
        System.out.println("stand-in media server on " + s.url() + " (password " + s.password + ")");
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The latest version it offers: {version, code, notes}. */
    public JSONObject app() throws Exception { return data.getJSONObject("app"); }

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = MediaServer.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        if (path.equals("/hls/seg.ts")) { send(ex, 200, "video/mp2t", segment); return; }
        if (path.startsWith("/hls/h")) {
            int ep = Integer.parseInt(path.substring("/hls/h".length(), path.indexOf(".m3u8")));
            playlist(ex, find(data.getJSONArray("hgtv"), ep / 100));
            return;
        }
        if (path.startsWith("/img/")) { image(ex, Integer.parseInt(path.replaceAll("\\D", ""))); return; }
        if (path.startsWith("/download/")) {
            Path apk = Paths.get("target/resources.apk");
            if (Files.exists(apk)) send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
            else send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (path.startsWith("/api/hgtv/")) { hgtv(ex, path, q); return; }
        if (!password.equals(q.get("k"))) { send(ex, 401, error("今日口令不正确或已过期")); return; }
        JSONArray vod = data.getJSONArray("vod");
        switch (path) {
            case "/api/health":
                send(ex, 200, new JSONObject().put("ok", true).put("server", "stand-in"));
                return;
            case "/api/vod/hot": {
                int hours = Integer.parseInt(q.getOrDefault("hours", "24"));
                List<JSONObject> hot = new ArrayList<>();
                for (int i = 0; i < vod.length(); i++) {
                    JSONObject e = vod.getJSONObject(i);
                    if (e.getInt("hoursAgo") <= hours) hot.add(item(e, host));
                }
                hot.sort((a, b) -> Long.compare(b.optLong("updatedAt"), a.optLong("updatedAt")));
                send(ex, 200, ok(new JSONObject().put("items", new JSONArray(hot))));
                return;
            }
            case "/api/vod/search": {
                JSONArray results = new JSONArray();
                String wd = q.getOrDefault("wd", "");
                for (int i = 0; i < vod.length(); i++) {
                    JSONObject e = vod.getJSONObject(i);
                    if (!wd.isEmpty() && e.getString("name").contains(wd)) results.put(item(e, host));
                }
                send(ex, 200, ok(new JSONObject().put("results", results)));
                return;
            }
            case "/api/vod/episodes": {
                JSONObject e = find(vod, Integer.parseInt(q.get("t").substring(1)));
                JSONArray eps = new JSONArray();
                for (int i = 1; i <= e.getInt("episodes"); i++) {
                    eps.put(new JSONObject().put("id", e.getInt("id") * 100 + i).put("index", i)
                            .put("name", "第" + i + "集").put("token", "v" + e.getInt("id") + "e" + i));
                }
                send(ex, 200, ok(new JSONObject().put("episodes", eps)));
                return;
            }
            case "/api/vod/play":
                playlist(ex, find(vod, Integer.parseInt(q.get("t").replaceAll("^v|e.*$", ""))));
                return;
            case "/api/progress":
                if ("POST".equals(ex.getRequestMethod())) {
                    JSONObject rec = body(ex);
                    progress.put(rec.getString("key"), rec);
                    send(ex, 200, new JSONObject().put("ok", true));
                } else {
                    List<JSONObject> recs = new ArrayList<>(progress.values());
                    recs.sort((a, b) -> Long.compare(b.optLong("updatedAt"), a.optLong("updatedAt")));
                    int limit = Integer.parseInt(q.getOrDefault("limit", "30"));
                    send(ex, 200, new JSONObject().put("ok", true)
                            .put("items", new JSONArray(recs.subList(0, Math.min(limit, recs.size())))));
                }
                return;
            case "/api/remote/send":
                synchronized (remote) { remote.computeIfAbsent(q.get("code"), c -> new ArrayDeque<>()).add(body(ex)); }
                send(ex, 200, new JSONObject().put("ok", true));
                return;
            case "/api/remote/poll": {
                polls.incrementAndGet();
                JSONObject cmd;
                synchronized (remote) {
                    Deque<JSONObject> queue = remote.get(q.get("code"));
                    cmd = queue == null ? null : queue.poll();
                }
                send(ex, 200, ok(cmd == null ? JSONObject.NULL : cmd));
                return;
            }
            case "/api/qr": {
                int size = Integer.parseInt(q.getOrDefault("size", "300"));
                BitMatrix m = new QRCodeWriter().encode(q.get("text"), BarcodeFormat.QR_CODE, size, size);
                BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
                png(ex, img);
                return;
            }
            case "/api/app/version": {
                JSONObject app = app();
                send(ex, 200, ok(new JSONObject(app.toString())
                        .put("update", app.getInt("code") > Integer.parseInt(q.getOrDefault("code", "0")))
                        .put("url", "/download/belvalin-tv-" + app.getString("version") + ".apk")));
                return;
            }
            default:
                send(ex, 404, error("没有这个接口：" + path));
        }
    }

    // ---- AI 剧集：自己的口令和令牌 ----

    private void hgtv(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        boolean authed = q.containsKey("ht") && hgtvTokens.contains(q.get("ht"));
        if (path.equals("/api/hgtv/status")) {
            send(ex, 200, new JSONObject().put("ok", true).put("enabled", !hgtvPassword.isEmpty()).put("authed", authed));
            return;
        }
        if (path.equals("/api/hgtv/login")) {
            if (hgtvPassword.isEmpty() || !hgtvPassword.equals(body(ex).optString("password"))) {
                send(ex, 401, error("AI 剧集口令不对"));
                return;
            }
            String token = UUID.randomUUID().toString();
            hgtvTokens.add(token);
            send(ex, 200, new JSONObject().put("ok", true).put("token", token));
            return;
        }
        if (!authed) { send(ex, 401, error("需要 AI 剧集口令")); return; }
        JSONArray all = data.getJSONArray("hgtv");
        switch (path) {
            case "/api/hgtv/categories": {
                JSONArray groups = new JSONArray();
                JSONArray defs = data.getJSONArray("hgtvGroups");
                for (int g = 0; g < defs.length(); g++) {
                    String key = defs.getJSONObject(g).getString("key");
                    Map<String, Integer> counts = new LinkedHashMap<>();
                    for (int i = 0; i < all.length(); i++) {
                        JSONObject e = all.getJSONObject(i);
                        if (key.equals(e.getString("group"))) counts.merge(e.getString("category"), 1, Integer::sum);
                    }
                    JSONArray items = new JSONArray();
                    for (Map.Entry<String, Integer> c : counts.entrySet()) {
                        items.put(new JSONObject().put("name", c.getKey()).put("count", c.getValue()));
                    }
                    groups.put(new JSONObject(defs.getJSONObject(g).toString()).put("items", items));
                }
                send(ex, 200, new JSONObject().put("ok", true).put("groups", groups));
                return;
            }
            case "/api/hgtv/catalog": {
                List<JSONObject> hits = new ArrayList<>();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject e = all.getJSONObject(i);
                    if (q.containsKey("group") && !q.get("group").equals(e.getString("group"))) continue;
                    if (q.containsKey("category") && !q.get("category").equals(e.getString("category"))) continue;
                    if (q.containsKey("q") && !e.getString("name").contains(q.get("q"))) continue;
                    hits.add(new JSONObject(e.toString()).put("episodeCount", e.getInt("episodes")));
                }
                int size = Integer.parseInt(q.getOrDefault("pageSize", "60"));
                int from = Math.min(hits.size(), (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * size);
                send(ex, 200, new JSONObject().put("ok", true).put("total", hits.size())
                        .put("items", new JSONArray(hits.subList(from, Math.min(hits.size(), from + size)))));
                return;
            }
            case "/api/hgtv/local": {
                JSONObject e = find(all, Integer.parseInt(q.get("id")));
                JSONArray eps = new JSONArray();
                for (int i = 1; i <= e.getInt("episodes"); i++) {
                    eps.put(new JSONObject().put("id", e.getInt("id") * 100 + i).put("ep", i).put("title", "第" + i + "话"));
                }
                send(ex, 200, ok(new JSONObject(e.toString()).put("episodes", eps)));
                return;
            }
            case "/api/hgtv/play": {
                int ep = Integer.parseInt(q.get("ep"));
                JSONObject e = find(all, ep / 100);
                if (ep % 100 < 1 || ep % 100 > e.getInt("episodes")) { send(ex, 404, error("没有这一集")); return; }
                send(ex, 200, ok(new JSONObject().put("playlist", "/hls/h" + ep + ".m3u8")));
                return;
            }
            case "/api/hgtv/cover":
                image(ex, Integer.parseInt(q.get("id")));
                return;
            default:
                send(ex, 404, error("没有这个接口：" + path));
        }
    }

    // ---- helpers ----

    private JSONObject item(JSONObject e, String host) throws Exception {
        int id = e.getInt("id");
        return new JSONObject(e.toString()).put("token", "v" + id).put("pic", host + "/img/" + id + ".png")
                .put("episodeCount", e.getInt("episodes"))
                .put("updatedAt", started - e.getLong("hoursAgo") * 3_600_000L);
    }

    private static JSONObject find(JSONArray list, int id) throws Exception {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getInt("id") == id) return list.getJSONObject(i);
        throw new Exception("没有这部：" + id);
    }

    /** A VOD HLS playlist: the segment listed as often as the entry's length needs. */
    private void playlist(HttpExchange ex, JSONObject e) throws Exception {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                + "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        int n = (int) Math.ceil(e.getInt("seconds") / SEGMENT_SECONDS);
        for (int i = 0; i < n; i++) {
            if (i > 0) m3u.append("#EXT-X-DISCONTINUITY\n");
            m3u.append("#EXTINF:").append(SEGMENT_SECONDS).append(",\n/hls/seg.ts\n");
        }
        m3u.append("#EXT-X-ENDLIST\n");
        send(ex, 200, "application/vnd.apple.mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A poster: a plain panel in a colour of its own for each id. */
    private void image(HttpExchange ex, int id) throws Exception {
        BufferedImage img = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id * 0.137f) % 1f, 0.55f, 0.7f);
        for (int y = 0; y < 180; y++) for (int x = 0; x < 120; x++) img.setRGB(x, y, y < 150 ? rgb : 0x202020);
        png(ex, img);
    }

    private static void png(HttpExchange ex, BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private static JSONObject body(HttpExchange ex) throws Exception {
        return new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static JSONObject ok(Object data) throws Exception { return new JSONObject().put("ok", true).put("data", data); }

    private static JSONObject error(String msg) throws Exception { return new JSONObject().put("ok", false).put("error", msg); }

    private static void send(HttpExchange ex, int code, JSONObject j) throws Exception {
        send(ex, code, "application/json; charset=utf-8", j.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
