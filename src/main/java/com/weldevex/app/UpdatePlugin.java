/*
 * Downloads an update APK for this same app, or a patch rebuilt against the installed APK, into a
 * private updates folder, checks it, and opens the system package installer. Each download entry
 * point first checks its arguments on the calling thread. It then runs its body on a new thread,
 * and these threads share the cancelled flag and activeConnection, which is how cancelDownload
 * stops them. A file is moved into place only after its SHA-256 matches and apkProblem accepts it.
 * Results, rejections and progress events are posted on the UI thread, and install and verify
 * accept only paths inside the updates folder.
 */
package com.weldevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@CapacitorPlugin(name = "UpdateInstaller")
public class UpdatePlugin extends Plugin {
  /**
   * Sent as the user-agent header on every request made by openConnection.
   */
  private static final String USER_AGENT = "Weldevex/2.0.0 (+android-update)";
  /**
   * 512 MiB, or 536,870,912 bytes. The cap is checked against the running byte count, which for a
   * resumed download already includes the bytes in the .part file.
   */
  private static final long MAX_BYTES = 512L * 1024L * 1024L;
  /**
   * Volatile because cancelDownload writes it on the plugin thread while a worker loop reads it.
   * Each body resets it to false on entry, so a cancel issued before a body starts is lost.
   */
  private volatile boolean cancelled = false;
  /**
   * The connection most recently opened by openConnection. cancelDownload disconnects it so that a
   * read blocked on the network fails at once.
   */
  private volatile HttpURLConnection activeConnection = null;
  private volatile PowerManager.WakeLock wakeLock = null;

  /**
   * Bad input is rejected right away. A valid call stays pending until the worker thread resolves
   * or rejects it.
   */
  @PluginMethod
  public void downloadAndInstall(PluginCall call) {
    String url = call.getString("url");
    String sha256 = call.getString("sha256");
    // A missing fileName falls back to the default APK name. safeName turns separator characters
    // into '-', so the result names a single entry inside the updates folder.
    String fileName = safeName(call.getString("fileName", "Weldevex.apk"));
    if (url == null || !url.startsWith("https://")) {
      call.reject("Обновление должно скачиваться по HTTPS");
      return;
    }
    // The hash must be exactly 64 hex characters, which is a 32-byte digest. It is lowercased
    // below because hex() emits lowercase and the later comparison uses equals.
    if (sha256 == null || !sha256.matches("[a-fA-F0-9]{64}")) {
      call.reject("В манифесте нет корректного SHA-256");
      return;
    }
    String expectedHash = sha256.toLowerCase(Locale.ROOT);
    if (!fileName.toLowerCase(Locale.ROOT).endsWith(".apk")) {
      call.reject("Обновление Android должно быть .apk");
      return;
    }

    // The body runs on its own thread and shares cancelled, activeConnection and wakeLock with any
    // other body that is running.
    new Thread(() -> downloadAndInstallBody(fileName, url, expectedHash, call)).start();
  }

