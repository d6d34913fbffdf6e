/*
 * Plays the episodes of one media item on a TV, resumes from a saved second and steps through
 * episodes with remote keys. onCreate reads the item, the start episode index and the resume
 * second from the intent. It then builds the player and its state listener and asks for the
 * episode list. When the list arrives, playIndex resolves the episode's stream address and starts
 * an HLS source. A one-second ticker refreshes the status line and saves progress at most every
 * five seconds. Progress is also saved on episode change, at the end of an episode and on pause,
 * and the listener, ticker and key handler all share index, episodes, pendingSeek and firstLoaded.
 */
package com.belvalin.tv;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.ui.PlayerView;

import java.util.List;

public class PlayerActivity extends AppCompatActivity {
    private Config config;
    private Api api;
    private ExoPlayer player;
    private PlayerView playerView;
    private TextView titleView, statusView;
    private MediaItem item;
    private List<Episode> episodes;
    /**
     * Zero-based position in episodes of the current episode; it may be out of range before the
     * list arrives, which currentName and saveProgress guard against.
     */
    private int index = 0;
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private Runnable tick;
    /**
     * Starts at 0, so the first tick while playing saves at once.
     */
    private long lastSave = 0;
    /**
     * Seconds to seek to when the current episode first becomes ready.
     */
    private int pendingSeek = 0;
    /**
     * Makes the resume seek happen once per episode; playIndex clears it for each new episode.
     */
    private boolean firstLoaded = false;
    private boolean isHgtv = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        config = new Config(this);
        api = new Api(config);
        item = (MediaItem) getIntent().getSerializableExtra("item");
        index = getIntent().getIntExtra("index", 0);
        pendingSeek = getIntent().getIntExtra("startAt", 0);
        // Without an item there is nothing to play, so the screen closes before any view or player
        // is built.
        if (item == null) { finish(); return; }
        isHgtv = "hgtv".equals(item.source);

