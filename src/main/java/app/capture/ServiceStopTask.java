package app.capture;

import com.talrenia.moghalisdesk.ScreenShareService;

/**
 * Stops capture, then the service. Kind 1 is the only one posted.
 */
public final class ServiceStopTask implements Runnable {
    public final ScreenShareService service;
    public final int kind;

    public ServiceStopTask(ScreenShareService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        service.stopCapture();
        service.stopSelf();
    }
}
