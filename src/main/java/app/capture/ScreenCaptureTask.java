package app.capture;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.talrenia.moghalisdesk.NativeHost;
import com.talrenia.moghalisdesk.ScreenShareService;

import kotlin.Triple;

/**
 * The encoder thread. Each pass makes an encoder at the screen's current size and pumps it until
 * capture stops or moves to another projection, the screen size changes or the native session
 * ends. A projection allows one virtual display, so a restart resizes it and gives it the new
 * encoder's surface.
 */
public final class ScreenCaptureTask implements Runnable {
    public final ScreenShareService service;
    public final MediaProjection projection;
    public final String session;

    public ScreenCaptureTask(ScreenShareService service, MediaProjection projection, String session) {
        this.service = service;
        this.projection = projection;
        this.session = session;
    }

    @Override
    public void run() {
        VirtualDisplay display = null;
        try {
            while (service.sharing(projection) && NativeHost.isActive(session)) {
                service.stopRequested = false;
                DisplayMetrics metrics = new DisplayMetrics();
                service.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
                Triple<MediaCodec, Integer, Integer> encoder = service.createEncoder(metrics.widthPixels, metrics.heightPixels);
                if (encoder == null) {
                    break;
                }
                MediaCodec codec = encoder.getFirst();
                int width = encoder.getSecond();
                int height = encoder.getThird();
                Surface surface = codec.createInputSurface();
                try {
                    if (display == null) {
                        display = projection.createVirtualDisplay("mdesk-share", width, height, metrics.densityDpi,
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
                    } else {
                        display.resize(width, height, metrics.densityDpi);
                        display.setSurface(surface);
                    }
                    NativeHost.configure(session, width, height, metrics.widthPixels, metrics.heightPixels,
                            service.bitrate, "video/avc");
                    codec.start();
                    service.pumpOutput(codec, session, projection);
                    codec.stop();
                } finally {
                    codec.release();
                    if (surface != null) {
                        surface.release();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("TalreniaDesk", "screen capture failed", ex);
        } finally {
            if (display != null) {
                display.release();
            }
            // Still running this projection: the session ended or no encoder could be made, so
            // sharing stops.
            if (service.sharing(projection)) {
                service.workerHandler.post(new ServiceStopTask(service, 1));
            }
        }
    }
}
