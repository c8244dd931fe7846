package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Foreground start for API 29 and later, where the service type is given.
 */
public final class p {
    private p() {
    }

    public static void t(Service service, Notification notification) {
        service.startForeground(7710, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }
}
