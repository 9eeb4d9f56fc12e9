/*
 * Caches downloaded images as .pju files in the cache directory and hands them out as decoded
 * thumbnails. The constructor indexes existing files by key, so earlier downloads survive a
 * restart, and put writes a stream to disk and records its path. get first checks an in-memory LRU
 * of decoded bitmaps, then decodes from disk at a sample size fitted to the icon dimensions,
 * trying to reuse the memory of bitmaps that have left the LRU. getFromDisk decodes at full size
 * and caches nothing.
 */
package app.install;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.util.LruCache;

import app.arrays.Scheduler;
import app.log.AppLog;

import hu.pj.updater.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class ImageCache {
    private final Context context;
    private final ReusableBitmapCache bitmapPool = new ReusableBitmapCache();
    /**
     * Maps a key, with its slashes kept, to an absolute path; file names store each slash as a
     * double underscore.
     */
    private final HashMap<String, String> pathsByKey = new HashMap<>();
    /**
     * Target thumbnail height in pixels: the multiplier dimension times 1.2 times the icon height,
     * rounded. Width requests use half of it.
     */
    private final int thumbnailSize;

    ImageCache(Context context) {
        this.context = context;
        File cache = AppUtils.getCacheDirectory(context);
        // listFiles returns null when the directory cannot be read, hence the guard below.
        File[] images = cache.listFiles((directory, filename) -> isCacheFile(directory, filename));
        if (images != null) {
            for (File image : images) {
                // Example: a file named a__b.pju is indexed under the key a/b.
                this.pathsByKey.put(keyFromFileName(image.getName()), image.getAbsolutePath());
            }
        }
        this.thumbnailSize = Math.round(context.getResources().getDimension(R.dimen.img_size_multiplier) * 1.2f * context.getResources().getDimensionPixelSize(R.dimen.icon_size_height));
    }

    /**
     * Writes under the encoded name but records the original key, so key a/b goes to a__b.pju and
     * is looked up as a/b, the same key the constructor rebuilds from that name. A failed write is
     * logged and nothing is recorded.
     */
    void put(String key, InputStream in) {
        String actualKey = key.replace("/", "__");
        File imageFile = writeToFile(actualKey, in);
        if (imageFile == null) {
            return;
        }
        // Blocks the calling thread, checking once per second, until the written file exists.
        while (!imageFile.exists()) {
            Scheduler.sleep(TimeUnit.SECONDS, 1L);
        }
        this.pathsByKey.put(key, imageFile.getAbsolutePath());
    }

    private File writeToFile(String key, InputStream in) {
        // The .pju suffix is what the constructor's filter uses to find cached images again.
        File file = AppUtils.getCacheFile(this.context, key + ".pju");
        try {
            app.arrays.AppUtils.copyToFile(file, in);
            return file;
        } catch (IOException e) {
            AppLog.logWithPriority(Log.ERROR, "ImageCache#writeToFile --> " + e);
            return null;
        }
    }

    private static boolean isCacheFile(File directory, String filename) {
        return filename.endsWith(".pju");
    }

    /**
     * Drops everything from the last dot onward and turns each double underscore back into a
     * slash. Every name passed in ends in .pju, so a dot is always found.
     */
    private static String keyFromFileName(String filename) {
        int extensionIndex = filename.lastIndexOf('.');
        return filename.substring(0, extensionIndex).replace("__", "/");
    }

    /**
     * Full-size decode that skips the bitmap pool; returns null for an unknown key or an
     * undecodable file.
     */
    synchronized Bitmap getFromDisk(String key) {
        return this.pathsByKey.containsKey(key) ? BitmapFactory.decodeFile(this.pathsByKey.get(key)) : null;
    }

    /**
     * Memory first, then disk: a bitmap decoded from disk is added to the LRU, and a key with no
     * file gives null.
     */
    Bitmap get(String key) {
        Bitmap reusableBitmap = this.bitmapPool.get(key);
        if (reusableBitmap != null) {
            return reusableBitmap;
        }
        if (this.pathsByKey.containsKey(key)) {
            Bitmap decodedBitmap = decodeSampled(this.pathsByKey.get(key));
            if (decodedBitmap != null) {
                this.bitmapPool.put(key, decodedBitmap);
            }
            return decodedBitmap;
        }
        return null;
    }

    boolean contains(String key) {
        return this.pathsByKey.containsKey(key);
    }

    /**
     * Two passes over the file: the bounds-only pass fills outWidth and outHeight without
     * allocating pixels, and the second decodes at the chosen sample size. inMutable is needed for
     * inBitmap reuse; if no pooled bitmap fits, inBitmap is null and a new bitmap is allocated.
     */
    private synchronized Bitmap decodeSampled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateSampleSize(options, this.thumbnailSize / 2, this.thumbnailSize);
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        Bitmap reusableBitmap = this.bitmapPool.getReusableBitmap(options);
        options.inBitmap = reusableBitmap;
        return BitmapFactory.decodeFile(path, options);
    }

    // Power-of-two sample size: doubled while both halves exceed the request,
    // then doubled further while the sampled pixel count exceeds reqHeight squared.
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int samplePixels, requiredPixels;
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
            int totalPixels = width * height;
            // Example with thumbnailSize 120 (reqWidth 60, reqHeight 120) and a 1000×1000 image:
            // the first loop stops at 8. samplePixels then starts at 1,000,000 / 8 = 125,000
            // against 14,400 and halves through 62,500, 31,250, 15,625 and 7,812, while the size
            // doubles at each step to 128.
            for (samplePixels = totalPixels / inSampleSize, requiredPixels = reqHeight * reqHeight; samplePixels > requiredPixels; samplePixels /= 2) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * LRU of decoded bitmaps, sized in KiB. Any bitmap that leaves it goes into a soft-referenced
     * pool whose memory decodeSampled may reuse through inBitmap.
     */
    private static class ReusableBitmapCache extends LruCache<String, Bitmap> {
        private final UniqueList<SoftReference<Bitmap>> reusableBitmaps;

        /**
         * From API 19 a pooled bitmap fits when its allocation is at least the sampled target's
         * byte size; 200×200 at ARGB_8888 needs 160,000 bytes. Earlier releases need identical
         * dimensions and no sampling.
         */
        private static boolean isReusable(Bitmap candidate, BitmapFactory.Options targetOptions) {
            if (Build.VERSION.SDK_INT >= 19) {
                int width = targetOptions.outWidth / targetOptions.inSampleSize;
                int height = targetOptions.outHeight / targetOptions.inSampleSize;
                int byteCount = (width * height) * bytesPerPixel(candidate.getConfig());
                return byteCount <= candidate.getAllocationByteCount();
            } else if (candidate.getWidth() == targetOptions.outWidth && candidate.getHeight() == targetOptions.outHeight && targetOptions.inSampleSize == 1) {
                return true;
            } else {
                return false;
            }
        }

        private static int getBitmapSize(Bitmap bitmap) {
            return Build.VERSION.SDK_INT >= 19 ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
        }

        /**
         * ALPHA_8 and any other config not listed are counted as one byte per pixel.
         */
        private static int bytesPerPixel(Bitmap.Config config) {
            switch ( config) {
                case ARGB_8888:
                    return 4;
                case RGB_565:
                case ARGB_4444:
                    return 2;
                default:
                    return 1;
            }
        }

        private ReusableBitmapCache() {
            // Capacity is a tenth of the maximum heap in KiB, matching sizeOf; a 268,435,456-byte
            // heap gives 26,214.
            super((int) (Runtime.getRuntime().maxMemory() / 10240));
            this.reusableBitmaps = new UniqueList<>();
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            // LruCache calls this on eviction and also on replacement or removal, so every bitmap
            // leaving the LRU joins the pool; the soft reference lets the GC reclaim it under
            // memory pressure.
            this.reusableBitmaps.add(new SoftReference(oldValue));
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Size in KiB, rounded down, with a floor of 1 so even a tiny bitmap counts against
            // the capacity.
            int bitmapSize = getBitmapSize(value) / 1024;
            return bitmapSize == 0 ? 1 : bitmapSize;
        }

        /**
         * Returns the first live, mutable pooled bitmap that fits and takes it out of the pool,
         * pruning cleared or immutable entries along the way; returns null when nothing fits.
         */
        public synchronized Bitmap getReusableBitmap(BitmapFactory.Options options) {
            Bitmap bitmap;
            if (this.reusableBitmaps.isEmpty()) {
                bitmap = null;
            } else {
                Iterator it = this.reusableBitmaps.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        bitmap = null;
                        break;
                    }
                    SoftReference temp = (SoftReference) it.next();
                    Bitmap tempBitmap = (Bitmap) temp.get();
                    if (tempBitmap == null || !tempBitmap.isMutable()) {
                        it.remove();
                    } else if (isReusable(tempBitmap, options)) {
                        bitmap = tempBitmap;
                        it.remove();
                        break;
                    }
                }
            }
            return bitmap;
        }
    }

    // A list that ignores elements it already holds.
    private static class UniqueList<T> extends LinkedList<T> implements Set<T> {
        private UniqueList() {
        }

        @Override
        public boolean add(T t) {
            // Duplicates are found by a linear equals scan. SoftReference compares by identity, so
            // only the same reference object is turned away.
            return !contains(t) && super.add(t);
        }
    }
}
