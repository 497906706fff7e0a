/*
 * Picks, caches and sizes the wallpaper bitmap for the client. The static type, resource and name
 * hold the current choice, and saveWallpaper also writes them to the "wallpaper" preferences. A
 * download task can fetch an image from the management URL and keep a PNG copy under
 * cacheDir/wallpapers. It then records the choice as type -1, resource -1 and the image name.
 * getCachedBitmap compares its snapshot of that choice and the screen size and rebuilds through
 * generateBitmap on any change. generateBitmap either decodes the downloaded file or takes an
 * entry from the resource arrays, and fitToScreen crops the result to the display.
 */
package app.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.client.handlers.DeviceInfo;
import app.session.NuboParams;

import com.taldalio.api.ClientApp;
import com.taldalio.login.R;
import com.taldalio.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WallpaperManager {

    /**
     * Set lazily by getInstance; it keeps the first caller's context.
     */
    public static WallpaperManager instance;

    public final Context context;

    /**
     * Size last passed to generateBitmap; getCachedBitmap rebuilds when a request differs.
     */
    public int screenWidth, screenHeight;
    /**
     * Snapshot of the static choice at the time the cache was built; a mismatch with the statics
     * means the choice changed.
     */
    public int currentType = WallpaperManager.wallpaperType;
    public int currentResource = WallpaperManager.wallpaperResource;
    public String currentName = WallpaperManager.wallpaperName;
    public WeakReference<Bitmap> cachedBitmap;
    /**
     * Type -1 with resource -1 means a downloaded wallpaper named by wallpaperName. Otherwise type
     * 1 picks the graphic array and other types the solid array.
     */
    public static int wallpaperType = 1, wallpaperResource;
    public static String wallpaperName = "";
    /**
     * Last decoded downloaded wallpaper, returned by generateBitmap for type -1.
     */
    public static Bitmap wallpaperBitmap;

    public WallpaperManager(Context context) {
        this.context = context;
    }

    /**
     * Download wallpaper on another thread
     */
    public class DownloadWallpaperTask extends AsyncTask<String, Integer, Long> {
        @Override
        public Long doInBackground(String... urls) {
        	// Set before the try, so onPostExecute records the name even when the download fails.
        	wallpaperName = urls[0];
            try {
				// Keeps the text after the last '/': "a/b/c.png" gives "c.png". With no slash,
				// lastIndexOf gives -1, so the whole string is kept.
				String fileName = urls[0].substring(urls[0].lastIndexOf("/") + 1);
	        	String mgmtPath = NuboParams.getInstance().getMgmtUrl() + wallpaperName;
	    		Log.d(TAG, "DownloadExternalWallpaperTask. url: " + mgmtPath);

	            Bitmap downloaded = null;
            	// Same folder that generateBitmap reads for type -1.
            	File saveDirectory = new File(context.getCacheDir() + "/wallpapers");
            	if (!saveDirectory.exists()) {
            		Log.d(TAG, saveDirectory.mkdirs() ? "getBitmapFromClient. creating wallpapers folder succedded" :
            			"getBitmapFromClient. creating wallpapers folder failed");
            	}
            	final File saveFile = new File(saveDirectory, fileName);
            	
            	// An existing copy skips the network, and generateBitmap decodes it later.
            	if (!saveFile.exists()) {
		            final URL url = new URL(mgmtPath);
					final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		            try {
		                // Timeouts are 3 s to connect and 6 s to read. Any status but 200 leaves
		                // downloaded null.
		                urlConnection.setConnectTimeout(3000);
		                urlConnection.setReadTimeout(6000);
		                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
	                		InputStream input = new BufferedInputStream(urlConnection.getInputStream());
	                		try {
	                			downloaded = BitmapFactory.decodeStream(input);
	                		} catch (OutOfMemoryError e) {
	                			e.printStackTrace();
	                		}
	                	}
		            } finally {
		                urlConnection.disconnect();
		            }
                	if (downloaded != null) {
        				FileOutputStream output = new FileOutputStream(saveFile);
        				try {
        					// PNG is lossless, so the quality value has no effect on the stored
        					// file.
        					downloaded.compress(Bitmap.CompressFormat.PNG, 100, output);
    						output.flush();
        				} finally {
        					output.close();
        				}
                    	// The scaled image becomes the shared wallpaperBitmap that generateBitmap
                    	// returns.
                    	wallpaperBitmap = scaleToScreen(downloaded);
                	} else {
                		// Reached when no image was decoded; a missing file is logged and input
                		// stays null.
                		FileInputStream input = null;
                		try {
							input = new FileInputStream(saveFile);
						} catch (FileNotFoundException e) {
							Log.e(ERROR, "getBitmapFromClient. FileNotFoundException. " + e.getMessage());
						}
	                	try {
	                		Bitmap bitmap = BitmapFactory.decodeStream(input);
	                		wallpaperBitmap = scaleToScreen(bitmap);
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
                	}
            	}
            } catch (MalformedURLException e) {
            	Log.e(ERROR, "MalformedURLException", e);
            } catch (FileNotFoundException e) {
            	Log.e(ERROR, "FileNotFoundException", e);
            } catch (IOException e) {
            	Log.e(ERROR, "IOException", e);
            }
            // The result is always 0 and onPostExecute does not use it.
            return 0L;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {}

        @Override
        public void onPostExecute(Long result) {
        	Log.i(INFO, "DownloadExternalWallpaperTask.onPostExecute");
        	// Runs on the main thread after the download; type -1 and resource -1 are the pair
        	// generateBitmap tests to load the file.
        	saveWallpaper(context, -1, -1, wallpaperName);
        }
    }
    
    public static WallpaperManager getInstance(Context context) {
        if (instance == null) {
            instance = new WallpaperManager(context);
        }
        return instance;
    }
    
    /**
     * commit writes the preferences synchronously before the statics change. The instance snapshot
     * fields are left as they are, so the next getCachedBitmap sees a mismatch and rebuilds.
     */
    public static void saveWallpaper(Context context, int wallpaperType, int wallpaperResource, String wallpaperName) {
    	SharedPreferences sp = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE);
        sp.edit()
            .putInt("type", wallpaperType)
            .putInt("resource", wallpaperResource)
            .putString("resource_name", wallpaperName)
        .commit();
    	WallpaperManager.wallpaperType = wallpaperType;
    	WallpaperManager.wallpaperResource = wallpaperResource;
    	WallpaperManager.wallpaperName = wallpaperName;
    }

    /**
     * Fit bitmap to screen prevents cropping of image by
     * scaling up or down to match height and width of 
     * device.
     */
    public final Bitmap scaleToScreen(Bitmap bitmap){
    	
    	if(bitmap == null){
    		return null;
    	}

	    // getRealSize includes the system bars, unlike the usable window size.
	    final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    final Display display = wm.getDefaultDisplay();
	    
	    // includes window decorations (statusbar bar/menu bar)
	    Point realSize = new Point();
	    display.getRealSize(realSize);
	    
    	DeviceInfo deviceInfo = DeviceInfo.getInstance(context);	
	    // Available area screen:
	    int[] screenSize = new int[]{ realSize.x, realSize.y - deviceInfo.reserved };
    	
	    
	    // The target is a square whose side is the longer screen edge. With a 1080x1920 display
	    // and 100 reserved, the size is {1080, 1820}, so the result is 1820x1820. Either
	    // orientation is then covered.
	    int desiredHeight = Math.max(screenSize[0],screenSize[1]);
		int desiredWidth = desiredHeight;
	    
	    try {
			bitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// Out of memory returns null, and callers treat that as no image.
			bitmap = null;
		}
	    
	    return bitmap;
    }
    
    /**
     * Returns the wallpaper cropped to the screen size.
     * 
     * @param metrics The screen dimensions
     */
    public Bitmap fitToScreen(DisplayMetrics metrics) {

        // Cropping keeps the top-left corner: a 1820x1820 bitmap on a 1080x1920 screen becomes
        // 1080x1820.
        Bitmap bitmap = getCachedBitmap(metrics.widthPixels, metrics.heightPixels);
        int retries = 2;
        while (bitmap != null && retries > 0) {
            try {

                bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        Math.min(bitmap.getWidth() , metrics.widthPixels),
                        Math.min(bitmap.getHeight(), metrics.heightPixels));

                
                // -1 marks success. Two OutOfMemoryErrors leave 0, which returns null, as
                // does a null bitmap, which skips the loop.
                retries = -1;

            } catch (OutOfMemoryError e) {
                --retries;
                // Asks for a collection before the second attempt.
                System.gc();
            }
        }
        return retries == 0 ? null : bitmap;
    }

    public Bitmap getCachedBitmap(int width, int height) {
        // A weak reference lets the collector reclaim the bitmap. It is rebuilt when cleared or
        // recycled, or when type, resource, name or size changed.
        if (cachedBitmap == null) {
            cachedBitmap = new WeakReference<Bitmap>(generateBitmap(width, height));
        } else if (currentType != wallpaperType || currentResource != wallpaperResource
                            || !currentName.equals(wallpaperName) || screenWidth != width || screenHeight != height) {

            currentName = wallpaperName;
            currentType = wallpaperType;
            currentResource = wallpaperResource;

            // The old bitmap is recycled before the new one is built, to free its pixels first.
            if (cachedBitmap != null && cachedBitmap.get() != null) {
                cachedBitmap.get().recycle();
                cachedBitmap = null;
            }
            cachedBitmap = new WeakReference<Bitmap>(generateBitmap(width, height));
        }

        Bitmap bitmap = cachedBitmap.get();
        
        // Check if bitmap was recycled
        if (bitmap == null || bitmap.isRecycled()) {
            // Can still be null when generateBitmap produces nothing.
            cachedBitmap = new WeakReference<Bitmap>(generateBitmap(width, height));
            bitmap = cachedBitmap.get();
        }
        return bitmap;
    }

	/**
	 * Both log tags share the same text.
	 */
	private static final String ERROR = "nubo.Debugger";
	private static final String INFO = "nubo.Debugger";
	private static final String TAG = "WallpaperManager";

    @SuppressWarnings("deprecation")
	public final Bitmap generateBitmap(final int width, final int height) {

        // Recorded before any decoding so the cache compares against this request even if decoding
        // fails.
        screenWidth = width;
        screenHeight = height;

        Bitmap bmp = null;
        
        Log.e(TAG,"generateBitmap. width: "+width+", height: "+height);
        
        // Only the pair written by the download task, with a non-empty name, selects the cached
        // file.
        if(wallpaperResource == -1 && wallpaperType == -1 && !wallpaperName.isEmpty()) {
        	
        	File saveDirectory = new File(context.getCacheDir() + "/wallpapers");

        	if (saveDirectory.exists()) {
    			String fileName = wallpaperName.substring(wallpaperName.lastIndexOf("/") + 1);
        		final File file = new File(saveDirectory, fileName);
        		if(file.exists()) {
        			FileInputStream fis = null;
            		try {
            			fis = new FileInputStream(file);
            		} catch (FileNotFoundException e) {
            			Log.e(ERROR, "getExternalWallpaper. FileNotFoundException. " + e.getMessage());
            		}
                	try {
                		if (fis != null) {
                			Bitmap bitmap = BitmapFactory.decodeStream(fis);
                    		wallpaperBitmap = scaleToScreen(bitmap);
                		}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
        		}
        	}
        	// The shared bitmap may come from this decode or from an earlier download.
        	if(wallpaperBitmap != null) {
        		return wallpaperBitmap;
        	} else {
        		// Without a usable image the choice falls back to type 1, resource 0, both in
        		// memory and in preferences, so later calls use the first graphic wallpaper.
        		wallpaperName = "";
        		currentName = "";
        		wallpaperType = 1;
        		currentType = 1;
        		wallpaperResource = 0;
        		currentResource = 0;
        		saveWallpaper(context, 1, 0, "");
        	}
        }

        int resourceId = -1;
        // Uses the snapshot currentType, not the static, which getCachedBitmap has already brought
        // up to date before rebuilding.
        final TypedArray imgs =
                context.getResources().obtainTypedArray(NuboParams.getInstance().hideNuboApp
                                                            ? R.array.wallpapers_graphic_hide_nubo_app
                                                            : currentType == 1
                                                                ? R.array.wallpapers_graphic
                                                                : R.array.wallpapers_solid);
        // An index outside the array gives -1: with currentResource -1 and a 5-entry array the
        // check fails.
        resourceId = currentResource >= 0 && currentResource < imgs.length() ? imgs.getResourceId(currentResource, -1) : -1;

        final int[] size = {width, height};
        if (!NuboParams.getInstance().hideNuboApp) {

            if (resourceId == -1) {
                // Falls back to the array's first entry.
                resourceId = imgs.getResourceId(0, -1);
            }

            System.gc();
            // Each OutOfMemoryError uses one of two attempts; any other error ends them. System.gc
            // first asks the collector to free memory.
            int retries = 2;
            // Any OutOfMemoryError uses up one of the two attempts. Other exceptions are logged
            // and stop the loop, leaving bmp null for the fallback.
            while (retries > 0) {
                try {
                    bmp = decodeDrawable(size, resourceId);
                    break;
                } catch (OutOfMemoryError e) {
                    --retries;
                } catch (Exception e) {
                    Log.e(TAG, "decodeResource error: ", e);
                    break;
                }
            }
            /*
             * If it didn't work, fallback to decodeResource with a smaller
             * pixel format.
             */
            if (bmp == null) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 stores 2 bytes per pixel instead of 4, roughly halving memory. If
                    // that also runs out, the typed array is released and null is returned.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmp = BitmapFactory.decodeResource(context.getResources(),
                            resourceId, options);
                } catch (OutOfMemoryError e) {
                    imgs.recycle();
                    return null;
                }
            }

            // Scale or crop only when the bitmap does not match the requested size. A null bitmap
            // (the fallback decoded nothing) is returned as it is.
            if (bmp != null && (size[0] != bmp.getWidth() || size[1] != bmp.getHeight())) {
                // Both sides above 500 pixels are scaled; a smaller side leads to cropping
                // instead.
                int scaleThreshold = 500;
                if (size[0] > scaleThreshold && size[1] > scaleThreshold) {
                    try {
                        Matrix mtx = new Matrix();
                        float scaleY = (float)size[1] / bmp.getHeight();
                        float scaleX = (float)size[0] / bmp.getWidth();
                        // The larger factor makes the image cover both sides. A 720x1280 image for
                        // 1080x1920 gives 1.5 on both, so 1080x1920. A 1000x1000 image gives
                        // max(1.08, 1.92), so 1920x1920, which fitToScreen later crops.
                        float scale = Math.max(scaleX, scaleY);
                        
                        Log.d(TAG,"getScaledBitmap. " +
                        		"scaleY: " + scaleY + ", " + 
                        		"scaleX: " + scaleX + ", " +
                        		"b.getHeight(): " + bmp.getHeight() + ", " +
								"b.getWidth(): " + bmp.getWidth() + ", " +
								"size[1]: " + size[1] + ", " +
								"size[0]: " + size[0]);
                        
                        if (ClientApp.isTablet) {
                        	// Tablets always scale by 2, whatever the computed factor.
                        	scale = 2f;
                            mtx.setScale(scale, scale);
                            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
                        } else if (scale > 1f) {
                            mtx.setScale(scale, scale);
                            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
                            Log.d(TAG,"getScaledBitmap result: " +
                            		"b.getHeight(): " + bmp.getHeight() + ", " +
    								"b.getWidth(): " + bmp.getWidth());
                        } else {
                        	Log.d(TAG,"getScaledBitmap clone existing bitmap");
                        	// When no upscaling is needed, the size is kept and an immutable copy
                        	// is made.
                        	bmp = bmp.copy(bmp.getConfig(), false);
                        }
                    } catch (OutOfMemoryError e) { /* Nothing to do */ }
                } else {
                	// Phones keep the full width and cut the height to at most the requested
                	// height; tablets keep the decoded image.
                	if (!ClientApp.isTablet) {
                		try {
                            int sourceHeight = size[1] > bmp.getHeight() ? bmp.getHeight() : size[1];
                            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), sourceHeight);
                        } catch (OutOfMemoryError e) {
        					// Out of memory retries the crop with the width limited too.
        					int sourceWidth = size[0] > bmp.getWidth() ? bmp.getWidth() : size[0];
                        	int sourceHeight = size[1] > bmp.getHeight() ? bmp.getHeight() : size[1];
                        	bmp = Bitmap.createBitmap(bmp, 0, 0, sourceWidth, sourceHeight);
                        }
                	}
                }
            }
        } else {
            // With hideNuboApp, no resource is used: a new width x height ARGB_8888 bitmap with
            // nothing drawn on it.
            bmp = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        }

        // A TypedArray must be recycled after use; the early null return above also recycles it.
        imgs.recycle();

        return bmp;

    }

    public final Bitmap decodeDrawable(int[] size, int drawableId) {
        final Drawable drawable = context.getResources().getDrawable(drawableId);
        if(drawable == null) {
            Log.e(TAG, "Unable to get drawable from resurce id: " + drawableId);
            return null;
        }
        // A copy of a BitmapDrawable's bitmap is returned at its decoded size, ignoring size: the
        // drawable's own bitmap is shared with every drawable of that resource, and the cache
        // recycles what it replaces. Other drawables are drawn into a new size[0] x size[1] bitmap.
        if(drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable)drawable;
            if (bd!= null && bd.getBitmap() != null) return bd.getBitmap().copy(bd.getBitmap().getConfig(), false);
        }
        // Non-bitmap drawables are stretched to the full requested size, because the bounds match
        // the canvas.
        Bitmap bm = Bitmap.createBitmap(
                size[0], size[1], Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bm;
    }
}
