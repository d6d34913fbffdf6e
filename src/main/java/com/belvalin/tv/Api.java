/*
 * Wraps the main server's JSON API over HttpURLConnection. Each public method builds a URL with
 * url(), sends it through request(), and unpacks the reply into MediaItem, Episode or ProgressRec
 * lists or returns raw JSON. The server and password are read from Config once, in the
 * constructor, so a changed setting only takes effect in a new Api. Failures surface as
 * NeedPassword for 401, RateLimited for 429, and Failed for empty bodies, HTTP errors or replies
 * with ok set to false. rawJson is a separate static path for full URLs that applies the same
 * status rules.
 */
package com.belvalin.tv;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 所有接口调用都把口令作为 k= 拼进 query。
 */
public class Api {

    /**
     * Each type takes the message shown to the user, which is the server's error text when the
     * body carries one.
     */
    public static class NeedPassword extends Exception { public NeedPassword(String m) { super(m); } }
    public static class RateLimited  extends Exception { public RateLimited(String m)  { super(m); } }
    public static class Failed       extends Exception { public Failed(String m)       { super(m); } }

    private final String server;
    private final String password;

    public Api(Config c) {
        this.server = c.server();
        this.password = c.password();
    }

    // ---- URL 拼装 ----

    private String url(String path, String[][] params) {
        // Example: server S, path /api/vod/search, password p and params {{wd, a b}} give
        // S/api/vod/search?k=p&wd=a+b, since URLEncoder turns spaces into plus signs.
        StringBuilder sb = new StringBuilder(server).append(path);
        // 路径本身可能就带 ?，那参数用 & 接
        char join = path.contains("?") ? '&' : '?';
        sb.append(join);
        boolean first = true;
        // The password always comes first as k; with no password and every param null, the URL
        // ends in a bare separator.
        if (password != null && !password.isEmpty()) {
            sb.append("k=").append(enc(password));
            first = false;
        }
        for (String[] p : params) {
            // A param with a null value is skipped entirely, so callers can pass optional values
            // without filtering them first.
            if (p[1] == null) continue;
            if (!first) sb.append('&');
            sb.append(p[0]).append('=').append(enc(p[1]));
            first = false;
        }
        return sb.toString();
    }

    private static String enc(String s) {
        // Java always supports UTF-8, so the catch only satisfies the checked exception.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** 拼出完整的播放地址 */
    public String playUrl(String token) {
        // Only builds the URL, with the password and token in its query; no request is made.
        return url("/api/vod/play", new String[][]{{"t", token}});
    }

    /** 让服务端重新解析一条直链。 */
    public String resolveUrl(String token) throws Exception {
        // Uses a 25 s read timeout instead of 30 s. A reply without a data object throws, while a
        // missing url gives an empty string.
        JSONObject j = get("/api/vod/resolve", new String[][]{{"t", token}}, 25000);
        return j.getJSONObject("data").optString("url", "");
    }

    // ---- HTTP ----

    private JSONObject request(String method, String path, String[][] params, JSONObject body) throws Exception {
        return request(method, path, params, body, 30000);
    }

    private JSONObject request(String method, String path, String[][] params, JSONObject body, int readTimeoutMs) throws Exception {
        HttpURLConnection conn = null;
        try {
            // A null params array becomes an empty one so that url() can loop over it.
            conn = (HttpURLConnection) new URL(url(path, params == null ? new String[0][] : params)).openConnection();
            conn.setRequestMethod(method);
            // The connect timeout is fixed at 12 s; the read timeout comes from the caller.
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestProperty("User-Agent", "BelvaLinTV/2.0 (Android)");
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] b = body.toString().getBytes("UTF-8");
                // Fixed-length mode declares the exact UTF-8 byte count up front, so the body is
                // streamed rather than buffered first.
                conn.setFixedLengthStreamingMode(b.length);
                OutputStream os = conn.getOutputStream();
                os.write(b);
                os.close();
            }
            int code = conn.getResponseCode();
            // Non-2xx bodies come from getErrorStream, which can be null; read() turns that into
            // an empty string.
            String text = read(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
            // 401 and 429 are checked before the empty-body test, so they raise their own types
            // even with no body.
            if (code == 401) throw new NeedPassword(msg(text, "今日口令不正确或已过期"));
            if (code == 429) throw new RateLimited(msg(text, "尝试次数过多，请稍后再试"));
            // 空响应直接报成可读的错误，不交给 JSON 解析
            if (text == null || text.isEmpty()) {
                throw new Failed("服务端没有返回内容（HTTP " + code + "）");
            }
            // A body that is not JSON makes this constructor throw JSONException, which reaches
            // the caller unchanged.
            JSONObject j = new JSONObject(text);
            // Any 4xx or 5xx fails, as does a reply whose ok is false; a missing ok counts as
            // success.
            if (code >= 400 || !j.optBoolean("ok", true)) {
                throw new Failed(j.optString("error", "请求失败（HTTP " + code + "）"));
            }
            return j;
        } finally {
            // Disconnects both after a normal return and after a throw.
            if (conn != null) conn.disconnect();
        }
    }

