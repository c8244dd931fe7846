package io.flutter.view;

import io.flutter.embedding.engine.FlutterJNI;

/**
 * Stand-in for the Flutter engine's frame timing: the frame period in nanoseconds and the engine
 * that is told the refresh rate.
 */
public final class VsyncWaiter {
    public long refreshPeriodNanos;
    public final FlutterJNI flutterJNI;

    public VsyncWaiter(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }
}
