package io.flutter.embedding.engine;

/**
 * Stand-in for the Flutter engine's native interface: keeps the refresh rate it is told.
 */
public final class FlutterJNI {
    public volatile float refreshRateFPS;

    public void setRefreshRateFPS(float refreshRateFPS) {
        this.refreshRateFPS = refreshRateFPS;
    }
}
