/*
 * Loads poster bitmaps into ImageViews. A cache hit is shown at once. Otherwise one of six pool
 * threads downloads and decodes the image, stores it in a shared LRU cache and posts it to the
 * main thread. The view's tag records the latest URL requested for it, and a finished download is
 * shown only if the tag still matches, so a reused view keeps its newest picture.
 */
package com.belvalin.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 轻量海报加载器：内存 LRU 缓存 + 线程池异步下载。
 */
public final class ImageLoader {

    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(12 * 1024 * 1024) {  // 约 12 MB
                // Entries are sized in bytes, so the limit counts bytes too. A 500x750 RGB_565
                // bitmap takes 750,000 bytes, so about 16 of them fit.
                @Override protected int sizeOf(String key, Bitmap v) { return v.getByteCount(); }
            };

    private static final ExecutorService POOL = Executors.newFixedThreadPool(6);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ImageLoader() {}

    /** 异步加载封面到 view。url 为空则清空。 */
    public static void load(final ImageView view, final String url) {
        if (url == null || url.isEmpty()) {
            view.setImageDrawable(null);
            view.setTag("");
            return;
        }
        view.setTag(url);                       // 防止复用的 view 显示错图
        Bitmap cached = CACHE.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        // The old picture is cleared so it doesn't stay visible while the new one downloads.
        view.setImageDrawable(null);
        POOL.execute(new Runnable() {
            @Override public void run() {
                final Bitmap bmp = download(url);
                // Failed downloads are not cached, so the next load of the same URL tries again.
                if (bmp == null) return;
                CACHE.put(url, bmp);
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        if (url.equals(view.getTag())) view.setImageBitmap(bmp);
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/131.0.0.0 Safari/537.36");
            c.setRequestProperty("Accept", "image/*,*/*");
            // Any status other than 200 yields no bitmap, and the view stays empty.
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            // 控制峰值内存：RGB_565 且缩一半
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            // A sample size of 2 halves width and height. A 1000x1500 poster decodes to 500x750
            // pixels at 2 bytes each.
            opt.inSampleSize = 2;
            return BitmapFactory.decodeStream(in, null, opt);
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
