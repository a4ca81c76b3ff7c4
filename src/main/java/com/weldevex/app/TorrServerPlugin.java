/*
 * Starts, monitors and stops a local TorrServer binary for the web layer, exposing start, status,
 * stop and vpnStatus to JavaScript. start runs on a worker thread under START_LOCK: it validates
 * the port and data directory, loads or creates the Basic Auth pair, optionally brings up a SOCKS5
 * sidecar proxy, launches the binary with the native launcher or ProcessBuilder, and polls isUp
 * until the server answers or 30 seconds pass. All run state lives in static volatile fields, so
 * every plugin instance and the shutdown hook see the same server. stopInternal is the single
 * teardown path, called by stop, failed starts, the VPN watcher and shutdown.
 */
package com.weldevex.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capacitor-мост для управления nativeLibraryDir/libtorrserver.so.
 *
 * - каталог данных только внутри filesDir или externalFilesDir приложения;
 * - запуск строго на 127.0.0.1;
 * - httpauth включён: учётные данные Basic Auth берутся из accs.db в каталоге данных;
 * - при vpnGuard и недоступном VPN запуск отклоняется.
 */
@CapacitorPlugin(name = "TorrServer")
public class TorrServerPlugin extends Plugin {
    private static final String TAG = "TorrServerPlugin";
    /**
     * Serializes start, stop, the watcher's VPN-loss stop and shutdown, so a launch and a teardown
     * never interleave on the shared static fields.
     */
    private static final Object START_LOCK = new Object();

    /**
     * Handle for a ProcessBuilder launch; it stays null when the native launcher is used, so at
     * most one of process and torrServerPid identifies the running server.
     */
    private static volatile Process process;
    @SuppressLint("StaticFieldLeak")
    private static volatile TorrentProxy proxy;
    /**
     * The VPN-loss polling thread; startVpnWatcher keeps at most one alive, and shutdown
     * interrupts it.
     */
    private static volatile Thread vpnWatcher;
    // PID TorrServer, запущенного нативным лаунчером; 0 = запущен через ProcessBuilder или не запущен.
    private static volatile int torrServerPid;
    /**
     * Thread that called the native launcher and then waits while the child lives; stopInternal
     * interrupts it.
     */
    private static volatile Thread parentThread;
    // путь proxy-url файла; удаляется при остановке.
    private static volatile String proxyUrlPath = "";
    /**
     * Whether the running server was started in vpn-guard mode; the watcher loop exits once this
     * turns false, and start restarts the server when a new call asks for a different mode.
     */
    private static volatile boolean currentVpnGuard;

    /**
     * Credentials read from accs.db during start; isUp sends them as Basic Auth and resolveRunning
     * returns them to the caller. An empty value means no Authorization header is sent.
     */
    private static volatile String authUser = "";
    private static volatile String authPass = "";

