/*
 * Capacitor plugin "Playback". It lets the web layer hand a stream URL to an external video
 * player, keep the screen awake, and start or stop PlaybackService for background playback. Each
 * method resolves or rejects its call exactly once.
 */
package com.weldevex.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Playback")
public class PlaybackPlugin extends Plugin {
    @PluginMethod
    public void openExternal(PluginCall call) {
        String raw = call.getString("url");
        // Only http and https URLs are passed on. A missing or empty url, or one with any other
        // scheme, is rejected with a message, so file or content links never reach another app.
        if (raw == null || raw.isEmpty()) {
            call.reject("Пустая ссылка на поток");
            return;
        }
        Uri uri = Uri.parse(raw);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            call.reject("Внешний плеер открывает только http/https");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            JSObject result = new JSObject();
            result.put("opened", true);
            call.resolve(result);
        } catch (ActivityNotFoundException error) {
            call.reject("Не найден внешний видеоплеер. Установите VLC.", error);
        }
    }

    @PluginMethod
    public void keepScreenOn(PluginCall call) {
        // A missing "on" argument means false. Without an activity the call still resolves and
        // nothing changes.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", Boolean.FALSE));
        if (getActivity() == null) {
            call.resolve();
            return;
        }
        // Window flags must change on the UI thread; the call resolves at once, before the flag is
        // actually applied.
        getActivity().runOnUiThread(() -> setKeepScreenOn(on));
        call.resolve();
    }

    private void setKeepScreenOn(boolean on) {
        if (on) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @PluginMethod
    public void start(PluginCall call) {
        Context context = getContext();
        Intent intent = new Intent(context, PlaybackService.class);
        try {
            // From API 26 the service must be started as a foreground service; PlaybackService
            // then calls startForeground in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
            call.resolve();
        } catch (Exception error) {
            call.reject("Не удалось запустить фоновое воспроизведение", error);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Stopping is best-effort: errors are ignored and the call always resolves, even when the
        // service was not running.
        try {
            Context context = getContext();
            context.stopService(new Intent(context, PlaybackService.class));
        } catch (Exception ignored) {}
        call.resolve();
    }
}
