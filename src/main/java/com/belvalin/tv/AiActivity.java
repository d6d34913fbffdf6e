/*
 * Shows a catalog screen that has its own passcode, separate from the main password. On start it
 * asks the server whether this entry is enabled and already authorized, and prompts for the
 * passcode when it is not. Once authorized it fills a category bar and a poster grid. Category
 * buttons, the search box and the more button all lead into fetch, which runs api.catalog through
 * Bg and builds the rows on the main thread. The fields curGroup, curCategory, curKeyword and page
 * describe the current query, while loading and fetchId stop overlapping requests from corrupting
 * the grid or the page counter.
 */
package com.belvalin.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * AI 剧集：独立的入口（口令自成一套）。
 */
public class AiActivity extends Activity {

    private HgtvApi api;
    private Config cfg;
    private TextView status;

    private LinearLayout catBox;
    private LinearLayout rows;
    private EditText input;

    /**
     * True from the start of a catalog request until the newest one returns; loadMore, and fetch
     * with reset false, refuse to start while it is set.
     */
    private boolean loading = false;
    /** 每次读取加一；回来的不是最新一次就丢掉 */
    private int fetchId = 0;
    /**
     * The current query's page, counting from 1. loadGroup and doSearch reset it to 1, loadMore
     * raises it, and it is lowered again when that page fails.
     */
    private int page = 1;
    /**
     * Only one kind of query is active at a time: loadGroup clears the keyword and doSearch clears
     * group and category, so catalog never gets both.
     */
    private String curGroup = "";
    private String curCategory = "";
    private String curKeyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cfg = new Config(this);
        api = new HgtvApi(cfg);
        setContentView(R.layout.activity_ai);
        catBox = findViewById(R.id.cats);
        rows = findViewById(R.id.ai_rows);
        status = findViewById(R.id.ai_status);
        input = findViewById(R.id.ai_input);

