/*
 * Holds a float array under a key; release counts four bytes per element, so 100 floats report 400
 * bytes.
 */
package app.cache.item;

public class FloatArrayCacheItem extends CacheItem {

    public float[] floats;

    public FloatArrayCacheItem(long id, float[] data) {
        super(ItemType.FLOATARRAY);
        key = id;
        floats = data;
    }

    @Override
    public int release(){
        int bytes = floats.length * (Float.SIZE / 8);
        floats = null;
        return bytes;
    }

    @Override
    public Object getData(){
        return floats;
    }
}
