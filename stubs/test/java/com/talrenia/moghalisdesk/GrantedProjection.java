package com.talrenia.moghalisdesk;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the system's granted screen-capture token, which Robolectric lacks: the binder
 * that the consent screen puts in its result. stop(), by the app or by the system revoking it,
 * calls each registered callback's onStop as the system does.
 */
public final class GrantedProjection extends IMediaProjection.Stub {
    private final List<IMediaProjectionCallback> callbacks = new ArrayList<>();
    public volatile boolean stopped;

    /** The consent screen's result data carrying this token. */
    public Intent consentResult() {
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, asBinder());
        return data;
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
        registerCallback(callback);
    }

    @Override
    public void stop() throws RemoteException {
        stopped = true;
        for (IMediaProjectionCallback callback : new ArrayList<>(callbacks)) {
            callback.onStop();
        }
    }

    @Override
    public boolean canProjectAudio() {
        return false;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        return flags;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public ActivityOptions.LaunchCookie getLaunchCookie() {
        return null;
    }

    @Override
    public int getTaskId() {
        return -1;
    }

    @Override
    public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
    }

    @Override
    public void setTaskId(int taskId) {
    }

    @Override
    public boolean isValid() {
        return !stopped;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }
}