        findViewById(R.id.ai_search).setOnClickListener(v -> doSearch());
        // Accepts the keyboard's search action and also a plain Enter key event from hardware
        // keys; returning true marks the event as consumed.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                doSearch();
                return true;
            }
            return false;
        });
        findViewById(R.id.ai_more).setOnClickListener(v -> loadMore());

        // Categories and the grid load only after the server reports the entry enabled and
        // authorized, or after a passcode is accepted.
        ensureLogin();
    }

    private void ensureLogin() {
        status.setText("正在连接…");
        Bg.run(api::status, st -> {
            // A null reply or a missing enabled flag counts as disabled, and the screen stops here
            // with only a status message.
            if (st == null || !st.optBoolean("enabled")) {
                status.setText("服务端没有启用这个入口（缺 HGTV_KEY）");
                return;
            }
            if (st.optBoolean("authed")) {
                loadCategories();
                // The first screen opens on the upstream group with a fixed category, the same
                // pair used after a passcode is accepted.
                loadGroup("upstream", "成人漫剧");
            } else {
                promptPassword();
            }
        }, e -> status.setText("连不上服务器：" + msg(e)));
    }

    private void promptPassword() {
        EditText edit = new EditText(this);
        edit.setHint("AI 剧集独立口令");
        edit.setSingleLine(true);
        edit.setPadding(40, 30, 40, 30);
        new AlertDialog.Builder(this)
                .setTitle("需要 AI 剧集口令")
                .setMessage("这个入口和主站每日口令是两套")
                .setView(edit)
                .setPositiveButton("确定", (d, w) -> {
                    String pw = edit.getText().toString().trim();
                    // An empty entry lets the dialog close without a request; ensureLogin runs
                    // only from onCreate, so the prompt does not come back on this screen.
                    if (pw.isEmpty()) return;
                    status.setText("正在验证口令…");
                    Bg.run(() -> api.login(pw), token -> {
                        // The token returned by login is kept in Config under its own key, apart
                        // from the main password.
                        cfg.setHgtvToken(token);
                        status.setText("口令已通过");
                        loadCategories();
                        loadGroup("upstream", "成人漫剧");
                    }, e -> status.setText("口令不正确：" + msg(e)));
                })
                .setNegativeButton("取消", null)
                .show();
        edit.requestFocus();
    }

    private static String msg(Exception e) {
        // Some exceptions have no message, and toString then still gives at least the exception's
        // class name.
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    private void loadCategories() {
        Bg.run(api::categories, groups -> {
            while (catBox.getChildCount() > 1) catBox.removeViewAt(1);
            if (groups == null || groups.isEmpty()) return;
            for (HgtvApi.CatGroup g : groups) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setFocusable(false);
                LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rl.topMargin = Ui.dp(this, 8);

                TextView label = new TextView(this);
                label.setText(g.label);
                label.setTextSize(12);
                label.setTextColor(getResources().getColor(R.color.muted));
                label.setPadding(0, 0, Ui.dp(this, 10), 0);
                label.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(label);

                for (HgtvApi.Cat c : g.cats) {
                    Button btn = new Button(this);
                    btn.setText(c.name + " " + c.count);
                    btn.setTextSize(14);
                    btn.setBackgroundResource(R.drawable.btn_bg);
                    btn.setPadding(Ui.dp(this, 18), Ui.dp(this, 6), Ui.dp(this, 18), Ui.dp(this, 6));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.rightMargin = Ui.dp(this, 10);
                    // Copies the group key and category name into finals so that each button's
                    // listener reloads its own pair.
                    final String key = g.key, cat = c.name;
                    btn.setOnClickListener(v -> loadGroup(key, cat));
                    row.addView(btn, lp);
                }
                catBox.addView(row, rl);
            }
        }, e -> { /* 分类读取失败时不提示 */ });
    }

    private void loadGroup(String group, String category) {
        curGroup = group;
        curCategory = category;
        curKeyword = "";
        page = 1;
        status.setText("正在读取本地索引…");
        // reset true lets this request replace one still in flight and clears the grid when
        // results arrive; the category name doubles as the status label.
        fetch(true, category);
    }

    private void doSearch() {
        String kw = input.getText().toString().trim();
        if (kw.isEmpty()) return;
        curKeyword = kw;
        curGroup = "";
        curCategory = "";
        page = 1;
        status.setText("正在搜索…");
        // The label is only for the status line; the query itself is driven by curKeyword.
        fetch(true, "搜索：" + kw);
    }

    private void loadMore() {
        // 上一页还没回来时不翻页，否则会跳过一页
        if (loading) return;
        // Raised before fetch captures it as want; the failure path in fetch undoes this.
        page++;
        fetch(false, "");
    }

    private void fetch(boolean reset, String label) {
        // 换分类或搜索不等上一页，翻页才等
        if (loading && !reset) return;
        loading = true;
        // want fixes the page for this request, and id is compared with fetchId in both callbacks.
        // A newer request raises fetchId, so a slower older reply is dropped without touching
        // loading, rows or status.
        final int want = page, id = ++fetchId;
        // Asks for 60 items per page.
        Bg.run(() -> api.catalog(curGroup, curCategory, curKeyword, want, 60), items -> {
            if (id != fetchId) return;
            loading = false;
            // Only a new query wipes the grid; a further page appends rows below the ones already
            // shown.
            if (reset) rows.removeAllViews();
            int n = items == null ? 0 : items.size();
            status.setText(label + "  " + n + " 部");
            if (items == null || items.isEmpty()) {
                // An empty result overwrites the count line set just above; for a further page the
                // earlier rows stay in place.
                status.setText("没有内容");
                return;
            }
            // Cards go six to a row, and a new row starts at i = 0, 6 and 12, so 14 items give
            // rows of 6, 6 and 2. Each page starts fresh rows, so a short last row from the
            // previous page is not topped up.
            final int perRow = 6;
            LinearLayout row = null;
            for (int i = 0; i < items.size(); i++) {
                if (i % perRow == 0) {
                    row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setFocusable(false);
                    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rp.bottomMargin = Ui.dp(this, 16);
                    rows.addView(row, rp);
                }
                // Each card opens the detail screen for its own item through openDetail.
                View card = Ui.posterCard(this, items.get(i), 0, null, this::openDetail);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.rightMargin = Ui.dp(this, 14);
                row.addView(card, lp);
            }
        }, e -> {
            if (id != fetchId) return;
            loading = false;
            // 翻页失败时退回原页，再按一次还是这一页
            if (!reset) page--;
            status.setText("读取失败：" + msg(e));
        });
    }

    /** 打开详情页，并带上 source=hgtv 标明来源。 */
    private void openDetail(MediaItem item) {
        Intent i = new Intent(this, DetailActivity.class);
        // putExtra needs a Serializable or Parcelable value here, so MediaItem must stay one of
        // those.
        i.putExtra("item", item);
        i.putExtra("source", "hgtv");
        startActivity(i);
    }
}
