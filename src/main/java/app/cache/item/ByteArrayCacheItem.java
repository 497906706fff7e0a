/*
 * Keeps encoded image bytes and decodes a new Bitmap on each getData call, using options built
 * once in the constructor; release only drops the array and reports its length.
 */
package app.cache.item;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.taldalio.util.Log;

import java.io.ByteArrayInputStream;

public class ByteArrayCacheItem extends CacheItem {

    public byte[] bytes;
    public BitmapFactory.Options options;
    public int density;


    public ByteArrayCacheItem(long id, byte[] aData, Bitmap.Config aConfig, int aDensity) {
        super(ItemType.BYTEARRAY);

        key = id;
        bytes = aData;

        // Mutable output and, when given, a source density and preferred pixel config are set here
        // once, so every decode uses the same settings.
        options = new BitmapFactory.Options();
        options.inMutable = true;

        density = aDensity;
        if (density > 0){
            options.inDensity = density;
        }

        Log.v("vdesk.ByteArrayCacheItem", "ByteArrayCacheItem. mDensity: " + density);

        if (null != aConfig){
            options.inPreferredConfig = aConfig;
        }
    }

    @Override
    public int release(){
        int bytesCount = 0;
        if (null != bytes){
            bytesCount = bytes.length;
            bytes = null;
        }

        return bytesCount;
    }

    @Override
    public Object getData(){
        // Stays null when decoding fails or runs out of memory; the OutOfMemoryError is logged,
        // not rethrown.
        Bitmap bitmap = null;
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        try {
            bitmap = BitmapFactory.decodeStream(bis, null, options);
            if (null != bitmap && density > 0){
                bitmap.setDensity(density);
            }
        } catch(OutOfMemoryError error){
            Log.e("vdesk.ByteArrayCacheItem", "ByteArrayCacheItem::getCacheItem. OutOfMemoryError. error: ", error);
        }
        return bitmap;
    }
}
