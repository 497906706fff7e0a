/*
 * Computes the figures that other code uses to size layouts and caches, once per process. A lazily
 * created singleton reads the heap limit and compares the display's full size with the size left
 * to the app to find a bottom navigation bar. It adds the status bar height from the system
 * dimension resource and derives the bytes of one full-screen 32-bit bitmap. The values are public
 * fields fixed at construction, so a later rotation or display change does not update them.
 */
package app.client.handlers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.taldalio.util.Log;

/**
 * Screen and memory figures of this device, measured once per process: the pixels the system
 * bars take (WallpaperManager, PopupContentView) and the budget for the bitmap caches
 * (VWEInputStream).
 */
public class DeviceInfo {
    private static final String TAG = "nubo.DeviceInfo";

    private static DeviceInfo instance = null;

    /** Vertical pixels taken by the status bar and the navigation bar. */
    public int reserved;
    /** Heap limit of this process in bytes (Runtime.maxMemory). */
    public long maxMemory;
    /** Bytes of one full-screen ARGB_8888 bitmap (real width x real height x 4). */
    public int screenBytes;

    /**
     * Synchronized so that concurrent first callers build a single instance; every later call
     * returns that first instance whatever context it passes.
     */
    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            instance = new DeviceInfo(appContext);
        }
        return instance;
    }

    private DeviceInfo(Context context) {
        maxMemory = Runtime.getRuntime().maxMemory();

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The whole display, system bars included, and the part left to the application.
        Point realSize = new Point(metrics.widthPixels, metrics.heightPixels);
        // Both sizes start from DisplayMetrics so they hold a usable value when no WindowManager
        // is returned, and then navigationBar works out to 0.
        Point appSize = new Point(metrics.widthPixels, metrics.heightPixels);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            display.getRealSize(realSize);
            display.getSize(appSize);
        }

        int statusBar = 0;
        int statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarId > 0) {
            statusBar = resources.getDimensionPixelSize(statusBarId);
        }
        // The application area lacks the navigation bar when the bar sits at the bottom.
        int navigationBar = Math.max(0, realSize.y - appSize.y);
        reserved = statusBar + navigationBar;

        // At least one pixel, so the cache sizes derived from it never divide by zero.
        long bytes = 4L * Math.max(1, realSize.x) * Math.max(1, realSize.y);
        // For example, 1080x2400 gives 4 x 1080 x 2400 = 10,368,000 bytes; the product is taken in
        // long and capped at Integer.MAX_VALUE so a very large display cannot overflow the int.
        screenBytes = (int) Math.min(Integer.MAX_VALUE, bytes);

        Log.i(TAG, "screen " + realSize.x + "x" + realSize.y + ", reserved " + reserved
                + "px, maxMemory " + maxMemory + ", screenBytes " + screenBytes);
    }
}
