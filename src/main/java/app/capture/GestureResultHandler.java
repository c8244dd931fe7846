package app.capture;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;

import com.talrenia.moghalisdesk.ControlService;

/**
 * Runs on ControlService's handler. A finished gesture lets what waited go out; a cancelled one
 * drops the stroke, so the next press starts anew.
 */
public final class GestureResultHandler extends AccessibilityService.GestureResultCallback {
    public final ControlService service;

    public GestureResultHandler(ControlService service) {
        this.service = service;
    }

    @Override
    public void onCompleted(GestureDescription gestureDescription) {
        service.strokeInFlight = false;
        service.flushStroke();
        service.swipeByDelta();
    }

    @Override
    public void onCancelled(GestureDescription gestureDescription) {
        service.strokeInFlight = false;
        service.currentStroke = null;
        service.pathPoints.clear();
        service.liftPending = false;
    }
}