        setContentView(R.layout.activity_player);
        playerView = findViewById(R.id.player_view);
        titleView = findViewById(R.id.title);
        statusView = findViewById(R.id.status);

        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        playerView.setUseController(false); // 自绘轻量提示条
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    titleView.setText(item.name + " · " + currentName());
                    // A resume point of 3 seconds or less is ignored. With startAt 125 it seeks to
                    // 125000 ms and shows the message with Ui.fmtTime(125). Later READY states
                    // after buffering take the else branch because firstLoaded is already set.
                    if (pendingSeek > 3 && !firstLoaded) {
                        firstLoaded = true;
                        player.seekTo(pendingSeek * 1000L);
                        statusView.setText("已从 " + Ui.fmtTime(pendingSeek) + " 继续播放");
                    } else statusView.setText("正在播放");
                } else if (state == Player.STATE_ENDED) {
                    // The finished episode is saved and the next one starts from 0; after the last
                    // episode, playIndex returns without doing anything.
                    saveProgress(true);
                    playIndex(index + 1, 0);
                } else if (state == Player.STATE_BUFFERING) {
                    statusView.setText("缓冲中…");
                }
            }
            @Override public void onPlayerError(PlaybackException e) {
                statusView.setText("播放出错：" + e.getErrorCodeName());
            }
        });
        startEpisodes();
    }

    /**
     * Falls back to a one-based label when the list is missing or index is out of range, e.g.
     * index 2 gives "第3集".
     */
    private String currentName() {
        if (episodes != null && index >= 0 && index < episodes.size())
            return episodes.get(index).name;
        return "第" + (index + 1) + "集";
    }

    private void startEpisodes() {
        titleView.setText(item.name + " · 正在获取剧集…");
        Bg.run(this::loadEpisodes, list -> {
            // The player is gone if the screen was closed before the list arrived.
            if (player == null) return;
            episodes = list;
            // Starts the episode index from the intent and seeks to the intent's startAt.
            playIndex(index, pendingSeek);
        }, e -> titleView.setText(item.name + " · 剧集获取失败：" + e.getMessage()));
    }

    private List<Episode> loadEpisodes() throws Exception {
        if (isHgtv) return new HgtvApi(config).episodes(item.id);
        return api.episodes(item.token);
    }

    /**
     * Negative indexes clamp to the first episode and indexes past the end are ignored, so the up
     * and down keys stop at both ends. Progress of the current episode is saved before index is
     * overwritten, because saveProgress reads index and the player's position.
     */
    private void playIndex(int i, int startAt) {
        if (episodes == null || episodes.isEmpty()) return;
        if (i < 0) i = 0;
        if (i >= episodes.size()) return;
        if (this.index != i || player.getCurrentMediaItem() != null) saveProgress(true);
        index = i;
        pendingSeek = startAt;
        firstLoaded = false;
        Episode ep = episodes.get(i);
        final String url;
        try {
            // Hgtv items resolve by episode id and the others by episode token, matching the
            // lookup in loadEpisodes.
            url = isHgtv ? new HgtvApi(config).playUrl(ep.id) : api.playUrl(ep.token);
        } catch (Exception e) {
            // On failure nothing new is loaded and startTicker below is not reached.
            statusView.setText("解析播放地址失败：" + (e.getMessage() == null ? e.toString() : e.getMessage()));
            return;
        }
        Bg.post(() -> {
            statusView.setText("正在解析地址…");
            // Fixed user agent, redirects between http and https allowed, 15 s connect and 25 s
            // read timeouts.
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent("BelvaLinTV/2.0 (Android)")
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(15000).setReadTimeoutMs(25000);
            HlsMediaSource src = new HlsMediaSource.Factory(httpFactory)
                    .createMediaSource(androidx.media3.common.MediaItem.fromUri(url));
            player.setMediaSource(src);
            player.prepare();
            player.play();
        });
        // startTicker first removes any earlier ticker, so switching episodes still leaves a
        // single one running.
        startTicker();
    }

    // 每秒刷新状态；每 5 秒保存一次进度
    private void startTicker() {
        stopTicker();
        tick = new Runnable() {
            @Override public void run() {
                // Status and saves happen only while playing, but the runnable re-posts itself
                // every second until stopTicker removes it.
                if (player.isPlaying()) {
                    long pos = player.getCurrentPosition() / 1000, dur = player.getDuration() / 1000;
                    if (dur > 0) statusView.setText(currentName() + "  " + Ui.fmtTime((int) pos)
                            + " / " + Ui.fmtTime((int) dur));
                    if (System.currentTimeMillis() - lastSave > 5000) {
                        lastSave = System.currentTimeMillis();
                        saveProgress(false);
                    }
                }
                ticker.postDelayed(tick, 1000);
            }
        };
        ticker.postDelayed(tick, 1000);
    }
    /**
     * Removing the callback and clearing tick ends the self-reposting chain.
     */
    private void stopTicker() { if (tick != null) ticker.removeCallbacks(tick); tick = null; }

    private void saveProgress(boolean sync) {
        // Nothing is saved before the list arrives, for an out-of-range index, or while the
        // duration is unknown (C.TIME_UNSET is negative) or zero.
        if (item == null || episodes == null || index < 0 || index >= episodes.size()) return;
        long dur = player.getDuration();
        if (dur <= 0) return;
        ProgressRec r = new ProgressRec();
        r.key = ProgressRec.keyOf(item, index);
        // Stored as whole seconds, e.g. 95500 ms becomes 95.
        r.position = (int) (player.getCurrentPosition() / 1000);
        r.duration = (int) (dur / 1000);
        r.title = item.name; r.poster = item.pic; r.year = item.year; r.type = item.type;
        r.episodeIndex = index; r.episodeName = episodes.get(index).name;
        r.episodeCount = episodes.size(); r.itemToken = item.token;
        // Both the result and any error of the upload are ignored.
        Bg.run(() -> { api.saveProgress(r); return null; }, x -> { }, e -> { });
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent e) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (player.isPlaying()) player.pause(); else player.play();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Goes back 15 s, floored at 0, e.g. from 10 s to 0.
                player.seekTo(Math.max(0, player.getCurrentPosition() - 15_000)); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Steps forward 15 s, never past the duration.
                // While the duration is unknown (C.TIME_UNSET) there is no limit to apply.
                long dur = player.getDuration(), to = player.getCurrentPosition() + 15_000;
                player.seekTo(dur == C.TIME_UNSET ? to : Math.min(dur, to)); return true;
            case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                playIndex(index - 1, 0); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: case KeyEvent.KEYCODE_MEDIA_NEXT:
                playIndex(index + 1, 0); return true;
        }
        return super.onKeyDown(keyCode, e);
    }

    @Override protected void onPause() {
        // The ticker is stopped and progress saved before pausing, so the saved position is where
        // the user left.
        stopTicker(); saveProgress(true); if (player != null) player.pause(); super.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
        // Playback resumes only if the player is already ready, and the ticker stopped in onPause
        // is restarted.
        if (player != null && player.getPlaybackState() == Player.STATE_READY) { player.play(); startTicker(); }
    }
    @Override protected void onDestroy() {
        stopTicker();
        // Clearing player lets the episode callback in startEpisodes see that the screen has
        // closed.
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }
}
