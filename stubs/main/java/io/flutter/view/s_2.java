package io.flutter.view;

import io.flutter.embedding.engine.FlutterJNI;

/**
 * Stand-in for the Flutter engine's frame timing: the frame period in nanoseconds and the engine
 * that is told the refresh rate.
 */
public final class s_2 {
    public long a;
    public final FlutterJNI b;

    public s_2(FlutterJNI b) {
        this.b = b;
    }
}