  private void downloadAndInstallBody(String fileName, String url, String expectedHash, PluginCall call) {
    cancelled = false;
    // The screen flag, the wakelock and the service are all undone in the finally block, whatever
    // the outcome.
    keepScreenOn(true);
    acquireWakeLock();
    // Resumable download; UpdateDownloadService runs for its duration.
    UpdateDownloadService.start(getContext());

    File destination = null;
    File partial = null;
    HttpURLConnection connection = null;
    boolean resumeAllowed = false;
    try {
      File dir = updateDir();
      destination = new File(dir, fileName);
      partial = new File(dir, fileName + ".part");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // A .part file left by an earlier failed attempt sets the Range start offset. For example,
      // 10,485,760 existing bytes request everything from that offset onward.
      long existingBytes = partial.isFile() ? partial.length() : 0L;
      connection = openConnection(url, existingBytes);
      int status = connection.getResponseCode();
      // 416 means the server cannot satisfy the range, for example when the .part file is already
      // as long as the file or longer. The stale file is removed and the whole file is fetched
      // again.
      if (existingBytes > 0 && status == 416) {
        connection.disconnect();
        if (!partial.delete()) throw new IOException("Не удалось удалить старый временный файл");
        existingBytes = 0;
        connection = openConnection(url, 0);
        status = connection.getResponseCode();
      }
      if (existingBytes > 0 && status == HttpURLConnection.HTTP_OK) {
        // The server ignored our Range request: start over rather than appending
        // from the beginning of the file.
        if (!partial.delete()) throw new IOException("Не удалось удалить старый временный файл");
        existingBytes = 0;
      }
      // Only 200 and 206 are accepted. Any other status throws, and the .part file is kept for the
      // next attempt.
      if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
        throw new IOException("Сервер вернул HTTP " + status);
      }
      // Redirects are followed, so getURL reports the final location. The request is refused if
      // that location is not HTTPS.
      if (!"https".equalsIgnoreCase(connection.getURL().getProtocol())) {
        throw new IOException("Редирект увёл с HTTPS");
      }
      // Appending happens only when a prefix existed and the server answered 206. In every other
      // case the FileOutputStream below opens in truncate mode.
      resumeAllowed = existingBytes > 0 && status == HttpURLConnection.HTTP_PARTIAL;
      if (resumeAllowed) {
        // The existing prefix is hashed again, in 64 KiB chunks, so that the digest covers the
        // whole file and not just the newly received tail.
        try (FileInputStream resumed = new FileInputStream(partial)) {
          byte[] resumeBuffer = new byte[64 * 1024];
          int resumedRead;
          while ((resumedRead = resumed.read(resumeBuffer)) > 0) {
            digest.update(resumeBuffer, 0, resumedRead);
          }
        }
      }
      long responseBytes = connection.getContentLengthLong();
      // The Content-Length of a 206 response counts only the remaining bytes. For example, a 10 MB
      // prefix plus a 40 MB response gives a total of 50 MB. An unknown length gives -1, which
      // makes the reported percent -1.
      long total = responseBytes < 0 ? -1 : existingBytes + responseBytes;
      long downloaded = existingBytes;
      long lastProgress = 0;
      // Sent before any new bytes arrive, so a resumed download shows its starting amount at once.
      notifyProgress(downloaded, total);
      try (InputStream in = connection.getInputStream();
           FileOutputStream out = new FileOutputStream(partial, resumeAllowed)) {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
          // Cancellation is checked once per chunk. A read that is blocked ends only when
          // cancelDownload disconnects the connection.
          if (cancelled) throw new IOException("Загрузка отменена");
          out.write(buffer, 0, read);
          digest.update(buffer, 0, read);
          downloaded += read;
          if (downloaded > MAX_BYTES) throw new IOException("Файл обновления слишком большой");
          long now = System.currentTimeMillis();
          // Progress events are throttled to about one every 250 ms, and only while data keeps
          // arriving.
          if (now - lastProgress > 250) {
            notifyProgress(downloaded, total);
            lastProgress = now;
          }
        }
      }
      connection.disconnect();
      // Set to null so that the catch block does not disconnect it a second time.
      connection = null;
      String actual = hex(digest.digest());
      if (!actual.equals(expectedHash)) {
        // The file is deleted on a mismatch so that the next attempt does not resume on top of bad
        // bytes.
        partial.delete();
        throw new IOException("SHA-256 не совпал");
      }
      // The unrenamed .part file is handed to PackageManager for the package, signer and version
      // checks.
      String apkProblem = apkProblem(partial);
      if (apkProblem != null) {
        partial.delete();
        throw new IOException(apkProblem);
      }
      // Any older copy is removed first, and the method fails rather than keep that older copy.
      if (destination.exists() && !destination.delete()) {
        throw new IOException("Не удалось заменить старый файл обновления");
      }
      if (!partial.renameTo(destination)) {
        throw new IOException("Не удалось сохранить файл обновления");
      }
      // Every other .apk and .part file in the folder is deleted, including stale partials saved
      // under other names.
      pruneUpdates(dir, destination);

