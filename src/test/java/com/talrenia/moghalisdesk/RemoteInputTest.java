package com.talrenia.moghalisdesk;

import static com.talrenia.moghalisdesk.TestSupport.share;
import static com.talrenia.moghalisdesk.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityNodeInfo;

import app.capture.InputReadTask;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccessibilityService;

@RunWith(RobolectricTestRunner.class)
public class RemoteInputTest {
    ControlService control;
    ScreenShareService sharing;

    @Before
    public void connect() {
        ShadowNativeHost.reset();
        control = Robolectric.buildService(ControlService.class).create().get();
        control.onServiceConnected();
    }

    @After
    public void disconnect() throws InterruptedException {
        control.onDestroy();
        if (sharing != null) {
            TestSupport.stop(sharing);
        }
    }

    private List<ShadowAccessibilityService.GestureDispatch> gestures() {
        return shadowOf(control).getGesturesDispatched();
    }

    private void complete(int index) {
        ShadowAccessibilityService.GestureDispatch dispatch = gestures().get(index);
        dispatch.callback().onCompleted(dispatch.description());
    }

    // First and last point of the gesture's stroke, and whether it stays down.
    private float[] stroke(int index) {
        GestureDescription.StrokeDescription stroke = gestures().get(index).description().getStroke(0);
        float[] points = stroke.getPath().approximate(0.5f);
        return new float[] {points[1], points[2], points[points.length - 2], points[points.length - 1],
                stroke.willContinue() ? 1 : 0};
    }

    @Test
    public void peerPointerBecomesOneHeldStroke() throws InterruptedException {
        sharing = share("s1", new GrantedProjection().consentResult());
        ShadowNativeHost.sendInput("s1", "down 100 200");
        waitFor(() -> gestures().size() == 1);
        assertArrayEquals(new float[] {100, 200, 100, 200, 1}, stroke(0), 0f);
        for (String line : new String[] {"move 150 260", "move 170 300", "up"}) {
            ShadowNativeHost.sendInput("s1", line);
        }
        waitFor(() -> control.liftPending);
        assertEquals(1, gestures().size());
        complete(0);
        assertArrayEquals(new float[] {100, 200, 170, 300, 0}, stroke(1), 0f);
        assertNull(control.currentStroke);
    }

    @Test
    public void cancelledStrokeIsDropped() {
        InputReadTask.apply(control, "down 10 20");
        GestureDescription gesture = gestures().get(0).description();
        gestures().get(0).callback().onCancelled(gesture);
        InputReadTask.apply(control, "move 30 40");
        assertFalse(control.strokeInFlight);
        assertEquals(1, gestures().size());
    }

    @Test
    public void relativeMotionWaitsAndStaysInsideTheScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        control.getSystemService(DisplayManager.class).getDisplay(0).getRealMetrics(metrics);
        float x = metrics.widthPixels / 2f;
        float y = metrics.heightPixels / 2f;
        InputReadTask.apply(control, "rel 40 -30");
        InputReadTask.apply(control, "rel 40 -30");
        assertEquals(1, gestures().size());
        complete(0);
        assertArrayEquals(new float[] {x, y, x + 40, y - 30, 0}, stroke(0), 0.01f);
        assertArrayEquals(new float[] {x, y, x + 40, y - 30, 0}, stroke(1), 0.01f);
        complete(1);
        InputReadTask.apply(control, "rel 100000 0");
        assertEquals(metrics.widthPixels - 8 * metrics.density, stroke(2)[2], 0.01f);
    }

    private static void assertField(AccessibilityNodeInfo field, String text, int start, int end) {
        assertEquals(text, field.getText().toString());
        assertEquals(start, field.getTextSelectionStart());
        assertEquals(end, field.getTextSelectionEnd());
    }

    @Test
    public void peerTextEditsTheFocusedField() {
        AccessibilityNodeInfo field = ShadowFocusedField.show("héllo😀", 7, 7);
        InputReadTask.apply(control, "key backspace");
        assertField(field, "héllo", 5, 5);
        InputReadTask.apply(control, "text  world");
        assertField(field, "héllo world", 11, 11);

        field = ShadowFocusedField.show("héllo", 2, 5);
        InputReadTask.apply(control, "text LL");
        assertField(field, "héLL", 4, 4);
        InputReadTask.apply(control, "key delete");
        assertField(field, "héLL", 4, 4);

        field = ShadowFocusedField.show("a😀", 3, 3);
        InputReadTask.apply(control, "key left");
        assertField(field, "a😀", 1, 1);
        field = ShadowFocusedField.show("héllo", 2, 5);
        InputReadTask.apply(control, "key left");
        assertField(field, "héllo", 2, 2);
    }

    @Test
    public void inputWithoutControlServiceIsDropped() throws InterruptedException {
        control.onDestroy();
        sharing = share("s1", new GrantedProjection().consentResult());
        ShadowNativeHost.sendInput("s1", "down 1 2");
        ShadowNativeHost.sendInput("s1", "text x");
        waitFor(() -> ShadowNativeHost.session("s1").input.isEmpty());
        assertTrue(sharing.running);
        assertTrue(gestures().isEmpty());
    }

    @Test
    public void parseIntAtReadsZeroForAnythingButAnInt() {
        List<String> fields = Arrays.asList("-2147483648", "2147483648", "12a", "+", "", "-7");
        assertEquals(Integer.MIN_VALUE, ControlService.parseIntAt(0, fields));
        for (int index = 1; index <= 4; index++) {
            assertEquals(0, ControlService.parseIntAt(index, fields));
        }
        assertEquals(0, ControlService.parseIntAt(9, fields));
        assertEquals(-7, ControlService.parseIntAt(5, fields));
    }
}
