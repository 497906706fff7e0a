/*
 * Polls SurfaceManager for a texture view or surface view registered under processId and wndKey,
 * and gives up after eleven failed lookups. Once either view exists, it starts the decoder at once
 * if that view reports ready. Otherwise it parks a start runnable in the view's pendingAttach
 * field, to be run later by whatever reads that field. After either branch it reports decoder
 * state 1 for the track and stream to the activity; the give-up path returns before that report.
 */
package app.client.handlers;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.media.MediaDecoder;
import com.taldalio.util.Log;

import app.panel.surface.RemoteSurfaceView;
import app.panel.surface.RemoteTextureView;
import app.panel.surface.SurfaceManager;
import app.common.text.util.TextBuilder;

/**
 * Waits for the view registered under processId and wndKey. It then starts the decoder at once, or
 * defers the start until the surface is ready.
 */
public class DecoderStartTask implements Runnable {
    public final NuboClientActivity activity;
    public final int processId;
    public final long wndKey;
    public final MediaDecoder decoder;
    public final int trackId;
    public final int streamId;

    public DecoderStartTask(NuboClientActivity activity, int processId, long wndKey, MediaDecoder decoder, int trackId, int streamId) {
        this.activity = activity;
        this.processId = processId;
        this.wndKey = wndKey;
        this.decoder = decoder;
        this.trackId = trackId;
        this.streamId = streamId;
    }

    @Override
    public void run() {
        int retryCount = 0;
        RemoteTextureView textureView;
        RemoteSurfaceView surfaceView;
        // Each pass looks up both view kinds, and the loop ends as soon as either one is non-null.
        while (true) {
            textureView = SurfaceManager.getInstance().getTextureView(processId, wndKey);
            surfaceView = SurfaceManager.getInstance().getSurface(processId, wndKey);
            if (textureView != null || surfaceView != null) {
                break;
            }

            Log.d("nubo.NuboClientActivity",
                    "MediaCodecCommand. Cannot find surface or texturee. wait...");
            retryCount++;
            // The count is raised before the check, so the eleventh miss makes it 11 and ends the
            // task. That comes after ten 100 ms sleeps, about one second of waiting, and the task
            // then returns without starting the decoder or reporting any state.
            if (retryCount > 10) {
                TextBuilder.appendAndLog(TextBuilder.newBuilder("MediaCodecCommand. Cannot find surface or texture with hash: ")
                        .append(wndKey)
                        .append(", surfaceProcess: "), processId, "nubo.NuboClientActivity");
                return;
            }

            // An interrupt only cuts the current sleep short; the loop carries on and the retry
            // limit still bounds it.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // keep waiting
            }
        }

        // If both views exist, either one being ready is enough.
        boolean surfaceReady = (textureView != null && textureView.available) ||
                (surfaceView != null && surfaceView.surfaceReady);
        if (surfaceReady) {
            Log.e("nubo.NuboClientActivity",
                    TextBuilder.newBuilder("MediaCodecCommand. surface ready: ")
                            .append(wndKey).append(", run init").toString());

            // Both references are passed even though one of them may be null.
            decoder.startDecoder(textureView, surfaceView);
        } else {
            Log.e("nubo.NuboClientActivity",
                    TextBuilder.newBuilder("MediaCodecCommand. surface not ready: ")
                            .append(wndKey).toString());
            // Copied into final locals so the anonymous runnable below can capture them.
            final RemoteTextureView pendingTexture = textureView;
            final RemoteSurfaceView pendingSurface = surfaceView;
            Runnable deferredStart = new Runnable() {
                @Override
                public void run() {
                    Log.e("nubo.NuboClientActivity",
                            "MediaCodecCommand. surface is now ready, init decoder");
                    decoder.startDecoder(pendingTexture, pendingSurface);
                }
            };

            // When both views exist, only the texture view receives the deferred start.
            if (textureView != null) {
                textureView.pendingAttach = deferredStart;
            } else if (surfaceView != null) {
                surfaceView.pendingAttach = deferredStart;
            }
        }

        // Reached in both branches, so state 1 is reported even when the start is only deferred.
        activity.reportDecoderState(trackId, 1, streamId);
    }
}
