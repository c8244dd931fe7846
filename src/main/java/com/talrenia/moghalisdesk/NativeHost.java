package com.talrenia.moghalisdesk;

import java.nio.ByteBuffer;

/**
 * JNI entry points, each keyed by session id. Loading the class loads mdesk_bridge, and if the
 * library is absent the first use throws UnsatisfiedLinkError.
 */
public abstract class NativeHost {
    public static final native void configure(String session, int width, int height, int screenWidth, int screenHeight, int bitrate, String mime);

    public static final native void end(String session);

    public static final native boolean isActive(String session);

    public static final native boolean keyframeWanted(String session);

    public static final native String nextInput(String session, int timeoutMs);

    public static final native void pushFrame(String session, ByteBuffer frame, int offset, int size, boolean keyframe, long delayUs);

    public static final native int takeBitrate(String session);

    static {
        System.loadLibrary("mdesk_bridge");
    }
}
