/*
 * Checks what MainActivity sets up and keeps: every plugin on the bridge, a WebView without file
 * access but with the device bridge, and system bars hidden behind swipe-to-show. It also checks
 * that media keys reach the page as one keydown and that the bars are hidden again after resume or
 * refocus.
 */
package com.weldevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.InsetsController;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.junit.Test;

/** The start, media keys and immersive mode. */
public class MainActivityTest extends AppTest {
    /**
     * Mask of the status and navigation bar types; ANDing it with the requested visible types
     * gives zero only when both bars are hidden.
     */
    private static final int BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

    private InsetsController insets() {
        return (InsetsController) activity.getWindow().getInsetsController();
    }

    @Test
    public void startBringsUpBridgeWithPluginsAndLockedDownWebView() throws Exception {
        assertNotNull(activity.getBridge());
        for (String name : PLUGINS) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        assertFalse(webView().getSettings().getAllowFileAccess());
        assertTrue(shadowOf(webView()).getJavascriptInterface("weldevexDevice") instanceof DeviceProfileBridge);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets().getSystemBarsBehavior());
        assertEquals(0, insets().getRequestedVisibleTypes() & BARS);
        // Zero appearance flags means no light status or navigation bar style is requested.
        assertEquals(0, insets().getSystemBarsAppearance());
    }

    @Test
    public void mediaKeyReachesPageOnceAsKeydown() {
        KeyEvent down = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
            KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0);
        assertTrue(activity.dispatchKeyEvent(down));
        // The repeat of the same press and its release must both be consumed yet add no script, so
        // the count of KeyboardEvent scripts stays at one.
        assertTrue(activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, SystemClock.uptimeMillis(), 1)));
        assertTrue(activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP)));
        long sent = ScriptLog.scripts.stream().filter(script -> script.contains("KeyboardEvent")).count();
        assertEquals(1, sent);
        assertTrue(ScriptLog.scripts.contains("window.dispatchEvent(new KeyboardEvent('keydown',{key:'MediaPause'}));"));
    }

    @Test
    public void barsAreHiddenAgainOnResumeAndFocus() {
        // The bars are shown by hand first, so the zero checks prove that the resume, and then the
        // focus gain, hid them again.
        insets().show(BARS);
        controller.pause().resume();
        assertEquals(0, insets().getRequestedVisibleTypes() & BARS);
        insets().show(BARS);
        activity.onWindowFocusChanged(true);
        assertEquals(0, insets().getRequestedVisibleTypes() & BARS);
    }
}
