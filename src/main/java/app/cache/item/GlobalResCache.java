/*
 * LRU cache of bitmaps keyed by file name and bounded by memory; put and get are synchronized, and
 * either one rebuilds the cache when the field is null.
 */
package app.cache.item;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.collection.LruCache;

import com.taldalio.util.Log;

public class GlobalResCache {
    public static GlobalResCache instance = null;
    public LruCache<String, Bitmap> cache;
    /**
     * A 10 MiB budget that sizeOf measures, so entries are charged by their pixel bytes rather
     * than counted.
     */
    private static final int MAX_SIZE = 10 * 1024 * 1024;

    public GlobalResCache(){
        createCache();
    }

    public synchronized void put(String fileName, Bitmap bitmap){
        if (null == bitmap || TextUtils.isEmpty(fileName)) {
            Log.e("vdesk.GlobalResCache", "get. Illegal input. fileName: "+fileName+", bitmap: "+bitmap);
            return;
        }

        if (null == cache){
            createCache();
        }

        cache.put(fileName, bitmap);
    }

    public final void createCache(){
        cache = new LruCache<String, Bitmap>(MAX_SIZE){

            @Override
            public int sizeOf(String key, Bitmap value) {
                int bytes = 0;
                if (null != value){
                    // Row stride times height: 400 bytes per row over 300 rows charges 120000
                    // bytes.
                    bytes = value.getRowBytes() * value.getHeight();
                }

                return bytes;
            }
        };
    }

    public synchronized Bitmap get(String fileName){
        if (TextUtils.isEmpty(fileName)){
            Log.e("vdesk.GlobalResCache", "get. Illegal fileName: "+fileName);
            return null;
        }

        if (null != cache){
            return cache.get(fileName);
        }

        // A rebuilt cache is empty, so there is nothing to find and null is returned.
        createCache();
        return null;
    }
}
