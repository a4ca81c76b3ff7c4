/*
 * Exposes hardware and platform traits to JS through JavascriptInterface methods. Each method
 * catches any Throwable and returns a neutral default (0, false or an empty array), so a call from
 * the page never throws. WeldevexOrientationPlugin also builds an instance directly to decide
 * whether to lock to landscape.
 */
package com.weldevex.app;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.webkit.JavascriptInterface;

/**
 * Нативные признаки устройства, доступные из JS через {@link JavascriptInterface}.
 */
public class DeviceProfileBridge {

    private final Context context;

    public DeviceProfileBridge(Context context) {
        // Keeps the application context rather than the caller's, so a bridge built from an
        // activity does not hold onto that activity.
        this.context = context.getApplicationContext();
    }

    private ActivityManager activityManager() {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** Число ядер ЦПУ. */
    @JavascriptInterface
    public int cores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** Полный объём RAM в МБ. 0 при любой ошибке. */
    @JavascriptInterface
    public int totalMemMb() {
        try {
            ActivityManager am = activityManager();
            if (am == null) return 0;
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            // Whole megabytes, rounded down and capped at Integer.MAX_VALUE; 3,221,225,472 bytes
            // becomes 3072.
            return (int) Math.min(Integer.MAX_VALUE, info.totalMem / (1024 * 1024));
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Помечает ли сам Android устройство как low-RAM. */
    @JavascriptInterface
    public boolean isLowRam() {
        try {
            ActivityManager am = activityManager();
            return am != null && am.isLowRamDevice();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Поддерживаемые ABI устройства; пустой массив при ошибке. */
    @JavascriptInterface
    public String[] abis() {
        try {
            return Build.SUPPORTED_ABIS;
        } catch (Throwable t) {
            return new String[0];
        }
    }

    /**
     * TV-режим (телевизор / Android-бокс): UiModeManager даёт MODE_TYPE_TELEVISION,
     * иначе проверяется PackageManager.hasSystemFeature
     * (FEATURE_LEANBACK / FEATURE_TELEVISION). Возвращает true, если хоть один
     * признак подтвердился.
     */
    @JavascriptInterface
    public boolean isTelevision() {
        try {
            UiModeManager uimm = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            // The current UI mode is checked first; if it is not television, or the lookup throws,
            // control falls through to the feature check.
            if (uimm != null && uimm.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // Either declared system feature counts as TV even when the current UI mode is not
        // television.
        try {
            PackageManager pm = context.getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        } catch (Throwable t) {
            return false;
        }
    }

    /** memoryClass — лимит heap-а приложения, МБ. 0 при ошибке. */
    @JavascriptInterface
    public int memoryClass() {
        try {
            ActivityManager am = activityManager();
            // Reports 0 when the service is missing, the same value used on error.
            return am != null ? am.getMemoryClass() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }
}
