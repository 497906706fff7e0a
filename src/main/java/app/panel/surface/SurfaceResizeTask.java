/*
 * Changes an existing remote SurfaceView's visibility and layout parameters, with the values fixed
 * at construction; the SurfaceManager argument is not kept.
 */
package app.panel.surface;

import android.widget.RelativeLayout;

import app.common.text.util.TextBuilder;

import com.taldalio.util.Log;

public class SurfaceResizeTask
implements Runnable {
    public final RelativeLayout.LayoutParams params;
    public final RemoteSurfaceView surfaceView;
    public final int visibility;

    public SurfaceResizeTask(SurfaceManager surfaceManager, RelativeLayout.LayoutParams layoutParams, RemoteSurfaceView remoteSurfaceView, int visibility) {
        this.params = layoutParams;
        this.surfaceView = remoteSurfaceView;
        this.visibility = visibility;
    }

    @Override
    public void run() {
        Log.v("rdesk.SurfaceManager", TextBuilder.create("Changing dimensions to ").append(this.params.width).append(",  height").toString());
        // Visibility is applied before the new layout parameters, in the same run.
        this.surfaceView.setVisibility(this.visibility);
        this.surfaceView.setLayoutParams(this.params);
    }
}
