/*
 * Hosts a remote window's content in a TextureView, registered in SurfaceManager's per-process
 * texture map from construction until it leaves the window. When the texture becomes available it
 * wraps it in a Surface, marks the view available and runs any attach queued in pendingAttach.
 * Destruction only clears the available flag.
 */
package app.panel.surface;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.taldalio.util.Log;

import java.util.HashMap;

public class RemoteTextureView
extends TextureView
implements TextureView.SurfaceTextureListener {
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    /**
     * True from onSurfaceTextureAvailable until onSurfaceTextureDestroyed.
     */
    public boolean available;
    public Runnable pendingAttach;
    public final int processId;
    public final long wndKey;

    /**
     * Registers in SurfaceManager under processId and wndKey, where the decoder finds it
     * (getTextureView).
     */
    public RemoteTextureView(Context context, int processId, long wndKey) {
        super(context);
        this.processId = processId;
        this.wndKey = wndKey;
        setSurfaceTextureListener(this);
        SurfaceManager surfaceManager = SurfaceManager.getInstance();
        // Called only to create the process map if it is missing, so the get on the next line
        // finds a map.
        surfaceManager.getTextureView(processId, wndKey);
        surfaceManager.texturesByProcess.get(processId).put(wndKey, this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            SurfaceManager surfaceManager = SurfaceManager.getInstance();
            HashMap<Long, RemoteTextureView> windowTextures = surfaceManager.texturesByProcess.get(this.processId);
            if (windowTextures != null) {
                windowTextures.remove(this.wndKey);
                if (windowTextures.size() == 0) {
                    surfaceManager.texturesByProcess.remove(this.processId);
                }
            }
        } catch (NullPointerException nullPointerException) {
            Log.e(null, "onDetachedFromWindow " + nullPointerException);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.e(null, "onSurfaceTextureAvailable");
        // The texture is wrapped in a Surface so producers can draw into it; surface and
        // surfaceTexture are stored together here.
        this.surface = new Surface(surfaceTexture);
        this.surfaceTexture = surfaceTexture;
        this.available = true;
        if (this.pendingAttach != null) {
            Log.v(null, "Running attachTo on " + this);
            this.pendingAttach.run();
            this.pendingAttach = null;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.e(null, "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.e(null, "onSurfaceTextureDestroyed");
        this.available = false;
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // When a different texture reports an update, only surface is rebuilt around it;
        // surfaceTexture keeps the value set in onSurfaceTextureAvailable.
        if (surfaceTexture != this.surfaceTexture) {
            Log.e(null, "onSurfaceTextureUpdated. surfaceText != surfaceTexture");
            this.surface = new Surface(surfaceTexture);
        }
    }
}
