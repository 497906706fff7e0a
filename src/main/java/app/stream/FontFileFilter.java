/*
 * Accepts directory entries whose names end in .ttf in any letter case, ignoring the directory.
 */
package app.stream;

import java.io.File;
import java.io.FilenameFilter;

public class FontFileFilter implements FilenameFilter {
	
	public FontFileFilter(VWEInputStream vweInputStream) {
	}        

	@Override
	public boolean accept(File dir, String name) {
		return (name.toLowerCase().endsWith(".ttf"));
	}
	
}
