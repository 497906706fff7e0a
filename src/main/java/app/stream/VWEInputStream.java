/*
 * Reads the arguments of remote drawing commands (bitmaps, paths, strings, float arrays, paints
 * with shaders and typefaces, matrices and rects) and rebuilds them as Android graphics objects.
 * Values sent with a hash other than -1 are kept in a per-processId ItemStore, held in a small LRU
 * ItemCache, so later commands can refer to them by hash after the ordered evictions the sender
 * requests. Large decoded bitmaps also go into a byte-bounded BitmapMemoryCache, and missing
 * resource files are fetched from the management server by fetchResource, which blocks for up to
 * two seconds. Every read must consume exactly the fields the sender wrote, even on failure, or
 * later reads fall out of step.
 */
package app.stream;

import app.cache.item.BitmapCacheItem;
import app.cache.item.ByteArrayCacheItem;
import app.cache.item.CacheItem;
import app.cache.item.CacheItem.ItemType;
import app.cache.item.FloatArrayCacheItem;
import app.cache.item.GlobalResCache;
import app.cache.item.ItemStore;
import app.cache.item.PathCacheItem;
import app.cache.item.StringCacheItem;
import app.client.handlers.DeviceInfo;
import app.login.ParamValidator;
import app.network.GeneralUtils;
import app.session.MgmtApiCall;
import app.session.MgmtUrls;
import app.session.NuboParams;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Base64;

import androidx.collection.LruCache;

import com.taldalio.api.ClientApp;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads drawing command arguments (bitmaps, paths, strings, paints and more) from the stream
 * and keeps their per-item caches.
 */


public class VWEInputStream extends DataInputStream {

    /**
     * Static, so every instance shares this one monitor; fetchResource waits on it and the fetch
     * callback notifies it.
     */
    public static Object lock = new Object();
    /**
     * Reused scratch builder for "extres/"-prefixed resource paths; each bitmap read that uses it
     * overwrites its content, so it carries no state between calls.
     */
    public StringBuilder resourcePathBuilder = new StringBuilder();
    public Context context;
    /**
     * Set after the first "cache " font is written, so the webfonts directory check runs once per
     * instance; clearCaches deletes only files, so the directory stays valid afterwards.
     */
    public boolean fontDirCreated = false;
    /**
     * Absolute path of cacheDir/webfonts ending in a separator, so a file name can be appended
     * directly; set in the constructor.
     */
    public String webfontsDir = "";
    /**
     * Reusable buffer for encoded bitmap bytes, grown by decodeBitmap and never shrunk; after a
     * read its first len bytes hold the last encoded image, which readBitmap copies into
     * byte-array cache items. bufferCapacity tracks its length and starts at -1, so the first read
     * always allocates.
     */
    public byte[] streamBuffer = null;
    public int bufferCapacity = -1;
    /**
     * Decoded size in bytes above which a cached bitmap is stored as its encoded bytes rather than
     * as a Bitmap; one twentieth of screenBytes, e.g. 414,720 for a screenBytes of 8,294,400.
     */
    public final int largeBitmapThreshold;
    /**
     * Per-processId stores of cached items, bounded to cacheConfig.maxCount stores.
     */
    public final ItemCache<ItemStore> items;
    /**
     * Decoded copies of bitmaps that are cached in encoded form, shared by all processIds and
     * bounded by cacheConfig.maxBytes.
     */
    public final BitmapMemoryCache memoryCache;
    /**
     * Shared decode settings: each full or diff bitmap read overwrites inPreferredConfig before
     * decoding, so the value only holds for the read in progress. inMutable is false, so decoded
     * bitmaps cannot be drawn into.
     */
    public BitmapFactory.Options decodeOptions;
    /**
     * The process-wide GlobalResCache.instance, keyed by resource path, so resource bitmaps
     * outlive this stream and are shared with any other instance.
     */
    public GlobalResCache bitmapCache;
    /**
     * Typefaces loaded from files, keyed by font path or resource path and weighed by file size.
     */
    public LruCache<String, TypefaceEntry> fontCache;
    /**
     * Resource paths, mapped to their hashed cache file name, that came back invalid or did not
     * decode; loadAssetBitmap returns 0 for them without touching disk or network.
     */
    public Map<String, String> invalidResources;
    /**
     * Indexed by PorterDuff.Mode ordinal and filled in the constructor; readPaint uses the 5-bit
     * mode indexes from the wire as indexes into it and ignores any index of 18 or more.
     */
    public final PorterDuff.Mode[] porterDuffModes = new PorterDuff.Mode[18];
    /**
     * Every path fetchResource has attempted, whether it worked or not; this class never clears
     * it, so each resource path is requested from the server at most once per instance.
     */
    public Map<String, Boolean> fetchedResources = new HashMap<>();

    //handling with typefaces
    public Map<String, Typeface> typefaces;

    /* ************************ */
    /* *   INPUT PROCESSING   * */
    /* ************************ */

    //Buffers for processing
    public ByteBuffer prevBuffer;
    /**
     * Scratch direct buffers for the row-diff merge in readBitmap, reused by ensureBuffer while
     * the pixel byte count stays the same.
     */
    public ByteBuffer currentBuffer;
    public ByteBuffer outputBuffer;

    /**
     * Application cache directory; the extres and webfonts files are kept under it.
     */
    public File cacheDir;

    /**
     * LRU set of ItemStores keyed by processId: order lists ids from least to most recently used,
     * and items maps each id to its store. The capacity is read from cacheConfig at construction,
     * so cacheConfig must exist before this cache is built.
     */
    public class ItemCache<E extends ItemStore> {
        public int capacity;
        public LinkedList<Integer> order;
        public HashMap<Integer, E> items;

        public ItemCache() {
            capacity = cacheConfig.maxCount;
            order = new LinkedList<>();
            items = new HashMap<>();
        }

        /**
         * Returns the store for processId, creating it if needed, and marks it most recently used.
         * A new id at capacity first evicts the head of order: the activity's output stream
         * manager, when present, is sent command 14 with the evicted id, then removeItem releases
         * that store. With capacity 3 and order [4, 7, 9], a request for 12 leaves [7, 9, 12]; a
         * request for 7 leaves [4, 9, 7].
         */
        public ItemStore getOrCreate(int processId) {
            ItemStore store = items.get(processId);
            if (store == null) {//First time hearing of this item. create entry
                store = new ItemStore(processId);
                // Eviction runs before the new id is appended, so the store just created is never
                // the one removed.
                if (order.size() >= capacity) {
                    int oldestItem = order.peek();
                    NuboClientActivity activity = (NuboClientActivity) context;
                    // The send happens while holding the activity's monitor, so it is serialized
                    // with any other code that locks the activity.
                    synchronized (activity) {
                        //send delete command of current oldest item
                        OutStreamManager ops = activity.outputStreamMgr;
                        if (ops != null)
                            ops.sendCmd((byte) 14, oldestItem);
                    }
                    removeItem(oldestItem);
                }
                order.add(store.processId); //current item is now latest
                // The unchecked cast is needed because the store is always built as a plain
                // ItemStore, whatever E is.
                items.put(store.processId, (E) store);
            } else {
                //found entry for the item
                if (store.processId != order.peekLast()) {
                    //set the item as the last entry
                    for (int i = 0; i < order.size(); i++) {
                        // A linear scan is cheap here because CacheConfig caps the capacity at 3.
                        if (order.get(i) == store.processId) {
                            order.remove(i);
                            break;
                        }
                    }
                    // The touched id moves to the tail, making it the last candidate for eviction.
                    order.add(store.processId);
                }
            }
            return store;
        }
    }

    //memory cache for storing low-level bitmaps in memory.
    public class BitmapMemoryCache {

        /**
         * Newest entries sit at the head and eviction takes from the tail, so the oldest insertion
         * goes first. get does not reorder entries, so the order reflects insertion, not use.
         */
        public LinkedList<BitmapCacheItem> entries;
        /**
         * Limits in bytes as counted by getBitmapBytes; currentBytes is the running sum over
         * entries.
         */
        public int maxBytes;
        public int currentBytes;

        public BitmapMemoryCache() {
            entries = new LinkedList<BitmapCacheItem>();
            currentBytes = 0;
            maxBytes = cacheConfig.maxBytes;
        }

        /**
         * Adds a bitmap at the head and returns true, or returns false without caching when it
         * alone exceeds maxBytes. When it would push the total past maxBytes, entries are released
         * from the tail until the total plus the new size is at most half of maxBytes, leaving
         * room for later puts.
         */
        public boolean put(BitmapCacheItem item) {
            int bytes = getBitmapBytes(item.bitmap);
            if (bytes > maxBytes)
                return false; //item too large to be cached
            // Example with maxBytes 24,000,000, currentBytes 20,000,000 and a 6,000,000-byte
            // bitmap: 26,000,000 is over the limit, so entries are dropped until currentBytes is
            // 6,000,000 or less, and then the new one is added.
            if (currentBytes + bytes > maxBytes) {
                //reduce size to under 50% max
                while (currentBytes + bytes > maxBytes / 2) {
                    if (!entries.isEmpty()) {
                        BitmapCacheItem i = entries.removeLast();
                        Bitmap b = i.bitmap;
                        currentBytes -= getBitmapBytes(b);
                        i.release();
                    } else {
                        // Stops once the list is empty; bytes alone is at most maxBytes here, so
                        // the total stays within the limit even when the half target cannot be
                        // met.
                        break;
                    }
                }
            }

            // Duplicates are not checked here; callers look the key up with get before putting.
            entries.addFirst(item);
            currentBytes += bytes;
            return true;
        }

        /**
         * Linear search by key; returns null when the key is absent or the cache is empty, and a
         * hit does not move the entry.
         */
        public BitmapCacheItem get(long key) {
            if (entries.isEmpty())
                return null;

            for (BitmapCacheItem i : entries) {
                if (i.key == key)
                    return i;
            }
            return null;
        }

