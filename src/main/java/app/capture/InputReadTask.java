package app.capture;

import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.graphics.PointF;
import android.media.projection.MediaProjection;
import android.os.SystemClock;

import com.talrenia.moghalisdesk.ControlService;
import com.talrenia.moghalisdesk.NativeHost;
import com.talrenia.moghalisdesk.ScreenShareService;

import java.util.Arrays;
import java.util.List;

/**
 * The input thread. Reads the peer's input lines while this projection is shared and applies each
 * on ControlService's handler; lines that arrive while no ControlService is connected are dropped.
 */
public final class InputReadTask implements Runnable {
    public final ScreenShareService service;
    public final MediaProjection projection;
    public final String session;

    public InputReadTask(ScreenShareService service, MediaProjection projection, String session) {
        this.service = service;
        this.projection = projection;
        this.session = session;
    }

    @Override
    public void run() {
        while (service.sharing(projection)) {
            final String line = NativeHost.nextInput(session, 100);
            final ControlService control = ControlService.instance;
            if (line != null && control != null) {
                control.handler.post(() -> apply(control, line));
            }
        }
    }

    // Lines: "down X Y", "move X Y", "up", "rel DX DY", "text ANY TEXT", "key backspace|delete|left|right".
    public static void apply(ControlService control, String line) {
        List<String> fields = Arrays.asList(line.split(" ", -1));
        PointF point = new PointF(ControlService.parseIntAt(1, fields), ControlService.parseIntAt(2, fields));
        switch (fields.get(0)) {
            case "down": {
                control.lastPoint = point;
                Path path = new Path();
                path.moveTo(point.x, point.y);
                path.lineTo(point.x, point.y);
                GestureDescription.StrokeDescription stroke = new GestureDescription.StrokeDescription(path, 0L, 1L, true);
                control.currentStroke = stroke;
                control.cursor = point;
                control.pathPoints.clear();
                control.liftPending = false;
                control.lastStrokeTime = SystemClock.uptimeMillis();
                control.dispatchStroke(stroke);
                return;
            }
            case "move":
                control.lastPoint = point;
                if (control.currentStroke != null) {
                    control.pathPoints.add(point);
                    control.flushStroke();
                }
                return;
            case "up":
                if (control.currentStroke != null) {
                    control.liftPending = true;
                    control.flushStroke();
                }
                return;
            case "rel":
                control.deltaX += point.x;
                control.deltaY += point.y;
                control.swipeByDelta();
                return;
            case "text":
                fill(control, line.substring(Math.min(5, line.length())), 0);
                return;
            case "key":
                switch (fields.size() > 1 ? fields.get(1) : "") {
                    case "backspace":
                        fill(control, "", -1);
                        return;
                    case "delete":
                        fill(control, "", 1);
                        return;
                    case "left":
                        control.moveCaret(-1);
                        return;
                    case "right":
                        control.moveCaret(1);
                        return;
                    default:
                        return;
                }
            default:
        }
    }

    private static void fill(ControlService control, String typed, int step) {
        control.fillText((text, start, end) -> edit(text, start, end, typed, step));
    }

    /**
     * Replaces the selection with typed. With no selection, a negative step first takes in the code
     * point before the caret and a positive one the code point after it. Null when nothing changes.
     */
    public static TextEditResult edit(String text, int start, int end, String typed, int step) {
        if (start == end && step < 0 && start > 0) {
            start = text.offsetByCodePoints(start, -1);
        } else if (start == end && step > 0 && end < text.length()) {
            end = text.offsetByCodePoints(end, 1);
        }
        if (start == end && typed.isEmpty()) {
            return null;
        }
        return new TextEditResult(text.substring(0, start) + typed + text.substring(end), start + typed.length());
    }
}
