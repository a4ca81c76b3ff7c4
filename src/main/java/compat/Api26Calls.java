package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** Calls that exist from API 26; callers check the level first. */
public final class Api26Calls {
    private Api26Calls() {}

    /** Safe Browsing stays on for every page the WebView loads. */
    public static void configureWebSettings(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }

    /** Nothing in the WebView is offered to autofill, as form data and passwords are not saved. */
    public static void configureWebView(WebView webView) {
        webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    /** PlaybackService's channel. */
    public static NotificationChannel createPlaybackChannel() {
        return new NotificationChannel("weldevex-playback", "Воспроизведение", NotificationManager.IMPORTANCE_LOW);
    }

    /** UpdateDownloadService's channel, made the way the playback channel is. */
    public static NotificationChannel createUpdatesChannel() {
        return new NotificationChannel("weldevex-updates", "Обновления", NotificationManager.IMPORTANCE_LOW);
    }

    /** A quiet channel for ongoing notifications: no sound, vibration, lights or badge. */
    public static void configureChannel(NotificationChannel channel) {
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.enableLights(false);
        channel.setShowBadge(false);
    }
}
