/*
 * Hosts the Capacitor web app and configures it at startup. It installs Conscrypt as the preferred
 * TLS provider and registers the native plugins. Once the bridge exists, it darkens and hides the
 * system bars and tightens the WebView settings. Hardware media play and pause keys are forwarded
 * into the page as keyboard events. The bars are hidden again whenever the activity resumes or
 * regains focus, cookies are cleared on creation and on destruction, and TorrServerPlugin is shut
 * down only on real destruction, not on configuration changes.
 */
package com.weldevex.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsControllerCompat;

import compat.Api26Calls;

import com.getcapacitor.BridgeActivity;

import java.security.Provider;
import java.security.Security;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

public class MainActivity extends BridgeActivity {

    /**
     * Takes the window's bar controller, which picks its implementation by API level, sets
     * immersive behaviour, then hides the bars. onCreate takes the same controller.
     */
    private void applyImmersiveMode() {
        WindowInsetsControllerCompat controller =
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(519);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // All three media keys are consumed here, including key-up and repeats, so none reach
        // default handling. Only the first key-down is forwarded, so holding a key does not toggle
        // playback repeatedly.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
            || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0
                && getBridge() != null
                && getBridge().getWebView() != null) {
                // The key name is one of three fixed literals, so it is spliced into the script
                // unescaped; the page then receives, for example, a keydown whose key is
                // 'MediaPause'.
                String key = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                    ? "MediaPlay"
                    : (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                        ? "MediaPause"
                        : "MediaPlayPause");
                getBridge().getWebView().evaluateJavascript(
                    "window.dispatchEvent(new KeyboardEvent('keydown',{key:'" + key + "'}));",
                    null
                );
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            Provider conscrypt = Conscrypt.newProvider();
            // Position 1 gives Conscrypt the highest priority in later provider lookups, and the
            // default HttpsURLConnection factory is switched to it. On any failure the platform
            // provider stays in use and startup continues.
            Security.insertProviderAt(conscrypt, 1);
            SSLContext context = SSLContext.getInstance("TLS", conscrypt);
            context.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            Log.i("WeldevexTls", "Conscrypt provider installed");
        } catch (Throwable error) {
            Log.w("WeldevexTls", "Conscrypt provider failed", error);
        }
        // Plugins are registered before super.onCreate, which builds the Capacitor bridge from the
        // registered list.
        registerPlugin(TorrServerPlugin.class);
        registerPlugin(StreamHttpPlugin.class);
        registerPlugin(PlaybackPlugin.class);
        registerPlugin(NativeVideoPlugin.class);
        registerPlugin(UpdatePlugin.class);
        registerPlugin(WeldevexOrientationPlugin.class);
        registerPlugin(SecuritySignalsPlugin.class);
        registerPlugin(IntegrityGuardPlugin.class);
        super.onCreate(savedInstanceState);
        // Clears cookies left from any earlier run; onDestroy clears them again.
        CookieManager.getInstance().removeAllCookies(null);
        getWindow().setStatusBarColor(Color.parseColor("#080B11"));
        getWindow().setNavigationBarColor(Color.parseColor("#080B11"));
        WindowInsetsControllerCompat controller =
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
        applyImmersiveMode();
        // Remote WebView debugging is turned off only for non-debuggable builds; debuggable builds
        // keep the default.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            WebView.setWebContentsDebuggingEnabled(false);
        }
        // The WebView exists only after super.onCreate. If the bridge or the view is missing, all
        // WebView setup is skipped.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().setBackgroundColor(Color.parseColor("#080B11"));
            // Page scripts reach DeviceProfileBridge through the global name weldevexDevice.
            getBridge().getWebView().addJavascriptInterface(
                new DeviceProfileBridge(this),
                "weldevexDevice"
            );
            WebSettings webSettings = getBridge().getWebView().getSettings();
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setGeolocationEnabled(false);
            webSettings.setSaveFormData(false);
            webSettings.setSavePassword(false);
            webSettings.setSupportMultipleWindows(false);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Api26Calls.configureWebSettings(webSettings);
            }
            // Block file:// access from the WebView.
            webSettings.setAllowFileAccess(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Api26Calls.configureWebView(getBridge().getWebView());
            }
        }
    }

    @Override
    public void onDestroy() {
        // isChangingConfigurations is true when the activity is destroyed only to be recreated, as
        // on rotation; TorrServerPlugin is left running in that case.
        if (!isChangingConfigurations()) {
            TorrServerPlugin.shutdown();
        }
        CookieManager.getInstance().removeAllCookies(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The system can show hidden bars again while the activity is in the background, so
        // immersive mode is reapplied on each resume and on regaining focus.
        applyImmersiveMode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveMode();
        }
    }
}