        /**
         * Releases every entry's bitmap and resets the byte count; releaseLargeMemory and the
         * uncached oversized-bitmap case in readBitmap also call it.
         */
        public void clear() {
            if (!entries.isEmpty()) {
                for (BitmapCacheItem i : entries) {
                    i.release();
                }
                entries.clear();
            }
            currentBytes = 0;
        }
    }

    /**
     * Sizes both caches from device memory and screen size: half of maxMemory is the budget, at
     * most 3 stores are allowed and each is costed at two screens, and the rest goes to the bitmap
     * memory cache, capped at three screens.
     */
    public class CacheConfig {
        public int maxCount;
        public int maxBytes;

        public CacheConfig() {
            this.maxCount = 0;
            this.maxBytes = 0;
            DeviceInfo di = DeviceInfo.getInstance(context);

            //heuristic: calculate by memory first
            int maxBytesByMem = (int) (di.maxMemory * 0.5d);
            int screenBytes = di.screenBytes * 2; //estimate 2x full-screen
            // Example with maxMemory 268,435,456 and screenBytes 8,294,400: the budget is
            // 134,217,728, two screens are 16,588,800, and 67,108,864 / 16,588,800 gives 4 before
            // the cap to 3.
            this.maxCount = (int) (maxBytesByMem * 0.5d / screenBytes);
            maxCount = Math.min(maxCount, 3); //absolute max = 3 items

            //the rest of the memory budget goes to the bitmap memory cache
            maxBytesByMem = maxBytesByMem - maxCount * screenBytes;
            // Continuing the example, 134,217,728 - 3 × 16,588,800 = 84,451,328, and the cap of 3
            // × 8,294,400 below then sets maxBytes to 24,883,200.
            this.maxBytes = maxBytesByMem;

            maxBytes = Math.min(maxBytes, di.screenBytes * 3);
        }
    }

    /**
     * Built in the constructor before items and memoryCache, whose constructors read their limits
     * from it.
     */
    public CacheConfig cacheConfig;