    private static String msg(String body, String fallback) {
        // Only used for error text: a body that is not JSON, or has no error field, gives the
        // fallback.
        try { return new JSONObject(body).optString("error", fallback); } catch (Exception e) { return fallback; }
    }

    /** 用完整 URL 和指定 UA 发 JSON 请求，不拼口令。 */
    public static JSONObject rawJson(String fullUrl, String method, JSONObject body, String ua) throws Exception {
        HttpURLConnection conn = null;
        try {
            // Same status and body rules as request, but with the caller's full URL, no k
            // parameter, a fixed 30 s read timeout and a caller-chosen User-Agent.
            conn = (HttpURLConnection) new URL(fullUrl).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", ua);
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] b = body.toString().getBytes("UTF-8");
                conn.setFixedLengthStreamingMode(b.length);
                OutputStream os = conn.getOutputStream();
                os.write(b); os.close();
            }
            int code = conn.getResponseCode();
            String text = read(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
            if (code == 401) throw new NeedPassword(msg(text, "口令不正确或已过期"));
            if (code == 429) throw new RateLimited(msg(text, "请求过于频繁"));
            if (text == null || text.isEmpty()) throw new Failed("服务端没有返回内容（HTTP " + code + "）");
            JSONObject j = new JSONObject(text);
            if (code >= 400 || !j.optBoolean("ok", true)) {
                throw new Failed(j.optString("error", "请求失败（HTTP " + code + "）"));
            }
            return j;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = r.readLine()) != null) sb.append(line).append('\n');
        r.close();
        return sb.toString();
    }

    private JSONObject get(String path, String[][] params, int timeoutMs) throws Exception {
        return request("GET", path, params, null, timeoutMs);
    }

    public JSONObject health() throws Exception {
        return request("GET", "/api/health", null, null);
    }

    public List<MediaItem> hot(int hours, int pages) throws Exception {
        JSONObject j = request("GET", "/api/vod/hot",
                new String[][]{{"hours", String.valueOf(hours)}, {"pages", String.valueOf(pages)}}, null);
        // data is required and throws if absent; items is optional, and without it the list comes
        // back empty.
        JSONObject data = j.getJSONObject("data");
        List<MediaItem> out = new ArrayList<>();
        JSONArray items = data.optJSONArray("items");
        if (items != null) for (int i = 0; i < items.length(); i++) out.add(MediaItem.from(items.getJSONObject(i)));
        return out;
    }

    public List<MediaItem> search(String kw) throws Exception {
        JSONObject j = request("GET", "/api/vod/search", new String[][]{{"wd", kw}}, null);
        JSONObject data = j.getJSONObject("data");
        List<MediaItem> out = new ArrayList<>();
        // Search results sit under results rather than items.
        JSONArray rs = data.optJSONArray("results");
        if (rs != null) for (int i = 0; i < rs.length(); i++) out.add(MediaItem.from(rs.getJSONObject(i)));
        return out;
    }

    public List<Episode> episodes(String token) throws Exception {
        JSONObject j = request("GET", "/api/vod/episodes", new String[][]{{"t", token}}, null);
        JSONObject data = j.getJSONObject("data");
        JSONArray eps = data.optJSONArray("episodes");
        List<Episode> out = new ArrayList<>();
        if (eps != null) for (int i = 0; i < eps.length(); i++) out.add(Episode.from(eps.getJSONObject(i)));
        return out;
    }

    public List<ProgressRec> progressList() throws Exception {
        JSONObject j = request("GET", "/api/progress", new String[][]{{"limit", "30"}}, null);
        // The progress list is read from the top-level items, not from data, and at most 30 are
        // asked for.
        JSONArray items = j.optJSONArray("items");
        List<ProgressRec> out = new ArrayList<>();
        if (items != null) for (int i = 0; i < items.length(); i++) out.add(ProgressRec.from(items.getJSONObject(i)));
        return out;
    }

    public void saveProgress(ProgressRec p) throws Exception {
        // The reply is ignored; the save counts as done when request does not throw.
        request("POST", "/api/progress", null, p.toJson());
    }

    public void deleteProgress(String key) throws Exception {
        request("DELETE", "/api/progress", new String[][]{{"key", key}}, null);
    }

    public JSONObject appVersion(String client, String installedName, int installedCode) throws Exception {
        // Returns the whole envelope and leaves it to the caller to read data.
        return request("GET", "/api/app/version",
                new String[][]{{"client", client}, {"version", installedName},
                        {"code", String.valueOf(installedCode)}}, null);
    }

    public JSONObject remotePoll(String code) throws Exception {
        JSONObject j = request("GET", "/api/remote/poll", new String[][]{{"code", code}}, null);
        // optJSONObject gives null when the reply has no data object, so callers must handle null.
        return j.optJSONObject("data");
    }
}
