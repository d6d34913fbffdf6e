package com.belvalin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules and error paths that the jobs rest on, against a server that answers as told. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private HttpServer http;
    private String server;
    private final Map<String, Object[]> replies = new HashMap<>();
    private final List<String> asked = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            asked.add(ex.getRequestURI().toString());
            Object[] r = replies.get(ex.getRequestURI().getPath());
            byte[] body = ((String) r[1]).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders((int) r[0], body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        server = "http://127.0.0.1:" + http.getAddress().getPort();
        Host.settings(server, "pw");
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    private void reply(String path, int code, String body) {
        replies.put(path, new Object[]{code, body});
    }

    private static String failure(Class<? extends Exception> type, Api api) {
        try {
            api.health();
        } catch (Exception e) {
            assertEquals(type, e.getClass());
            return e.getMessage();
        }
        throw new AssertionError("no error");
    }

    @Test
    public void apiTurnsErrorRepliesIntoReadableExceptions() {
        Api api = new Api(new Config(Host.app()));
        reply("/api/health", 401, "{\"error\":\"口令已过期\"}");
        assertEquals("口令已过期", failure(Api.NeedPassword.class, api));
        assertEquals("/api/health?k=pw", asked.get(0));
        reply("/api/health", 401, "");
        assertEquals("今日口令不正确或已过期", failure(Api.NeedPassword.class, api));
        reply("/api/health", 429, "");
        assertEquals("尝试次数过多，请稍后再试", failure(Api.RateLimited.class, api));
        reply("/api/health", 200, "");
        assertEquals("服务端没有返回内容（HTTP 200）", failure(Api.Failed.class, api));
        reply("/api/health", 200, "{\"ok\":false,\"error\":\"维护中\"}");
        assertEquals("维护中", failure(Api.Failed.class, api));
        reply("/api/health", 500, "{}");
        assertEquals("请求失败（HTTP 500）", failure(Api.Failed.class, api));
    }

    @Test
    public void hgtvApiSendsTokenFirstAndResolvesPlaylistPaths() throws Exception {
        Host.app().getSharedPreferences("belvalin", Context.MODE_PRIVATE).edit().putString("hgtv_token", "t 1").commit();
        HgtvApi api = new HgtvApi(new Config(Host.app()));
        reply("/api/hgtv/catalog", 200, "{\"items\":[{\"id\":7,\"name\":\"长安夜行\",\"pic\":\"x\"}]}");
        MediaItem item = api.catalog("", "古风", "", 2, 60).get(0);
        assertEquals("/api/hgtv/catalog?ht=t+1&category=%E5%8F%A4%E9%A3%8E&page=2&pageSize=60", asked.get(0));
        assertEquals("hgtv", item.source);
        assertEquals(server + "/api/hgtv/cover?id=7&ht=t+1", item.pic);

        reply("/api/hgtv/play", 200, "{\"data\":{\"playlist\":\"/hls/h701.m3u8\"}}");
        assertEquals(server + "/hls/h701.m3u8", api.playUrl(701));
        assertEquals("/api/hgtv/play?ht=t+1&ep=701", asked.get(1));
        reply("/api/hgtv/play", 200, "{\"data\":{\"playlist\":\"http://cdn.invalid/a.m3u8\"}}");
        assertEquals("http://cdn.invalid/a.m3u8", api.playUrl(701));
        reply("/api/hgtv/play", 200, "{\"data\":{}}");
        try {
            api.playUrl(701);
            fail();
        } catch (Exception e) {
            assertEquals("没有拿到播放地址", e.getMessage());
        }
    }

    @Test
    public void progressKeyAndPercent() throws Exception {
        MediaItem m = new MediaItem();
        m.name = "青砖巷";
        m.year = "2026";
        assertEquals("vod:青砖巷:2026:3", ProgressRec.keyOf(m, 3));
        ProgressRec r = ProgressRec.from(new JSONObject("{\"position\":1800,\"duration\":3600}"));
        assertEquals(-1, r.episodeIndex);
        assertEquals(50, r.percent());
        r.position = 4000;
        assertEquals(100, r.percent());
        r.duration = 0;
        assertEquals(0, r.percent());
    }

    @Test
    public void aiMoreLoadsTheNextPageOnceAndAppends() throws Exception {
        reply("/api/hgtv/status", 200, "{\"enabled\":true,\"authed\":true}");
        reply("/api/hgtv/categories", 200, "{\"groups\":[]}");
        StringBuilder six = new StringBuilder();
        for (int i = 1; i <= 6; i++) six.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"name\":\"n").append(i).append("\"}");
        reply("/api/hgtv/catalog", 200, "{\"items\":[" + six + "]}");
        Host host = new Host();
        host.open(new Intent(Host.app(), AiActivity.class));
        LinearLayout rows = host.current.findViewById(R.id.ai_rows);
        host.until(() -> rows.getChildCount() == 1, 5000);
        // A second press while the page is loading is ignored, so no page is skipped.
        host.current.findViewById(R.id.ai_more).performClick();
        host.current.findViewById(R.id.ai_more).performClick();
        host.until(() -> rows.getChildCount() == 2, 5000);
        host.current.findViewById(R.id.ai_more).performClick();
        host.until(() -> rows.getChildCount() == 3, 5000);
        StringBuilder pages = new StringBuilder();
        for (String a : asked) if (a.startsWith("/api/hgtv/catalog")) pages.append(a.replaceAll(".*page=(\\d+).*", "$1"));
        assertEquals("123", pages.toString());
        assertEquals(6, ((LinearLayout) rows.getChildAt(2)).getChildCount());
    }
}
