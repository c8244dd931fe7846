package com.talrenia.moghalisdesk;

import static com.talrenia.moghalisdesk.TestSupport.share;
import static com.talrenia.moghalisdesk.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class ScreenShareServiceTest {
    final GrantedProjection token = new GrantedProjection();
    ScreenShareService service;

    @Before
    public void clearNativeCore() {
        ShadowNativeHost.reset();
    }

    @After
    public void stopSharing() throws InterruptedException {
        TestSupport.stop(service);
    }

    @Test
    public void sharesTheScreenWithTheNativeCore() throws InterruptedException {
        service = share("s1", token.consentResult());
        assertEquals(7710, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.getForegroundServiceType());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(2131558449), shadowOf(notification).getContentTitle());
        assertEquals(service.getString(2131558448), shadowOf(notification).getContentText());
        assertEquals(service.getString(2131558447), notification.actions[0].title);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(service.getString(2131558446),
                service.getSystemService(NotificationManager.class).getNotificationChannel("screen_share").getName());

        ShadowNativeHost.Session session = ShadowNativeHost.session("s1");
        waitFor(() -> session.configuration != null);
        DisplayMetrics metrics = new DisplayMetrics();
        display().getRealMetrics(metrics);
        assertEquals(Arrays.asList(metrics.widthPixels / 2 * 2, metrics.heightPixels / 2 * 2, metrics.widthPixels,
                metrics.heightPixels, 8000000, "video/avc"), session.configuration);
    }

    @Test
    public void refusedTokenStopsTheService() {
        service = share("s1", new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(service.running);
    }

    @Test
    public void pumpsFramesAndAppliesPeerRequests() throws Exception {
        service = Robolectric.buildService(ScreenShareService.class).create().get();
        service.running = true;
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        MediaCodec codec = MediaCodec.createEncoderByType("video/avc");
        codec.configure(MediaFormat.createVideoFormat("video/avc", 16, 16), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        queue(codec, new byte[] {1, 2}, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        queue(codec, new byte[] {3}, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        queue(codec, new byte[] {4}, 0);
        ShadowNativeHost.requestKeyframe("s1");
        ShadowNativeHost.requestBitrate("s1", 2000000);
        ShadowNativeHost.Session session = ShadowNativeHost.session("s1");

        Thread pump = new Thread(() -> service.pumpOutput(codec, "s1", null));
        pump.start();
        waitFor(() -> session.frames.size() == 2);
        ShadowNativeHost.hangUp("s1");
        pump.join(5000);
        assertArrayEquals(new byte[] {1, 2, 3}, session.frames.get(0));
        assertArrayEquals(new byte[] {4}, session.frames.get(1));
        assertEquals(Arrays.asList(true, false), session.keyframes);
        assertFalse(session.keyframeWanted);
        assertEquals(2000000, service.bitrate);
    }

    private static void queue(MediaCodec codec, byte[] bytes, int flags) {
        int index = codec.dequeueInputBuffer(0);
        codec.getInputBuffer(index).put(bytes);
        codec.queueInputBuffer(index, 0, bytes.length, 0, flags);
    }

    @Test
    public void restartsTheEncoderWhenTheScreenSizeChanges() throws InterruptedException {
        service = share("s1", token.consentResult());
        ShadowNativeHost.Session session = ShadowNativeHost.session("s1");
        waitFor(() -> session.configuration != null);
        shadowOf(display()).setRealWidth(600);
        waitFor(() -> session.configuration.get(2).equals(600));
        assertEquals(600, session.configuration.get(0));
        // One virtual display per projection, resized.
        assertEquals(2, service.getSystemService(DisplayManager.class).getDisplays().length);
    }

    @Test
    public void stopsOnStopActionRevocationAndHangUp() throws Exception {
        service = share("a", token.consentResult());
        service.onStartCommand(new Intent("com.talrenia.moghalisdesk.STOP_SHARE"), 0, 2);
        assertFalse(NativeHost.isActive("a"));
        assertFalse(service.running);
        assertTrue(token.stopped);
        assertTrue(shadowOf(service).isStoppedBySelf());

        GrantedProjection revoked = new GrantedProjection();
        ScreenShareService second = share("b", revoked.consentResult());
        revoked.stop();
        waitFor(() -> shadowOf(second).isStoppedBySelf());
        assertFalse(NativeHost.isActive("b"));
        assertFalse(second.running);

        ScreenShareService third = share("c", new GrantedProjection().consentResult());
        ShadowNativeHost.hangUp("c");
        waitFor(() -> shadowOf(third).isStoppedBySelf());
        assertFalse(third.running);
    }

    @Test
    public void aNewShareReplacesTheRunningOne() throws InterruptedException {
        service = share("a", token.consentResult());
        waitFor(() -> ShadowNativeHost.session("a").configuration != null);
        service.onStartCommand(new Intent(service, ScreenShareService.class).putExtra("session", "b")
                .putExtra("resultCode", -1).putExtra("resultData", new GrantedProjection().consentResult()), 0, 2);
        assertTrue(token.stopped);
        assertFalse(shadowOf(service).isForegroundStopped());
        waitFor(() -> ShadowNativeHost.session("b").configuration != null);
        // The first share's threads end, and its stop signals leave the new share running.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("mdesk-share-")).count() == 2);
        shadowOf(service.worker.getLooper()).idle();
        assertTrue(service.running);
        assertTrue(NativeHost.isActive("b"));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    private Display display() {
        return service.getSystemService(DisplayManager.class).getDisplay(0);
    }
}
