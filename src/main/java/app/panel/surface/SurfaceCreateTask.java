/*
 * Builds a RemoteSurfaceView for one remote window and adds it to the layout, with all the inputs
 * fixed at construction. run adds the view at the given size and margins, records it in the
 * supplied map under key, and re-attaches it to a render thread that earlier held that window.
 * When it finishes, it calls notifyAll on itself, so a thread waiting on the task resumes once the
 * view is in the layout.
 */
package app.panel.surface;

import android.widget.RelativeLayout;

import app.panel.DialogPanel;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import java.util.HashMap;

public class SurfaceCreateTask
implements Runnable {
    public final SurfaceManager manager;
    public final NuboClientActivity activity;
    public final int processId;
    public final long key;
    public final int width;
    public final int height;
    public final int marginLeft;
    public final int marginTop;
    public final boolean isTop;
    public final int surfaceType;
    public final RelativeLayout layout;
    /**
     * Map that receives the new view under key.
     */
    public final HashMap surfaces;
    /**
     * Thread that earlier held this window; null when there is none and no re-attach is tried.
     */
    public final Integer threadId;
    public final int visibility;

    public SurfaceCreateTask(SurfaceManager surfaceManager, NuboClientActivity activity, int processId, long key, int width, int height, int marginLeft, int marginTop, boolean isTop, int surfaceType, RelativeLayout layout, HashMap surfaces, int visibility, Integer threadId) {
        this.manager = surfaceManager;
        this.activity = activity;
        this.processId = processId;
        this.key = key;
        this.width = width;
        this.height = height;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.isTop = isTop;
        this.surfaceType = surfaceType;
        this.layout = layout;
        this.surfaces = surfaces;
        this.visibility = visibility;
        this.threadId = threadId;
    }

    @Override
    public void run() {
        RemoteSurfaceView view = new RemoteSurfaceView(this.activity, this.processId, this.key);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.width, this.height);
        // The top margin is shifted down by the status bar height: marginTop 40 with a 24-pixel
        // status bar gives 64.
        params.setMargins(this.marginLeft, this.marginTop + DialogPanel.statusBarHeight, 0, 0);
        Log.d("rdesk.SurfaceManager", "createNewSurface. isTop: " + this.isTop + ", surfaceType: " + this.surfaceType);
        // Adding at the end puts the view over its siblings; index 0 puts it behind them.
        if (this.isTop) {
            this.layout.addView(view, params);
        } else {
            this.layout.addView(view, 0, params);
        }
        this.surfaces.put(this.key, view);
        view.setVisibility(this.visibility);
        view.setZOrderOnTop(false);
        if (this.threadId != null && !view.attached) {
            Log.e("rdesk.SurfaceManager", "Found previous thread. Try to re-attach!");
            int threadId = this.threadId;
            // A ready surface is attached right away; otherwise the attach is queued and
            // surfaceChanged runs it once the surface exists.
            if (view.surfaceReady) {
                this.manager.attachSurface(view, threadId, false);
                NuboClientActivity.attachSurfaceToThread(view, this.processId, threadId);
            } else {
                this.manager.attachSurface(view, threadId, true);
            }
        }
        synchronized (this) {
            this.notifyAll();
        }
    }
}
