package corecompat;

import android.content.Context;
import android.content.Intent;

/** Starts a service that must call startForeground once it runs (API 26 and up). */
public final class ServiceStarter {
    private ServiceStarter() {}

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
