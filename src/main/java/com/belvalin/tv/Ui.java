package com.belvalin.tv;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * 各页面共用的界面小工具：海报卡片、首页分栏、dp 换算、时间文字。
 */
public final class Ui {

    /** 卡片被点中时拿到它的条目。 */
    public interface OnPick { void pick(MediaItem m); }

    private Ui() {}

    public static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** 秒数显示成 m:ss，有小时才显示成 h:mm:ss。 */
    public static String fmtTime(int seconds) {
        int h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** 在 rows 末尾加一栏：标题 + 副标题，下面一行横向滚动；返回放卡片的那一行。 */
    @SuppressWarnings("deprecation")
    public static LinearLayout addSection(LinearLayout rows, Context c, String title, String subtitle) {
        LinearLayout section = new LinearLayout(c);
        section.setOrientation(LinearLayout.VERTICAL);
        LinearLayout head = new LinearLayout(c);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.BOTTOM);
        TextView t = new TextView(c);
        t.setTextAppearance(c, R.style.SectionTitle);
        t.setText(title);
        TextView s = new TextView(c);
        s.setTextAppearance(c, R.style.MetaText);
        s.setText(subtitle);
        s.setPadding(dp(c, 12), 0, 0, 0);
        head.addView(t);
        head.addView(s);
        section.addView(head);
        HorizontalScrollView scroll = new HorizontalScrollView(c);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout inner = new LinearLayout(c);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setPadding(0, dp(c, 10), 0, dp(c, 20));
        scroll.addView(inner);
        section.addView(scroll);
        rows.addView(section);
        return inner;
    }

    public static void fillRow(LinearLayout row, Context c, List<MediaItem> items, OnPick onPick) {
        for (MediaItem m : items) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(c, 14);
            row.addView(posterCard(c, m, 0, null, onPick), lp);
        }
    }

    /** 一张海报卡片；sub 为 null 时显示条目的元数据行，percent 大于 0 才显示进度条。 */
    public static View posterCard(Context c, MediaItem m, int percent, String sub, OnPick onPick) {
        View card = LayoutInflater.from(c).inflate(R.layout.item_poster, null, false);
        ImageLoader.load(card.findViewById(R.id.pic), m.pic);
        ((TextView) card.findViewById(R.id.title)).setText(m.name);
        ((TextView) card.findViewById(R.id.sub)).setText(sub == null ? m.metaLine() : sub);
        TextView badge = card.findViewById(R.id.badge);
        badge.setText(m.remarks);
        badge.setVisibility(m.remarks.isEmpty() ? View.GONE : View.VISIBLE);
        ProgressBar bar = card.findViewById(R.id.progress);
        bar.setProgress(percent);
        bar.setVisibility(percent > 0 ? View.VISIBLE : View.GONE);
        card.setFocusable(true);
        card.setClickable(true);
        card.setOnClickListener(v -> onPick.pick(m));
        return card;
    }
}