      JSObject result = new JSObject();
      result.put("ok", true);
      result.put("path", destination.getAbsolutePath());
      result.put("sha256", actual);
      result.put("bytes", downloaded);
      if (fileName.toLowerCase(Locale.ROOT).endsWith(".apk")) {
        // Without install permission, the settings screen is opened and the call still resolves
        // successfully. JS can later call install with the returned path.
        if (canInstall()) {
          openInstaller(destination);
          result.put("opened", true);
        } else {
          openInstallSettings();
          result.put("opened", false);
          result.put("needsInstallPermission", true);
        }
      } else {
        result.put("opened", false);
      }
      resolve(call, result);
    } catch (Exception error) {
      // This may be the retry connection opened after a 416 response.
      if (connection != null) connection.disconnect();
      // A cancelled download drops its .part file; other failures keep it so the next attempt can resume.
      if (partial != null && (cancelled || "Загрузка отменена".equals(error.getMessage()))) {
        partial.delete();
      }
      // After a cancel, the cancellation message takes precedence over whatever exception the
      // disconnect caused, such as a socket error in the read loop.
      reject(call, cancelled ? "Загрузка отменена" : (error.getMessage() == null ? "Не удалось скачать обновление" : error.getMessage()));
    } finally {
      activeConnection = null;
      keepScreenOn(false);
      releaseWakeLock();
      UpdateDownloadService.stop(getContext());
    }
  }

  /**
   * Resolves at once without waiting for the download to stop. The download's own pending call
   * then rejects with the cancellation message.
   */
  @PluginMethod
  public void cancelDownload(PluginCall call) {
    cancelled = true;
    HttpURLConnection connection = activeConnection;
    if (connection != null) {
      try { connection.disconnect(); } catch (Exception error) { /* ignore */ }
    }
    call.resolve();
  }

  // A CPU wakelock so an in-flight download is not suspended by the system.
  private void acquireWakeLock() {
    try {
      PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
      if (power == null) return;
      PowerManager.WakeLock lock = power.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK, "Weldevex:update");
      // Not reference counted, so a single release drops the lock no matter how many acquires came
      // before.
      lock.setReferenceCounted(false);
      // Safety bound: a wakelock must never be held indefinitely.
      lock.acquire(30 * 60 * 1000L);
      // Stored only after acquire succeeds. The 30 × 60 × 1000 = 1,800,000 ms timeout lets the
      // system drop the lock even if the download is still running.
      wakeLock = lock;
    } catch (Exception error) { /* wakelock is best-effort */ }
  }

  private void releaseWakeLock() {
    // The field is swapped to null first, so a second call finds nothing to release. The isHeld
    // check covers a lock that the timeout has already released.
    PowerManager.WakeLock lock = wakeLock;
    wakeLock = null;
    if (lock != null) {
      try {
        if (lock.isHeld()) lock.release();
      } catch (Exception error) { /* ignore */ }
    }
  }

  @PluginMethod
  public void isInstallAllowed(PluginCall call) {
    JSObject result = new JSObject();
    result.put("allowed", canInstall());
    call.resolve(result);
  }

  /**
   * Resolves as soon as the settings screen is launched, not when the user returns from it.
   */
  @PluginMethod
  public void openInstallSettings(PluginCall call) {
    openInstallSettings();
    call.resolve();
  }

  /**
   * The path is confined to the updates folder, and apkProblem runs again here rather than relying
   * on the check made at download time. A missing permission resolves with ok false instead of
   * rejecting.
   */
  @PluginMethod
  public void install(PluginCall call) {
    String path = call.getString("path");
    if (path == null || path.isEmpty()) {
      call.reject("Путь к APK не указан");
      return;
    }
    try {
      File file = updateFile(path);
      if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".apk")) {
        call.reject("Устанавливать можно только APK");
        return;
      }
      String apkProblem = apkProblem(file);
      if (apkProblem != null) {
        call.reject(apkProblem);
        return;
      }
      JSObject result = new JSObject();
      if (!canInstall()) {
        openInstallSettings();
        result.put("ok", false);
        result.put("needsInstallPermission", true);
        call.resolve(result);
        return;
      }
      openInstaller(file);
      result.put("ok", true);
      result.put("opened", true);
      call.resolve(result);
    } catch (Exception error) {
      call.reject(error.getMessage() == null ? "Не удалось открыть установщик" : error.getMessage());
    }
  }

  /**
   * A bad APK resolves with ok false and a problem text. Only a missing path, a path outside the
   * folder or a missing file rejects the call.
   */
  @PluginMethod
  public void verify(PluginCall call) {
    String path = call.getString("path");
    if (path == null || path.isEmpty()) {
      call.reject("Путь к APK не указан");
      return;
    }
    try {
      File file = updateFile(path);
      String problem = apkProblem(file);
      JSObject result = new JSObject();
      result.put("ok", problem == null);
      if (problem != null) result.put("problem", problem);
      call.resolve(result);
    } catch (Exception error) {
      call.reject(error.getMessage() == null ? "Не удалось проверить APK" : error.getMessage());
    }
  }

  // Reports whether an already-downloaded APK is present.
  @PluginMethod
  public void pendingInstall(PluginCall call) {
    // An empty or missing fileName becomes the default APK name once safeName trims it.
    String fileName = safeName(call.getString("fileName", ""));
    if (!fileName.toLowerCase(Locale.ROOT).endsWith(".apk")) {
      call.reject("Ожидался APK");
      return;
    }
    try {
      File file = new File(updateDir(), fileName);
      JSObject result = new JSObject();
      // A zero-length file counts as absent. The contents are not verified here, and .part files
      // never match because the name must end in .apk.
      if (file.isFile() && file.length() > 0) {
        result.put("exists", true);
        result.put("path", file.getAbsolutePath());
        result.put("bytes", file.length());
      } else {
        result.put("exists", false);
      }
      call.resolve(result);
    } catch (Exception error) {
      call.reject(error.getMessage() == null ? "Не удалось проверить скачанный APK" : error.getMessage());
    }
  }

  // Toggles FLAG_KEEP_SCREEN_ON on the activity window; the flag is changed on the UI thread.
  private void keepScreenOn(boolean on) {
    Activity activity = getActivity();
    if (activity == null) return;
    activity.runOnUiThread(() -> {
      if (on) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    });
  }

  // Listeners are notified on the UI thread.
  private void notifyProgress(long received, long total) {
    JSObject payload = new JSObject();
    payload.put("received", received);
    payload.put("total", total);
    // The percent is rounded and capped at 100. For example, 25 MB of 50 MB gives 50. When the
    // total is unknown (-1) or 0, the percent is -1.
    payload.put("percent", total > 0 ? Math.min(100, (int) Math.round((received * 100.0) / total)) : -1);
    Activity activity = getActivity();
    // With no activity attached, the event is dropped.
    if (activity == null) return;
    activity.runOnUiThread(() -> notifyListeners("progress", payload));
  }

  private HttpURLConnection openConnection(String url, long resumeFrom) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setInstanceFollowRedirects(true);
    // A 30 s connect timeout and a 60 s read timeout. The read timeout applies to each blocking
    // read, not to the whole download.
    connection.setConnectTimeout(30000);
    connection.setReadTimeout(60000);
    connection.setRequestProperty("user-agent", USER_AGENT);
    connection.setRequestProperty("accept", "application/octet-stream, */*");
    // An open-ended range, "bytes=N-", asks for everything from offset N to the end.
    if (resumeFrom > 0) connection.setRequestProperty("range", "bytes=" + resumeFrom + "-");
    // The connection is recorded before it connects, so a cancel during connect or header read can
    // already disconnect it.
    activeConnection = connection;
    return connection;
  }

  private File updateDir() throws IOException {
    // Lives under the app's internal files directory and is created on first use.
    File dir = new File(getContext().getFilesDir(), "updates");
    if (!dir.exists() && !dir.mkdirs()) {
      throw new IOException("Не удалось создать папку обновлений");
    }
    return dir;
  }

  private File updateFile(String path) throws IOException {
    // Canonicalizing resolves "..". Appending the separator to the folder path stops a sibling
    // folder such as updates2 from passing the prefix test.
    File file = new File(path).getCanonicalFile();
    File dir = updateDir().getCanonicalFile();
    if (!file.getPath().startsWith(dir.getPath() + File.separator)) {
      throw new IOException("Файл находится вне папки обновлений");
    }
    if (!file.isFile()) throw new IOException("Файл обновления не найден");
    return file;
  }

  private void openInstaller(File file) {
    Context context = getContext();
    // The authority must match a FileProvider declared as the package name plus ".fileprovider"
    // whose paths include this folder. Otherwise getUriForFile throws, and the caller's catch
    // reports it.
    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/vnd.android.package-archive");
    // The installer needs read access to the content URI. NEW_TASK is required because the launch
    // comes from a Context rather than an Activity.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  private boolean canInstall() {
    // Before API 26 there is no per-app install permission to query, so this returns true and
    // leaves the decision to the installer.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    return getContext().getPackageManager().canRequestPackageInstalls();
  }

  /**
   * Returns null when the APK is acceptable, and otherwise a message. It never throws, because any
   * exception is turned into a message.
   */
  private String apkProblem(File file) {
    try {
      PackageManager pm = getContext().getPackageManager();
      // On API 28 and later the signing-certificate flag is used, so the APK and the installed app
      // are read with the same flag and their signer sets can be compared.
      int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? PackageManager.GET_SIGNING_CERTIFICATES
          : PackageManager.GET_SIGNATURES;
      PackageInfo apk = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
      if (apk == null || apk.applicationInfo == null) return "Файл не является APK";
      String packageName = getContext().getPackageName();
      if (!packageName.equals(apk.packageName)) {
        return "APK для другого приложения: " + apk.packageName;
      }
      // The running app is read with the same flags as the archive, so both signer sets come from
      // the same API.
      PackageInfo installed = pm.getPackageInfo(packageName, flags);
      Set<String> installedSigners = currentSignerPrints(installed);
      Set<String> apkSigners = currentSignerPrints(apk);
      // An empty set counts as a failure, so two unreadable signatures can never count as a match.
      if (installedSigners.isEmpty() || apkSigners.isEmpty()) {
        return "Не удалось прочитать подпись APK";
      }
      // The sets of SHA-256 certificate prints must be exactly equal, so an added or a missing
      // signer both fail.
      if (!installedSigners.equals(apkSigners)) {
        return "APK подписан другим ключом";
      }
      // The new version must be strictly higher. For example, versionCode 42 against an installed
      // 42 is rejected.
      if (apk.versionCode <= installed.versionCode) {
        return "Версия APK не выше установленной (" + apk.versionCode + " ≤ " + installed.versionCode + ")";
      }
      // A debuggable APK is accepted only when the running app is itself debuggable.
      if ((apk.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
          && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
        return "APK собран как отладочный";
      }
      if (apk.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
        return "APK требует Android " + apk.applicationInfo.minSdkVersion + "+";
      }
      return null;
    } catch (Exception error) {
      return "Не удалось проверить APK: " + (error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage());
    }
  }

  /**
   * On API 28 and later this uses the current APK content signers from signingInfo. It falls back
   * to the legacy signatures array below that level, or when that set comes out empty.
   */
  private static Set<String> currentSignerPrints(PackageInfo info) throws NoSuchAlgorithmException {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info != null && info.signingInfo != null) {
      Signature[] signers = info.signingInfo.getApkContentsSigners();
      Set<String> prints = new HashSet<>();
      if (signers != null) {
        for (Signature signer : signers) {
          prints.add(sha256(signer.toByteArray()));
        }
      }
      if (!prints.isEmpty()) return prints;
    }
    return signerPrints(info);
  }

  private static Set<String> signerPrints(PackageInfo info) throws NoSuchAlgorithmException {
    Set<String> prints = new HashSet<>();
    // A null info gives an empty set, which apkProblem treats as unreadable.
    Signature[] signers = info == null ? null : info.signatures;
    if (signers != null) {
      for (Signature signer : signers) prints.add(sha256(signer.toByteArray()));
    }
    return prints;
  }

  private static String sha256(byte[] raw) throws NoSuchAlgorithmException {
    return hex(MessageDigest.getInstance("SHA-256").digest(raw));
  }

  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    // "& 0xff" maps a signed byte onto 0–255. For example, -1 becomes 255 and is written as "ff",
    // always as two lowercase digits.
    for (byte part : bytes) out.append(String.format(Locale.ROOT, "%02x", part & 0xff));
    return out.toString();
  }

  private static String safeName(String value) {
    String name = value == null ? "Weldevex.apk" : value;
    // Each run of \ / : * ? " < > | becomes a single '-'. For example, "a/b:c.apk" becomes
    // "a-b-c.apk".
    name = name.replaceAll("[\\\\/:*?\"<>|]+", "-").trim();
    if (name.isEmpty()) name = "Weldevex.apk";
    // Cutting a long name to 120 characters can drop its .apk suffix, and the callers' suffix
    // check then rejects it.
    return name.length() > 120 ? name.substring(0, 120) : name;
  }

  /**
   * keep is matched by File.equals, which compares paths. .apk and .part files are deleted, while
   * other extensions such as .abp are left alone.
   */
  private static void pruneUpdates(File dir, File keep) {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File file : files) {
      if (file == null || file.equals(keep)) continue;
      String lower = file.getName().toLowerCase(Locale.ROOT);
      if (lower.endsWith(".apk") || lower.endsWith(".part")) file.delete();
    }
  }

  /**
   * Opens the per-app unknown-sources screen on API 26 and later, and the app details screen below
   * that. A failed launch is ignored.
   */
  private void openInstallSettings() {
    Context context = getContext();
    try {
      Intent intent;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
      } else {
        intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
      }
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch (Exception ignored) {}
  }

  /**
   * PluginCall results are posted on the UI thread when an activity exists, and delivered directly
   * otherwise. resolve below follows the same pattern.
   */
  private void reject(PluginCall call, String message) {
    Activity activity = getActivity();
    if (activity == null) {
      call.reject(message);
      return;
    }
    activity.runOnUiThread(() -> call.reject(message));
  }

  private void resolve(PluginCall call, JSObject result) {
    Activity activity = getActivity();
    if (activity == null) {
      call.resolve(result);
      return;
    }
    activity.runOnUiThread(() -> call.resolve(result));
  }

  /**
   * sha256 is the expected hash of the downloaded patch, and targetSha256 is the expected hash of
   * the rebuilt APK. Both are checked before any work starts.
   */
  @PluginMethod
  public void downloadAndApplyPatch(PluginCall call) {
    String url = call.getString("url");
    String expectedHash = call.getString("sha256");
    String targetHash = call.getString("targetSha256");
    String fileName = safeName(call.getString("fileName", "Weldevex.apk"));
    if (url == null || !url.startsWith("https://")) {
      call.reject("Патч обновления должен скачиваться по HTTPS");
      return;
    }
    if (expectedHash == null
        || !expectedHash.matches("[a-fA-F0-9]{64}")
        || targetHash == null
        || !targetHash.matches("[a-fA-F0-9]{64}")) {
      call.reject("В патче нет корректных SHA-256");
      return;
    }
    if (!fileName.toLowerCase(Locale.ROOT).endsWith(".apk")) {
      call.reject("Результат патча должен быть .apk");
      return;
    }
    String normalizedPatchHash = expectedHash.toLowerCase(Locale.ROOT);
    String normalizedTargetHash = targetHash.toLowerCase(Locale.ROOT);
    new Thread(() -> downloadAndApplyPatchBody(fileName, url, normalizedPatchHash, normalizedTargetHash, call)).start();
  }

  private void downloadAndApplyPatchBody(String fileName, String url, String patchHash, String targetHash, PluginCall call) {
    cancelled = false;
    keepScreenOn(true);
    File patch = null;
    File output = null;
    try {
      File dir = updateDir();
      // The patch is saved as .abp and the rebuilt APK as .part. Both are deleted up front, so a
      // patch attempt always starts from scratch and never resumes.
      patch = new File(dir, fileName + ".abp");
      output = new File(dir, fileName + ".part");
      File destination = new File(dir, fileName);
      if (patch.exists()) patch.delete();
      if (output.exists()) output.delete();
      downloadFile(url, patchHash, patch);
      // The base for the patch is the APK the running app was installed from.
      File base = new File(getContext().getApplicationInfo().sourceDir);
      // DeltaPatch.apply gets a progress callback and a cancel check that reads cancelled. Its
      // returned string is then compared with targetHash.
      String actual = DeltaPatch.apply(base, patch, output,
          percent -> notifyApplyProgress(percent),
          () -> cancelled);
      // Cancellation is checked again after apply returns, in case apply stopped early.
      if (cancelled) throw new IOException("Загрузка отменена");
      if (!actual.equalsIgnoreCase(targetHash)) throw new IOException("SHA-256 результата патча не совпал");
      String apkProblem = apkProblem(output);
      if (apkProblem != null) throw new IOException(apkProblem);
      if (destination.exists() && !destination.delete()) {
        throw new IOException("Не удалось заменить прежний APK обновления");
      }
      if (!output.renameTo(destination)) {
        throw new IOException("Не удалось сохранить собранный APK");
      }
      // The patch size is read before the file is deleted, so it can be reported in the result.
      long patchBytes = patch.length();
      patch.delete();
      pruneUpdates(dir, destination);
      JSObject result = new JSObject();
      result.put("ok", true);
      result.put("path", destination.getAbsolutePath());
      result.put("sha256", actual);
      // This is the size of the rebuilt APK, not the number of bytes downloaded.
      result.put("bytes", destination.length());
      result.put("usedDelta", true);
      result.put("patchBytes", patchBytes);
      if (canInstall()) {
        openInstaller(destination);
        result.put("opened", true);
      } else {
        openInstallSettings();
        result.put("opened", false);
        result.put("needsInstallPermission", true);
      }
      resolve(call, result);
    } catch (Exception error) {
      // Any failure removes both the patch and the partial output.
      if (patch != null) patch.delete();
      if (output != null) output.delete();
      String message = cancelled ? "Загрузка отменена" : error.getMessage();
      reject(call, message == null ? "Не удалось применить патч" : message);
    } finally {
      activeConnection = null;
      keepScreenOn(false);
    }
  }

  // Listeners are notified on the UI thread.
  private void notifyApplyProgress(int percent) {
    Activity activity = getActivity();
    if (activity == null) return;
    JSObject payload = new JSObject();
    // Zero byte counts and phase "apply" let listeners tell rebuild progress apart from download
    // progress on the same "progress" event.
    payload.put("received", 0);
    payload.put("total", 0);
    payload.put("percent", percent);
    payload.put("phase", "apply");
    activity.runOnUiThread(() -> notifyListeners("progress", payload));
  }

  // Non-resumable download used for the patch artifact.
  private void downloadFile(String url, String expectedHash, File destination) throws IOException, NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    HttpURLConnection connection = null;
    try {
      connection = openConnection(url, 0);
      int status = connection.getResponseCode();
      // Only 200 is accepted, since no Range header is sent.
      if (status != HttpURLConnection.HTTP_OK) throw new IOException("Сервер ответил HTTP " + status);
      if (!"https".equalsIgnoreCase(connection.getURL().getProtocol())) throw new IOException("Редирект увёл с HTTPS");
      long total = connection.getContentLengthLong();
      long downloaded = 0;
      long lastProgress = 0;
      // Opened without append, so any existing file is truncated.
      try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(destination)) {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
          if (cancelled) throw new IOException("Загрузка отменена");
          out.write(buffer, 0, read);
          digest.update(buffer, 0, read);
          downloaded += read;
          if (downloaded > MAX_BYTES) throw new IOException("Патч больше допустимого размера");
          long now = System.currentTimeMillis();
          if (now - lastProgress > 250) {
            notifyProgress(downloaded, total);
            lastProgress = now;
          }
        }
      }
      String actual = hex(digest.digest());
      if (!actual.equalsIgnoreCase(expectedHash)) {
        destination.delete();
        throw new IOException("SHA-256 патча не совпал");
      }
      // A final event. When the length is unknown it passes downloaded as the total, so for
      // example 3 MB of an unknown size reports 100 percent.
      notifyProgress(downloaded, total > 0 ? total : downloaded);
    } finally {
      // Runs on success and on failure alike. Exceptions still propagate to the caller, which
      // deletes the files.
      if (connection != null) connection.disconnect();
      activeConnection = null;
    }
  }
}
