package com.belvalin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.belvalin.stub.MediaServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One test for each job of shared/JOBS.md, from the launcher activity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private MediaServer stub;
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        stub = new MediaServer(0, "belvalin", "hgtv");
        Host.settings(stub.url(), "belvalin");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    // ---- helpers ----

    private void home() throws Exception {
        host.launch();
        assertTrue(host.until(() -> text(R.id.status).startsWith("已连接"), 10000));
    }

    private String text(int id) {
        return ((TextView) host.current.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        host.current.findViewById(id).performClick();
    }

    private void type(int id, String s) {
        ((EditText) host.current.findViewById(id)).setText(s);
    }

    private LinearLayout rows(int id) {
        return host.current.findViewById(id);
    }

    /** Home's section titles, each with its subtitle. */
    private List<String> sections() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows(R.id.rows).getChildCount(); i++) {
            ViewGroup head = (ViewGroup) ((ViewGroup) rows(R.id.rows).getChildAt(i)).getChildAt(0);
            out.add(((TextView) head.getChildAt(0)).getText() + "|" + ((TextView) head.getChildAt(1)).getText());
        }
        return out;
    }

    /** Card j of home's section i. */
    private View card(int i, int j) {
        ViewGroup scroll = (ViewGroup) ((ViewGroup) rows(R.id.rows).getChildAt(i)).getChildAt(1);
        return ((ViewGroup) scroll.getChildAt(0)).getChildAt(j);
    }

    private static String title(View card) {
        return ((TextView) card.findViewById(R.id.title)).getText().toString();
    }

    private void post(String path, String json) throws Exception {
        Api.rawJson(stub.url() + path, "POST", new JSONObject(json), "test");
    }

    private Intent lastStarted() {
        return host.started.get(host.started.size() - 1);
    }

    // ---- jobs ----

    @Test
    public void firstStartWithoutPasswordOpensSettings() throws Exception {
        Host.settings(stub.url(), "");
        MainActivity main = (MainActivity) host.launch();
        host.run(100);
        assertTrue(main.isFinishing());
        assertTrue(host.current instanceof SettingsActivity);
    }

    @Test
    public void settingsTestSaveAndPairing() throws Exception {
        home();
        click(R.id.btn_settings);
        host.run(100);
        assertTrue(host.current instanceof SettingsActivity);
        assertEquals("当前版本：v2.0", text(R.id.version));
        String code = new Config(Host.app()).pairCode();
        assertTrue(text(R.id.pair).startsWith("配对码：" + code + "\n" + stub.url() + "/media/?remote=1&code=" + code));
        assertTrue(host.until(() -> ((ImageView) host.current.findViewById(R.id.qr)).getDrawable() != null, 5000));

        type(R.id.password, " wrong ");
        click(R.id.btn_test);
        assertTrue(host.until(() -> text(R.id.status).startsWith("连接失败："), 5000));
        assertEquals("连接失败：今日口令不正确或已过期", text(R.id.status));
        assertEquals("wrong", new Config(Host.app()).password());

        type(R.id.server, "  " + stub.url() + "/ ");
        type(R.id.password, "belvalin ");
        click(R.id.btn_test);
        assertTrue(host.until(() -> text(R.id.status).startsWith("连接成功 · yt-dlp"), 5000));
        click(R.id.btn_save);
        assertTrue(host.current.isFinishing());
        assertEquals(stub.url(), new Config(Host.app()).server());
        assertEquals("belvalin", new Config(Host.app()).password());

        // Once settings are closed, the QR image is no longer refreshed.
        ImageView qr = host.current.findViewById(R.id.qr);
        host.back();
        qr.setImageDrawable(null);
        host.run(22000);
        assertNull(qr.getDrawable());
    }

    @Test
    public void homeShowsRecentAndCategoryRowsAndOpensDetail() throws Exception {
        home();
        assertEquals("最近 7 天更新 12 部", text(R.id.sub));
        // Short films and documentaries have one title each this week: no row of their own.
        assertEquals(List.of("近期更新|", "电影|3 部", "剧集|3 部", "综艺|2 部", "动漫|2 部"), sections());
        assertEquals("青砖巷", title(card(0, 0)));
        assertEquals("更新至12集", ((TextView) card(0, 0).findViewById(R.id.badge)).getText().toString());
        card(2, 1).performClick();
        host.run(100);
        assertTrue(host.current instanceof DetailActivity);
        assertEquals("北岭来信", text(R.id.title));
    }

    @Test
    public void homeWithWrongPasswordShowsServerError() throws Exception {
        Host.settings(stub.url(), "nope");
        host.launch();
        assertTrue(host.until(() -> text(R.id.status).startsWith("出错："), 5000));
        assertEquals("出错：今日口令不正确或已过期", text(R.id.status));
    }

    @Test
    public void continueWatchingIsFirstRowAndResumesInPlayer() throws Exception {
        post("/api/progress?k=belvalin", "{key:'vod:青砖巷:2026:1',title:'青砖巷',itemToken:'v4',year:'2026',"
                + "episodeIndex:1,episodeName:'第2集',position:30,duration:120,updatedAt:3}");
        post("/api/progress?k=belvalin", "{key:'a',title:'星河彼岸',position:5,duration:0,updatedAt:2}");
        post("/api/progress?k=belvalin", "{key:'b',title:'北岭来信',position:5,duration:60,finished:true,updatedAt:1}");
        post("/api/progress?k=belvalin", "{key:'c',title:'',position:5,duration:60,updatedAt:4}");
        home();
        assertTrue(host.until(() -> sections().get(0).startsWith("继续观看"), 5000));
        assertEquals("继续观看|1 部未看完", sections().get(0));
        assertEquals("看到 第2集", ((TextView) card(0, 0).findViewById(R.id.sub)).getText().toString());
        card(0, 0).performClick();
        host.run(100);
        assertTrue(host.current instanceof PlayerActivity);
        assertEquals(1, lastStarted().getIntExtra("index", -1));
        assertEquals(30, lastStarted().getIntExtra("startAt", -1));
        assertEquals("v4", ((MediaItem) lastStarted().getSerializableExtra("item")).token);
    }

    @Test
    public void searchFillsRowsAndOpensDetail() throws Exception {
        home();
        click(R.id.btn_search);
        host.run(100);
        assertTrue(host.current instanceof SearchActivity);
        String hint = text(R.id.status);
        type(R.id.input, "   ");
        click(R.id.btn_go);
        assertEquals(hint, text(R.id.status));

        type(R.id.input, "没有这部");
        click(R.id.btn_go);
        assertTrue(host.until(() -> text(R.id.status).equals("没有搜到，换个片名试试"), 5000));

        type(R.id.input, "雾港");
        click(R.id.btn_go);
        assertTrue(host.until(() -> text(R.id.status).equals("共 1 条结果"), 5000));
        View card = ((ViewGroup) rows(R.id.grid).getChildAt(0)).getChildAt(0);
        assertEquals("雾港迷踪", title(card));
        card.performClick();
        host.run(100);
        assertTrue(host.current instanceof DetailActivity);
    }

    @Test
    public void detailListsEpisodesSixToARowAndPlays() throws Exception {
        post("/api/progress?k=belvalin", "{key:'x',title:'青砖巷',episodeIndex:2,episodeName:'第3集',position:90,duration:300}");
        home();
        assertTrue(host.until(() -> sections().get(0).startsWith("继续观看"), 5000));
        card(1, 0).performClick();
        host.run(100);
        assertEquals("2026 · 国产剧 · 12 集 · 中国大陆 · 更新至12集", text(R.id.meta));
        assertTrue(host.until(() -> text(R.id.status).equals("共 12 集"), 5000));
        LinearLayout eps = rows(R.id.episodes);
        assertEquals(2, eps.getChildCount());
        assertEquals(6, ((ViewGroup) eps.getChildAt(1)).getChildCount());
        assertTrue(host.until(() -> host.current.findViewById(R.id.btn_resume).getVisibility() == View.VISIBLE, 5000));
        assertEquals("继续观看 第3集 1:30", text(R.id.btn_resume));

        DetailActivity detail = (DetailActivity) host.current;
        ((ViewGroup) eps.getChildAt(1)).getChildAt(1).performClick();
        host.run(50);
        assertEquals(7, lastStarted().getIntExtra("index", -1));
        host.back();
        // A player closed before its episode list comes back ignores the late reply.
        Robolectric.buildActivity(PlayerActivity.class, lastStarted()).create().destroy();
        Thread.sleep(300);
        host.run(50);
        click(R.id.btn_resume);
        host.run(50);
        assertEquals(2, lastStarted().getIntExtra("index", -1));
        assertEquals(90, lastStarted().getIntExtra("startAt", -1));
        host.back();
        assertEquals(detail, host.current);
        click(R.id.btn_play);
        host.run(50);
        assertEquals(0, lastStarted().getIntExtra("index", -1));
        assertEquals(0, lastStarted().getIntExtra("startAt", -1));
    }

    @Test
    public void playerPlaysSavesProgressAndMovesOnAtTheEnd() throws Exception {
        home();
        card(0, 0).performClick();
        host.run(100);
        click(R.id.btn_play);
        host.run(100);
        PlayerActivity activity = (PlayerActivity) host.current;
        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        assertTrue(host.until(player::isPlaying, 20000));
        assertTrue(player.getDuration() > 0);
        assertTrue(host.until(() -> text(R.id.status).matches("第1集  0:0\\d / 0:0[78]"), 5000));
        assertTrue(host.until(() -> !progress().isEmpty(), 8000));
        assertEquals("vod:青砖巷:2026:0", progress().get(0).key);

        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        assertTrue(!player.isPlaying());
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        assertTrue(player.getPlayWhenReady());
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        assertTrue(player.getCurrentPosition() > player.getDuration() - 100);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        assertTrue(player.getCurrentPosition() < 1000);

        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        assertTrue(host.until(() -> text(R.id.title).equals("青砖巷 · 第2集"), 10000));
        // The end of episode 2 moves on to episode 3.
        assertTrue(host.until(() -> text(R.id.title).equals("青砖巷 · 第3集"), 30000));
    }

    private List<ProgressRec> progress() {
        try {
            return new Api(new Config(Host.app())).progressList();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void remoteCommandsOpenSearchAndPlayer() throws Exception {
        home();
        // Paused and resumed while a poll is in flight: still one poll loop, a poll every 4 s.
        MainActivity main = (MainActivity) host.current;
        main.onPause();
        main.onResume();
        int before = stub.polls.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        main.onPause();
        main.onResume();
        host.run(10000);
        assertTrue(stub.polls.get() - before <= 3);
        String code = new Config(Host.app()).pairCode();
        post("/api/remote/send?k=belvalin&code=" + code, "{action:'search',payload:{wd:'青砖'}}");
        assertTrue(host.until(() -> host.current instanceof SearchActivity, 10000));
        assertTrue(host.until(() -> text(R.id.status).equals("共 1 条结果"), 5000));
        host.back();
        post("/api/remote/send?k=belvalin&code=" + code,
                "{action:'play',payload:{item:{name:'北岭来信',token:'v5'},index:3,position:40}}");
        assertTrue(host.until(() -> host.current instanceof PlayerActivity, 10000));
        assertEquals(3, lastStarted().getIntExtra("index", -1));
        assertEquals(40, lastStarted().getIntExtra("startAt", -1));
    }

    @Test
    public void updateDownloadsAndHandsTheApkToTheInstaller() throws Exception {
        home();
        assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 v2.1", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.until(() -> !host.started.isEmpty() && Intent.ACTION_VIEW.equals(lastStarted().getAction()), 10000));
        Intent install = lastStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.belvalin.tv.fileprovider/updates/belvalin-tv-2.1.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(Host.app().getCacheDir(), "updates/belvalin-tv-2.1.apk");
        assertEquals(new File("target/resources.apk").length(), apk.length());

        stub.app().put("version", "2.0").put("code", 20);
        click(R.id.btn_settings);
        host.run(100);
        click(R.id.btn_update);
        assertEquals("正在检查更新…", text(R.id.status));
        assertTrue(host.until(() -> "已是最新版本 v2.0".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void aiEntryLogsInBrowsesSearchesAndPlays() throws Exception {
        home();
        click(R.id.btn_ai);
        host.run(100);
        assertTrue(host.current instanceof AiActivity);
        assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        login("wrong");
        // The JDK's HttpURLConnection drops the body of a 401 to a streamed POST: the app's own text shows.
        assertTrue(host.until(() -> text(R.id.ai_status).startsWith("口令不正确："), 5000));
        host.back();
        click(R.id.btn_ai);
        assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        login("hgtv");
        assertTrue(host.until(() -> text(R.id.ai_status).equals("成人漫剧  3 部"), 5000));
        assertTrue(!new Config(Host.app()).hgtvToken().isEmpty());
        assertTrue(host.until(() -> rows(R.id.cats).getChildCount() == 3, 5000));

        // The groups' category buttons: 上游 (成人漫剧 3, 都市 2), 本地 (古风 2, 奇幻 1).
        // A category picked while another is loading wins; the earlier reply is dropped.
        ((ViewGroup) rows(R.id.cats).getChildAt(1)).getChildAt(2).performClick();
        ((ViewGroup) rows(R.id.cats).getChildAt(2)).getChildAt(1).performClick();
        assertTrue(host.until(() -> text(R.id.ai_status).equals("古风  2 部"), 5000));
        host.run(300);
        assertEquals("古风  2 部", text(R.id.ai_status));
        type(R.id.ai_input, "赛博");
        click(R.id.ai_search);
        assertTrue(host.until(() -> text(R.id.ai_status).equals("搜索：赛博  1 部"), 5000));
        click(R.id.ai_more);
        assertTrue(host.until(() -> text(R.id.ai_status).equals("没有内容"), 5000));

        View card = ((ViewGroup) rows(R.id.ai_rows).getChildAt(0)).getChildAt(0);
        card.performClick();
        host.run(100);
        assertTrue(host.current instanceof DetailActivity);
        assertTrue(host.until(() -> text(R.id.status).equals("共 6 集"), 5000));
        click(R.id.btn_play);
        host.run(100);
        Player player = ((PlayerView) host.current.findViewById(R.id.player_view)).getPlayer();
        assertTrue(host.until(player::isPlaying, 20000));
        assertEquals("赛博仙途 · 第1话", text(R.id.title));
    }

    private void login(String password) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aiEntryDisabledOnTheServerSaysSo() throws Exception {
        stub.stop();
        stub = new MediaServer(0, "belvalin", "");
        Host.settings(stub.url(), "belvalin");
        home();
        click(R.id.btn_ai);
        assertTrue(host.until(() -> text(R.id.ai_status).equals("服务端没有启用这个入口（缺 HGTV_KEY）"), 5000));
    }

    @Test
    public void postersLoadThroughImageLoader() throws Exception {
        home();
        ImageView pic = card(0, 0).findViewById(R.id.pic);
        assertEquals(stub.url() + "/img/4.png", pic.getTag());
        assertTrue(host.until(() -> pic.getDrawable() != null, 5000));
    }
}
