package com.talrenia.moghalisdesk;

import android.view.Surface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for mdesk_bridge's video calls (the native core is not to be had here), as a
 * Robolectric shadow of NativeVideo: it holds each session's surface until detach or release.
 */
@Implements(NativeVideo.class)
public final class ShadowNativeVideo {
    public static final Map<String, Surface> SURFACES = new ConcurrentHashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public static void attach(String session, Surface surface) {
        SURFACES.put(session, surface);
    }

    @Implementation
    public static void detach(String session) {
        SURFACES.remove(session);
    }

    @Implementation
    public static void release(String session) {
        SURFACES.remove(session);
    }
}
