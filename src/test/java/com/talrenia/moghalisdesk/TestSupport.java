package com.talrenia.moghalisdesk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds; the service's threads run meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Ends sharing and waits for its threads, so none reads the next test's input. */
    static void stop(ScreenShareService service) throws InterruptedException {
        service.onDestroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("mdesk-share-")) {
                thread.join(5000);
            }
        }
    }

    /** Starts sharing as MainActivity does once consent is granted with the token. */
    static ScreenShareService share(String session, Intent resultData) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenShareService.class)
                .putExtra("session", session).putExtra("resultCode", -1).putExtra("resultData", resultData);
        return Robolectric.buildService(ScreenShareService.class, intent).create().startCommand(0, 1).get();
    }
}
