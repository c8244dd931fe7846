package com.talrenia.moghalisdesk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;

import app.capture.ApiCompat;
import app.capture.DisplayChangeListener;
import app.capture.InputReadTask;
import app.capture.ProjectionStopCallback;
import app.capture.ScreenCaptureTask;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Objects;

import kotlin.Triple;
import kotlin.ranges.RangesKt;

import threads.ThreadStarter;

public final class ScreenShareService extends Service {
    /**
     * Static, so the notification's stop action can end the session from a fresh start command.
     */
    public static volatile String activeSession;
    public final HandlerThread worker = new HandlerThread("mdesk-share");
    public final Handler workerHandler;
    public MediaProjection projection;
    public volatile String sessionId = "";
    /**
     * Starting bitrate in bits per second. It is replaced when the native side asks for a new one,
     * and the next encoder is configured with it.
     */
    public volatile int bitrate = 8000000;
    public volatile boolean running;
    public volatile boolean stopRequested;
    public final DisplayChangeListener displayListener = new DisplayChangeListener(this);

    /**
     * The worker starts in the constructor so workerHandler exists before any callback is
     * registered on it.
     */
    public ScreenShareService() {
        worker.start();
        workerHandler = new Handler(worker.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopCapture();
        // quitSafely still runs the messages already queued before the thread ends.
        worker.quitSafely();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The notification's stop action ends the native session, then capture, then the service.
        if (Objects.equals(intent != null ? intent.getAction() : null, "com.talrenia.moghalisdesk.STOP_SHARE")) {
            final String session = ScreenShareService.activeSession;
            if (session != null) {
                NativeHost.end(session);
            }
            stopCapture();
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        final String session = intent != null ? intent.getStringExtra("session") : null;
        int resultCode = intent != null ? intent.getIntExtra("resultCode", 0) : 0;
        int sdkInt = Build.VERSION.SDK_INT;
        // From API 33 the extra is read through ApiCompat; older versions use the untyped getter.
        Intent resultData = sdkInt >= Build.VERSION_CODES.TIRAMISU ? intent != null ? ApiCompat.getResultData(intent) : null : intent != null ? intent.getParcelableExtra("resultData") : null;
        if (session != null && resultData != null) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("screen_share", getString(R.string.share_channel_name), NotificationManager.IMPORTANCE_LOW));
            final PendingIntent openIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
            final PendingIntent stopIntent = PendingIntent.getService(this, 1, new Intent(this, ScreenShareService.class).setAction("com.talrenia.moghalisdesk.STOP_SHARE"), PendingIntent.FLAG_IMMUTABLE);
            final Notification notification = new Notification.Builder(this, "screen_share").setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getString(R.string.share_title)).setContentText(getString(R.string.share_text)).setContentIntent(openIntent).setOngoing(true).addAction(new Notification.Action.Builder(null, getString(R.string.share_stop), stopIntent).build()).build();
            // Any earlier projection is stopped before the new token is used, so only one capture
            // runs. That stops the foreground too, so it comes first.
            stopCapture();
            // The service becomes foreground before the projection is requested. Recent Android
            // versions refuse a projection without a running foreground service.
            if (sdkInt >= Build.VERSION_CODES.Q) {
                ApiCompat.startForeground(this, notification);
            } else {
                startForeground(7710, notification);
            }
            final MediaProjectionManager mediaProjectionManager = getSystemService(MediaProjectionManager.class);
            MediaProjection mediaProjection = null;
            try {
                mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, resultData);
            } catch (final Exception ex) {
                Log.e("TalreniaDesk", "screen capture refused", ex);
            }
            // A refused token stops the service before any thread starts.
            if (mediaProjection == null) {
                stopSelf();
                return Service.START_NOT_STICKY;
            }
            // The stop callback runs on the worker thread.
            mediaProjection.registerCallback(new ProjectionStopCallback(this, mediaProjection), workerHandler);
            this.projection = mediaProjection;
            sessionId = session;
            activeSession = session;
            // running and stopRequested are set before the threads start, so the encoder loop does
            // not exit at once.
            running = true;
            stopRequested = false;
            getSystemService(DisplayManager.class).registerDisplayListener(displayListener, workerHandler);
            // Seeds the current screen size so later changes are compared against it.
            displayListener.onDisplayChanged(Display.DEFAULT_DISPLAY);
            ThreadStarter.start("mdesk-share-encoder", new ScreenCaptureTask(this, mediaProjection, session));
            ThreadStarter.start("mdesk-share-input", new InputReadTask(this, mediaProjection, session));
            return Service.START_NOT_STICKY;
        }
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    /**
     * True while capture runs on this projection: a newer share's projection ends an earlier
     * share's threads even though running is set again.
     */
    public final boolean sharing(MediaProjection mediaProjection) {
        return running && projection == mediaProjection;
    }

    /**
     * Drains encoded output until capture stops or moves to another projection, a stop is requested
     * or the native session ends.
     * Keyframe and bitrate requests are applied between dequeues.
     */
    public final void pumpOutput(MediaCodec mediaCodec, String session, MediaProjection mediaProjection) {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        byte[] config = null;
        while (sharing(mediaProjection) && !stopRequested && NativeHost.isActive(session)) {
            if (NativeHost.keyframeWanted(session)) {
                Bundle syncParams = new Bundle();
                syncParams.putInt("request-sync", 0);
                mediaCodec.setParameters(syncParams);
            }
            final int newBitrate = NativeHost.takeBitrate(session);
            if (newBitrate > 0) {
                this.bitrate = newBitrate;
                Bundle bitrateParams = new Bundle();
                bitrateParams.putInt("video-bitrate", newBitrate);
                mediaCodec.setParameters(bitrateParams);
            }
            // The 20 ms timeout bounds how long a keyframe or bitrate request waits.
            final int index = mediaCodec.dequeueOutputBuffer(bufferInfo, 20000L);
            if (index >= 0) {
                ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(index);
                if (outputBuffer != null && bufferInfo.size > 0) {
                    // Codec config (SPS/PPS) is kept and prepended to the next keyframe.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        config = new byte[bufferInfo.size];
                        ((Buffer)outputBuffer).position(bufferInfo.offset);
                        outputBuffer.get(config);
                    } else {
                        final boolean keyframe = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        // Delay in microseconds: now minus the presentation time, kept within 0 to
                        // 1 s.
                        final long delayUs = RangesKt.coerceIn(System.nanoTime() / 1000L - bufferInfo.presentationTimeUs, 0L, 1000000L);
                        // The config and the keyframe go out as one direct buffer. Until a config
                        // has arrived, keyframes are sent alone.
                        if (keyframe && config != null) {
                            final ByteBuffer frame = ByteBuffer.allocateDirect(config.length + bufferInfo.size);
                            frame.put(config);
                            ((Buffer)outputBuffer).position(bufferInfo.offset);
                            ((Buffer)outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                            frame.put(outputBuffer);
                            NativeHost.pushFrame(session, frame, 0, frame.capacity(), true, delayUs);
                        } else {
                            NativeHost.pushFrame(session, outputBuffer, bufferInfo.offset, bufferInfo.size, keyframe, delayUs);
                        }
                    }
                }
                // Every dequeued buffer is released, empty ones included; the codec only reuses
                // buffers that are released.
                mediaCodec.releaseOutputBuffer(index, false);
            }
        }
    }

    // Tries sizes aligned to 2, then to 16 pixels, scaled down to at most 1920 on the long side.
    public final Triple<MediaCodec, Integer, Integer> createEncoder(int width, int height) {
        final int[] alignments = {2, 16};
        for (int i = 0; i < 2; ++i) {
            final int alignment = alignments[i];
            // 3840x2160 scales by 0.5 to 1920x1080. With 16-alignment the height becomes 1072. Max
            // keeps each side at least one alignment step.
            final double scale = Math.min(1.0, 1920.0 / Math.max(width, height));
            final int encWidth = Math.max(alignment, (int)(width * scale) / alignment * alignment);
            final int encHeight = Math.max(alignment, (int)(height * scale) / alignment * alignment);
            final MediaCodec mediaCodec;
            try {
                // A fresh codec is made for each attempt. If none can be created, a second size
                // would not help.
                mediaCodec = MediaCodec.createEncoderByType("video/avc");
            }
            catch (final Exception ex) {
                Log.e("TalreniaDesk", "no H.264 encoder", ex);
                return null;
            }
            try {
                final MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", encWidth, encHeight);
                videoFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                videoFormat.setInteger("bitrate", bitrate);
                videoFormat.setInteger("frame-rate", 60);
                videoFormat.setInteger("i-frame-interval", 30);
                // A frame is repeated after 100 ms without change, so a still screen keeps
                // producing output.
                videoFormat.setLong("repeat-previous-frame-after", 100000L);
                videoFormat.setInteger("priority", 0);
                videoFormat.setInteger("latency", 1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    videoFormat.setInteger("max-bframes", 0);
                }
                mediaCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                return new Triple<>(mediaCodec, encWidth, encHeight);
            }
            catch (final Exception ex) {
                Log.w("TalreniaDesk", "encoder refused " + encWidth + "x" + encHeight, ex);
                // A codec that refused the format is released before the next size is tried.
                mediaCodec.release();
            }
        }
        // Null when both sizes were refused.
        return null;
    }

    /**
     * Does nothing once stopped. running is cleared first so the encoder loop exits, and the
     * projection before it is stopped so its stop callback does nothing. The native session itself
     * is not ended here.
     */
    public final void stopCapture() {
        if (!running && projection == null) {
            return;
        }
        running = false;
        // A failure to unregister is ignored so the projection is still stopped.
        try {
            getSystemService(DisplayManager.class).unregisterDisplayListener(displayListener);
        }
        catch (final Exception ex) {}
        MediaProjection mediaProjection = projection;
        this.projection = null;
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
        activeSession = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

}
