package com.weldevex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.android.apksig.ApkSigner;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Update APKs, real APK files of this package built with aapt and signed with the
 * test's key, downloaded over HTTPS from a server on this machine that the device trusts.
 */
@Config(shadows = UpdatePluginTest.FileDataSource.class)
public class UpdatePluginTest extends AppTest {
    private static final char[] SECRET = "secret".toCharArray();
    private static final File KEYS = new File("src/test/resources/update-keys.p12");

    /** The platform maps APK files to verify their signature; the JVM can't, so this reads them. */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class FileDataSource {
        @RealObject Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
                throws Exception {
            FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
            long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            FileChannel channel = new FileInputStream(fd).getChannel();
            while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) >= 0) {}
            buffer.flip();
            Method consume = digester.getClass().getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, buffer);
        }
    }

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private HttpsServer server;
    private String base;
    private KeyStore keys;
    private File updates;

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + "\n" + output);
    }

    @Before
    public void startServer() throws Exception {
        keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYS)) {
            keys.load(in, SECRET);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, SECRET);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.getOrDefault(path, new byte[0]);
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = from; at < body.length; at += 65536) {
                    out.write(body, at, Math.min(65536, body.length - at));
                    if (path.equals("/slow")) Thread.sleep(100);
                }
            } catch (Exception ignored) {}
        });
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        signInstalledPackage(certificate().getEncoded());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        updates = new File(activity.getFilesDir(), "updates");
        // FileProvider keeps its roots for the process; each test here has a new files dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private X509Certificate certificate() throws Exception {
        return (X509Certificate) keys.getCertificate("update");
    }

    /** A signed APK of the given package and version, built with aapt. */
    private byte[] apk(String packageName, int versionCode) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"2.0."
            + versionCode + "\"><uses-sdk android:minSdkVersion=\"23\" android:targetSdkVersion=\"35\" />"
            + "<application /></manifest>");
        File unsigned = new File(dir, "unsigned.apk");
        File signed = new File(dir, "signed.apk");
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
            "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath());
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("update",
            (PrivateKey) keys.getKey("update", SECRET), List.of(certificate())).build();
        new ApkSigner.Builder(List.of(signer)).setInputApk(unsigned).setOutputApk(signed).setMinSdkVersion(23)
            .setV1SigningEnabled(false).setV3SigningEnabled(false).build().sign();
        return Files.readAllBytes(signed.toPath());
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", item));
        return hex.toString();
    }

    private ShadowApplication app() {
        return shadowOf(activity.getApplication());
    }

    private JSONObject update(String method, String options) throws Exception {
        return await(send("UpdateInstaller", method, options), 1, 20000);
    }

    private String download(String path, String hash) {
        return "{\"url\":\"" + base + path + "\",\"sha256\":\"" + hash + "\"}";
    }

    @Test
    public void downloadChecksAndOpensInstallerWhileServiceRuns() throws Exception {
        byte[] update = apk("com.weldevex.app", 101);
        files.put("/update.apk", update);
        String progress = listen("UpdateInstaller", "progress");
        JSONObject result = data(update("downloadAndInstall", download("/update.apk", sha256(update))));
        assertTrue(result.getBoolean("opened"));
        assertEquals(sha256(update), result.getString("sha256"));
        assertEquals(new File(updates, "Weldevex.apk").getPath(), result.getString("path"));
        Intent installer = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.weldevex.app.fileprovider/updates/Weldevex.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(update.length, data(await(progress, 1, 1000)).getLong("total"));

        Intent started = app().getNextStartedService();
        assertEquals(UpdateDownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals(UpdateDownloadService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
        UpdateDownloadService service = Robolectric.buildService(UpdateDownloadService.class, started).create().startCommand(0, 1).get();
        assertOngoingNotification(service, "weldevex-updates");
    }

    @Test
    public void partialDownloadResumesAndInstallSettingsOpenWhenInstallsAreNotAllowed() throws Exception {
        byte[] update = apk("com.weldevex.app", 101);
        files.put("/update.apk", update);
        updates.mkdirs();
        Files.write(new File(updates, "Weldevex.apk.part").toPath(), Arrays.copyOf(update, 1000));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        JSONObject result = data(update("downloadAndInstall", download("/update.apk", sha256(update))));
        assertEquals(List.of("bytes=1000-"), ranges);
        assertEquals(sha256(update), result.getString("sha256"));
        assertTrue(result.getBoolean("needsInstallPermission"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app().getNextStartedActivity().getAction());
    }

    @Test
    public void downloadsThatFailTheirChecksOrAreCancelledAreRefused() throws Exception {
        files.put("/update.apk", apk("com.weldevex.app", 101));
        assertFalse(update("downloadAndInstall", "{\"url\":\"http://127.0.0.1/update.apk\",\"sha256\":\"" + sha256(new byte[0]) + "\"}")
            .getBoolean("success"));
        JSONObject wrongHash = update("downloadAndInstall", download("/update.apk", sha256(new byte[0])));
        assertEquals("SHA-256 не совпал", wrongHash.getJSONObject("error").getString("message"));
        byte[] sameVersion = apk("com.weldevex.app", 100);
        files.put("/same.apk", sameVersion);
        assertTrue(update("downloadAndInstall", download("/same.apk", sha256(sameVersion)))
            .getJSONObject("error").getString("message").startsWith("Версия APK не выше"));

        files.put("/slow", new byte[1 << 20]);
        String progress = listen("UpdateInstaller", "progress");
        String pending = send("UpdateInstaller", "downloadAndInstall", download("/slow", sha256(new byte[1 << 20])));
        await(progress, 1, 10000);
        assertTrue(update("cancelDownload", "{}").getBoolean("success"));
        assertEquals("Загрузка отменена", await(pending, 1, 10000).getJSONObject("error").getString("message"));
        assertFalse(new File(updates, "Weldevex.apk.part").exists());
    }

    @Test
    public void verifyRejectsOtherPackageSignerAndOldVersion() throws Exception {
        updates.mkdirs();
        Object[][] cases = {
            {apk("com.other.app", 101), "APK для другого приложения"},
            {apk("com.weldevex.app", 100), "Версия APK не выше"},
        };
        File file = null;
        for (Object[] item : cases) {
            file = new File(updates, item[1].hashCode() + ".apk");
            Files.write(file.toPath(), (byte[]) item[0]);
            JSONObject result = data(update("verify", "{\"path\":\"" + file.getPath() + "\"}"));
            assertTrue(item[1] + ": " + result, result.optString("problem").startsWith((String) item[1]));
        }
        signInstalledPackage("another key".getBytes());
        JSONObject otherSigner = update("verify", "{\"path\":\"" + file.getPath() + "\"}");
        assertEquals("APK подписан другим ключом", otherSigner.getJSONObject("data").getString("problem"));
    }

    @Test
    public void downloadedUpdateIsFoundVerifiedAndInstalled() throws Exception {
        updates.mkdirs();
        File file = new File(updates, "Weldevex.apk");
        Files.write(file.toPath(), apk("com.weldevex.app", 101));
        JSONObject pending = data(update("pendingInstall", "{}"));
        assertTrue(pending.getBoolean("exists"));
        assertEquals(file.getPath(), pending.getString("path"));
        String path = "{\"path\":\"" + file.getPath() + "\"}";
        assertTrue(data(update("verify", path)).getBoolean("ok"));
        assertTrue(data(update("install", path)).getBoolean("opened"));
        assertEquals("content://com.weldevex.app.fileprovider/updates/Weldevex.apk", app().getNextStartedActivity().getDataString());
        assertTrue(data(update("isInstallAllowed", "{}")).getBoolean("allowed"));
        update("openInstallSettings", "{}");
        Intent settings = app().getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.weldevex.app", settings.getDataString());
        File outside = new File(activity.getFilesDir(), "Weldevex.apk");
        Files.write(outside.toPath(), Files.readAllBytes(file.toPath()));
        assertFalse(update("install", "{\"path\":\"" + updates.getPath() + "/../Weldevex.apk\"}").getBoolean("success"));
    }

    /** An ABP1 patch: the old APK's common prefix copied, the rest of the new one as data. */
    private static byte[] patch(byte[] old, byte[] target) throws Exception {
        int common = 0;
        while (common < Math.min(old.length, target.length) && old[common] == target[common]) common++;
        ByteBuffer out = ByteBuffer.allocate(100 + 13 + 5 + target.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put("ABP1".getBytes()).putInt(1).putLong(old.length).putLong(target.length);
        out.put(MessageDigest.getInstance("SHA-256").digest(old)).put(MessageDigest.getInstance("SHA-256").digest(target));
        out.put((byte) 1).putLong(0).putInt(common);
        out.put((byte) 2).putInt(target.length - common).put(target, common, target.length - common);
        out.put((byte) 0);
        return Arrays.copyOf(out.array(), out.position());
    }

    @Test
    public void patchRebuildsTargetFromInstalledApk() throws Exception {
        byte[] installed = apk("com.weldevex.app", 100);
        byte[] target = apk("com.weldevex.app", 102);
        File installedApk = new File(activity.getCacheDir(), "base.apk");
        Files.write(installedApk.toPath(), installed);
        activity.getApplicationInfo().sourceDir = installedApk.getPath();
        byte[] patch = patch(installed, target);
        files.put("/update.abp", patch);
        String progress = listen("UpdateInstaller", "progress");
        String options = "{\"url\":\"" + base + "/update.abp\",\"sha256\":\"" + sha256(patch) + "\",\"targetSha256\":\"";
        JSONObject result = data(update("downloadAndApplyPatch", options + sha256(target) + "\"}"));
        assertTrue(result.getBoolean("usedDelta"));
        assertArrayEquals(target, Files.readAllBytes(new File(result.getString("path")).toPath()));
        boolean applied = false;
        for (JSONObject event : answers(progress)) applied |= "apply".equals(event.getJSONObject("data").optString("phase"));
        assertTrue(applied);

        JSONObject wrongTarget = update("downloadAndApplyPatch", options + sha256(installed) + "\"}");
        assertEquals("SHA-256 результата патча не совпал", wrongTarget.getJSONObject("error").getString("message"));
        byte[] truncated = Arrays.copyOf(patch, patch.length - 10);
        files.put("/update.abp", truncated);
        String truncatedOptions = "{\"url\":\"" + base + "/update.abp\",\"sha256\":\"" + sha256(truncated) + "\",\"targetSha256\":\"";
        assertEquals("Патч обрезан", update("downloadAndApplyPatch", truncatedOptions + sha256(target) + "\"}")
            .getJSONObject("error").getString("message"));
    }
}
