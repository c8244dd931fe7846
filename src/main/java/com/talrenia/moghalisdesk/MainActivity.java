package com.talrenia.moghalisdesk;

import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import host.HostActivity;

import java.util.HashMap;

import channel.MethodResult;

public final class MainActivity extends HostActivity {
    public static final int INITIAL_FLAGS = 0;

    public String pendingSession;
    public MethodResult pendingCallback;
    public final HashMap pendingResults = new HashMap();

    // The Flutter side asks for a screen share with its session id; the consent screen answers in
    // onActivityResult.
    @Override
    public void onMethodCall(String method, Object arguments, MethodResult result) {
        if (!"startScreenShare".equals(method)) {
            super.onMethodCall(method, arguments, result);
            return;
        }
        pendingSession = (String) arguments;
        pendingCallback = result;
        startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), 7711);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 7711 are handled.
        if (requestCode != 7711) {
            return;
        }
        final String session = pendingSession;
        final MethodResult callback = pendingCallback;
        // The pending session and callback are cleared before use, so each request is answered at
        // most once.
        pendingSession = null;
        pendingCallback = null;
        // The callback reports true once the service start is requested, not once capture begins.
        if (resultCode == RESULT_OK && data != null && session != null) {
            Intent serviceIntent = new Intent(this, ScreenShareService.class).putExtra("session", session).putExtra("resultCode", resultCode).putExtra("resultData", data);
            startForegroundService(serviceIntent);
            if (callback != null) {
                callback.success(Boolean.TRUE);
            }
        } else {
            if (callback != null) {
                callback.success(Boolean.FALSE);
            }
        }
    }
}
