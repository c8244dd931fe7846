package com.talrenia.moghalisdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.view.Surface;
import android.graphics.SurfaceTexture;

import channel.MethodResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final class Answers implements MethodResult {
        final List<Object> given = new ArrayList<>();

        @Override
        public void success(Object result) {
            given.add(result);
        }

        @Override
        public void notImplemented() {
            given.add("not implemented");
        }
    }

    @Test
    public void opensAndForwardsRefreshRate() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Screen sharing", activity.getString(2131558446));
        assertEquals("Stop", activity.getString(2131558447));
        assertNotNull(activity.getString(2131558448));
        assertNotNull(activity.getString(2131558449));
        assertNotNull(activity.getDrawable(2131492866));
        shadowOf(activity.getSystemService(DisplayManager.class).getDisplay(0)).setRefreshRate(30f);
        ShadowDisplayManager.changeDisplay(0, "w400dp");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(33333333L, activity.frameTiming.refreshPeriodNanos);
        assertEquals(30f, activity.frameTiming.flutterJNI.refreshRateFPS, 0f);
    }

    @Test
    public void screenShareRequestStartsServiceOnConsent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Answers answers = new Answers();
        activity.onMethodCall("startScreenShare", "s1", answers);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7711, request.requestCode);
        Intent consent = activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        assertEquals(consent.getComponent(), request.intent.getComponent());

        Intent data = new Intent();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ScreenShareService.class.getName(), started.getComponent().getClassName());
        assertEquals("s1", started.getStringExtra("session"));
        assertEquals(-1, started.getIntExtra("resultCode", 0));
        assertSame(data, started.getParcelableExtra("resultData", Intent.class));
        // A second result answers nobody.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        assertEquals(List.of(true), answers.given);
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void refusedConsentAndUnknownCallsAnswerNo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Answers answers = new Answers();
        activity.onMethodCall("startScreenShare", "s1", answers);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, new Intent());
        activity.onMethodCall("stopScreenShare", null, answers);
        assertEquals(List.of(false, "not implemented"), answers.given);
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void videoCallsReachTheNativeCore() {
        Surface surface = new Surface(new SurfaceTexture(0));
        NativeVideo.attach("s1", surface);
        assertSame(surface, ShadowNativeVideo.SURFACES.get("s1"));
        NativeVideo.detach("s1");
        assertNull(ShadowNativeVideo.SURFACES.get("s1"));
    }
}
