/*
 * Keeps cache items in insertion order in a list, plus an index by key; evict frees the oldest
 * items first, and clear frees all of them and adds up the bytes each release reports.
 */
package app.cache.item;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.LinkedList;

public class ItemStore {
    public LinkedList<CacheItem> items;
    public HashMap<Long, CacheItem> itemsByKey;

    public int processId;
    public Bitmap pendingBitmap = null;

    public ItemStore(int id)
    {
        items = new LinkedList<CacheItem>();
        itemsByKey = new HashMap<>();
        processId = id;
    }

    public void add(CacheItem item){
        // A duplicate key replaces the indexed entry but still appends the new item to the list;
        // evicting the older one leaves the newer one indexed.
        itemsByKey.put(item.key, item);
        items.add(item);
    }

    public int clear(boolean runGc)
    {
        int totalFreed = 0;
        for (CacheItem cacheItem : items)
        {
            // Every listed item is released, including older duplicates that are no longer
            // indexed, so their bytes are counted too.
            totalFreed += cacheItem.release();
        }

        items.clear();
        itemsByKey.clear();

        if (runGc){
            System.gc();
        }

        return totalFreed;
    }

    public CacheItem get(long key){
        return itemsByKey.get(key);
    }

    public void evict(int count)
    {
        // Stops early once the list is empty, so a count larger than the store frees everything,
        // and zero or a negative count does nothing.
        for (int i = 0; i < count; ++i)
        {
            if (items.isEmpty()){
                break;
            }

            // Takes the head of the list, which holds the oldest item.
            CacheItem item = items.remove();
            if (itemsByKey.get(item.key) == item)
                itemsByKey.remove(item.key);
            item.release();
        }
    }
}
