/*
 * Base for cache entries: each has a numeric key and a type tag, reports the bytes it freed from
 * release, and returns its payload from getData.
 */
package app.cache.item;

public abstract class CacheItem {
    public enum ItemType
    {
        BITMAP,
        NINE_PATCH,
        NINE_PATCH_CHUNK,
        BYTEARRAY,
        UNDEFINED,
        STRING,
        PATH,
        FLOATARRAY
    }

    public CacheItem(ItemType type) {
        this.type = type;
    }

    public long key;
    public ItemType type = ItemType.UNDEFINED;

    abstract public int release();
    abstract public Object getData();
}
