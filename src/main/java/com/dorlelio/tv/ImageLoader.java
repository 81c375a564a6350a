/*
 * Loads images from URLs into ImageViews on a pool of four background threads and keeps decoded
 * bitmaps in an in-memory LRU cache keyed by URL. The view's tag records the URL it last asked
 * for, so a download that finishes after the view was reused is dropped.
 */
package com.dorlelio.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Very small poster loader with memory cache. */
public final class ImageLoader {
    private static final ExecutorService IO = Executors.newFixedThreadPool(4);
    /**
     * Sizes are counted in kilobytes, giving 24576 KB. A 500 by 750 ARGB_8888 bitmap is 1,500,000
     * bytes, or 1464 KB, so about 16 of those fit before the oldest are evicted.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(24 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount() / 1024; }
    };

    private ImageLoader() {}

    public static void into(ImageView view, String url, Runnable onLoaded) {
        // Clearing the image and setting the tag come first, so even a blank URL cancels any
        // pending result for this view.
        view.setImageDrawable(null);
        view.setTag(url);
        if (url == null || url.trim().isEmpty()) return;
        Bitmap cached = CACHE.get(url);
        if (cached != null) { view.setImageBitmap(cached); onLoaded.run(); return; }
        IO.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(8000); conn.setReadTimeout(12000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android TV) DorleLioTV/0.2");
                int code = conn.getResponseCode();
                // A non-2xx status, like any exception below, leaves the view blank without a
                // retry.
                if (code < 200 || code >= 300) return;
                Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                if (bitmap != null) {
                    CACHE.put(url, bitmap);
                    // The bitmap is cached even when the view has moved on, and the view is
                    // updated on its UI thread only if its tag still matches.
                    view.post(() -> { if (url.equals(view.getTag())) { view.setImageBitmap(bitmap); onLoaded.run(); } });
                }
            } catch (Exception ignored) {
            } finally { if (conn != null) conn.disconnect(); }
        });
    }
}
