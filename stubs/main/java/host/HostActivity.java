package host;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import app.capture.DisplayChangeListener;

import channel.MethodResult;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.VsyncWaiter;

/**
 * Stand-in for the Flutter host activity (the Flutter engine is not to be had here). Like the
 * engine, it forwards display 0's refresh rate to Flutter through a mode-1 DisplayChangeListener,
 * and it is the entry through which the Flutter side's method calls reach the activity.
 */
public class HostActivity extends Activity {
    public final VsyncWaiter frameTiming = new VsyncWaiter(new FlutterJNI());
    public DisplayChangeListener refreshRateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayManager displayManager = getSystemService(DisplayManager.class);
        refreshRateListener = new DisplayChangeListener(frameTiming, displayManager);
        displayManager.registerDisplayListener(refreshRateListener, new Handler(Looper.getMainLooper()));
        refreshRateListener.onDisplayChanged(Display.DEFAULT_DISPLAY);
    }

    @Override
    protected void onDestroy() {
        getSystemService(DisplayManager.class).unregisterDisplayListener(refreshRateListener);
        super.onDestroy();
    }

    /** A method call from the Flutter side; names the activity does not handle are not implemented. */
    public void onMethodCall(String method, Object arguments, MethodResult result) {
        result.notImplemented();
    }
}
