/*
 * Home screen. It needs a configured app first, then fetches recently updated items and shows them
 * in a recent row plus one row per bucket. After each render it fetches playback progress and puts
 * a continue-watching section on top. Settings are reread and the Api rebuilt on every resume, the
 * list loads only while rows is empty, and a loop polling for remote commands runs between
 * onResume and onPause. Remote play and search commands open PlayerActivity or SearchActivity.
 */
package com.belvalin.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 首页：近期更新、按分类分栏、继续观看；后台轮询遥控指令。
 */
public class MainActivity extends AppCompatActivity {
    private Config config;
    private Api api;
    /**
     * Set while a fetch is running, so refresh presses in the meantime start nothing. It is
     * cleared on both success and error.
     */
    private boolean loading = false;

    /**
     * Fixes the order of the bucket sections. Their titles come from BUCKET_LABEL.
     */
    private static final String[] BUCKET_ORDER = {"movie", "tv", "variety", "anime", "short", "doc", "other"};
    private static final Map<String, String> BUCKET_LABEL = new LinkedHashMap<>();
    static {
        BUCKET_LABEL.put("movie", "电影");
        BUCKET_LABEL.put("tv", "剧集");
        BUCKET_LABEL.put("variety", "综艺");
        BUCKET_LABEL.put("anime", "动漫");
        BUCKET_LABEL.put("short", "短剧");
        BUCKET_LABEL.put("doc", "纪录片");
        BUCKET_LABEL.put("other", "其他");
    }

    private LinearLayout rows;
    private ScrollView scroll;
    private TextView status, sub;
    private View continueBlock;
    /**
     * The live polling loop. Each reply compares itself with this field to tell whether it still
     * belongs to the current loop.
     */
    private Runnable pollTask;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        config = new Config(this); api = new Api(config);
        // Without a password there is nothing to load, so settings open and this activity closes.
        if (!config.isConfigured()) {
            startActivity(new Intent(this, SettingsActivity.class)); finish(); return;
        }
        setContentView(R.layout.activity_main);
        rows = findViewById(R.id.rows); scroll = findViewById(R.id.scroll);
        status = findViewById(R.id.status); sub = findViewById(R.id.sub);