    /* Clears all item stores, the bitmap memory cache, the fonts cache and the cached webfonts. */
    public void clearCaches() {

        //clear all fonts and images of the items
        {
            // Each store listed in order is removed from the map and released with clear(true);
            // the global bitmapCache, typefaces, invalidResources and fetchedResources are left
            // untouched.
            ItemCache<ItemStore> cache = items;
            for (int i = 0; i < cache.order.size(); i++) {
                int processId = cache.order.get(i);
                ItemStore store = cache.items.remove(processId);
                if (store != null) {
                    store.clear(true);
                }
            }
            cache.order.clear();
        }

        //Now clear mem cache common to all pages
        memoryCache.clear();

        // evictAll drops every typeface entry, so later paints reload fonts from their files.
        if (fontCache != null) {
            Log.d("nubo.VWEInputStream", "clearAllProcessesCaches. clear mFontsCache. mFontsCacheSize: " + fontCache.size());
            fontCache.evictAll();
        }

        //delete all files under webfonts folder
        FilenameFilter ff = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return true;
            }
        };

        // Only regular files are deleted and the webfonts directory itself remains; listFiles
        // returns null when the directory does not exist, which the null check covers.
        File[] files = new File(cacheDir, "webfonts").listFiles(ff);
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
    }


    /** Removes the item from the item cache and releases the resources of its ItemStore. */
    public void removeItem(int processId) {

        // Called by getOrCreate on eviction and directly by other code; an unknown id is ignored.
        ItemCache<ItemStore> cache = items;
        // Integer.valueOf makes this remove(Object), which removes the id itself; passing the int
        // would call remove(int) and drop whatever element sits at that position.
        cache.order.remove(Integer.valueOf(processId));
        ItemStore store = cache.items.remove(processId);
        if (store != null) {
            store.clear(true);
        }
    }

    /**
     * Downloads one resource file from the management server into cache and decodes it into
     * bitmapCache. Returns 1 on success, 10 when the server answers status 10, and 0 for a path
     * without a slash, a repeated path, an empty part, any failure or a two-second timeout. The
     * request runs on the MgmtApiCall while the caller waits on the shared lock.
     */
    public final int fetchResource(String fullResPath, File cache) {
        if (!fullResPath.contains("/")) {
            return 0;
        }
        // Leading slashes are dropped, so "/a/b" and "a/b" count as the same path in
        // fetchedResources.
        while (fullResPath.startsWith("/")) {
            fullResPath = fullResPath.substring(1);
        }
        // The path is recorded before any request is made, so a failed or timed-out fetch is never
        // retried by later calls on this instance.
        if (fetchedResources.containsKey(fullResPath)) {
            Log.e("nubo.VWEInputStream", "Resource already fetched: " + fullResPath);
            return 0;
        }
        fetchedResources.put(fullResPath, true);

        // Splits at the first slash into package name and file name, e.g. "pkg/res/a.png" gives
        // "pkg" and "res/a.png".
        final String[] args = fullResPath.split("/", 2);
        // A path such as "extres/pkg/res/a.png" is split once more, so the package becomes "pkg"
        // and the file "res/a.png".
        if (args[0].contains("extres") && args[1].contains("/")) {
            //this package is an extension package. need to split packagename again
            String[] split = args[1].split("/", 2);
            args[0] = split[0];
            args[1] = split[1];
        }

        String mgmtURL = NuboParams.getInstance().getMgmtUrl();
        mgmtURL += "/getResource?packageName=" + MgmtUrls.encode(args[0])
                + "&fileName=" + MgmtUrls.encode(args[1]);

        if (NuboParams.withService) {
            mgmtURL = MgmtUrls.withProvisioningUser(mgmtURL);
        }

        // An empty part, as in "pkg/", ends the call before any request starts, though the path
        // stays recorded as fetched.
        if (TextUtils.isEmpty(args[0]) || TextUtils.isEmpty(args[1])) {
            Log.e("nubo.VWEInputStream", "getResourceFromMGMT. Illegal fullResPath: " + fullResPath);
            return 0;
        }
        // One-element arrays let the anonymous callback pass its result and completion flag back
        // to this method; the callback's final synchronized block makes those writes visible to
        // the waiting thread.
        final int[] resVal = {0};
        final int[] pending = {1};
        final MgmtApiCall call = new MgmtApiCall(false, mgmtURL, null) {

            @Override
            public void callback(JSONObject res) {

                try {
                    // A callback that arrives after the caller gave up and interrupted the call
                    // does nothing.
                    if (interrupted()) {
                        Log.e("nubo.VWEInputStream", "getResourceFromMGMT: task was interrupted(1)");
                    } else if (res != null) {
                        int status = res.getInt("status");
                        if (ParamValidator.checkStatus(status)) {
                            switch (status) {

                                case 0: {
                                    String fileName = res.getString("fileName");
                                    if (fileName.isEmpty()) {
                                        break;
                                    }
                                    String fileContent = res.optString("fileContent");
                                    if (fileContent.isEmpty()) {
                                        break;
                                    }
                                    byte[] bytes = null;
                                    // Service mode decodes URL-safe Base64 without padding or line
                                    // wrapping; otherwise the standard alphabet is used.
                                    if (NuboParams.withService) {
                                        bytes = Base64.decode(fileContent, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                                    } else {
                                        bytes = Base64.decode(fileContent, Base64.DEFAULT);
                                    }
                                    if (bytes != null) {
                                        // The bytes are written to the caller's cache file, which
                                        // loadAssetBitmap and readPaint later read from disk.
                                        FileOutputStream outputStream = new FileOutputStream(cache);
                                        try {
                                            outputStream.write(bytes);
                                        } finally {
                                            outputStream.close();

                                            // Decoding runs in finally, after the stream is
                                            // closed; success means the file decodes as a bitmap,
                                            // which is stored under the fileName from the response
                                            // rather than under the requested path.
                                            Bitmap resource = BitmapFactory.decodeFile(cache.getPath());
                                            if (resource != null) {
                                                bitmapCache.put(fileName, resource);
                                                resVal[0] = 1;
                                            } else
                                                Log.e("nubo.VWEInputStream", "getResourceFromMGMT: resource = null");
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    String message = res.getString("message");
                                    resVal[0] = 0;
                                    Log.e("nubo.VWEInputStream", "getResourceFromMGMT: Failed to reach resource = " + message);
                                    break;
                                }
                                // Status 10 is passed back unchanged; loadAssetBitmap then marks
                                // the path invalid.
                                case 10: {
                                    resVal[0] = 10;
                                    break;
                                }
                                default:
                                    Log.e("nubo.VWEInputStream", "getResourceFromMGMT undefined status : " + status);
                                    break;
                            }
                        } else {
                            Log.e("nubo.VWEInputStream", "status param is not valid");
                        }
                    }
                } catch (JSONException e) {
                    Log.e("nubo.VWEInputStream", "getResourceFromMGMT JSONException!!!", e);
                } catch (FileNotFoundException e) {
                    Log.e("nubo.VWEInputStream", "getResourceFromMGMT FileNotFoundException!!!", e);
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e("nubo.VWEInputStream", "getResourceFromMGMT IOException!!!", e);
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    Log.e("nubo.VWEInputStream", "getResourceFromMGMT IllegalArgumentException!!!", e);
                } finally {
                    // A timed-out call returns without notifying, since the caller has already
                    // stopped waiting.
                    if (interrupted()) {
                        Log.e("nubo.VWEInputStream", "getResourceFromMGMT: task was interrupted(2)");
                        return;
                    }

                    //release the waiting thread
                    synchronized (lock) {
                        // Clearing pending under lock tells the caller that the callback finished
                        // within the wait.
                        pending[0] = 0;
                        lock.notify();
                    }
                }
            }
        };
        int result;
        // The lock is held when the call starts, so the callback's synchronized block cannot run
        // until wait releases the monitor, and its notify cannot fire before the wait begins.
        synchronized (lock) {//wait up to 2 seconds for the callback
            try {
                call.start();
                lock.wait(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Still pending after the wait means a timeout: the call is interrupted so its
            // callback discards the result, and the returned value is whatever resVal holds at
            // that moment, normally 0.
            if (pending[0] == 1) {
                call.interrupt();
            }
            result = resVal[0];
        }
        return result;
    }


    /* *************************** */
    /* *  CMD READ FUNCTIONS     * */
    /* *************************** */

    public VWEInputStream(InputStream is, Context ctx) {
        // Order matters: context must be set first because cacheDir and CacheConfig use it, and
        // cacheConfig must be built before items and memoryCache, whose constructors read it.
        super(is);
        this.context = ctx;
        // Each mode is stored at its own ordinal, so a wire index selects the enum constant with
        // that ordinal.
        this.porterDuffModes[PorterDuff.Mode.ADD.ordinal()] = PorterDuff.Mode.ADD;
        this.porterDuffModes[PorterDuff.Mode.CLEAR.ordinal()] = PorterDuff.Mode.CLEAR;
        this.porterDuffModes[PorterDuff.Mode.DARKEN.ordinal()] = PorterDuff.Mode.DARKEN;
        this.porterDuffModes[PorterDuff.Mode.DST.ordinal()] = PorterDuff.Mode.DST;
        this.porterDuffModes[PorterDuff.Mode.DST_ATOP.ordinal()] = PorterDuff.Mode.DST_ATOP;
        this.porterDuffModes[PorterDuff.Mode.DST_IN.ordinal()] = PorterDuff.Mode.DST_IN;
        this.porterDuffModes[PorterDuff.Mode.DST_OUT.ordinal()] = PorterDuff.Mode.DST_OUT;
        this.porterDuffModes[PorterDuff.Mode.DST_OVER.ordinal()] = PorterDuff.Mode.DST_OVER;
        this.porterDuffModes[PorterDuff.Mode.LIGHTEN.ordinal()] = PorterDuff.Mode.LIGHTEN;
        this.porterDuffModes[PorterDuff.Mode.MULTIPLY.ordinal()] = PorterDuff.Mode.MULTIPLY;
        this.porterDuffModes[PorterDuff.Mode.OVERLAY.ordinal()] = PorterDuff.Mode.OVERLAY;
        this.porterDuffModes[PorterDuff.Mode.SCREEN.ordinal()] = PorterDuff.Mode.SCREEN;
        this.porterDuffModes[PorterDuff.Mode.SRC.ordinal()] = PorterDuff.Mode.SRC;
        this.porterDuffModes[PorterDuff.Mode.SRC_ATOP.ordinal()] = PorterDuff.Mode.SRC_ATOP;
        this.porterDuffModes[PorterDuff.Mode.SRC_IN.ordinal()] = PorterDuff.Mode.SRC_IN;
        this.porterDuffModes[PorterDuff.Mode.SRC_OUT.ordinal()] = PorterDuff.Mode.SRC_OUT;
        this.porterDuffModes[PorterDuff.Mode.SRC_OVER.ordinal()] = PorterDuff.Mode.SRC_OVER;
        this.porterDuffModes[PorterDuff.Mode.XOR.ordinal()] = PorterDuff.Mode.XOR;
        this.cacheDir = this.context.getCacheDir();
        this.webfontsDir = this.cacheDir.getAbsolutePath() + File.separator + "webfonts" + File.separator;
        this.cacheConfig = new CacheConfig();
        this.invalidResources = new HashMap<String, String>();
        this.typefaces = new HashMap<String, Typeface>();
        GeneralUtils.getDeviceName();
        // Capacity is 32 MiB (33,554,432) as measured by sizeOf, which is the font file length
        // recorded in each TypefaceEntry.
        this.fontCache = new LruCache<String, TypefaceEntry>(1024 * 1024 * 32) {
            @Override
            public int sizeOf(String key, TypefaceEntry entry) {
                return entry.size;
            }
        };

        // The global resource cache is created by the first instance and reused by every later
        // one.
        if (GlobalResCache.instance == null)
            GlobalResCache.instance = new GlobalResCache();
        this.bitmapCache = GlobalResCache.instance;
        this.items = new ItemCache<>();

        DeviceInfo di = DeviceInfo.getInstance(context);
        largeBitmapThreshold = di.screenBytes / 20;
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inMutable = false;

        memoryCache = new BitmapMemoryCache();
    }

    /**
     * Reads one bitmap argument into value[0] and returns 1 on success or 0 otherwise; after a
     * null flag, a type byte picks the form: 1 full image, 2 reference to a cached one, 5 row diff
     * against the store's previous image, 4 asset resource, 3 resource with an id. Types 1, 2 and
     * 5 use and update the store for processId. Any value other than 1 to 5 returns 0 with nothing
     * further read.
     */
    public int readBitmap(Bitmap[] value, int processId) throws IOException {

        value[0] = null;
        boolean isNull = readBoolean();
        if (isNull)
            return 0;
        byte sendrcvType = readByte();

        // Full image: hash, config, density, length and encoded bytes, then the evict count. When
        // the hash is -1 the image is not cached, though the evict count is still read.
        if (sendrcvType == 1) {
            long hashCode = readLong();
            byte config = 5; //ARGB_8888 by default
            // Older platforms send neither config nor density; their bitmaps decode as ARGB_8888
            // with no density set.
            if (ClientApp.platformVersionCode >= 80)
                config = readByte();

            int density = 0;
            if (ClientApp.platformVersionCode >= 270)
                density = readInt();
            // A code other than 1, 3, 4 or 5 leaves inPreferredConfig null for this decode.
            decodeOptions.inPreferredConfig = toBitmapConfig(config);
            int len = readInt();
            try {
                value[0] = decodeBitmap(len);
            } catch (OutOfMemoryError e) {
                //release cached bitmaps to reduce memory footprint
                releaseLargeMemory();
                Log.e("nubo.VWEInputStream", "readFullBitmap. e=", e);
                // The evict count is consumed even on failure, so the next read starts at the
                // right field.
                readInt();
                return 0;
            }

            if (value[0] == null) {
                Log.e("nubo.VWEInputStream", "readFullBitmap. failed to decode bitmap from stream. hashCode: " + hashCode);
                readInt();
                return 0;
            }

            if (density > 0)
                value[0].setDensity(density);
            int evictCount = readInt();

            CacheItem cacheItem;
            //convert to a byte-array ref if too large
            int bytes = getBitmapBytes(value[0]);
            // A hash of -1 means the sender will not refer back to this bitmap, so it is only
            // checked against the memory cache limit.
            if (hashCode != -1) {
                if (bytes > largeBitmapThreshold) {
                    // Only the first len bytes are copied, since streamBuffer may be longer from
                    // an earlier image. Example: a 1000×500 ARGB_8888 bitmap is 2,000,000 bytes,
                    // above a 414,720 threshold, so its encoded bytes are kept in the store and
                    // the decoded Bitmap goes only to memoryCache, from which it may later be
                    // evicted.
                    byte[] decoded = Arrays.copyOf(streamBuffer, len);
                    cacheItem = new ByteArrayCacheItem(hashCode,
                            decoded, decodeOptions.inPreferredConfig, density);
                    //add to bitmap memory cache in case it's needed again
                    BitmapCacheItem memCacheItem = memoryCache.get(hashCode);
                    if (memCacheItem == null) {
                        try {
                            memoryCache.put(new BitmapCacheItem(hashCode, value[0]));
                        } catch (OutOfMemoryError e) {
                            Log.e("nubo.VWEInputStream", "readFullBitmap e=", e);
                        }
                    }
                } else {
                    cacheItem = new BitmapCacheItem(hashCode, value[0]);
                }

                // The store's evictions run before the add, in the count the sender gave.
                ItemStore store = items.getOrCreate(processId);
                store.evict(evictCount);
                store.add(cacheItem);
            } else {
                //hash==-1 means don't cache. clear the memory cache if this bitmap exceeds its limit
                if (bytes > memoryCache.maxBytes)
                    memoryCache.clear();
            }


        } else if (sendrcvType == 2) {
            // Cached reference: only the hash follows. A byte-array item is served from
            // memoryCache when its decoded bitmap is still there; otherwise its data is taken from
            // getData as a Bitmap and put back into memoryCache.
            ItemType type = ItemType.BYTEARRAY;
            long hashCode = readLong();
            // The lookup goes through getOrCreate, so it also marks processId as most recently
            // used.
            CacheItem cacheItem = items.getOrCreate(processId).get(hashCode);
            if (cacheItem != null && cacheItem.type == type) {
                //check low-level mem cache for raw bitmap
                BitmapCacheItem memCacheItem = memoryCache.get(hashCode);
                if (memCacheItem != null) {
                    cacheItem = memCacheItem;
                } else {
                    Bitmap bitmap = (Bitmap) cacheItem.getData();
                    if (bitmap == null) {
                        Log.e("nubo.VWEInputStream", "readCachedBitmap bitmap is null");
                        return 0;
                    }
                    value[0] = bitmap;
                    try {
                        memoryCache.put(new BitmapCacheItem(hashCode, bitmap));
                    } catch (OutOfMemoryError e) {
                        //release cached bitmaps to reduce memory footprint
                        releaseLargeMemory();
                        Log.e("nubo.VWEInputStream", "readCachedBitmap e=", e);
                    }
                }
            }
            // Besides a miss, an item of any type other than BITMAP or BYTEARRAY is rejected,
            // since a path or string cannot stand in for a bitmap.
            if (cacheItem == null) {
                Log.e("nubo.VWEInputStream", "could not find bitmap hash in bitmap cache. hashCode=" + hashCode);
                return 0;
            } else if (cacheItem.type != ItemType.BITMAP && cacheItem.type != type) {
                Log.e("nubo.VWEInputStream", "hashCode belong to incorrect NuboCacheItem." +
                        " This means hashcode collision received from platform." + hashCode);
                return 0;
            }

            // For a BITMAP item or a memoryCache hit, value[0] is still null here and is taken
            // from the item's data.
            if (value[0] == null) {
                value[0] = (Bitmap) cacheItem.getData();
            }
            if (value[0] == null) {
                Log.e("nubo.VWEInputStream", "readBitmapCache Error. could not find in cache");
                return 0;
            }

        } else if (sendrcvType == 5) {
            // Row diff: a list of int triples, then hash, config, density, length and encoded
            // bytes, then the evict count. A config of 0 or less leaves inPreferredConfig null.
            // The decoded image holds only the changed rows; the unchanged row ranges come from
            // store.pendingBitmap, possibly shifted.
            int[] yDiff = readInts();

            long hash = readLong();
            byte config = 5; //ARGB_8888 by default
            if (ClientApp.platformVersionCode >= 80)
                config = readByte();
            int density = 0;
            if (ClientApp.platformVersionCode >= 270)
                density = readInt();
            if (config > 0)
                decodeOptions.inPreferredConfig = toBitmapConfig(config);
            else
                decodeOptions.inPreferredConfig = null;
            int len = readInt();
            ItemStore store = items.getOrCreate(processId);
            //read the rest as full bitmap
            Bitmap prevImage = store.pendingBitmap;
            if (len != 0) {
                try {
                    value[0] = decodeBitmap(len);
                } catch (OutOfMemoryError e) {
                    //release cached bitmaps to reduce memory footprint
                    releaseLargeMemory();
                    Log.e("nubo.VWEInputStream", "readFullBitmap. e=", e);
                    readInt();
                    return 0;
                }
            } else if (prevImage != null) {
                //an empty diff image means nothing has changed. just use the previous bitmap
                value[0] = prevImage;
                // A zero length with a previous image returns that image unchanged after consuming
                // the evict count, adding nothing to the store; with no previous image a zero
                // length falls through to the decode-failure branch below.
                readInt();
                Log.e("nubo.VWEInputStream", "Got empty diff image, using previous image");
                return 1;
            }

            if (value[0] == null) {
                Log.e("nubo.VWEInputStream", "readDiffBitmap. failed to decode bitmap from stream. hashCode: " + hash);
                readInt();
                return 0;
            }

            if (density > 0)
                value[0].setDensity(density);
            int evictCount = readInt();
            // A merge needs both a previous image and at least one triple; otherwise the decoded
            // image is taken as a full replacement.
            if (prevImage != null && yDiff.length > 0) {
                // Equal row sizes mean equal width and pixel config, so rows can be copied byte
                // for byte.
                if (prevImage.getRowBytes() != value[0].getRowBytes()) {
                    Log.e("nubo.VWEInputStream", "readDiffBitmap. Error prevImage row size is diffrent than diff image!");
                    return 0;
                }

                int length = prevImage.getByteCount();
                int rowBytes = prevImage.getRowBytes();
                int height = prevImage.getHeight();

                // Both images' pixels are copied into direct buffers and merged into outputBuffer,
                // all sized to the previous image's byte count.
                currentBuffer = ensureBuffer(currentBuffer, length);
                value[0].copyPixelsToBuffer(currentBuffer);
                byte[] current = currentBuffer.array();

                prevBuffer = ensureBuffer(prevBuffer, length);
                prevImage.copyPixelsToBuffer(prevBuffer);
                byte[] baseImage = prevBuffer.array();

                outputBuffer = ensureBuffer(outputBuffer, length);
                byte[] output = outputBuffer.array();

                // currIdx counts rows taken from the decoded image and finIdx rows written to
                // output. Each triple (rowShift, firstRow, lastRow) copies previous rows firstRow
                // - rowShift to lastRow - rowShift into output rows firstRow to lastRow, after
                // filling the rows before firstRow from the decoded image. Example, height 10 and
                // triple (2, 3, 5): rows 0-2 come from decoded rows 0-2, rows 3-5 from previous
                // rows 1-3, rows 6-9 from decoded rows 3-6.
                int currIdx = 0;
                int finIdx = 0;
                int i = 0;

                // Triples are consumed in order and must not overlap or go backwards, since finIdx
                // only advances; a trailing partial triple is ignored.
                while (i + 2 < yDiff.length) {
                    int rowShift = yDiff[i++];
                    int firstRow = yDiff[i++];
                    int lastRow = yDiff[i++];

                    if (finIdx < firstRow) {
                        int inc = firstRow - finIdx;
                        System.arraycopy(current, currIdx * rowBytes, output, finIdx * rowBytes, inc * rowBytes);
                        currIdx += inc;
                        finIdx += inc;
                    }

                    int inc = lastRow - firstRow + 1;
                    System.arraycopy(baseImage, (firstRow - rowShift) * rowBytes, output, firstRow * rowBytes, inc * rowBytes);
                    finIdx += inc;
                }

                // Rows after the last range are filled from the rest of the decoded image; in the
                // example above the decoded image must therefore have 7 rows.
                if (finIdx < height) {
                    int inc = height - finIdx;
                    System.arraycopy(current, currIdx * rowBytes, output, finIdx * rowBytes, inc * rowBytes);
                    currIdx += inc;
                    finIdx += inc;
                }

                // Both remainders are 0 when the decoded image held exactly the unchanged-row
                // count and the output covered the full height; a mismatch is only logged and the
                // merged result is still used.
                int remainingBuffer = value[0].getByteCount() - ((currIdx) * rowBytes);
                int remainingBytesInTarget = prevImage.getByteCount() - ((finIdx) * rowBytes);
                if (remainingBuffer != 0 || remainingBytesInTarget != 0) {
                    Log.e("nubo.VWEInputStream", "readDiffBitmap. remaining buffer: " +
                            remainingBuffer + ", remainingBytesInTarget: " + remainingBytesInTarget);
                }

                // The merged pixels go into a new bitmap with the previous image's width, height
                // and config.
                value[0] = Bitmap.createBitmap(prevImage.getWidth(), prevImage.getHeight(), prevImage.getConfig());
                value[0].copyPixelsFromBuffer(outputBuffer);
                if (density > 0)
                    value[0].setDensity(density);
            } else {
                //received full image
                Log.i("nubo.VWEInputStream", "readDiffBitmap. reading full bitmap. size: " + value[0].getByteCount());

            }

            // The result becomes the base for the next diff on this processId, whether or not it
            // is cached.
            store.pendingBitmap = value[0];
            CacheItem cacheItem;
            int bytes = getBitmapBytes(value[0]);

            if (hash != -1) {//save to cache
                //the stream bytes hold the image only when no diff was merged into it
                if (bytes > largeBitmapThreshold && (prevImage == null || yDiff.length == 0)) {
                    byte[] decoded = Arrays.copyOf(streamBuffer, len);
                    cacheItem = new ByteArrayCacheItem(hash,
                            decoded, decodeOptions.inPreferredConfig, density);
                    //add to bitmap memory cache in case it's needed again
                    BitmapCacheItem memCacheItem = memoryCache.get(hash);
                    if (memCacheItem == null) {
                        try {
                            memoryCache.put(new BitmapCacheItem(hash, value[0]));
                        } catch (OutOfMemoryError e) {
                            Log.e("nubo.VWEInputStream", "readFullBitmap e=", e);
                        }
                    }
                } else {
                    cacheItem = new BitmapCacheItem(hash, value[0]);
                }

                store.evict(evictCount);
                store.add(cacheItem);
            }

        } else if (sendrcvType == 4) {
            // Asset bitmap: only the resource path follows, and it is looked up as "extres/" plus
            // that path.
            String resPath = readOptionalString();
            resourcePathBuilder.setLength(0);
            resourcePathBuilder.append("extres/").append(resPath);

            if (loadAssetBitmap(value, resourcePathBuilder) == 0) {
                Log.e("nubo.Debugger",
                        "VWEInputStream::readAssetBitmap Error. could not find in asset. resPath=" + resPath);
                return 0;
            }

        } else if (sendrcvType == 3) {
            // Resource bitmap: an id and a path follow; the id only appears in the log message.
            int resId = readInt();
            String resPath = readOptionalString();

            if (resPath == null || resPath.equals("")) {
                Log.e("nubo.Debugger", "readBitmapFromExtRes. Illegal input.  resPath=" + resPath);
                return 0;
            }
            resourcePathBuilder.setLength(0);
            resourcePathBuilder.append("extres/").append(resPath);
            if (loadAssetBitmap(value, resourcePathBuilder) == 0) {
                // After a failed load the global cache is checked once more under the same key;
                // packName, the part before the first separator, is only logged.
                String packName = resPath.split(File.separator)[0];
                value[0] = bitmapCache.get(resourcePathBuilder.toString());
                boolean foundInRes = true;
                if (value[0] == null)
                    foundInRes = false;
                if (!foundInRes) {
                    Log.e("nubo.Debugger", "VWEInputStream::readResourceBitmap Error. could not find in resource."
                            + " packName=" + packName + ", resPath=" + resPath + ", resId=" + resId);
                    return 0;
                }
            }
        }
        //check for any undefined behavior
        else {
            return 0;
        }

        return 1;
    }

    /**
     * Resolves a resource path to a bitmap in three steps: the global bitmapCache, then a file in
     * cacheDir/extres named by the SHA-1 hex of the path, then a fetch from the server into that
     * file. Returns 1 with value[0] set, or 0 with value[0] null; empty paths and paths in
     * invalidResources give 0 at once.
     */
    public final int loadAssetBitmap(Bitmap[] value, StringBuilder resourcePathBuilder) {
        String resPath = resourcePathBuilder.toString();
        Bitmap bitmap = null;
        if (!resPath.equals("") && invalidResources.get(resPath) == null) {
            bitmap = bitmapCache.get(resPath);
            if (bitmap == null) {
                File extresDir = new File(cacheDir + "/" + "extres");
                if (!extresDir.exists()) {
                    extresDir.mkdirs();
                }
                // Hashing gives every path a flat, fixed-form file name, so separators in the path
                // never create subdirectories.
                String filename = MgmtUrls.sha1Hex(resPath);

                File cache = new File(extresDir, filename);
                Bitmap resource = null;
                try {
                    try {
                        if (!cache.exists()) {
                            // A file already on disk skips the network; only a missing file
                            // triggers fetchResource.
                            int resVal = fetchResource(resPath, cache);
                            if (resVal != 1) {
                                String errorMsg = "Error decoding resource";
                                // Only status 10 marks the path invalid here; other fetch failures
                                // return 0 unmarked, though fetchedResources keeps the same path
                                // from being requested again.
                                if (resVal == 10) {
                                    invalidResources.put(resPath, filename);
                                    errorMsg = "Invalid resource";
                                }
                                Log.e("nubo.Debugger", errorMsg);
                                value[0] = null;
                                return 0;
                            }
                        }
                        resource = BitmapFactory.decodeFile(cache.getAbsolutePath());
                    } catch (OutOfMemoryError e) {
                        Log.e("nubo.Debugger", "Out Of  Memory retrieveing bitmap asset");
                    }

                } catch (NullPointerException e) {
                    Log.e("nubo.Debugger", "NullPointerException", e);
                }

                // A successful decode is cached under the requested path; a file that does not
                // decode marks the path invalid so later reads skip it.
                if (resource != null) {
                    bitmapCache.put(resPath, resource);
                    bitmap = resource;

                } else {
                    invalidResources.put(resPath, filename);
                }
            }
        }

        value[0] = bitmap;
        if (value[0] == null)
            return 0;
        return 1;
    }

    /**
     * Reads a float array argument with no null flag: a type byte, then a hash. Type 1 carries the
     * floats and an evict count and caches the array unless the hash is -1; type 2 returns the
     * cached array. A miss, a wrong item type or an unknown type gives null.
     */
    public float[] readFloatArrayItem(int processId) throws IOException {
        float[] value = null;

        ItemStore store = items.getOrCreate(processId);
        byte sendrcvType = readByte();
        // The hash is read as 4 bytes and widened to long, unlike the 8-byte hashes of the other
        // item types.
        long hashCode = readInt();

        if (sendrcvType == 1) {
            value = readFloats();
            // The evict count is always present for type 1, even when the hash is -1 and nothing
            // is cached.
            int evictCount = readInt();
            if (hashCode != -1) {
                CacheItem cacheItem = new FloatArrayCacheItem(hashCode, value);

                store.evict(evictCount);
                store.add(cacheItem);
            }
        } else if (sendrcvType == 2) {
            CacheItem cacheItem = store.get(hashCode);
            if (cacheItem == null) {
                Log.e("nubo.VWEInputStream",
                        "readCachedFloatArray. could not find string hash in cache. hashCode=" + hashCode);
                return null;
            } else if (cacheItem.type != ItemType.FLOATARRAY) {
                Log.e("nubo.VWEInputStream",
                        "hashCode belong to incorrect NuboCacheItem." +
                                " This means hashcode collision received from platform." + hashCode);
                return null;
            }
            value = (float[]) cacheItem.getData();
        } else {
            Log.e("nubo.VWEInputStream", "readCachedFloatArray." +
                    " undefined sendRcvType: " + sendrcvType);
        }
        return value;
    }

    /**
     * Reads a path argument: a null flag, type byte and hash, then for type 1 a little-endian blob
     * holding the path, followed by density and evict count; type 2 returns a cached Path. Density
     * and evict count are read even when the blob is rejected, and a rejected path is then cached
     * as null under its hash.
     */
    public Path readPath(int processId) throws IOException {
        Path path = null;

        boolean isNull = readBoolean();
        if (isNull)
            return path;

        ItemStore store = items.getOrCreate(processId);
        byte sendrcvType = readByte();
        long hashCode = readLong();

        if (sendrcvType == 1) {
            path = new Path();

            byte[] bytes = readByteArray();
            // The blob is little-endian, unlike the big-endian fields DataInputStream reads around
            // it.
            ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            int readBytes = 0;

            // Read in sizes
            int pointsLen = buf.getInt();
            // Layout: point count, verb count and fill/flags word, then two floats per point, one
            // byte per verb, then up to 3 padding bytes. Example: 2 points and 3 verbs take 12 +
            // 16 + 3 = 31 bytes, so a 32-byte blob leaves 1 byte of padding and passes the check.
            int verbsLen = buf.getInt();
            int fillAndFlags = buf.getInt();
            readBytes += 12; //three ints

            //Reads in points
            float[] points = new float[pointsLen * 2];
            // readBytes mirrors the bytes consumed, so the padding check can compare it against
            // the blob length.
            for (int i = 0; i < pointsLen * 2; i++, readBytes += 4) {
                points[i] = buf.getFloat();
            }
            //Reads in verbs
            byte[] verbs = new byte[verbsLen];
            for (int i = 0; i < verbs.length; i++, readBytes += 1) {
                verbs[i] = buf.get();
            }

            //sanity check
            int len = bytes.length - readBytes;
            if (len > 3) //padding at most 3 bytes
            {
                Log.e("nubo.VWEInputStream", "Error: mismatch sizes" + " len = " + bytes.length + "; padding = " + len);
                path = null;
            } else {
                // Bits 8 and up select the fill type (0-3); the low byte holds the segment flags
                // tested below, where bits 0x1, 0x2 and 0x4 allow lines, quads and cubics.
                int fillTypeNum = fillAndFlags >> 8;
                int setFLags = fillAndFlags & 0xFF;
                Path.FillType fillType = null;
                switch (fillTypeNum) {
                    case 0:
                        fillType = Path.FillType.WINDING;
                        break;
                    case 1:
                        fillType = Path.FillType.EVEN_ODD;
                        break;
                    case 2:
                        fillType = Path.FillType.INVERSE_WINDING;
                        break;
                    case 3:
                        fillType = Path.FillType.INVERSE_EVEN_ODD;
                        break;
                    default:
                        Log.e("nubo.VWEInputStream", "Wrong fillType " + fillTypeNum);
                        break;
                }
                if (fillType != null) {
                    path.setFillType(fillType);

                    // pi indexes points and advances by the points each verb owns even when a flag
                    // suppresses the segment, so later verbs stay matched to their points. Verb 5
                    // ends the path early; an unknown verb stops the loop but keeps the segments
                    // built so far.
                    verbLoop:
                    for (int vi = 0, pi = 0; vi < verbsLen; vi++) {
                        switch (verbs[vi]) {
                            case 0:
                                path.moveTo(points[pi * 2], points[pi * 2 + 1]);
                                pi += 1;
                                break;
                            case 1:
                                if ((setFLags & 0x1) != 0) {
                                    //process PFLAG_LINE
                                    path.lineTo(points[pi * 2], points[pi * 2 + 1]);
                                }
                                pi += 1;
                                break;
                            case 2:
                                if ((setFLags & 0x2) != 0) {
                                    //process PFLAG_QUAD
                                    path.quadTo(points[pi * 2], points[pi * 2 + 1],
                                            points[(pi + 1) * 2], points[(pi + 1) * 2 + 1]);
                                }
                                pi += 2;
                                break;
                            case 3:
                                if ((setFLags & 0x4) != 0) {
                                    //process PFLAG_CUBIC
                                    path.cubicTo(points[pi * 2], points[pi * 2 + 1],
                                            points[(pi + 1) * 2], points[(pi + 1) * 2 + 1],
                                            points[(pi + 2) * 2], points[(pi + 2) * 2 + 1]);
                                }
                                pi += 3;
                                break;
                            case 4:
                                path.close();
                                break;
                            case 5:
                                vi = verbsLen;
                                break;
                            default:
                                Log.e("nubo.VWEInputStream", "Wrong verb type " + verbs[vi] + " of point " + vi);
                                break verbLoop;
                        }
                    }
                }
            }

            // These two ints follow the blob for every type 1 path, whatever happened while
            // parsing it.
            int density = readInt();

            int evictCount = readInt();
            if (hashCode != -1) {
                CacheItem cacheItem = new PathCacheItem(hashCode, path, density);

                store.evict(evictCount);
                store.add(cacheItem);
            }

        } else if (sendrcvType == 2) {
            CacheItem cacheItem = store.get(hashCode);
            if (cacheItem == null) {
                Log.e("nubo.VWEInputStream",
                        "readCachedPath. could not find path hash in cache. hashCode=" + hashCode);
                return null;
            } else if (cacheItem.type != ItemType.PATH) {
                Log.e("nubo.VWEInputStream",
                        "readCachedPath. hashCode belong to incorrect NuboCacheItem." +
                                " This means hashcode collision received from platform." + hashCode);
                return null;
            }
            path = (Path) cacheItem.getData();
        } else {
            Log.e("nubo.VWEInputStream", "readCachedPath. undefined sendRcvType: " + sendrcvType);
        }
        return path;
    }

    /**
     * Reads a string argument: a null flag, type byte and hash, then for type 1 a modified-UTF-8
     * string; type 2 returns the cached string. A miss, a wrong item type or an unknown type gives
     * null.
     */
    public String readString(int processId) throws IOException {
        String value = null;
        boolean isNull = readBoolean();
        if (isNull)
            return value;

        ItemStore store = items.getOrCreate(processId);
        byte sendrcvType = readByte();
        long hashCode = readLong();

        if (sendrcvType == 1) {

            // In service mode a "#B64#"-prefixed value is decoded; any other text passes through
            // unchanged.
            value = readUTF();
            if (NuboParams.withService) {
                value = decodeBase64Text(value);
            }
            // The evict count is on the wire only when the hash is not -1, unlike float arrays and
            // paths, which always carry it.
            if (hashCode != -1) {
                int evictCount = readInt();
                CacheItem cacheItem = new StringCacheItem(hashCode, value);

                store.evict(evictCount);
                store.add(cacheItem);
            }
        } else if (sendrcvType == 2) {
            CacheItem cacheItem = store.get(hashCode);
            if (cacheItem == null) {
                Log.e("nubo.VWEInputStream",
                        "readCachedString. could not find string hash in cache. hashCode=" + hashCode);
                return null;

            } else if (cacheItem.type != ItemType.STRING) {
                Log.e("nubo.VWEInputStream",
                        "hashCode belongs to incorrect NuboCacheItem." +
                                " This means hashcode collision received from platform." + hashCode);
                return null;
            }

            value = (String) cacheItem.getData();
        } else {
            Log.e("nubo.VWEInputStream", "readCachedString. undefined sendRcvType: " + sendrcvType);
        }

        return value;
    }

    /**
     * Rebuilds a Paint from a 64-bit flags word plus optional fields that follow in a fixed order:
     * color, text scale, text skew, shader data, font path (with font bytes for "cache " paths),
     * font family, then the color filter color. Each is present only when its bit in flags is set,
     * so the reads below must keep this order.
     */
    public Paint readPaint(int processId) throws IOException {
        Paint value = null;
        boolean isNull = readBoolean();
        if (isNull) {
            return value;
        }

        value = new Paint();

        // Bit layout: 0-8 Paint flags, 9-11 font style, 12-13 style, 14-15 cap, 16-17 join, 18-19
        // align, 20-23 tile modes, 24-25 shader type, 26 hinting, 27-31 xfermode, 32-43 text size,
        // 44-51 stroke width, 52-56 presence of text scale, text skew, font path, font family and
        // color, 58 color filter, 59-63 its mode.
        long flags = readLong();
        int cflags;

        // The low 9 bits are applied as raw flags, and the setters below set each named flag again
        // from the same word.
        cflags = (int) flags & 0x1ff;
        value.setFlags(cflags);
        value.setAntiAlias((flags & Paint.ANTI_ALIAS_FLAG) != 0);
        value.setFilterBitmap((flags & Paint.FILTER_BITMAP_FLAG) != 0);
        value.setDither((flags & Paint.DITHER_FLAG) != 0);
        value.setUnderlineText((flags & Paint.UNDERLINE_TEXT_FLAG) != 0);
        value.setStrikeThruText((flags & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        value.setFakeBoldText((flags & Paint.FAKE_BOLD_TEXT_FLAG) != 0);
        value.setLinearText((flags & Paint.LINEAR_TEXT_FLAG) != 0);
        value.setSubpixelText((flags & Paint.SUBPIXEL_TEXT_FLAG) != 0);
        // A style, cap, join or align value of 3 matches no case and leaves the Paint's default.
        int style = (int) ((flags >> 12) & 0x3);
        switch (style) {
            case 0:
                value.setStyle(Paint.Style.FILL);
                break;
            case 1:
                value.setStyle(Paint.Style.STROKE);
                break;
            case 2:
                value.setStyle(Paint.Style.FILL_AND_STROKE);
                break;
        }
        int cap = (int) ((flags >> 14) & 0x3);
        switch (cap) {
            case 0:
                value.setStrokeCap(Paint.Cap.BUTT);
                break;
            case 1:
                value.setStrokeCap(Paint.Cap.ROUND);
                break;
            case 2:
                value.setStrokeCap(Paint.Cap.SQUARE);
                break;
        }
        int join = (int) ((flags >> 16) & 0x3);
        switch (join) {
            case 0:
                value.setStrokeJoin(Paint.Join.MITER);
                break;
            case 1:
                value.setStrokeJoin(Paint.Join.ROUND);
                break;
            case 2:
                value.setStrokeJoin(Paint.Join.BEVEL);
                break;
        }
        int align = (int) ((flags >> 18) & 0x3);
        switch (align) {
            case 0:
                value.setTextAlign(Paint.Align.LEFT);
                break;
            case 1:
                value.setTextAlign(Paint.Align.CENTER);
                break;
            case 2:
                value.setTextAlign(Paint.Align.RIGHT);
                break;
        }
        int hinting = (int) ((flags >> 26) & 0x1);
        value.setHinting(hinting);
        // Values 18-31 fit in the 5 bits but lie outside the table, so no xfermode is set for
        // them.
        int xferMode = (int) ((flags >> 27) & 0x1f);        //up to 32 xfermodes
        if (xferMode >= 0 && xferMode < porterDuffModes.length) {
            value.setXfermode(new PorterDuffXfermode(porterDuffModes[xferMode]));
        }


        // Text size and stroke width arrive as whole numbers: 12 bits allow 0-4095 and 8 bits
        // allow 0-255, e.g. a field value of 14 gives a text size of 14.
        int textSize = (int) ((flags >> 32) & 0xfff);
        value.setTextSize(textSize);
        int strokeWidth = (int) ((flags >> 44) & 0xff);
        value.setStrokeWidth(strokeWidth);

        boolean srcIsColor = ((flags >> 56) & 0x1) == 1;
        int alpha = 255;
        if (srcIsColor) {
            int color = readInt();
            value.setColor(color);
            // Alpha is taken from the color's top byte, e.g. 0x80FF0000 gives 128; without a color
            // the paint is opaque black.
            alpha = (color >> 24) & 0xff;
        } else
            value.setColor(Color.BLACK);
        value.setAlpha(alpha);

        // An absent scale means 1 and an absent skew means 0, so only non-default values are sent.
        boolean textScaleXNotZero = ((flags >> 52) & 0x1) == 1;
        float textScaleX = 1f;
        if (textScaleXNotZero)
            textScaleX = readFloat();
        value.setTextScaleX(textScaleX);

        boolean textSkewXNotZero = ((flags >> 53) & 0x1) == 1;
        if (textSkewXNotZero) {
            float textSkewX = readFloat();
            value.setTextSkewX(textSkewX);
        } else
            value.setTextSkewX(0);

        long subflags = flags >> 20;
        // All six bits 20-25 set means no shader and no shader data follows; otherwise bits 24-25
        // give the type and bits 20-21 and 22-23 the tile modes.
        if (((int) (subflags & 0x3f)) != 0x3F) {

            int shaderType = (int) ((flags >> 24)
                    & 0x3);             //type - 2 bits
            Shader shader;
            // Linear gradient: two end points, colors, optional positions, then a matrix. Without
            // positions only the first two colors are used, so the colors array must hold at least
            // two.
            if (shaderType == 1) {
                //LinearGradient
                float x0 = readFloat();
                float y0 = readFloat();
                float x1 = readFloat();
                float y1 = readFloat();
                int[] colors = readInts();
                boolean positionsNull = readBoolean();
                float[] positions = null;
                if (!positionsNull) {
                    positions = readFloats();
                }
                Shader.TileMode tm = toTileMode((int) (subflags & 0x3));
                Matrix matrix = readMatrix();

                if (positions != null)
                    shader = new LinearGradient(x0, y0, x1, y1, colors, positions, tm);
                else
                    shader = new LinearGradient(x0, y0, x1, y1, colors[0], colors[1], tm);
                shader.setLocalMatrix(matrix);

            } else if (shaderType == 2) {
                //BitmapShader
                boolean bitmapNull = readBoolean();
                // Bitmap shader: after this flag a full readBitmap follows with the same
                // processId, so it can add to or evict from that store, and then a matrix.
                if (!bitmapNull) {
                    Bitmap[] bitmap = new Bitmap[1];
                    int readResult = readBitmap(bitmap, processId);
                    Matrix matrix = readMatrix();
                    int tileX = (int) (subflags & 0x3);
                    int tileY = (int) ((flags >> 22) & 0x3);
                    // The shader is built only when a bitmap was obtained and both tile modes are
                    // known; otherwise the paint gets no shader.
                    if (readResult != -1 && bitmap[0] != null) {
                        Shader.TileMode tileMode_x = toTileMode(tileX);
                        Shader.TileMode tileMode_y = toTileMode(tileY);
                        if (tileMode_x != null && tileMode_y != null) {
                            shader = new BitmapShader(bitmap[0], tileMode_x, tileMode_y);
                            shader.setLocalMatrix(matrix);
                        } else {
                            Log.e("nubo.Debugger", "could not read tiles mode of paint shader");
                            shader = null;
                        }
                    } else {
                        Log.e("nubo.Debugger", "readShader: bitmap could not be retrieved");
                        shader = null;
                    }
                } else {
                    Log.e("nubo.Debugger", "could not read bitmap of paint shader");
                    shader = null;
                }
            } else if (shaderType == 3) {
                //RadialGradient
                float x0 = readFloat();
                // Radial gradient: center, radius, colors and optional positions, then a matrix,
                // which is read even when a radius of 0 or less leaves no shader, keeping the
                // stream aligned.
                float y0 = readFloat();
                float radius = readFloat();
                int[] colors = readInts();
                boolean positionsNull = readBoolean();
                float[] positions = null;
                if (!positionsNull) {
                    positions = readFloats();
                }
                Shader.TileMode tm = toTileMode((int) (subflags & 0x3));

                if (radius > 0)
                    shader = new RadialGradient(x0, y0, radius, colors, positions, tm);
                else
                    shader = null;
                Matrix matrix = readMatrix();
                if (shader != null)
                    shader.setLocalMatrix(matrix);
            } else {
                // A type of 0 with any of the six subflag bits clear yields no shader.
                Log.e("nubo.Debugger", "Illegal shader type");
                shader = null;
            }
            value.setShader(shader);
        }
        // Only styles 0-3 are handled; values 4-7 skip the whole font block, including the reads
        // of the font path and family.
        int fontStyle = (int) ((flags >> 9) & 0x7);
        if (fontStyle >= 0 && fontStyle <= 3) {
            String fontFamily = "";
            String fontPath = "";
            if (((flags >> 54) & 0x1) == 1) {
                fontPath = readOptionalString();
            }
            Typeface typeface = null;

            fontLookup:
            {
                // A "cache " path is followed by the font file bytes, written to webfonts as the
                // text after the prefix plus ".ttf"; fontPath then points at that file so the file
                // lookup below loads it. An empty byte array writes nothing and relies on a file
                // from an earlier paint.
                if (fontPath.startsWith("cache ")) {
                    byte[] fontBytes = readByteArray();
                    if (!fontDirCreated) {
                        File wsdir = new File(cacheDir, "webfonts");
                        if (!wsdir.exists()) {
                            wsdir.mkdirs();
                        }
                    }
                    fontDirCreated = true;
                    String filename = fontPath.substring(6) + ".ttf";
                    if (fontBytes.length > 0) {
                        File cache = new File(webfontsDir, filename);
                        Long.valueOf(fontPath.substring(8), 16).longValue();
                        // deleteOnExit only queues deletion at VM exit; clearCaches also removes
                        // these files.
                        cache.deleteOnExit();
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(cache);
                            fos.write(fontBytes);
                            fos.flush();
                        } finally {
                            if (fos != null) {
                                fos.close();
                            }
                        }
                    }
                    fontPath = webfontsDir + filename;
                } else if (fontPath.startsWith("assets ")) {
                    //check cache
                    String fullResPath = fontPath.substring(7);
                    // An "assets " path names a server resource; its typeface is kept in fontCache
                    // under the resource path and its file in extres, named by SHA-1 hex like the
                    // bitmap resources.
                    if (!fullResPath.equals("")) {
                        TypefaceEntry te = fontCache.get(fullResPath);
                        if (te != null) {
                            typeface = te.typeface;
                        } else {
                            File extresDir = new File(cacheDir + "/" + "extres");
                            if (!extresDir.exists()) {
                                extresDir.mkdirs();
                            }
                            String filename = MgmtUrls.sha1Hex(fullResPath);
                            File cache = new File(extresDir, filename);

                            // A directory at the file's path is treated like a missing file.
                            if (!cache.exists() || cache.isDirectory()) {
                                int fetchResult = fetchResource(fullResPath, cache);
                                // No typeface is made unless the fetch returned 1.
                                if (fetchResult == 1) {
                                    typeface = Typeface.createFromFile(cache.getPath());
                                    te = new TypefaceEntry(typeface, (int) cache.length());
                                    fontCache.put(fullResPath, te);
                                }
                            } else {
                                typeface = Typeface.createFromFile(cache.getPath());
                                te = new TypefaceEntry(typeface, (int) cache.length());
                                fontCache.put(fullResPath, te);
                            }
                        }
                    } else {
                        Log.e("nubo.VWEInputStream", "VWEInputStream::getTypefaceFromAsset: bad font path: " + fullResPath);
                    }
                    // This branch ends the lookup, so no font family string is read after an
                    // "assets " path.
                    break fontLookup;
                }

                if (((flags >> 55) & 0x1) == 1) {
                    fontFamily = readOptionalString();

                    // Family codes are translated only in service mode; elsewhere a family name
                    // goes straight to Typeface.create below.
                    if (!TextUtils.isEmpty(fontFamily) && NuboParams.withService) {
                        NuboClientActivity activity = (NuboClientActivity) context;
                        // For the one package named here, recorded for this processId, the family
                        // is a numeric code, with or without a "#!#!" prefix, mapped to a font
                        // bundled in the app's assets. Each font is loaded once and kept in
                        // typefaces, and an unknown code falls back to office2.ttf.
                        if (activity.runningPackages.get(processId).equals("com.nubosoftware.newsamllogin")) {
                            switch (fontFamily) {
                                case "#!#!702285261":
                                case "702285261":
                                    if (typefaces.containsKey("fonts/sansmono.ttf")) {
                                        typeface = typefaces.get("fonts/sansmono.ttf");
                                    } else {
                                        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/sansmono.ttf");
                                        if (tf == null) {
                                            Log.e("nubo.VWEInputStream", "getWSfont. could not find font sansmono.ttf");
                                        } else {
                                            typeface = tf;
                                            typefaces.put("fonts/sansmono.ttf", tf);
                                        }
                                    }
                                    break;

                                case "#!#!415040607":
                                case "415040607":
                                    if (typefaces.containsKey("fonts/tahoma.ttf")) {
                                        typeface = typefaces.get("fonts/tahoma.ttf");
                                    } else {
                                        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/tahoma.ttf");
                                        if (tf == null) {
                                            Log.e("nubo.VWEInputStream", "getWSfont. could not find font tahoma.ttf");
                                        } else {
                                            typeface = tf;
                                            typefaces.put("fonts/tahoma.ttf", tf);
                                        }
                                    }
                                    break;

                                case "#!#!794625554":
                                case "794625554":
                                    if (typefaces.containsKey("fonts/sansheb.ttf")) {
                                        typeface = typefaces.get("fonts/sansheb.ttf");
                                    } else {
                                        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/sansheb.ttf");
                                        if (tf == null) {
                                            Log.e("nubo.VWEInputStream", "getWSfont. could not find font sansheb.ttf");
                                        } else {
                                            typeface = tf;
                                            typefaces.put("fonts/sansheb.ttf", tf);
                                        }
                                    }
                                    break;

                                case "#!#!342098926":
                                case "342098926":
                                    //roboto #1
                                    if (typefaces.containsKey("fonts/roboto.ttf")) {
                                        typeface = typefaces.get("fonts/roboto.ttf");
                                    } else {
                                        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/roboto.ttf");
                                        if (tf == null) {
                                            Log.e("nubo.VWEInputStream", "getWSfont. could not find font roboto.ttf");
                                        } else {
                                            typeface = tf;
                                            typefaces.put("fonts/roboto.ttf", tf);
                                        }
                                    }
                                    break;

                                case "3209156597":
                                case "#!#!3209156597":
                                    if (typefaces.containsKey("fonts/ots2.ttf")) {
                                        typeface = typefaces.get("fonts/ots2.ttf");
                                    } else {
                                        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/ots2.ttf");
                                        if (tf == null) {
                                            Log.e("nubo.VWEInputStream", "getWSfont. could not find font ots2.ttf");
                                        } else {
                                            typeface = tf;
                                            typefaces.put("fonts/ots2.ttf", tf);
                                        }
                                    }
                                    break;

                                case "1892751951":
                                case "#!#!1892751951":
                                    if (typefaces.containsKey("fonts/ots1.ttf")) {
                                        typeface = typefaces.get("fonts/ots1.ttf");
                                    } else {
                                        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/ots1.ttf");
                                        if (tf == null) {
                                            Log.e("nubo.VWEInputStream", "getWSfont. could not find font ots1.ttf");
                                        } else {
                                            typeface = tf;
                                            typefaces.put("fonts/ots1.ttf", tf);
                                        }
                                    }
                                    break;

                                case "3084403582":
                                case "#!#!3084403582":
                                    if (typefaces.containsKey("fonts/ots4.ttf")) {
                                        typeface = typefaces.get("fonts/ots4.ttf");
                                    } else {
                                        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/ots4.ttf");
                                        if (tf == null) {
                                            Log.e("nubo.VWEInputStream", "getWSfont. could not find font ots4.ttf");
                                        } else {
                                            typeface = tf;
                                            typefaces.put("fonts/ots4.ttf", tf);
                                        }
                                    }
                                    break;

                                case "#!#!1263683189":
                                case "1263683189":
                                    if (typefaces.containsKey("fonts/ots3.ttf")) {
                                        typeface = typefaces.get("fonts/ots3.ttf");
                                    } else {
                                        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/ots3.ttf");
                                        if (tf == null) {
                                            Log.e("nubo.VWEInputStream", "getWSfont. could not find font ots3.ttf");
                                        } else {
                                            typeface = tf;
                                            typefaces.put("fonts/ots3.ttf", tf);
                                        }
                                    }
                                    break;

                                case "#!#!2424908936":
                                case "#!#!2436955554":
                                case "2424908936":
                                case "2436955554":
                                    //office2
                                    if (typefaces.containsKey("fonts/office2.ttf")) {
                                        typeface = typefaces.get("fonts/office2.ttf");
                                    } else {
                                        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/office2.ttf");
                                        if (tf == null) {
                                            Log.e("nubo.VWEInputStream", "getWSfont. could not find font office2.ttf");
                                        } else {
                                            typeface = tf;
                                            typefaces.put("fonts/office2.ttf", tf);
                                        }
                                    }
                                    break;

                                case "#!#!1345091937":
                                case "1345091937":
                                    if (typefaces.containsKey("fonts/office1.ttf")) {
                                        typeface = typefaces.get("fonts/office1.ttf");
                                    } else {
                                        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/office1.ttf");
                                        if (tf == null) {
                                            Log.e("nubo.VWEInputStream", "getWSfont. could not find font office1.ttf");
                                        } else {
                                            typeface = tf;
                                            typefaces.put("fonts/office1.ttf", tf);
                                        }
                                    }
                                    break;

                                case "#!#!341312493":
                                case "341312493":
                                    //roboto #2
                                    if (typefaces.containsKey("fonts/roboto2.ttf")) {
                                        typeface = typefaces.get("fonts/roboto2.ttf");
                                    } else {
                                        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/roboto2.ttf");
                                        if (tf == null) {
                                            Log.e("nubo.VWEInputStream", "getWSfont. could not find font roboto2.ttf");
                                        } else {
                                            typeface = tf;
                                            typefaces.put("fonts/roboto2.ttf", tf);
                                        }
                                    }
                                    break;


                                default:
                                    if (typefaces.containsKey("fonts/office2.ttf")) {
                                        typeface = typefaces.get("fonts/office2.ttf");
                                    } else {
                                        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/office2.ttf");
                                        if (tf == null) {
                                            Log.e("nubo.VWEInputStream", "getWSfont. default. could not find font office2.ttf");
                                        } else {
                                            typeface = tf;
                                            typefaces.put("fonts/office2.ttf", tf);
                                        }
                                    }
                                    break;
                            }
                            // Once a bundled font has loaded, the file and family fallbacks below
                            // are skipped.
                            if (typeface != null)
                                break fontLookup;
                        }
                    }
                }

                // A file path, including a font just written for a "cache " path, is served from
                // fontCache or loaded from disk and cached with its file length as its size.
                if (!TextUtils.isEmpty(fontPath)) {
                    TypefaceEntry te = fontCache.get(fontPath);
                    if (te != null) {
                        typeface = te.typeface;
                        break fontLookup;
                    }
                    File file = new File(fontPath);
                    if (file.exists()) {
                        typeface = Typeface.createFromFile(file);
                        te = new TypefaceEntry(typeface, (int) file.length());
                        fontCache.put(fontPath, te);
                        break fontLookup;
                    }
                }

                // Last resort: the named family in the requested style, or the default typeface
                // for that style.
                if (!TextUtils.isEmpty(fontFamily)) {
                    typeface = Typeface.create(fontFamily, fontStyle);
                } else {
                    typeface = Typeface.defaultFromStyle(fontStyle);
                }
            }
            if (typeface != null) {
                value.setTypeface(typeface);
            }
        }
        // The color filter's mode comes from bits 59-63, and its color int is read only when that
        // index falls inside the 18-entry table.
        if (((flags >> 58) & 0x1) == 1) {
            int filterModeIndex = (int) ((flags >> 59) & 0x1f);        //up to 32  mcolorfilter
            if (filterModeIndex >= 0 && filterModeIndex < porterDuffModes.length) {
                PorterDuff.Mode filterMode = porterDuffModes[filterModeIndex];
                int color = readInt();
                value.setColorFilter(new PorterDuffColorFilter(color, filterMode));
            }
        }

        return value;
    }

    /**
     * Reads a null flag and, if clear, a modified-UTF-8 string with a 2-byte length prefix, so at
     * most 65,535 encoded bytes; in service mode the text then goes through decodeBase64Text.
     */
    public String readOptionalString() throws IOException {
        String value = null;
        boolean isNull = readBoolean();
        if (!isNull) {
            value = readUTF();
            if (NuboParams.withService) {
                value = decodeBase64Text(value);
            }
        }
        return value;
    }

    /**
     * Reads an int length and that many bytes. A length of 0 gives an empty array; if allocation
     * runs out of memory the stack trace is printed and null is returned with the bytes left
     * unread.
     */
    public byte[] readByteArray() throws IOException {
        byte[] value = null;
        int len = readInt();
        try {
            value = new byte[len];
            if (len > 0) {
                readFully(value, 0, len);
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Reads an int count, then that many 4-byte big-endian floats.
     */
    public float[] readFloats() throws IOException {
        int len = readInt();
        float[] floats = new float[len];
        for (int i = 0; i < len; ++i) {
            floats[i] = readFloat();
        }
        return floats;
    }

    /**
     * Reads an int count, then that many 4-byte big-endian ints.
     */
    public int[] readInts() throws IOException {
        int len = readInt();
        int[] ints = new int[len];
        for (int i = 0; i < len; ++i) {
            ints[i] = readInt();
        }
        return ints;
    }

    /**
     * Reads a null flag and, if clear, a mask byte whose bits 0-6 say which matrix entries follow:
     * bits 0-5 for values 0-5 (scale, skew and translate) and bit 6 for value 8. A mask of 0 gives
     * the identity matrix.
     */
    public Matrix readMatrix() throws IOException {
        Matrix value = null;
        boolean isNull = readBoolean();
        if (!isNull) {

            value = new Matrix();
            byte mask = readByte();
            if (mask != 0) {
                float[] values = new float[9];
                for (int i = 0; i < 7; i++) {
                    if (((mask >> i) & 1) == 1) {
                        float entry = readFloat();
                        if (i != 6)
                            values[i] = entry;
                        else {
                            values[8] = entry;
                        }
                    } else {
                        // Absent entries default to the identity: values 0 and 4 and value 8
                        // become 1 and the rest 0, while perspective values 6 and 7 are always 0.
                        // Example: mask 0b0000101 reads values 0 and 2, then sets values 4 and 8
                        // to 1.
                        if (i == 0 || i == 4) {
                            values[i] = 1.0f;
                        } else if (i == 6)
                            values[8] = 1.0f;
                    }
                }
                value.setValues(values);
            }
        }
        return value;
    }

    /**
     * Reads a null flag and, if clear, left, top, right and bottom as ints.
     */
    public Rect readRect() throws IOException {
        Rect value = null;
        boolean isNull = readBoolean();
        if (!isNull) {
            value = new Rect();
            value.left = readInt();
            value.top = readInt();
            value.right = readInt();
            value.bottom = readInt();
        }
        return value;
    }

    /**
     * Reads a null flag and, if clear, left, top, right and bottom as floats.
     */
    public RectF readRectF() throws IOException {
        RectF value = null;
        boolean isNull = readBoolean();
        if (!isNull) {
            value = new RectF();
            value.left = readFloat();
            value.top = readFloat();
            value.right = readFloat();
            value.bottom = readFloat();
        }
        return value;
    }

    /**
     * Pixel memory as row stride times height, e.g. 4,320 × 1,920 = 8,294,400 for a
     * 1080-pixel-wide ARGB_8888 bitmap; null counts as 0.
     */
    public static int getBitmapBytes(Bitmap bitmap) {
        if (bitmap != null) {
            int rowBytes = bitmap.getRowBytes();
            int bitmapheight = bitmap.getHeight();
            return rowBytes * bitmapheight;
        }
        return 0;
    }

    /**
     * Text starting with "#B64#" has the prefix removed, is URL-decoded and then Base64-decoded
     * into a String with the platform default charset; any other text is returned as is.
     */
    public String decodeBase64Text(String beforeDecode) {
        String afterDecode = beforeDecode;

        if (beforeDecode.startsWith("#B64#")) {
            beforeDecode = beforeDecode.substring(5);
            try {
                beforeDecode = URLDecoder.decode(beforeDecode, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            afterDecode = new String(Base64.decode(beforeDecode, Base64.DEFAULT));
        }
        return afterDecode;
    }

    /**
     * Reads exactly len bytes into streamBuffer and decodes them with decodeOptions. The bytes are
     * consumed whether or not decoding succeeds, and streamBuffer keeps them for the caller.
     * Running out of memory clears memoryCache and returns null.
     */
    public final Bitmap decodeBitmap(int len) throws IOException {
        Bitmap value = null;
        try {
            // The buffer only grows: a 300,000-byte image after a 100,000-byte one reallocates,
            // while a later 50,000-byte image reuses the larger array.
            if (len > bufferCapacity) {
                bufferCapacity = len;
                streamBuffer = new byte[len];
            }
            readFully(streamBuffer, 0, len);

            value = BitmapFactory.decodeByteArray(streamBuffer, 0, len, decodeOptions);

        } catch (OutOfMemoryError e) {
            //release cached bitmaps to reduce memory footprint
            releaseLargeMemory();
            Log.e("nubo.VWEInputStream", "readFullBitmap(color). e=", e);
            value = null;
        }
        return value;
    }

    /**
     * Maps a tile mode ordinal to its constant by comparison; any other value returns null.
     */
    public final Shader.TileMode toTileMode(int mode) {
        Shader.TileMode value = null;

        if (mode == Shader.TileMode.CLAMP.ordinal()) {
            value = Shader.TileMode.CLAMP;
        } else if (mode == Shader.TileMode.MIRROR.ordinal()) {
            value = Shader.TileMode.MIRROR;
        } else if (mode == Shader.TileMode.REPEAT.ordinal()) {
            value = Shader.TileMode.REPEAT;
        }

        return value;
    }

    /**
     * Reuses the buffer, reset to position 0 by clear, only when its capacity equals length
     * exactly; any other size gets a new direct buffer, so copyPixelsToBuffer always writes from
     * the start.
     */
    public final ByteBuffer ensureBuffer(ByteBuffer byteBuffer, int length) {
        if (byteBuffer == null || byteBuffer.capacity() != length) {
            byteBuffer = ByteBuffer.allocateDirect(length);
        } else {
            byteBuffer.clear();
        }
        return byteBuffer;
    }

    /**
     * Codes 1, 3, 4 and 5 map to ALPHA_8, RGB_565, ARGB_4444 and ARGB_8888; other codes are logged
     * and give null.
     */
    public final Bitmap.Config toBitmapConfig(final byte config) {
        Bitmap.Config value = null;
        switch (config) {
            case 1:
                value = Bitmap.Config.ALPHA_8;
                break;
            case 3:
                value = Bitmap.Config.RGB_565;
                break;
            case 4:
                value = Bitmap.Config.ARGB_4444;
                break;
            case 5:
                value = Bitmap.Config.ARGB_8888;
                break;
            default:
                Log.e("nubo.VWEInputStream", "ordinalToBitmapConfig. Undefined bitmap config. " + "config: " + config);
                break;
        }

        return value;
    }

    /**
     * Called after an OutOfMemoryError: logs heap use in MiB and as fractions of the maximum heap,
     * then empties memoryCache, the only memory it frees.
     */
    public final void releaseLargeMemory() {

        Runtime rt = Runtime.getRuntime();
        float allocatedMemory = rt.totalMemory() / 1048576f;
        float freeMemory = rt.freeMemory() / 1048576f;
        float maxMemory = rt.maxMemory() / 1048576f;
        // Example: 200 MiB allocated, 50 MiB free and a 512 MiB maximum give about 0.39 allocated
        // and 0.098 free.
        float percentAllocated = allocatedMemory * 1f / maxMemory;
        float percentFree = freeMemory * 1f / maxMemory;

        Log.d("nubo.VWEInputStream", "releaseLargebitmapsMem. percentAllocated: " + percentAllocated + ", percentFree: " + percentFree + ", allocatedMemory: " + allocatedMemory + ", freeMemory: " + freeMemory);

        //clean up the entire cache
        if (memoryCache != null)
            memoryCache.clear();
    }
}
