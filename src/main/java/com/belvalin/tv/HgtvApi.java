/*
 * Wraps the /api/hgtv endpoints of the configured server. url() builds each query string and adds
 * the stored token as ht when it is present, and call() sends the request through Api.rawJson with
 * a fixed user agent. login() replaces the token held by this instance, so every later request and
 * cover address carries the new one. The list methods turn JSON arrays into category groups,
 * MediaItem or Episode lists, skipping null entries and returning an empty list when the array is
 * absent.
 */
package com.belvalin.tv;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * /api/hgtv/* 接口。有口令时请求带 ?ht=&lt;口令&gt;。
 */
public class HgtvApi {

    public static class Cat {
        public final String name; public final int count;
        Cat(String n, int c) { name = n; count = c; }
    }
    public static class CatGroup {
        public String key = "", label = "";
        public final List<Cat> cats = new ArrayList<>();
    }

    private final String server;
    /**
     * Not final because login() overwrites it with the token the server returns.
     */
    private String token;

    public HgtvApi(Config c) { server = c.server(); token = c.hgtvToken(); }

    public String token() { return token; }

    private String url(String path, String[][] qs) {
        StringBuilder u = new StringBuilder(server).append(path);
        // '&' is used when the path already carries its own query, otherwise '?' starts one.
        u.append(path.contains("?") ? '&' : '?');
        boolean first = true;
        if (token != null && !token.isEmpty()) { u.append("ht=").append(enc(token)); first = false; }
        for (String[] kv : qs) {
            // Null or empty values are left out entirely. With token "abc", an empty group,
            // category and q, page 1 and pageSize 20, the catalog request becomes
            // "/api/hgtv/catalog?ht=abc&page=1&pageSize=20".
            if (kv[1] == null || kv[1].isEmpty()) continue;
            if (!first) u.append('&');
            first = false;
            u.append(kv[0]).append('=').append(enc(kv[1]));
        }
        return u.toString();
    }

    private static String enc(String s) {
        // If encoding throws, the string is used as it is, without encoding.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** 封面地址，有口令时带 &amp;ht=。 */
    public String coverUrl(int id) {
        // The address is built directly instead of through url(), and ht is appended only for a
        // non-empty token.
        return server + "/api/hgtv/cover?id=" + id
                + (token != null && !token.isEmpty() ? "&ht=" + enc(token) : "");
    }

    private JSONObject call(String path, String[][] qs, String method, JSONObject body) throws Exception {
        return Api.rawJson(url(path, qs), method, body, "BelvaLinTV/2.1 (Android)");
    }

    // ---- 状态 / 登录 -----------------------------------------------

    public JSONObject status() throws Exception {
        return call("/api/hgtv/status", new String[0][], "GET", null);
    }

    /** 登录换口令并记住。 */
    public String login(String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("password", password);
        JSONObject out = call("/api/hgtv/login", new String[0][], "POST", body);
        String t = out.optString("token", "");
        // A reply without a token raises an error, and the previously held token stays in place.
        if (t.isEmpty()) throw new Exception("服务端没有返回令牌");
        token = t;
        return t;
    }

    // ---- 目录 -----------------------------------------------------

    public JSONObject stats() throws Exception {
        return call("/api/hgtv/catalog-stats", new String[0][], "GET", null).optJSONObject("data");
    }

    public List<CatGroup> categories() throws Exception {
        JSONArray groups = call("/api/hgtv/categories", new String[0][], "GET", null).optJSONArray("groups");
        List<CatGroup> out = new ArrayList<>();
        // A reply without a groups array gives an empty list, not an error.
        if (groups == null) return out;
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i);
            if (g == null) continue;
            CatGroup cg = new CatGroup();
            cg.key = g.optString("key"); cg.label = g.optString("label");
            JSONArray items = g.optJSONArray("items");
            if (items != null) for (int j = 0; j < items.length(); j++) {
                JSONObject c = items.optJSONObject(j);
                if (c != null) cg.cats.add(new Cat(c.optString("name"), c.optInt("count")));
            }
            out.add(cg);
        }
        return out;
    }

    /** 分页：group 区域 / category 分类 / q 关键词 / page 页码 / pageSize 每页条数。 */
    public List<MediaItem> catalog(String group, String category, String q, int page, int pageSize) throws Exception {
        JSONArray rows = call("/api/hgtv/catalog",
                new String[][]{{"group", group}, {"category", category}, {"q", q},
                        {"page", String.valueOf(page)}, {"pageSize", String.valueOf(pageSize)}},
                "GET", null).optJSONArray("items");
        List<MediaItem> out = new ArrayList<>();
        if (rows == null) return out;
        for (int i = 0; i < rows.length(); i++) {
            MediaItem it = MediaItem.from(rows.optJSONObject(i));
            // Every catalog row is tagged as hgtv, and its pic is replaced by the cover address
            // for its id, whatever pic the server sent.
            it.source = "hgtv";
            it.pic = coverUrl(it.id);
            out.add(it);
        }
        return out;
    }

    /** 某部剧的详情。 */
    public JSONObject detail(int id) throws Exception {
        return call("/api/hgtv/local", new String[][]{{"id", String.valueOf(id)}}, "GET", null).optJSONObject("data");
    }

    /** 取章节列表给详情页用。 */
    public List<Episode> episodes(int id) throws Exception {
        JSONObject data = detail(id);
        List<Episode> out = new ArrayList<>();
        if (data == null) return out;
        JSONArray eps = data.optJSONArray("episodes");
        if (eps == null) return out;
        for (int i = 0; i < eps.length(); i++) {
            JSONObject e = eps.optJSONObject(i);
            if (e == null) continue;
            Episode ep = new Episode();
            ep.id = e.optInt("id");
            // Without an "ep" field the index falls back to the 1-based position in the array.
            // Without a "title" field the name becomes "第N集" for that index.
            ep.index = e.optInt("ep", i + 1);
            ep.name = e.optString("title", "第" + ep.index + "集");
            out.add(ep);
        }
        return out;
    }

    /** 第 ep 集的播放地址，相对路径补上服务器。 */
    public String playUrl(int ep) throws Exception {
        // A reply with no data object or an empty playlist ends in an exception instead of a blank
        // address.
        JSONObject data = call("/api/hgtv/play", new String[][]{{"ep", String.valueOf(ep)}}, "GET", null).optJSONObject("data");
        String playlist = data == null ? "" : data.optString("playlist", "");
        if (playlist.isEmpty()) throw new Exception("没有拿到播放地址");
        // A playlist starting with "/" is relative, so "/a.m3u8" becomes server + "/a.m3u8". Any
        // other value is returned unchanged.
        if (playlist.startsWith("/")) return server + playlist;
        return playlist;
    }
}
