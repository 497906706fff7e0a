package app.stream;

import android.graphics.Typeface;

/**
 * Typeface paired with its size in bytes; the empty constructor leaves typeface null and size 0.
 */
public class TypefaceEntry {
	
	public Typeface typeface;
	public int size;

	public TypefaceEntry(Typeface atypeface, int asize) {
		this.typeface = atypeface;
		this.size = asize;
	}
	
	public TypefaceEntry() {		
	}
}
