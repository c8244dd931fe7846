package app.capture;

import android.media.projection.MediaProjection;

import com.talrenia.moghalisdesk.NativeHost;
import com.talrenia.moghalisdesk.ScreenShareService;

public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final ScreenShareService service;
    public final MediaProjection projection;

    public ProjectionStopCallback(ScreenShareService service, MediaProjection projection) {
        super();
        this.service = service;
        this.projection = projection;
    }

    @Override
    public void onStop() {
        // stopCapture clears the projection before it stops it, so a stop that the service made, or
        // one of a projection that a newer share replaced, leaves the service as it is.
        if (this.service.projection != this.projection) {
            return;
        }
        // Revoked while sharing: the native session ends too.
        if (this.service.running) {
            NativeHost.end(this.service.sessionId);
        }
        this.service.workerHandler.post(new ServiceStopTask(this.service, 1));
    }
}
