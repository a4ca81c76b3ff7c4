/*
 * Passes a service's notification id, notification and foreground service type straight to the
 * three-argument Service.startForeground, which the platform offers from API 29.
 */
package notification;

import android.app.Notification;
import android.app.Service;

/** startForeground with a foreground service type (API 29 and up). */
public final class ForegroundStarter {
    private ForegroundStarter() {}

    public static void startForegroundApi29(Service service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static void startForegroundApi34(Service service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }
}
