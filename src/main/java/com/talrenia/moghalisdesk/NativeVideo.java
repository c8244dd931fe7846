package com.talrenia.moghalisdesk;

import android.view.Surface;

/**
 * Loads the same library as NativeHost. A repeated load in one class loader is ignored.
 */
public abstract class NativeVideo {
    public static final native void attach(String str, Surface surface);

    public static final native void detach(String str);

    public static final native void release(String str);

    static {
        System.loadLibrary("mdesk_bridge");
    }
}
