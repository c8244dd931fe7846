package app.capture;

import android.content.Intent;

/**
 * Typed extra lookup, API 33 and later.
 */
public final class ApiCompat {
    private ApiCompat() {
    }

    public static Intent getResultData(Intent intent) {
        return intent.getParcelableExtra("resultData", Intent.class);
    }
}
