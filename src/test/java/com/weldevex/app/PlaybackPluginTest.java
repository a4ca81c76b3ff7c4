/*
 * Checks the Playback plugin's three jobs through the bridge: handing an http stream to another
 * app with a VIEW intent, setting the window's keep-screen-on flag, and starting and stopping
 * PlaybackService. The service must run in the foreground with an ongoing notification on a
 * low-importance channel. Started activities and services are read back from the ShadowApplication
 * queues.
 */
package com.weldevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

/** External player, screen on, background playback. */
public class PlaybackPluginTest extends AppTest {
    private ShadowApplication app() {
        return shadowOf(activity.getApplication());
    }

    @Test
    public void openExternalHandsHttpStreamToAPlayer() throws Exception {
        // A successful answer carries data.opened; neither the empty url nor the file url that
        // follow may reach another app.
        assertTrue(call("Playback", "openExternal", "{\"url\":\"http://127.0.0.1:8090/stream/a.mkv\"}")
            .getJSONObject("data").getBoolean("opened"));
        Intent view = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals("http://127.0.0.1:8090/stream/a.mkv", view.getDataString());
        assertFalse(call("Playback", "openExternal", "{\"url\":\"\"}").getBoolean("success"));
        assertFalse(call("Playback", "openExternal", "{\"url\":\"file:///sdcard/a.mkv\"}").getBoolean("success"));
    }

    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() throws Exception {
        call("Playback", "keepScreenOn", "{\"on\":true}");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("Playback", "keepScreenOn", "{\"on\":false}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void startRunsPlaybackServiceInForegroundUntilStopOrTaskRemoval() throws Exception {
        assertTrue(call("Playback", "start", "{}").getBoolean("success"));
        Intent started = app().getNextStartedService();
        assertEquals(PlaybackService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so it is built from the queued
        // intent and given onCreate and onStartCommand.
        PlaybackService service = Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, 1).get();
        assertOngoingNotification(service, "weldevex-playback");
        // The channel id and low importance match the channel Api26Calls.createPlaybackChannel
        // makes.
        assertEquals(NotificationManager.IMPORTANCE_LOW,
            activity.getSystemService(NotificationManager.class).getNotificationChannel("weldevex-playback").getImportance());
        assertTrue(call("Playback", "stop", "{}").getBoolean("success"));
        assertEquals(PlaybackService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
        // stop only asks the service to stop; onTaskRemoved is called directly to check that
        // removing the task also makes the service stop itself.
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
