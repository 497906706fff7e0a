package app.stream;

import android.graphics.Typeface;

/**
 * Typeface paired with a style; the empty constructor leaves typeface null and style 0.
 */
public class TypefaceEntry {
	
	public Typeface typeface;
	public int style;

	public TypefaceEntry(Typeface atypeface, int astyle) {
		this.typeface = atypeface;
		this.style = astyle;
	}
	
	public TypefaceEntry() {		
	}
}
