/*
 * Searches by title and shows the results as poster cards in rows of eight; choosing a card opens
 * DetailActivity with that item. search reads the input, uses the searching flag to block
 * overlapping requests and hands the result list to render, which rebuilds the grid. A keyword
 * passed in the intent fills the input and searches at once.
 */
package com.belvalin.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class SearchActivity extends AppCompatActivity {
    private Config config;
    private Api api;
    private EditText input;
    private TextView status;
    private LinearLayout grid;
    /**
     * True from the start of a request until render or the error callback clears it.
     */
    private boolean searching = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        config = new Config(this);
        api = new Api(config);
        setContentView(R.layout.activity_search);
        input = findViewById(R.id.input);
        status = findViewById(R.id.status);
        grid = findViewById(R.id.grid);

        findViewById(R.id.btn_go).setOnClickListener(v -> search());
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Either the IME search action or an Enter key event starts a search; returning true
            // consumes it.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                search(); return true;
            }
            return false;
        });

        // 带关键词进入时直接搜索
        String preset = getIntent().getStringExtra("keyword");
        if (preset != null && !preset.isEmpty()) { input.setText(preset); input.setSelection(preset.length()); search(); }
        else { status.setText("输入片名后按 OK / 确定键开始搜索"); input.requestFocus(); }
    }

    private void search() {
        String q = input.getText().toString().trim();
        // An empty or whitespace-only query, or one sent while another is running, is ignored, so
        // repeated OK presses send one request.
        if (q.isEmpty() || searching) return;
        searching = true;
        status.setText("正在并发搜索各线路…");
        // Old cards are removed at once so they are not shown while the new search runs.
        grid.removeAllViews();
        Bg.run(() -> api.search(q), this::render, e -> {
            searching = false;
            status.setText("搜索失败：" + (e.getMessage() == null ? e.toString() : e.getMessage()));
        });
    }

    private void render(List<MediaItem> all) {
        searching = false;
        grid.removeAllViews();
        // This count is replaced by the no-results hint when the list is empty.
        status.setText("共 " + all.size() + " 条结果");
        if (all.isEmpty()) { status.setText("没有搜到，换个片名试试"); return; }
        for (int i = 0; i < all.size(); i++) {
            // A new horizontal row starts every 8 items, so 19 results give rows of 8, 8 and 3.
            if (i % 8 == 0) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setFocusable(false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = Ui.dp(this, 16);
                grid.addView(row, lp);
            }
            MediaItem m = all.get(i);
            View card = Ui.posterCard(this, m, 0, null, mm -> {
                Intent it = new Intent(this, DetailActivity.class);
                it.putExtra("item", mm);
                startActivity(it);
            });
            // Each card goes into the last child of grid, which is the row just created or the one
            // being filled.
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.rightMargin = Ui.dp(this, 14);
            ((LinearLayout) grid.getChildAt(grid.getChildCount() - 1)).addView(card, cp);
        }
    }
}
