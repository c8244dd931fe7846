package com.talrenia.moghalisdesk;

import android.view.Surface;

/**
 * Loads the same library as NativeHost. A repeated load in one class loader is ignored.
 */
public abstract class NativeVideo {
    public static final native void attach(String session, Surface surface);

    public static final native void detach(String session);

    public static final native void release(String session);

    static {
        System.loadLibrary("mdesk_bridge");
    }
}
