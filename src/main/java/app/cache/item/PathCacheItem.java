/*
 * Holds a Path with a size given by the caller; release drops the path and returns that stored
 * size as the amount freed.
 */
package app.cache.item;

import android.graphics.Path;

public class PathCacheItem extends CacheItem {

    public Path path;
    public int size;

    public PathCacheItem(long id, Path aPath, int aSize) {
        super(ItemType.PATH);
        key = id;
        path = aPath;
        size = aSize;
    }

    @Override
    public int release(){
        path = null;

        return size;
    }

    @Override
    public Object getData(){
        return path;
    }
}