        findViewById(R.id.btn_search).setOnClickListener(v ->
                startActivity(new Intent(this, SearchActivity.class)));
        findViewById(R.id.btn_refresh).setOnClickListener(v -> load());
        findViewById(R.id.btn_ai).setOnClickListener(v -> startActivity(new Intent(this, AiActivity.class)));
        findViewById(R.id.btn_settings).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));
        setStatus("正在载入…");
        // 启动时检查更新
        UpdateChecker.checkOnStart(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // 设置可能已改，重建 api
        config = new Config(this);
        api = new Api(config);
        // Filled rows are kept when returning from another screen, and only the refresh button
        // reloads them.
        if (rows != null && rows.getChildCount() == 0) load();
        startRemotePolling();
    }

    @Override protected void onPause() { stopRemotePolling(); super.onPause(); }

    private void setStatus(String t) { status.setText(t); }

    private void onError(Exception e) {
        setStatus("出错：" + (e.getMessage() == null ? e.toString() : e.getMessage()));
    }

    private void load() {
        if (loading) return;
        loading = true;
        setStatus("正在获取近期更新…");
        // The two arguments are passed to api.hot unchanged.
        Bg.run(() -> api.hot(168, 6), hot -> {
            loading = false;
            render(hot);
        }, e -> { loading = false; onError(e); });
    }

    private void loadProgress() {
        Bg.run(() -> api.progressList(), this::renderContinue, e -> {});
    }

    private void renderContinue(List<ProgressRec> recs) {
        if (rows == null) return;
        // The previous block is removed first, so repeated renders don't stack duplicate sections.
        if (continueBlock != null) { rows.removeView(continueBlock); continueBlock = null; }
        List<ProgressRec> show = new ArrayList<>();
        for (ProgressRec p : recs) {
            if (p.title == null || p.title.isEmpty()) continue;
            // Records without a title, with no positive duration or already finished are skipped,
            // the same rules the detail screen's resume button uses.
            if (p.duration <= 0 || p.finished) continue;
            show.add(p);
        }
        if (show.isEmpty()) return;
        LinearLayout inner = Ui.addSection(rows, this, "继续观看", show.size() + " 部未看完");
        for (final ProgressRec p : show) {
            MediaItem item = new MediaItem();
            // Only the fields the card and player need are copied. id stays 0 and source stays
            // empty.
            item.name = p.title; item.token = p.itemToken; item.year = p.year;
            item.type = p.type; item.pic = p.poster; item.episodeCount = p.episodeCount;
            // The subtitle names the episode, or shows the formatted position when the episode
            // name is empty.
            String sub = p.episodeName.isEmpty() ? "看到 " + Ui.fmtTime(p.position)
                    : "看到 " + p.episodeName;
            View card = Ui.posterCard(this, item, p.percent(), sub, picked -> {
                Intent intent = new Intent(this, PlayerActivity.class);
                intent.putExtra("item", item);
                // A negative episodeIndex is raised to 0.
                intent.putExtra("index", Math.max(0, p.episodeIndex));
                intent.putExtra("startAt", p.position);
                startActivity(intent);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Ui.dp(this, 14);
            inner.addView(card, lp);
        }
        // 继续观看栏移到最上面
        continueBlock = (View) inner.getParent().getParent();
        // The section holding the cards is taken as the grandparent of the returned row. Removing
        // it and adding it at index 0 places it above the recent section.
        rows.removeView(continueBlock);
        rows.addView(continueBlock, 0);
    }

    private void render(List<MediaItem> hot) {
        // continueBlock is reset because removeAllViews has already dropped that view.
        rows.removeAllViews(); continueBlock = null;
        if (hot.isEmpty()) {
            setStatus("没有取到近期更新，检查网络或口令"); return;
        }
        sub.setText("最近 7 天更新 " + hot.size() + " 部");
        setStatus("已连接 " + config.server() + " · 方向键移动 · OK 打开");

        LinearLayout recent = Ui.addSection(rows, this, "近期更新", "");
        // The recent row shows at most the first 24 items.
        Ui.fillRow(recent, this, hot.subList(0, Math.min(24, hot.size())), this::openDetail);

        for (String bucket : BUCKET_ORDER) {
            List<MediaItem> list = new ArrayList<>();
            for (MediaItem m : hot) if (bucket.equals(m.bucket)) list.add(m);
            // Buckets with fewer than 2 items get no section, and at most 20 are shown per
            // section. A single anime item appears only in the recent row.
            if (list.size() < 2) continue;
            String label = BUCKET_LABEL.containsKey(bucket) ? BUCKET_LABEL.get(bucket) : bucket;
            LinearLayout inner = Ui.addSection(rows, this, label, list.size() + " 部");
            Ui.fillRow(inner, this, list.subList(0, Math.min(20, list.size())), this::openDetail);
        }

        // Progress is fetched after the rows exist, so its section can be moved above them.
        loadProgress();
    }

    private void openDetail(MediaItem m) {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("item", m);
        startActivity(intent);
    }

    // ---- 遥控轮询 --------------------------------------------------

    private void startRemotePolling() {
        // Stopping first leaves at most one loop running.
        stopRemotePolling();
        // The pair code is read once per start, so a changed code is used from the next onResume.
        final String code = config.pairCode();
        pollTask = new Runnable() {
            @Override public void run() {
                Bg.run(() -> api.remotePoll(code), cmd -> {
                    // A reply to a loop that was stopped or replaced meanwhile is dropped.
                    if (pollTask != this) return;
                    if (cmd != null) handleRemote(cmd);
                    // After a reply the next poll comes 4 s later, after an error 8 s later, and
                    // the first poll 2.5 s after the start.
                    Bg.postDelayed(this, 4000);
                }, e -> { if (pollTask == this) Bg.postDelayed(this, 8000); });
            }
        };
        Bg.postDelayed(pollTask, 2500);
    }

    private void stopRemotePolling() {
        // Removing the pending post ends the loop, and clearing the field makes any reply still in
        // flight fail its identity check.
        if (pollTask != null) { Bg.remove(pollTask); pollTask = null; }
    }

    private void handleRemote(JSONObject cmd) {
        try {
            String action = cmd.optString("action", "");
            JSONObject payload = cmd.optJSONObject("payload");
            // Commands without a payload object are ignored, and actions other than play and
            // search do nothing.
            if (payload == null) return;
            if ("play".equals(action)) {
                JSONObject itemJson = payload.optJSONObject("item");
                if (itemJson == null) return;
                MediaItem m = MediaItem.from(itemJson);
                Intent intent = new Intent(this, PlayerActivity.class);
                intent.putExtra("item", m);
                intent.putExtra("index", payload.optInt("index", 0));
                // A missing index or position starts the first episode from the beginning.
                intent.putExtra("startAt", payload.optInt("position", 0));
                startActivity(intent);
            } else if ("search".equals(action)) {
                String kw = payload.optString("wd", "");
                if (!kw.isEmpty()) {
                    Intent intent = new Intent(this, SearchActivity.class);
                    intent.putExtra("keyword", kw);
                    startActivity(intent);
                }
            }
        } catch (Exception ignored) {}
    }
}
