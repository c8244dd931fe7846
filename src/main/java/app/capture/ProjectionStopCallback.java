package app.capture;

import android.media.projection.MediaProjection;

import com.talrenia.moghalisdesk.NativeHost;
import com.talrenia.moghalisdesk.ScreenShareService;

public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final ScreenShareService service;

    public ProjectionStopCallback(ScreenShareService service) {
        super();
        this.service = service;
    }

    @Override
    public void onStop() {
        // stopCapture clears running before it stops the projection, so the callback that stop
        // fires does not end the session a second time.
        if (this.service.running) {
            NativeHost.end(this.service.sessionId);
        }
        ScreenShareService service = this.service;
        service.workerHandler.post(new ServiceStopTask(service, 1));
    }
}
