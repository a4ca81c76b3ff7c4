/*
 * Checks the DeviceProfileBridge the page reads as weldevexDevice against traits faked through
 * Robolectric's ActivityManager, UiModeManager and PackageManager shadows. It also checks which
 * screen orientation MainActivity requests when the page calls the WeldevexOrientation plugin;
 * television mode stays off until setTelevision or the leanback feature turns it on.
 */
package com.weldevex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import org.junit.Test;

/** The device traits the page reads, and the orientation it asks for. */
public class DeviceAndOrientationTest extends AppTest {
    /**
     * Setting the UI mode type to television is one way the bridge comes to report a TV; the
     * leanback feature is the other tested way.
     */
    private void setTelevision() {
        shadowOf(activity.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    @Test
    public void pageReadsDeviceTraits() {
        ActivityManager manager = activity.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 GiB in bytes; the bridge must report 3072 megabytes, that is the bytes divided by 1024
        // twice.
        memory.totalMem = 3L * 1024 * 1024 * 1024;
        shadowOf(manager).setMemoryInfo(memory);
        shadowOf(manager).setIsLowRamDevice(true);
        shadowOf(manager).setMemoryClass(192);
        DeviceProfileBridge device = (DeviceProfileBridge) shadowOf(webView()).getJavascriptInterface("weldevexDevice");
        assertEquals(Runtime.getRuntime().availableProcessors(), device.cores());
        assertEquals(3072, device.totalMemMb());
        assertTrue(device.isLowRam());
        assertArrayEquals(Build.SUPPORTED_ABIS, device.abis());
        assertEquals(192, device.memoryClass());
        assertFalse(device.isTelevision());
        // The same bridge instance is read again after the mode changes, so isTelevision must
        // query the UI mode on each call instead of keeping a value from start.
        setTelevision();
        assertTrue(device.isTelevision());
    }

    @Test
    public void leanbackFeatureCountsAsTelevision() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(new DeviceProfileBridge(activity).isTelevision());
    }

    @Test
    public void orientationFollowsSensorOrLandscapeOnTvAndUserWhenDisabled() throws Exception {
        call("WeldevexOrientation", "enable", "{}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        // On a television, enable asks for fixed landscape instead of the sensor orientation, and
        // disable hands the choice back to the user's setting.
        setTelevision();
        call("WeldevexOrientation", "enable", "{}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        call("WeldevexOrientation", "disable", "{}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    }
}
