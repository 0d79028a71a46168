/*
 * Fetches remote artwork as bitmaps scaled near a requested size. It looks first in a byte-bounded
 * memory cache, then in a hashed file under the app cache directory, then on the network. load
 * serializes work on each URL through a striped lock, decodes with power-of-two subsampling, and
 * writes fresh downloads to disk before pruning the directory. The shared revision counter and
 * STORAGE_LOCK link load to clear: a load that began before a clear sees the changed revision and
 * neither caches its bitmap nor records a failure. A URL that failed is skipped for 30 seconds.
 */
package net.elrelia.xtream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

final class ArtworkCache {
    /**
     * Caps both downloads and disk copies at 8 MiB: read aborts past it, and larger disk files are
     * ignored.
     */
    private static final int DOWNLOAD_LIMIT = 8 << 20;
    /**
     * prune keeps the directory at or under 48 MiB and at most 512 files.
     */
    private static final long DISK_LIMIT = 48L << 20;
    /**
     * Seven days in milliseconds; older disk copies are downloaded again.
     */
    private static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;
    private static final Object STORAGE_LOCK = new Object();
    /**
     * With 32 stripes, loads of different URLs rarely wait on each other, while two loads of one
     * URL never overlap.
     */
    private static final Object[] DOWNLOAD_LOCKS = new Object[32];
    /**
     * Bumped by clear; load captures it up front and stores results only while it is unchanged.
     */
    private static final AtomicLong revision = new AtomicLong();
    /**
     * Capacity is in bytes, 24 MiB, because sizeOf reports each bitmap's allocation size.
     */
    private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(24 << 20) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * Maps a URL to the elapsedRealtime of its last failure and holds at most 128 entries.
     */
    private static final LruCache<String, Long> failures = new LruCache<>(128);

    static {
        for (int i = 0; i < DOWNLOAD_LOCKS.length; i++) {
            DOWNLOAD_LOCKS[i] = new Object();
        }
    }

    /**
     * The size is part of the key, so one URL decoded at 300 and at 600 is held as two bitmaps.
     */
    static String key(String url, int size) {
        return size + ":" + url;
    }

    static Bitmap peek(String key) {
        return memory.get(key);
    }

    private static File directory(Context context) {
        return new File(context.getCacheDir(), "artwork-v1");
    }

    /**
     * The name is the 64 hex digits of the URL's SHA-256, so every URL maps to a fixed-length
     * name; getInstance may throw.
     */
    private static File file(Context context, String url) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(url.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        for (byte b : digest) name.append(String.format(Locale.ROOT, "%02x", b));
        return new File(directory(context), name + ".img");
    }

