package com.talrenia.moghalisdesk;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.PointF;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.capture.GestureResultHandler;
import app.capture.TextEditResult;

import java.util.ArrayList;
import java.util.List;

import kotlin.Triple;
import kotlin.jvm.functions.Function3;
import kotlin.ranges.RangesKt;

/**
 * Turns remote input into gestures and text edits. Only one gesture is dispatched at a time,
 * tracked by strokeInFlight.
 */
public final class ControlService extends AccessibilityService {
    /**
     * Set while the service is connected and cleared on unbind or destroy, so callers must expect
     * null.
     */
    public static volatile ControlService instance;
    /**
     * Gesture results are delivered on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public PointF lastPoint;
    public PointF cursor = new PointF();
    public final ArrayList<PointF> pathPoints = new ArrayList<>();
    public long lastStrokeTime;
    public GestureDescription.StrokeDescription currentStroke;
    public boolean strokeInFlight;
    public boolean liftPending;
    public float deltaX;
    public float deltaY;
    public boolean suspended;

    @Override
    public void onAccessibilityEvent(final AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onServiceConnected() {
        instance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Collapses the selection to a caret at the given offset.
     */
    public static void setSelection(AccessibilityNodeInfo node, int caret) {
        Bundle bundle = new Bundle();
        bundle.putInt("ACTION_ARGUMENT_SELECTION_START_INT", caret);
        bundle.putInt("ACTION_ARGUMENT_SELECTION_END_INT", caret);
        node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, bundle);
    }

    /**
     * If the system refuses the gesture, all stroke state is reset so the next input starts a new
     * stroke instead of continuing this one.
     */
    public final void dispatchStroke(GestureDescription.StrokeDescription strokeDescription) {
        this.strokeInFlight = true;
        GestureDescription gesture = new GestureDescription.Builder().addStroke(strokeDescription).build();
        if (!dispatchGesture(gesture, new GestureResultHandler(this), this.handler)) {
            this.strokeInFlight = false;
            this.currentStroke = null;
            this.pathPoints.clear();
            this.liftPending = false;
        }
    }

    public final AccessibilityNodeInfo findEditableFocus() {
        AccessibilityNodeInfo focus = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (focus == null || !focus.isEditable()) {
            return null;
        }
        return focus;
    }

    /**
     * The function gets the text and the ordered selection bounds. A null result leaves the field
     * untouched; otherwise the text is replaced and the caret placed.
     */
    public final void fillText(Function3<String, Integer, Integer, TextEditResult> edit) {
        AccessibilityNodeInfo field = findEditableFocus();
        if (field != null) {
            Triple<String, Integer, Integer> state = readTextState(field);
            String text = state.getFirst();
            int start = state.getSecond();
            int end = state.getThird();
            TextEditResult result = edit.invoke(text, start, end);
            if (result != null) {
                Bundle bundle = new Bundle();
                bundle.putCharSequence("ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE", result.text);
                field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, bundle);
                setSelection(field, result.cursor);
            }
        }
    }

    /**
     * Negative direction moves left, any other value moves right, by one code point so surrogate
     * pairs stay whole. A non-empty selection collapses to its start or end instead of moving.
     */
    public final void moveCaret(int direction) {
        AccessibilityNodeInfo field = findEditableFocus();
        if (field != null) {
            Triple<String, Integer, Integer> state = readTextState(field);
            String text = state.getFirst();
            int start = state.getSecond();
            int end = state.getThird();
            setSelection(field, direction < 0 ? start == end ? start > 0 ? text.offsetByCodePoints(start, -1) : 0 : start : (start != end || end >= text.length()) ? end : text.offsetByCodePoints(end, 1));
        }
    }

    /**
     * Extends the held-down stroke with the points gathered since the last dispatch. Does nothing
     * while a gesture is pending, or when there are no new points and no lift to send.
     */
    public final void flushStroke() {
        GestureDescription.StrokeDescription stroke = this.currentStroke;
        if (stroke == null || this.strokeInFlight) {
            return;
        }
        if (this.pathPoints.isEmpty() && !this.liftPending) {
            return;
        }
        Path path = new Path();
        path.moveTo(this.cursor.x, this.cursor.y);
        // A lift with no new points still needs a segment, so a zero-length line at the cursor is
        // added.
        if (this.pathPoints.isEmpty()) {
            path.lineTo(this.cursor.x, this.cursor.y);
        }
        for (PointF pointF : this.pathPoints) {
            path.lineTo(pointF.x, pointF.y);
        }
        long uptimeMillis = SystemClock.uptimeMillis();
        // Segment duration follows the real elapsed time, kept within 1 to 250 ms.
        long duration = RangesKt.coerceIn(uptimeMillis - this.lastStrokeTime, 1L, 250L);
        boolean lift = this.liftPending;
        // The stroke stays down unless a lift is pending.
        GestureDescription.StrokeDescription continueStroke = stroke.continueStroke(path, 0L, duration, !lift);
        PointF last = this.pathPoints.isEmpty() ? null : this.pathPoints.get(this.pathPoints.size() - 1);
        if (last == null) {
            last = this.cursor;
        }
        this.cursor = last;
        this.lastStrokeTime = uptimeMillis;
        this.pathPoints.clear();
        // After a lift the stroke is dropped, so the next press starts a new one.
        this.currentStroke = !lift ? continueStroke : null;
        this.liftPending = false;
        dispatchStroke(continueStroke);
    }

    /**
     * Sends the accumulated relative motion as one swipe. Runs only when no stroke is held or
     * pending and input is not suspended.
     */
    public final void swipeByDelta() {
        if (this.strokeInFlight || this.currentStroke != null || this.suspended) {
            return;
        }
        float dx = this.deltaX;
        float dy = this.deltaY;
        // Below one pixel on both axes the deltas keep accumulating.
        if (Math.abs(dx) < 1.0f && Math.abs(dy) < 1.0f) {
            return;
        }
        // Deltas are consumed here even if the clamped move later proves too short to send.
        this.deltaX = 0.0f;
        this.deltaY = 0.0f;
        DisplayManager displayManager = getSystemService(DisplayManager.class);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        float width = displayMetrics.widthPixels;
        float height = displayMetrics.heightPixels;
        // Swipes stay 8 dp inside the screen edges.
        float margin = 8 * displayMetrics.density;
        PointF start = this.lastPoint;
        if (start == null) {
            // With no known last point, swipes start at the screen centre.
            start = new PointF(width / 2.0f, height / 2.0f);
        }
        float startX = RangesKt.coerceIn(start.x, margin, width - margin);
        float startY = RangesKt.coerceIn(start.y, margin, height - margin);
        float endX = RangesKt.coerceIn(dx + startX, margin, width - margin);
        float endY = RangesKt.coerceIn(dy + startY, margin, height - margin);
        float distance = (float) Math.hypot(endX - startX, endY - startY);
        if (distance < 1.0f) {
            return;
        }
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        // 2.5 ms per pixel, kept within 120 to 500 ms: a 100 px move takes 250 ms, and a 20 px
        // move takes 120 ms.
        dispatchStroke(new GestureDescription.StrokeDescription(path, 0L, RangesKt.coerceIn((long) (distance * 2.5f), 120L, 500L)));
    }

    // Returns the field text (empty while the hint is shown) with the ordered selection bounds.
    public static Triple<String, Integer, Integer> readTextState(AccessibilityNodeInfo node) {
        boolean showingHintText = node.isShowingHintText();
        String text = "";
        if (!showingHintText) {
            CharSequence chars = node.getText();
            String value = chars != null ? chars.toString() : null;
            if (value != null) {
                text = value;
            }
        }
        int selectionStart = node.getTextSelectionStart();
        int selectionEnd = node.getTextSelectionEnd();
        // Without selection info, the caret is taken to be at the end of the text.
        if (selectionStart < 0 || selectionEnd < 0) {
            selectionStart = text.length();
            selectionEnd = text.length();
        }
        // Bounds are clamped to the text, which is empty while a hint shows.
        int start = RangesKt.coerceAtMost(selectionStart, text.length());
        int end = RangesKt.coerceAtMost(selectionEnd, text.length());
        return new Triple<>(text, Math.min(start, end), Math.max(start, end));
    }

    // Parses the list entry at the index as a decimal int; 0 when missing, malformed or out of range.
    public static final int parseIntAt(int index, List list) {
        Integer parsed = null;
        String s = (String) (index >= 0 && index < list.size() ? list.get(index) : null);
        if (s != null) {
            int length = s.length();
            parse: {
                if (length != 0) {
                    char first = s.charAt(0);
                    // The bound for positive numbers is -Integer.MAX_VALUE. A leading minus lowers
                    // it to Integer.MIN_VALUE.
                    int limit = -Integer.MAX_VALUE;
                    int pos;
                    boolean negative;
                    if (first < '0') {
                        pos = 1;
                        // A lone sign is not a number.
                        if (length == 1) {
                            break parse;
                        }
                        if (first != '+') {
                            if (first != '-') {
                                break parse;
                            }
                            limit = Integer.MIN_VALUE;
                            negative = true;
                        } else {
                            negative = false;
                        }
                    } else {
                        negative = false;
                        pos = 0;
                    }
                    // Digits are accumulated as a negative value to cover Integer.MIN_VALUE.
                    int result = 0;
                    // A loose bound is checked first. The first time result passes it, the bound
                    // is tightened to limit / 10, and passing that ends parsing.
                    int limitBeforeMultiply = -59652323;
                    while (true) {
                        if (pos >= length) {
                            if (negative) {
                                parsed = result;
                                break;
                            }
                            parsed = -result;
                            break;
                        }
                        // Character.digit also accepts non-ASCII decimal digits.
                        int digit = Character.digit((int) s.charAt(pos), 10);
                        if (digit < 0) {
                            // Any non-digit makes the whole entry parse as 0.
                            break;
                        }
                        if (result < limitBeforeMultiply) {
                            if (limitBeforeMultiply != -59652323) {
                                break;
                            }
                            limitBeforeMultiply = limit / 10;
                            if (result < limitBeforeMultiply) {
                                break;
                            }
                        }
                        int shifted = result * 10;
                        // "2147483648" stops here, because -2147483640 is below -2147483639.
                        // "-2147483648" fits and parses.
                        if (shifted < limit + digit) {
                            break;
                        }
                        result = shifted - digit;
                        pos++;
                    }
                }
            }
            if (parsed != null) {
                return parsed;
            }
        }
        return 0;
    }
}
