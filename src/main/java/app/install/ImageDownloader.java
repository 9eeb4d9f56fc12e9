package app.install;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import app.log.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches icons and images from the server into the ImageCache and shows them once they are
 * there. The view's tag holds the key it is waiting for, so a view handed another key to load
 * meanwhile is not given this one's image.
 */
final class ImageDownloader {
    static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    static {
        placeholderBitmap.eraseColor(Color.LTGRAY);
    }

    private final ImageCache imageCache;
    private final URL baseUrl;
    // One worker, so the cache is written by one thread at a time.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    ImageDownloader(ImageCache imageCache, URL baseUrl) {
        this.imageCache = imageCache;
        this.baseUrl = baseUrl;
    }

    /**
     * Shows the placeholder, then the image of key once it is fetched. An empty key (an app
     * without an icon) keeps the placeholder.
     */
    void load(String key, boolean isIcon, ImageView imageView) {
        imageView.setImageBitmap(placeholderBitmap);
        imageView.setTag(key);
        if (key.isEmpty()) {
            return;
        }
        executor.execute(() -> fetch(key, isIcon, imageView));
    }

    private void fetch(String key, boolean isIcon, ImageView imageView) {
        InputStream input = null;
        try {
            URLConnection connection = new URL(this.baseUrl, key).openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(30000);
            input = connection.getInputStream();
            this.imageCache.put(key, input);
        } catch (IOException e) {
            AppLog.logWithPriority(android.util.Log.WARN, "ImageDownloader#fetch " + key + ": " + e);
            return;
        } finally {
            app.arrays.AppUtils.closeQuietly(input);
        }
        Bitmap bitmap = isIcon ? this.imageCache.get(key) : this.imageCache.getFromDisk(key);
        if (bitmap != null) {
            app.arrays.AppUtils.mainHandler.post(() -> show(key, bitmap, imageView));
        }
    }

    private static void show(String key, Bitmap bitmap, ImageView imageView) {
        if (key.equals(imageView.getTag())) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