    static Bitmap load(Context context, String url, int targetSize) throws Exception {
        // Only http and https URLs are fetched; anything else, null included, yields null without
        // touching any cache.
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) return null;
        // Clamps to 64..1600: a target of 20 becomes 64, and a target of 3000 becomes 1600.
        int wanted = Math.max(64, Math.min(1600, targetSize));
        String key = key(url, wanted);
        Bitmap cached = peek(key);
        if (cached != null) return cached;
        // Read before any lock is taken, so a clear that runs at any later point is detected at
        // store time.
        long generation = revision.get();
        // Masking the sign bit keeps the index non-negative for any hash code before the modulo by
        // 32.
        synchronized (DOWNLOAD_LOCKS[(url.hashCode() & 0x7fffffff) % DOWNLOAD_LOCKS.length]) {
        // Another thread may have filled the cache while this one waited for the stripe.
        cached = peek(key);
        if (cached != null) return cached;
        Long failedAt = failures.get(url);
        // Within 30 seconds of a recorded failure, the URL is not retried.
        if (failedAt != null && SystemClock.elapsedRealtime() - failedAt < 30_000) return null;
        File diskFile = file(context, url);
        byte[] data = null;
        synchronized (STORAGE_LOCK) {
            if (diskFile.isFile() && diskFile.length() <= DOWNLOAD_LIMIT
                    && System.currentTimeMillis() - diskFile.lastModified() < MAX_AGE) {
                try (InputStream input = new FileInputStream(diskFile)) {
                    data = read(input);
                } catch (IOException error) {
                    // An interrupted read says nothing of the file, which stays.
                    if (!(error instanceof InterruptedIOException)) diskFile.delete();
                }
            }
        }
        boolean downloaded = data == null;
        try {
            if (downloaded) data = download(url);
            Bitmap bitmap = decode(data, wanted);
            // A disk copy that no longer decodes is deleted and replaced by one fresh download; a
            // second failure is recorded below.
            if (bitmap == null && !downloaded) {
                synchronized (STORAGE_LOCK) {
                    diskFile.delete();
                }
                data = download(url);
                downloaded = true;
                bitmap = decode(data, wanted);
            }
            if (bitmap == null) {
                rememberFailure(url, generation);
                return null;
            }
            synchronized (STORAGE_LOCK) {
                // Skips storing when clear ran since this load began or the thread was
                // interrupted; the bitmap is still returned.
                if (generation == revision.get() && !Thread.currentThread().isInterrupted()) {
                    if (downloaded) {
                        try {
                            write(diskFile, data);
                            // Pruning follows each new file, so the limits are checked only when
                            // the directory can have grown.
                            prune(directory(context));
                        } catch (IOException ignored) {
                            // The decoded image is still useful without the disk copy.
                        }
                    }
                    memory.put(key, bitmap);
                    // A success drops any earlier failure, so the URL is not skipped later.
                    failures.remove(url);
                }
            }
            return bitmap;
        } catch (IOException ignored) {
            // An interrupted load is a cancellation rather than a fault of the URL, so no backoff
            // is recorded.
            if (!Thread.currentThread().isInterrupted()) rememberFailure(url, generation);
            return null;
        }
        }
    }

    private static void rememberFailure(String url, long generation) {
        synchronized (STORAGE_LOCK) {
            // Failures from before a clear are dropped so they do not block the URL afterwards.
            if (generation == revision.get())
                failures.put(url, SystemClock.elapsedRealtime());
        }
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(8000);
            connection.setInstanceFollowRedirects(true);
            // Any status other than 200 becomes an IOException and so a remembered failure.
            if (connection.getResponseCode() != 200) throw new IOException("Image indisponible.");
            try (InputStream input = connection.getInputStream()) {
                return read(input);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Checked after each chunk, so a cancelled thread stops within one 8 KiB buffer.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            // Fails as soon as the total would pass 8 MiB, before the excess is buffered.
            if (output.size() + read > DOWNLOAD_LIMIT) throw new IOException("Image trop volumineuse.");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static Bitmap decode(byte[] data, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass reads only the dimensions; bytes that are not an image leave them at
        // zero or below, and null is returned.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until both sides fit. A 1920x1080 image at size 400 goes 1, 2,
        // 4, then 8, giving about 240x135.
        while (bounds.outWidth / options.inSampleSize > size
                || bounds.outHeight / options.inSampleSize > size) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static void write(File target, byte[] data) throws IOException {
        File directory = target.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cache indisponible.");
        // Writing to a temporary file and renaming it means a reader never sees a half-written
        // target.
        File temporary = File.createTempFile("image-", ".tmp", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(data);
            }
            if (!temporary.renameTo(target)) throw new IOException("Cache indisponible.");
        } finally {
            // After a successful rename the temporary name no longer exists, so this only removes
            // leftovers from failed writes.
            temporary.delete();
        }
    }

    private static void prune(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        long total = 0;
        int count = 0;
        for (File file : files) if (file.isFile()) {
            total += file.length();
            count++;
        }
        if (total <= DISK_LIMIT && count <= 512) return;
        // Oldest modification time first, so the least recently written files go first.
        Arrays.sort(files, (left, right) -> Long.compare(left.lastModified(), right.lastModified()));
        for (File file : files) {
            if (total <= DISK_LIMIT && count <= 512) break;
            if (!file.isFile()) continue;
            long size = file.length();
            // Totals shrink only for files actually deleted, so the loop moves past files that
            // cannot be removed.
            if (file.delete()) {
                total -= size;
                count--;
            }
        }
    }

    static void clearMemory() {
        memory.evictAll();
    }

    static void clear(Context context) throws IOException {
        synchronized (STORAGE_LOCK) {
            // Incremented under STORAGE_LOCK, so a load still in flight sees the mismatch when it tries
            // to store. The memory caches are already empty if a file delete then throws.
            revision.incrementAndGet();
            memory.evictAll();
            failures.evictAll();
            File[] files = directory(context).listFiles();
            if (files == null) return;
            for (File file : files) {
                if (file.isFile() && !file.delete())
                    throw new IOException("Nettoyage incomplet. Réessayez.");
            }
        }
    }

    static long diskBytes(Context context) {
        synchronized (STORAGE_LOCK) {
            long total = 0;
            File[] files = directory(context).listFiles();
            if (files == null) return 0;
            for (File file : files) if (file.isFile()) total += file.length();
            return total;
        }
    }

    static long memoryBytes() {
        return memory.size();
    }
}
