package com.weldevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** TorrServer (stubs/torrserver) started, checked and stopped through the bridge. */
public class TorrServerPluginTest extends AppTest {
    private int port;
    private File dataDir;

    @Before
    public void installServer() throws Exception {
        // The host's part: the binary lies in the app's native library folder.
        File libDir = new File(activity.getFilesDir().getParentFile(), "lib");
        libDir.mkdirs();
        File binary = new File(libDir, "libtorrserver.so");
        Files.copy(new File("stubs/torrserver").toPath(), binary.toPath(), StandardCopyOption.REPLACE_EXISTING);
        activity.getApplicationInfo().nativeLibraryDir = libDir.getPath();
        dataDir = new File(activity.getFilesDir(), "torrserver");
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    @After
    public void stopServer() throws Exception {
        TorrServerPlugin.shutdown();
        setLauncherAvailable(null);
    }

    private static void setLauncherAvailable(Boolean value) throws Exception {
        Field available = TorrServerLauncher.class.getDeclaredField("available");
        available.setAccessible(true);
        available.set(null, value);
    }

    private static int torrServerPid() throws Exception {
        Field pid = TorrServerPlugin.class.getDeclaredField("torrServerPid");
        pid.setAccessible(true);
        return pid.getInt(null);
    }

    private JSONObject torr(String method, String options) throws Exception {
        return await(send("TorrServer", method, options), 1, 40000);
    }

    private void startStatusStop() throws Exception {
        String options = "{\"port\":" + port + "}";
        JSONObject started = data(torr("start", options));
        assertTrue(started.getBoolean("running"));
        assertEquals("http://127.0.0.1:" + port, started.getString("url"));
        JSONObject accounts = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "accs.db").toPath())));
        assertEquals(started.getString("password"), accounts.getString(started.getString("username")));
        assertTrue(data(torr("start", options)).getBoolean("running"));
        JSONObject status = data(torr("status", options));
        assertTrue(status.getBoolean("running"));
        assertTrue(status.getBoolean("alive"));
        assertFalse(data(torr("stop", "{}")).getBoolean("running"));
        assertFalse(data(torr("status", options)).getBoolean("running"));
        String log = new String(Files.readAllBytes(new File(dataDir, "torrserver.log").toPath()));
        assertEquals("one launch, adopted by the second start", 1, log.split("listening on").length - 1);
    }

    @Test
    public void startAdoptStatusStopThroughNativeLauncher() throws Exception {
        assertTrue(TorrServerLauncher.available());
        startStatusStop();
    }

    @Test
    public void startAdoptStatusStopThroughProcessBuilder() throws Exception {
        setLauncherAvailable(false);
        startStatusStop();
    }

    @Test
    public void rotationKeepsServerAndRealDestroyStopsIt() throws Exception {
        String options = "{\"port\":" + port + "}";
        assertTrue(data(torr("start", options)).getBoolean("running"));
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(rotated).visible();
        assertTrue(activity != controller.get());
        activity = controller.get();
        assertTrue(data(torr("status", options)).getBoolean("running"));
        controller.pause().stop().destroy();
        assertFalse(TorrServerLauncher.isAlive(torrServerPid()));
    }

    @Test
    public void startStopsAnEarlierServerOnItsPort() throws Exception {
        File binary = new File(activity.getApplicationInfo().nativeLibraryDir, "libtorrserver.so");
        Process orphan = new ProcessBuilder(binary.getPath(), "--ip", "127.0.0.2", "--port", String.valueOf(port),
                "--path", new File(activity.getCacheDir(), "orphan").getPath()).start();
        try {
            assertTrue(data(torr("start", "{\"port\":" + port + "}")).getBoolean("running"));
            assertTrue(ShadowProcess.wasKilled((int) orphan.pid()));
        } finally {
            orphan.destroy();
            orphan.waitFor();
        }
    }

    @Test
    public void badPortIsRejected() throws Exception {
        assertFalse(torr("start", "{\"port\":80}").getBoolean("success"));
        assertFalse(torr("status", "{\"port\":70000}").getBoolean("success"));
    }

    @Test
    public void vpnGuardRunsThroughProxyAndStopsWhenVpnIsLost() throws Exception {
        String events = listen("TorrServer", "vpn-lost");
        String options = "{\"port\":" + port + ",\"vpnGuard\":true}";
        assertFalse("no VPN", torr("start", options).getBoolean("success"));
        android.net.Network vpn = addVpn();
        assertTrue(data(torr("start", options)).getBoolean("running"));
        File proxyUrl = new File(dataDir, "proxy-url.txt");
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(proxyUrl.toPath())));
        assertTrue(new String(Files.readAllBytes(proxyUrl.toPath())).matches("socks5h://[0-9a-f]{32}:[0-9a-f]{32}@127\\.0\\.0\\.1:\\d+"));
        JSONObject status = data(torr("vpnStatus", "{}"));
        assertTrue(status.getBoolean("guard"));
        assertTrue(status.getBoolean("proxy"));
        removeVpn(vpn);
        JSONObject lost = data(await(events, 1, 10000));
        assertTrue(lost.getBoolean("blocked"));
        assertFalse(data(torr("status", "{\"port\":" + port + "}")).getBoolean("running"));
        assertFalse(proxyUrl.exists());
    }
}
