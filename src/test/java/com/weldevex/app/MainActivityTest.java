package com.weldevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void startBringsUpBridgeWithPluginsAndLockedDownWebView() throws Exception {
        assertNotNull(activity.getBridge());
        for (String name : new String[] {"TorrServer", "StreamHttp", "Playback", "NativeVideo",
            "UpdateInstaller", "WeldevexOrientation", "SecuritySignals", "IntegrityGuard"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        assertFalse(webView().getSettings().getAllowFileAccess());
        assertTrue(shadowOf(webView()).getJavascriptInterface("weldevexDevice") instanceof DeviceProfileBridge);
        assertEquals(true, call("SecuritySignals", "getSignals", "{}").getBoolean("success"));
    }
}