    @Override
    public void handleOnDestroy() {
        // Stops the server before the Capacitor plugin is torn down, so the binary and proxy do
        // not outlive the plugin; a rotation recreates the plugin and leaves the server running.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) shutdown();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void start(final PluginCall call) {
        // A missing port defaults to 8090; anything below 1024 or above 65535 is rejected before
        // any thread starts.
        final int port = call.getInt("port", 8090);
        final String path = call.getString("path");
        final boolean vpnGuard = Boolean.TRUE.equals(call.getBoolean("vpnGuard", false));
        if (port < 1024 || port > 65535) {
            call.reject("Некорректный порт TorrServer");
            return;
        }
        // This check runs on the calling thread, so a guarded start with no VPN is rejected
        // without touching the lock or the running server.
        if (vpnGuard && !TorrentProxy.vpnAvailable(getContext())) {
            call.reject("VPN не найден — торренты остановлены");
            return;
        }
        // All remaining work runs on a new thread because isUp performs blocking HTTP calls and
        // the wait loop can last up to 30 seconds.
        new Thread(() -> {
            synchronized (START_LOCK) {
                try {
                    // A server in the other guard mode is stopped first, with its proxy and flag
                    // even when it has exited; otherwise a guarded request could adopt an unproxied
                    // server, or the reverse.
                    if (currentVpnGuard != vpnGuard) stopInternal();
                    File bin = new File(getContext().getApplicationInfo().nativeLibraryDir, "libtorrserver.so");
                    if (!bin.exists()) {
                        call.reject("binary missing: " + bin.getAbsolutePath());
                        return;
                    }
                    // Tries to mark the binary executable and checks again; it is rejected only if
                    // it still cannot be executed after that.
                    if (!bin.canExecute() && !bin.setExecutable(true) && !bin.canExecute()) {
                        call.reject("binary is not executable: " + bin.getAbsolutePath());
                        return;
                    }

                    File dataDir;
                    if (path == null || path.isEmpty()) {
                        dataDir = new File(getContext().getFilesDir(), "torrserver");
                    } else {
                        // Canonicalizing resolves ".." and symlinks before the prefix check, so
                        // "files/../../x" is compared by its real location.
                        dataDir = new File(path).getCanonicalFile();
                        File allowedFiles = getContext().getFilesDir().getCanonicalFile();
                        File allowedExternal = getContext().getExternalFilesDir(null);
                        // The added separator requires a path strictly below the allowed root:
                        // "/data/.../files/a" passes, while "/data/.../files" itself or a sibling
                        // such as "/data/.../files2" fails.
                        boolean ok = dataDir.getPath().startsWith(allowedFiles.getPath() + File.separator);
                        if (!ok && allowedExternal != null) {
                            ok = dataDir.getPath().startsWith(allowedExternal.getCanonicalPath() + File.separator);
                        }
                        if (!ok) {
                            call.reject("Каталог TorrServer вне хранилища приложения");
                            return;
                        }
                    }
                    if (!dataDir.exists() && !dataDir.mkdirs()) {
                        call.reject("cannot create data dir: " + dataDir.getAbsolutePath());
                        return;
                    }

                    // Читаем существующую пару из accs.db или создаём новую.
                    String[] creds = ensureAccsDb(dataDir);
                    authUser = creds[0];
                    authPass = creds[1];

                    // A live process that does not pass the settings probe is treated as stuck and
                    // stopped, so a new one can be launched.
                    if (isRunning() && !isUp(port)) stopInternal();

                    if (!isRunning()) {
                        // Clears stale handles from an exited server so isRunning and stopInternal
                        // do not act on an old process or PID.
                        process = null;
                        torrServerPid = 0;
                        // Перед запуском убиваем прежние libtorrserver.so на этот порт.
                        killOrphans(port);
                        // Даём порту освободиться.
                        for (int i = 0; i < 5 && isUp(port); i++) Thread.sleep(200);
                    }
                    // Прокси поднимается только для vpn-guard.
                    TorrentProxy localProxy = vpnGuard ? ensureProxy(dataDir, true) : null;

                    // TorrServer уже отвечает на порту — отдаём его.
                    if (isUp(port)) {
                        // A server that already answers the authenticated probe is adopted as it
                        // is, with no new launch, and the caller gets its URL and credentials.
                        currentVpnGuard = vpnGuard;
                        if (vpnGuard) startVpnWatcher();
                        resolveRunning(call, port, true);
                        return;
                    }

                    File log = new File(dataDir, "torrserver.log");
                    rotateLog(log);
                    List<String> cmd = new ArrayList<>();
                    cmd.add(bin.getAbsolutePath());
                    cmd.add("--ip"); cmd.add("127.0.0.1");
                    cmd.add("--port"); cmd.add(String.valueOf(port));
                    cmd.add("--path"); cmd.add(dataDir.getAbsolutePath());
                    cmd.add("--logpath"); cmd.add(log.getAbsolutePath());
                    // The auth flag makes the server require the credentials stored in accs.db in
                    // the data directory, which is why ensureAccsDb runs before the launch.
                    cmd.add("--httpauth");
                    // vpn-guard: весь трафик TorrServer идёт через локальный SOCKS5-прокси.
                    if (localProxy != null) {
                        File proxyUrlFile = new File(dataDir, "proxy-url.txt");
                        // The proxy URL carries the proxy's username and password, so it goes into
                        // an owner-only file and only the file's path appears in the command. The
                        // socks5h scheme is the usual form for resolving hostnames through the
                        // proxy.
                        writePrivateFile(proxyUrlFile, "socks5h://" + localProxy.getUsername() + ":"
                                + localProxy.getPassword() + "@127.0.0.1:" + localProxy.getPort());
                        proxyUrlPath = proxyUrlFile.getAbsolutePath();
                        cmd.add("--proxyurlfile"); cmd.add(proxyUrlPath);
                        cmd.add("--proxymode"); cmd.add("full");
                    }

                    ProcessBuilder pb = new ProcessBuilder(cmd);
                    pb.redirectErrorStream(true);
                    // From API 26 the builder appends output to the log itself; older releases
                    // fall back to streamToLog after start. Errors are merged into the same stream
                    // by the line above.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        redirectToFile(pb, log);
                    }
                    java.util.Map<String, String> env = pb.environment();
                    env.put("HOME", dataDir.getAbsolutePath());
                    env.put("TMPDIR", getContext().getCacheDir().getAbsolutePath());
                    String libDir = getContext().getApplicationInfo().nativeLibraryDir;
                    String ld = env.get("LD_LIBRARY_PATH");
                    // The app's native library directory is put ahead of any inherited search
                    // path, for example "/data/app/.../lib/arm64:/system/lib64".
                    env.put("LD_LIBRARY_PATH", (ld == null || ld.isEmpty()) ? libDir : (libDir + ":" + ld));

                    // Профиль ограниченной памяти для ТВ и устройств с памятью до 2 ГиБ.
                    boolean isTv = (getContext().getResources().getConfiguration().uiMode
                            & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                            == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
                    long totalMem = 0;
                    try {
                        android.app.ActivityManager am =
                                (android.app.ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
                        if (am != null) {
                            am.getMemoryInfo(mi);
                            totalMem = mi.totalMem;
                        }
                    } catch (Throwable ignored) { }
                    // Low memory means at most 2 GiB reported, i.e. 2147483648 bytes; an unknown
                    // total of 0 never counts as low memory.
                    boolean lowMem = totalMem > 0 && totalMem <= 2L * 1024 * 1024 * 1024;
                    if (isTv || lowMem) {
                        env.put("GOGC", "100");
                        // Example: 1.5 GiB, about 1536 MiB, is at most 1600 MiB and gets 144MiB; a
                        // 1.8 GiB device or a TV with unknown memory gets 192MiB.
                        env.put("GOMEMLIMIT", totalMem > 0 && totalMem <= 1600L * 1024 * 1024
                                ? "144MiB" : "192MiB");
                        env.put("TORRSERVER_GST_MAX_VIDEO_HEIGHT",
                                getContext().getResources().getDisplayMetrics().heightPixels <= 800
                                        ? "720" : "1080");
                        env.put("TORRSERVER_GST_FAST_DOWNSCALE", "1");
                        env.put("TORRSERVER_GST_AAC_CHANNELS", "2");
                    }

                    Log.i(TAG, "starting " + bin.getAbsolutePath()
                            + " path=" + dataDir.getAbsolutePath()
                            + " proxy=" + (localProxy == null ? "off" : "127.0.0.1:" + localProxy.getPort()));
                    // Основной путь — нативный лаунчер; fallback — обычный ProcessBuilder.
                    boolean nativeOk = TorrServerLauncher.available();
                    if (nativeOk) {
                        // The native path receives the same command and the builder's environment
                        // map, so both launch paths get identical arguments and variables; the
                        // builder itself is only started in the fallback.
                        torrServerPid = spawnNative(cmd.toArray(new String[0]), env, log);
                        process = null;
                        Log.i(TAG, "native launcher pid=" + torrServerPid);
                    } else {
                        process = pb.start();
                        Log.w(TAG, "native launcher unavailable, ProcessBuilder fallback");
                        // До API 26 вывод процесса пишется в лог вручную.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                            streamToLog(process.getInputStream(), log);
                        }
                    }

                    // Ждём до 30 с, пока сервер начнёт отвечать.
                    long deadline = System.currentTimeMillis() + 30_000;
                    while (System.currentTimeMillis() < deadline) {
                        if (isUp(port)) {
                            currentVpnGuard = vpnGuard;
                            if (vpnGuard) startVpnWatcher();
                            resolveRunning(call, port, true);
                            return;
                        }
                        if (!isRunning()) break;
                        Thread.sleep(400);
                    }
                    boolean stillAlive = isRunning();
                    // Only a ProcessBuilder launch can report an exit code; a native launch always
                    // reports -1.
                    int exitCode = nativeOk ? -1 : safeExit();
                    // The half-started server and any proxy are torn down before rejecting, so a
                    // failed start leaves nothing running.
                    stopInternal();
                    call.reject("torrserver did not answer on port " + port
                            + " (alive=" + stillAlive + ", exit=" + exitCode + ")");
                } catch (Exception error) {
                    Log.e(TAG, "start failed", error);
                    stopInternal();
                    // Any exception from validation, the file system or the launch is logged,
                    // followed by a full teardown.
                    call.reject(error.getClass().getSimpleName() + ": " + error.getMessage(), error);
                }
            }
        }).start();
    }

