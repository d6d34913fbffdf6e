/*
 * Shows one media item received in the intent, loads its episode list in the background into a
 * grid of buttons, and offers a resume button built from saved progress. Both background jobs
 * start in onCreate and fill the views found there. Every path to playback goes through play(),
 * which passes the item, an episode index and a start position to PlayerActivity.
 */
package com.belvalin.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class DetailActivity extends AppCompatActivity {
    private Config config;
    private Api api;
    private MediaItem item;
    private boolean isHgtv = false;
    private List<Episode> episodes;

    private TextView status;
    private LinearLayout epBox;
    private Button resumeBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = new Config(this);
        api = new Api(config);
        item = (MediaItem) getIntent().getSerializableExtra("item");
        if (item == null) { finish(); return; }
        // Either the launching intent's "source" extra or the item's own source field can switch
        // this screen to the hgtv backend.
        isHgtv = "hgtv".equals(getIntent().getStringExtra("source")) || "hgtv".equals(item.source);

        setContentView(R.layout.activity_detail);
        ImageView pic = findViewById(R.id.pic);
        TextView title = findViewById(R.id.title);
        TextView meta = findViewById(R.id.meta);
        status = findViewById(R.id.status);
        epBox = findViewById(R.id.episodes);
        resumeBtn = findViewById(R.id.btn_resume);

        title.setText(item.name);
        // Area and remarks are added only when non-empty, each after " · ". For example, metaLine
        // "2020" with an empty area and remarks "HD" reads "2020 · HD".
        meta.setText(item.metaLine()
                + (item.area.isEmpty() ? "" : " · " + item.area)
                + (item.remarks.isEmpty() ? "" : " · " + item.remarks));
        ImageLoader.load(pic, item.pic);

        findViewById(R.id.btn_play).setOnClickListener(v -> play(0, 0));

        status.setText("正在获取剧集列表…");
        // The list from loadEpisodes goes to renderEpisodes. On failure the status line shows the
        // exception message, or its toString when the message is null.
        Bg.run(this::loadEpisodes, this::renderEpisodes,
                e -> status.setText("获取剧集失败：" + (e.getMessage() == null ? e.toString() : e.getMessage())));

        // 续播：取该剧最近一次看到集
        Bg.run(() -> api.progressList(), (List<ProgressRec> recs) -> {
            // The button is set up only by the first record whose title equals this item's name,
            // whose duration is positive and which is not finished. The break stops the scan
            // there.
            for (ProgressRec p : recs) {
                if (p.title == null || !p.title.equals(item.name)) continue;
                if (p.duration <= 0 || p.finished) continue;
                resumeBtn.setVisibility(View.VISIBLE);
                resumeBtn.setText("继续观看 " + p.episodeName + " " + Ui.fmtTime(p.position));
                // A negative episodeIndex is raised to 0, so playback opens the first episode
                // instead.
                resumeBtn.setOnClickListener(v -> play(Math.max(0, p.episodeIndex), p.position));
                break;
            }
        }, e -> {});
    }

    private List<Episode> loadEpisodes() throws Exception {
        // hgtv items are looked up by their numeric id, and all others by their token string.
        return isHgtv ? new HgtvApi(config).episodes(item.id) : api.episodes(item.token);
    }

    private void renderEpisodes(List<Episode> list) {
        episodes = list;
        status.setText("共 " + list.size() + " 集");
        epBox.removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < list.size(); i++) {
            // A new horizontal row starts every 6 episodes. Index 7 therefore lands in the second
            // row as its second cell.
            if (i % 6 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setFocusable(false);
                epBox.addView(row);
            }
            View cell = getLayoutInflater().inflate(R.layout.item_episode, row, false);
            ((TextView) cell).setText(list.get(i).name);
            // idx copies the loop counter so each cell's listener keeps its own episode index.
            final int idx = i;
            cell.setOnClickListener(v -> play(idx, 0));
            row.addView(cell);
        }
    }

    private void play(int index, int startAt) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("item", item);
        intent.putExtra("index", index);
        intent.putExtra("startAt", startAt);
        startActivity(intent);
    }
}
