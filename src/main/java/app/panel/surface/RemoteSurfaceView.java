/*
 * Hosts one remote window's SurfaceView and keeps the remote side told of its surface lifecycle.
 * The view sits in SurfaceManager's per-process map under wndKey from surfaceCreated until it
 * leaves the window. Each holder callback sends command 34 with the process id, window key and an
 * event code. Attaching to a render thread waits for the surface: surfaceCreated re-attaches a
 * view that was attached before, and surfaceChanged runs any attach that
 * SurfaceManager.attachSurface deferred. surfaceDestroyed hands the view back to the activity to
 * detach.
 */
package app.panel.surface;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.canvas.CanvasStateManager;
import app.stream.OutStreamManager;
import app.common.text.util.TextBuilder;

import com.taldalio.api.ClientApp;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import java.util.HashMap;

public class RemoteSurfaceView
extends SurfaceView
implements SurfaceHolder.Callback {
    public NuboClientActivity activity;
    public final int processId;
    /**
     * Key of this view in SurfaceManager's maps and the window id sent in every command 34.
     */
    public final long wndKey;
    public SurfaceHolder holder = null;
    public boolean surfaceReady = false;
    /**
     * Attach deferred by SurfaceManager.attachSurface until the surface exists; surfaceChanged
     * runs it once.
     */
    public Runnable pendingAttach = null;
    public boolean attached = false;
    public int threadId = 0;
    public int handle = 0;
    public int surfaceWidth = 0;
    public int surfaceHeight = 0;
    /**
     * Canvas still locked on this surface; SurfaceManager.unlockAllCanvases posts it and clears
     * the field.
     */
    public CanvasStateManager lockedCanvas = null;
    public boolean hidden = false;

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            SurfaceManager surfaceManager = SurfaceManager.getInstance();
            // Removes the view from its process map and drops the map once it is empty, so
            // SurfaceManager holds no empty process entries.
            HashMap<Long, RemoteSurfaceView> windowSurfaces = surfaceManager.surfacesByProcess.get(this.processId);
            if (windowSurfaces != null) {
                windowSurfaces.remove(this.wndKey);
                if (windowSurfaces.size() == 0) {
                    surfaceManager.surfacesByProcess.remove(this.processId);
                }
            }
        } catch (NullPointerException nullPointerException) {
            Log.e("rdesk.RemoteSurfaceView", "onDetachedFromWindow " + nullPointerException);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Sizes are converted from pixels to density-independent units: 1080 pixels at density
        // 2.625 gives 411, the fraction dropped by the int cast.
        width = (int)(width / NuboClientActivity.density);
        height = (int)(height / NuboClientActivity.density);
        Log.d("rdesk.RemoteSurfaceView", "dbg_surface surfaceChanged width=" + width + ", height=" + height);
        OutStreamManager outStream = NuboClientActivity.instance.outputStreamMgr;
        // At platformVersionCode 250 or more the full long wndKey is sent. From 200 to 249 it is
        // cast to int, keeping its low 32 bits. Below 200 nothing is sent. The fourth argument is 1 in
        // surfaceCreated, 2 in surfaceDestroyed and 3 here.
        if (outStream != null && ClientApp.platformVersionCode >= 250) {
            outStream.sendCmd((byte)34, this.processId, this.wndKey, 3, width, height);
        } else if (outStream != null && ClientApp.platformVersionCode >= 200) {
            outStream.sendCmd((byte)34, this.processId, (int)this.wndKey, 3, width, height);
        }
        if (this.pendingAttach != null && !this.attached) {
            Log.v("rdesk.RemoteSurfaceView", "Running attachTo on " + this);
            Runnable pending = this.pendingAttach;
            // The pending attach is cleared before it runs, so it runs at most once even if it
            // throws.
            this.pendingAttach = null;
            pending.run();
        }
        // The sizes are stored only after the command and the attach, in the same converted units
        // that were sent.
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.v("rdesk.RemoteSurfaceView", TextBuilder.create("dbg_surface surfaceCreated ").append(this.wndKey).append(" real surface=").append(surfaceHolder.getSurface()).append(", mIsAttached: ").append(this.attached).toString());
        try {
            SurfaceManager surfaceManager = SurfaceManager.getInstance();
            // getSurfaceMap creates a missing process map, so the put below registers the view
            // even for a process seen for the first time.
            HashMap<Long, RemoteSurfaceView> windowSurfaces = surfaceManager.getSurfaceMap(this.processId);
            windowSurfaces.put(this.wndKey, this);
        } catch (NullPointerException ignored) {
        }
        this.surfaceReady = true;
        // attached still true means an earlier surface was attached; the flag is cleared and the
        // view re-attached with the stored handle and threadId, but only when threadId is not 0.
        if (this.attached) {
            this.attached = false;
            if (this.threadId != 0) {
                Log.v("rdesk.RemoteSurfaceView", TextBuilder.create("Re-attaching surfce to process: ").append(this.handle).append(", threadId: ").append(this.threadId).toString());
                NuboClientActivity.attachSurfaceToThread(this, this.handle, this.threadId);
            }
        }
        this.setZOrderOnTop(false);
        OutStreamManager outStream = NuboClientActivity.instance.outputStreamMgr;
        if (outStream != null) {
            if (ClientApp.platformVersionCode >= 250) {
                outStream.sendCmd((byte)34, this.processId, this.wndKey, 1, -1, -1);
            } else if (ClientApp.platformVersionCode >= 200) {
                outStream.sendCmd((byte)34, this.processId, (int)this.wndKey, 1, -1, -1);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Logged at error level with a new Throwable so the call stack is recorded.
        Log.e("rdesk.RemoteSurfaceView", TextBuilder.create("dbg_surface surfaceDestroyed ").append(this.wndKey).append(", mIsAttached: ").append(this.attached).toString(), new Throwable());
        this.surfaceReady = false;
        // Only this callback checks for a missing activity instance before reading the output
        // stream.
        OutStreamManager outStream = NuboClientActivity.instance != null ? NuboClientActivity.instance.outputStreamMgr : null;
        if (outStream != null && ClientApp.platformVersionCode >= 250) {
            outStream.sendCmd((byte)34, this.processId, this.wndKey, 2, -1, -1);
        } else if (outStream != null && ClientApp.platformVersionCode >= 200) {
            outStream.sendCmd((byte)34, this.processId, (int)this.wndKey, 2, -1, -1);
        }
        NuboClientActivity activity = NuboClientActivity.instance;
        if (activity != null) {
            activity.detachSurface(this, true);
        }
    }

    public RemoteSurfaceView(final Context context, int processId, long wndKey) {
        super(context);
        // The context must be the client activity; any other Context makes this cast throw
        // ClassCastException.
        this.activity = (NuboClientActivity)context;
        this.holder = this.getHolder();
        // Registers this view for its own holder callbacks, so the three SurfaceHolder methods
        // above run for it.
        this.holder.addCallback(this);
        this.wndKey = wndKey;
        this.processId = processId;
    }
}