    @PluginMethod
    public void status(final PluginCall call) {
        final int port = call.getInt("port", 8090);
        if (port < 1024 || port > 65535) {
            call.reject("Некорректный порт TorrServer");
            return;
        }
        new Thread(() -> {
            // Reads the shared proxy once so that both proxy fields describe the same object even
            // if a stop runs at the same time.
            TorrentProxy p = proxy;
            JSObject result = new JSObject();
            // "running" means the settings probe succeeded; "alive" only means the tracked process
            // exists. A server adopted without launching can be running while not alive.
            result.put("running", isUp(port));
            result.put("alive", isRunning());
            result.put("url", "http://127.0.0.1:" + port);
            result.put("proxy", p != null && !p.isClosed());
            result.put("proxyPort", p != null ? p.getPort() : 0);
            call.resolve(result);
        }).start();
    }

    @PluginMethod
    public void stop(final PluginCall call) {
        new Thread(() -> {
            // Waits for any in-flight start to finish before stopping, and always resolves with
            // running=false.
            synchronized (START_LOCK) {
                stopInternal();
                JSObject result = new JSObject();
                result.put("running", false);
                call.resolve(result);
            }
        }).start();
    }

    /** Диагностика VPN-гварда и sidecar-прокси (без запуска/остановки TorrServer). */
    @PluginMethod
    public void vpnStatus(PluginCall call) {
        // Reads state only and makes no network call to the server, so it runs directly on the
        // calling thread.
        TorrentProxy p = proxy;
        JSObject result = new JSObject();
        result.put("vpn", TorrentProxy.vpnAvailable(getContext()));
        result.put("guard", currentVpnGuard);
        result.put("proxy", p != null && !p.isClosed());
        call.resolve(result);
    }

