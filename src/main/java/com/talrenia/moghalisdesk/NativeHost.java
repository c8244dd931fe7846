package com.talrenia.moghalisdesk;

import java.nio.ByteBuffer;

/**
 * JNI entry points, each keyed by session id. Loading the class loads mdesk_bridge, and if the
 * library is absent the first use throws UnsatisfiedLinkError.
 */
public abstract class NativeHost {
    public static final native void configure(String str, int i, int i2, int i3, int i4, int i5, String str2);

    public static final native void end(String str);

    public static final native boolean isActive(String str);

    public static final native boolean keyframeWanted(String str);

    public static final native String nextInput(String str, int i);

    public static final native void pushFrame(String str, ByteBuffer byteBuffer, int i, int i2, boolean z, long j);

    public static final native int takeBitrate(String str);

    static {
        System.loadLibrary("mdesk_bridge");
    }
}
