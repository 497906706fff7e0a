/*
 * Wraps a decoded Bitmap under a numeric key for a cache; release recycles it and reports its byte
 * size, and getData returns the bitmap until then.
 */
package app.cache.item;

import android.graphics.Bitmap;

import app.stream.VWEInputStream;

public class BitmapCacheItem extends CacheItem {
    public Bitmap bitmap;

    public BitmapCacheItem(long id, Bitmap aBitmap) {
        super(ItemType.BITMAP);
        bitmap = aBitmap;
        key = id;
    }

    @Override
    public int release(){
        int bytes = 0;
        if (null != bitmap){
            bytes = VWEInputStream.getBitmapBytes(bitmap);
            bitmap.recycle();
            bitmap = null;

            //Big bitmap were cleared. Call GC.
            if (bytes > (1024*1024)){
                System.gc();
            }
        }

        // This is zero when the bitmap was already released, so a second release frees nothing.
        return bytes;
    }

    @Override
    public Object getData(){
        return bitmap;
    }
}