    private synchronized TorrentProxy ensureProxy(File dataDir, boolean vpnOnly) throws IOException {
        // An open proxy is returned as it is; a closed or missing one is replaced. vpnOnly picks
        // startVpn over start, and start always passes true.
        if (proxy != null && !proxy.isClosed()) return proxy;
        File proxyLog = new File(dataDir, "torrent-proxy.log");
        proxy = vpnOnly ? TorrentProxy.startVpn(getContext(), proxyLog) : TorrentProxy.start(getContext(), proxyLog);
        return proxy;
    }

    /** Достижим ли TorrServer на порту (реальный ответ, не кэш). Блокирует — вызывать с фона. */
    private boolean isUp(int port) {
        // Ports outside 1024 to 65535 are never probed.
        if (port < 1024 || port > 65535) return false;
        java.net.HttpURLConnection conn = null;
        try {
            // Проба через POST /settings {"action":"get"}: ответ должен содержать
            // хотя бы два известных ключа настроек.
            java.net.URL url = new java.net.URL("http://127.0.0.1:" + port + "/settings");
            conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(1200);
            conn.setReadTimeout(1500);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            if (!authUser.isEmpty() && !authPass.isEmpty()) {
                String raw = authUser + ":" + authPass;
                conn.setRequestProperty("Authorization", "Basic " + android.util.Base64.encodeToString(
                        raw.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP));
            }
            byte[] body = "{\"action\":\"get\"}".getBytes(StandardCharsets.UTF_8);
            try (java.io.OutputStream os = conn.getOutputStream()) { os.write(body); }
            // Any non-200 status, including 401 when the stored credentials do not match, counts
            // as not up.
            if (conn.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) return false;
            try (InputStream is = conn.getInputStream()) {
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n, total = 0;
                while ((n = is.read(chunk)) > 0) {
                    total += n;
                    // Bodies larger than 64 KiB are rejected without being parsed.
                    if (total > 64 * 1024) return false;
                    buf.write(chunk, 0, n);
                }
                JSONObject settings = new JSONObject(buf.toString("UTF-8"));
                int knownKeys = 0;
                if (hasAny(settings, "cacheSize", "CacheSize")) knownKeys++;
                if (hasAny(settings, "readerReadAHead", "ReaderReadAHead")) knownKeys++;
                if (hasAny(settings, "retrackersMode", "RetrackersMode")) knownKeys++;
                if (hasAny(settings, "connectionsLimit", "ConnectionsLimit")) knownKeys++;
                // Two of the four known settings keys, in either naming style, must be present;
                // for example a body with cacheSize and ConnectionsLimit passes, while one with
                // only cacheSize fails. Anything else listening on the port therefore does not
                // count as TorrServer.
                return knownKeys >= 2;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void resolveRunning(PluginCall call, int port, boolean reachable) {
        JSObject res = new JSObject();
        res.put("running", reachable);
        res.put("url", "http://127.0.0.1:" + port);
        // Credentials are returned only when the server answered and both values are non-empty.
        if (reachable && !authUser.isEmpty() && !authPass.isEmpty()) {
            res.put("username", authUser);
            res.put("password", authPass);
        }
        call.resolve(res);
    }

    /**
     * Читает первую непустую пару логин/пароль из accs.db в каталоге данных
     * или создаёт новую случайную пару и записывает её туда.
     */
    private static String[] ensureAccsDb(File dataDir) throws IOException, JSONException {
        File accs = new File(dataDir, "accs.db");
        // Reading joins all lines without separators, which is enough for the single-line JSON
        // this method writes.
        if (accs.isFile()) {
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(accs))) {
                String line;
                while ((line = reader.readLine()) != null) text.append(line);
            }
            try {
                JSONObject value = new JSONObject(text.toString());
                // Expects an object of the form {"user":"pass"}; the first entry with a non-empty
                // name and a non-empty string value wins.
                for (Iterator<String> keys = value.keys(); keys.hasNext();) {
                    String user = keys.next();
                    String pass = value.optString(user, "");
                    if (!user.isEmpty() && !pass.isEmpty()) return new String[] { user, pass };
                }
            } catch (Exception ignored) {
                // Corrupt auth state is replaced below.
            }
        }

        // Reached when the file is missing, cannot be parsed, or has no usable entry; the new pair
        // replaces the whole file.
        String user = randomToken();
        String pass = randomToken();
        JSONObject db = new JSONObject();
        db.put(user, pass);
        try (FileOutputStream os = new FileOutputStream(accs)) {
            os.write(db.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String[] { user, pass };
    }

    private static String randomToken() {
        byte[] bytes = new byte[16];
        // 16 random bytes become 32 lowercase hex characters, each byte masked to 0 to 255 so
        // negative bytes do not sign-extend.
        new SecureRandom().nextBytes(bytes);
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) out.append(String.format(Locale.US, "%02x", item & 0xff));
        return out.toString();
    }

    /** Есть ли в объекте хотя бы один из ключей. */
    private static boolean hasAny(JSONObject object, String... keys) {
        for (String key : keys) if (object.has(key)) return true;
        return false;
    }

    private int safeExit() {
        // Returns -1 when there is no process or when exitValue throws because it is still
        // running.
        try { return process != null ? process.exitValue() : -1; } catch (IllegalThreadStateException error) { return -1; }
    }

    private static boolean isAlive(Process value) {
        if (value == null) return false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) return isAliveApi26(value);
        // Before API 26, exitValue throwing IllegalThreadStateException is the only way to tell
        // that the process has not exited.
        try { value.exitValue(); return false; } catch (IllegalThreadStateException error) { return true; }
    }

    /**
     * Жив ли TorrServer: запущен нативным лаунчером (PID) — проверяем PID; иначе обычный процесс.
     */
    private static boolean isRunning() {
        // A native PID takes priority; without the launcher library the PID cannot be checked and
        // counts as not running.
        if (torrServerPid > 0) return TorrServerLauncher.available() && TorrServerLauncher.isAlive(torrServerPid);
        return isAlive(process);
    }

    /** Убивает чужие процессы libtorrserver.so, запущенные с тем же портом. */
    private static void killOrphans(int selfPort) {
        File proc = new File("/proc");
        File[] entries = proc.listFiles();
        if (entries == null) return;
        String portArg = "--port " + selfPort;
        for (File entry : entries) {
            if (entry == null || !entry.isDirectory()) continue;
            String name = entry.getName();
            // Only numeric /proc entries are process directories; the app's own PID is skipped.
            if (!name.matches("\\d+")) continue;
            int pid;
            try { pid = Integer.parseInt(name); } catch (NumberFormatException ignored) { continue; }
            if (pid == android.os.Process.myPid()) continue;
            try (BufferedReader br = new BufferedReader(new FileReader(new File(entry, "cmdline")))) {
                String line = br.readLine();
                if (line == null) continue;
                // cmdline separates the arguments with NUL bytes; read as spaces, a process is
                // killed only when they contain both the binary name and "--port " and this port.
                line = line.replace('\0', ' ');
                if (!line.contains("libtorrserver.so") || !line.contains(portArg)) continue;
                Log.i(TAG, "killing orphan torrserver pid=" + pid);
                android.os.Process.killProcess(pid);
            } catch (Exception ignored) {
                // процесс исчез между listFiles и чтением — норма
            }
        }
    }

    private void vpnWatchBody() {
        // Polls every 2 seconds and ends on interrupt, when guard mode is turned off, or when the
        // server is no longer running.
        while (currentVpnGuard) {
            try { Thread.sleep(2000); } catch (InterruptedException error) { return; }
            if (!currentVpnGuard || !isRunning()) return;
            if (TorrentProxy.vpnAvailable(getContext())) continue;
            synchronized (START_LOCK) {
                // Guard mode is checked again under the lock because a stop or restart may have
                // run while the VPN was being checked.
                if (!currentVpnGuard) return;
                Log.w(TAG, "vpn lost — stopping torrserver");
                stopInternal();
            }
            JSObject event = new JSObject();
            event.put("vpn", false);
            event.put("blocked", true);
            // Событие рассылается с main-thread, если есть Activity.
            if (getActivity() != null) {
                // The event goes out after the lock is released, and the thread then exits; a
                // later guarded start creates a new watcher.
                getActivity().runOnUiThread(() -> notifyListeners("vpn-lost", event));
            } else {
                notifyListeners("vpn-lost", event);
            }
            return;
        }
    }

    /** Запуск через нативный лаунчер из отдельного родительского потока. */
    private static int spawnNative(String[] cmd, java.util.Map<String, String> env, File log)
            throws IOException, InterruptedException {
        final int[] pidOut = new int[1];
        final Throwable[] errOut = new Throwable[1];
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        Thread parent = new Thread(() -> {
            try {
                // The map is flattened to KEY=VALUE strings, for example
                // "HOME=/data/.../torrserver".
                String[] envp = new String[env.size()];
                int idx = 0;
                for (java.util.Map.Entry<String, String> e : env.entrySet()) envp[idx++] = e.getKey() + "=" + e.getValue();
                pidOut[0] = TorrServerLauncher.spawn(cmd[0], cmd, envp, log.getAbsolutePath());
            } catch (Throwable t) {
                errOut[0] = t;
            } finally {
                latch.countDown();
            }
            // Поток живёт, пока жив дочерний TorrServer.
            if (pidOut[0] > 0) {
                while (TorrServerLauncher.isAlive(pidOut[0])) {
                    try { Thread.sleep(5000); } catch (InterruptedException ex) { return; }
                }
            }
        }, "torrserver-parent");
        parent.setDaemon(true);
        parent.start();
        // The caller waits at most 5 seconds for the spawn result; after a timeout the parent
        // thread may still finish and start the child with no PID recorded.
        if (!latch.await(5, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new IOException("native launcher timeout");
        }
        if (errOut[0] != null) throw new IOException("native launcher failed", errOut[0]);
        if (pidOut[0] <= 0) throw new IOException("native launcher returned pid " + pidOut[0]);
        // Stored only after a valid PID, so stopInternal interrupts only threads that own a live
        // child.
        parentThread = parent;
        return pidOut[0];
    }

    private static void stopInternal() {
        // 1) TorrServer: kill по PID или обычный Process
        int pid = torrServerPid;
        // Fields are cleared before killing, so a second concurrent call sees nothing to stop.
        torrServerPid = 0;
        deleteProxyUrlFile();
        if (pid > 0 && TorrServerLauncher.available()) {
            TorrServerLauncher.kill(pid, 15 /* SIGTERM */);
            // SIGTERM is given 300 ms; a non-zero result from waitExit leads to SIGKILL and a
            // further 200 ms wait.
            if (TorrServerLauncher.waitExit(pid, 300) != 0) {
                TorrServerLauncher.kill(pid, 9 /* SIGKILL */);
                TorrServerLauncher.waitExit(pid, 200);
            }
        }
        Thread parent = parentThread;
        parentThread = null;
        if (parent != null) parent.interrupt();
        Process torrServerProcess = process;
        process = null;
        if (torrServerProcess != null) {
            try {
                torrServerProcess.destroy();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // On API 26 and above a process that has not exited 300 ms after destroy is
                    // killed forcibly; older releases only get destroy.
                    if (!waitForExitApi26(torrServerProcess, 300)) destroyForciblyApi26(torrServerProcess);
                }
            } catch (Exception ignored) { }
        }
        // 2) sidecar-прокси
        TorrentProxy localProxy = proxy;
        proxy = null;
        if (localProxy != null) {
            try { localProxy.close(); } catch (Exception ignored) { }
        }
        // Clearing the flag ends the VPN watcher loop at its next check.
        currentVpnGuard = false;
    }

    private void startVpnWatcher() {
        Thread existing = vpnWatcher;
        // A second guarded start while the watcher runs does not create another one.
        if (existing != null && existing.isAlive()) return;
        vpnWatcher = new Thread(this::vpnWatchBody, "torrserver-vpn-watch");
        vpnWatcher.setDaemon(true);
        vpnWatcher.start();
    }

    /** Копирует вывод процесса в конец лог-файла в фоновом потоке. */
    private static void streamToLog(final InputStream input, final File log) {
        Thread relay = new Thread(() -> {
            try (InputStream source = input;
                 FileOutputStream target = new FileOutputStream(log, true)) {
                byte[] bytes = new byte[8192];
                int count;
                while ((count = source.read(bytes)) >= 0) target.write(bytes, 0, count);
            } catch (Exception ignored) { }
        }, "torrserver-log");
        relay.setDaemon(true);
        relay.start();
    }

    private static void rotateLog(File log) {
        try {
            // Rotation happens only at 2 MiB or more; one older copy ".1" is kept, and if it
            // cannot be deleted the current log keeps growing.
            if (!log.isFile() || log.length() < 2 * 1024 * 1024) return;
            File old = new File(log.getParentFile(), log.getName() + ".1");
            if (old.exists() && !old.delete()) return;
            log.renameTo(old);
        } catch (Throwable ignored) { }
    }

    private static void writePrivateFile(File file, String value) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(value.getBytes(StandardCharsets.UTF_8));
        }
        // Read and write are first cleared for everyone, then granted to the owner only, and
        // execute is cleared for all.
        file.setReadable(false, false);
        file.setReadable(true, true);
        file.setWritable(false, false);
        file.setWritable(true, true);
        file.setExecutable(false, false);
    }

    @RequiresApi(android.os.Build.VERSION_CODES.O)
    private static void redirectToFile(ProcessBuilder pb, File log) {
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
    }

    @RequiresApi(android.os.Build.VERSION_CODES.O)
    private static boolean waitForExitApi26(Process value, long milliseconds) {
        try { return value.waitFor(milliseconds, java.util.concurrent.TimeUnit.MILLISECONDS); }
        catch (InterruptedException error) { Thread.currentThread().interrupt(); return false; }
    }

    @RequiresApi(android.os.Build.VERSION_CODES.O)
    private static boolean isAliveApi26(Process value) { return value.isAlive(); }

    @RequiresApi(android.os.Build.VERSION_CODES.O)
    private static void destroyForciblyApi26(Process value) {
        try { value.destroyForcibly(); } catch (Exception ignored) { }
    }

    /** Удаляет файл proxy-url, записанный при запуске. */
    private static void deleteProxyUrlFile() {
        String p = proxyUrlPath;
        // The path is cleared before deleting, so a repeated call finds nothing to delete.
        proxyUrlPath = "";
        if (p == null || p.isEmpty()) return;
        try { new File(p).delete(); } catch (Exception ignored) { }
    }

    public static void shutdown() {
        // The watcher is interrupted first so it cannot start its own stopInternal while teardown
        // runs.
        Thread watcher = vpnWatcher;
        vpnWatcher = null;
        if (watcher != null) watcher.interrupt();
        // Останавливаем фоном и ждём не дольше 500 мс, чтобы не блокировать вызывающий поток.
        Thread teardown = new Thread(() -> {
            synchronized (START_LOCK) {
                currentVpnGuard = false;
                stopInternal();
            }
        }, "torrserver-shutdown");
        teardown.setDaemon(true);
        teardown.start();
        // The calling thread waits at most 500 ms; a slower teardown finishes on the daemon
        // thread, which may not survive process exit.
        try { teardown.join(500); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }
}
