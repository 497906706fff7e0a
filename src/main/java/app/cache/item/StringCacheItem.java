/*
 * Holds a string under a key; release counts two bytes per char, so "abc" reports 6, and a second
 * release reports 0.
 */
package app.cache.item;

public class StringCacheItem extends CacheItem {
    public String text;
    public StringCacheItem(long id, String aText) {
        super(ItemType.STRING);
        key = id;
        text = aText;
    }

    @Override
    public int release(){
        int bytes = 0;
        if (text != null){
            bytes = text.length() * (Character.SIZE) / 8;
            text = null;
        }

        return bytes;
    }

    @Override
    public Object getData(){
        return text;
    }
}
