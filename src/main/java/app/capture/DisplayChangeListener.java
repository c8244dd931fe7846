package app.capture;

import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.talrenia.moghalisdesk.ScreenShareService;

import io.flutter.view.VsyncWaiter;

import kotlin.Pair;

/**
 * Serves one of two owners, picked by the constructor. Only display 0 is acted on, and added or
 * removed displays are ignored.
 */
public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    // 0: watches the screen size for a ScreenShareService; 1: forwards the refresh rate to Flutter.
    public final int mode;
    public final Object owner;
    public Object state;

    public DisplayChangeListener(VsyncWaiter owner, DisplayManager displayManager) {
        mode = 1;
        this.owner = owner;
        this.state = displayManager;
    }

    public DisplayChangeListener(ScreenShareService owner) {
        mode = 0;
        this.owner = owner;
        // A width of 0 marks that no size has been seen yet, so the first report never sets
        // stopRequested.
        state = new Pair(0, 0);
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public void onDisplayAdded(int displayId) {
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public void onDisplayChanged(int displayId) {
        switch (mode) {
            case 0:
                if (displayId == Display.DEFAULT_DISPLAY) {
                    ScreenShareService screenShareService = (ScreenShareService) this.owner;
                    Display display = screenShareService.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    display.getRealMetrics(displayMetrics);
                    Pair size = new Pair(displayMetrics.widthPixels, displayMetrics.heightPixels);
                    // A size change while sharing ends the current encoder session.
                    if (((Number) ((Pair) state).getFirst()).intValue() != 0 && !size.equals(state)) {
                        screenShareService.stopRequested = true;
                    }
                    // The new size is stored even when it triggers a stop, so later reports
                    // compare against the latest size.
                    state = size;
                }
                return;
            default:
                if (displayId == Display.DEFAULT_DISPLAY) {
                    float refreshRate = ((DisplayManager) state).getDisplay(Display.DEFAULT_DISPLAY).getRefreshRate();
                    VsyncWaiter waiter = (VsyncWaiter) this.owner;
                    // Frame period in nanoseconds: 60 Hz gives 16666666.
                    waiter.refreshPeriodNanos = (long) (1E09 / refreshRate);
                    waiter.flutterJNI.setRefreshRateFPS(refreshRate);
                }
                return;
        }
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public void onDisplayRemoved(int displayId) {
    }
}
