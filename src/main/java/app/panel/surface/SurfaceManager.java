/*
 * Keeps the registry of remote window views as a singleton: SurfaceViews and TextureViews, each
 * indexed first by process id and then by window key. The views register and remove themselves
 * through these maps, and lookups create a missing process map on demand. attachSurface records
 * which render thread a window belongs to and can defer the attach until the surface exists.
 * waitForSurfaceReady polls a registered view until its surface is created, and unlockAllCanvases
 * posts every canvas still locked.
 */
package app.panel.surface;

import android.util.SparseArray;
import android.view.SurfaceView;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SurfaceManager {
    public SparseArray<HashMap<Long, RemoteSurfaceView>> surfacesByProcess = new SparseArray();
    public SparseArray<HashMap<Long, RemoteTextureView>> texturesByProcess = new SparseArray();
    /**
     * Created on the first getInstance call and kept from then on.
     */
    public static SurfaceManager instance;
    /**
     * Render thread id for each window key, recorded by every attachSurface call.
     */
    public Map<Long, Integer> surfaceThreads = new HashMap<Long, Integer>();

    public final HashMap<Long, RemoteSurfaceView> getSurfaceMap(int processId) {
        HashMap<Long, RemoteSurfaceView> surfaceMap = this.surfacesByProcess.get(processId);
        if (surfaceMap == null) {
            surfaceMap = new HashMap();
            this.surfacesByProcess.put(processId, surfaceMap);
        }
        return surfaceMap;
    }

    public static SurfaceManager getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new SurfaceManager();
        return instance;
    }

    public RemoteSurfaceView getSurface(int processId, long wndKey) {
        // Returns null when the process map has no view for wndKey, though the map is created if
        // missing.
        return this.getSurfaceMap(processId).get(wndKey);
    }

    public boolean waitForSurfaceReady(int processId, long wndKey) {
        // Polls every 100 ms until the deadline: starting at time 0, the deadline is 1500, so
        // false comes back after the first check past it, about 1.5 to 1.6 seconds later; an
        // interrupt is printed and polling goes on.
        long startWaitingTime = System.currentTimeMillis();
        long startWaitingTimePlusTimeout = startWaitingTime + 1500L;
        while (!this.getSurfaceMap(processId).get(wndKey).surfaceReady) {
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (System.currentTimeMillis() <= startWaitingTimePlusTimeout) continue;
            return false;
        }
        return true;
    }

    public void attachSurface(SurfaceView surface, final int threadId, boolean deferUntilReady) {
        final RemoteSurfaceView surfaceView = (RemoteSurfaceView) surface;
        // Attach once the surface has been created
        if (deferUntilReady == true) {
            surfaceView.pendingAttach = new Runnable() {
                public void run() {
                    NuboClientActivity.attachSurfaceToThread(surfaceView, surfaceView.processId, threadId);
                    surfaceView.pendingAttach = null;
                }
            };
        }
        // The thread is recorded whether or not the attach was deferred.
        this.surfaceThreads.put(surfaceView.wndKey, threadId);
    }

    public RemoteTextureView getTextureView(int processId, long wndKey) {
        HashMap<Long, RemoteTextureView> textureMap = this.texturesByProcess.get(processId);
        if (textureMap == null) {
            textureMap = new HashMap();
            this.texturesByProcess.put(processId, textureMap);
        }
        // Returns null when no texture view is registered, though the process map is created if
        // missing.
        return textureMap.get(wndKey);
    }

    public void unlockAllCanvases() {
        for (int index = 0; index < this.surfacesByProcess.size(); ++index) {
            HashMap<Long, RemoteSurfaceView> drawPanelsMap = this.surfacesByProcess.valueAt(index);
            if (drawPanelsMap == null) continue;
            for (Map.Entry<Long, RemoteSurfaceView> entry : drawPanelsMap.entrySet()) {
                RemoteSurfaceView surface = entry.getValue();
                if (surface.lockedCanvas == null) continue;
                try {
                    surface.getHolder().unlockCanvasAndPost(surface.lockedCanvas.canvas);
                }
                catch (Exception e) {
                    Log.v("rdesk.SurfaceManager", "ERROR: Can't unlock Canvas");
                }
                // Cleared even when unlocking throws, so each locked canvas is posted at most
                // once.
                surface.lockedCanvas = null;
            }
        }
    }
}
