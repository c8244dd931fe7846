package app.capture;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;

/**
 * Calls that need a newer API level than the app's minimum.
 */
public final class ApiCompat {
    private ApiCompat() {
    }

    /**
     * Typed extra lookup, API 33 and later.
     */
    public static Intent getResultData(Intent intent) {
        return intent.getParcelableExtra("resultData", Intent.class);
    }

    /**
     * Foreground start for API 29 and later, where the service type is given.
     */
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(7710, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }
}
