package com.weldevex.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SecuritySignals {
  public static final class Result {
    public final boolean debuggable;
    public final boolean debuggerConnected;
    public final boolean emulator;
    public final boolean rooted;
    public final boolean frida;
    public final String signingCertificateSha256;
    public final String[] emulatorReasons;
    public final String[] rootReasons;
    public final String[] fridaReasons;
    public final long checkedAt;
    public Result(
      boolean debuggable,
      boolean debuggerConnected,
      boolean emulator,
      boolean rooted,
      boolean frida,
      String signingCertificateSha256,
      String[] emulatorReasons,
      String[] rootReasons,
      String[] fridaReasons,
      long checkedAt
    ) {
      this.debuggable = debuggable;
      this.debuggerConnected = debuggerConnected;
      this.emulator = emulator;
      this.rooted = rooted;
      this.frida = frida;
      this.signingCertificateSha256 = signingCertificateSha256;
      this.emulatorReasons = emulatorReasons;
      this.rootReasons = rootReasons;
      this.fridaReasons = fridaReasons;
      this.checkedAt = checkedAt;
    }
  }

  private static final String TAG = "WeldevexSecurity";
  private static final int MAX_MAPS_LINES = 8192;
  private static final int MAX_PROCESS_ENTRIES = 512;
  private static final int MAX_LINE_CHARS = 256;
  private static final int SOCKET_TIMEOUT_MS = 150;
  private static final int[] FRIDA_PORTS = new int[] { 27042, 27043 };
  private static final String[] SU_PATHS = new String[] {
    "/system/bin/su",
    "/system/xbin/su",
    "/system/sbin/su",
    "/sbin/su",
    "/vendor/bin/su",
    "/su/bin/su",
    "/data/local/su",
    "/data/local/bin/su",
    "/data/local/xbin/su",
    "/system/bin/failsafe/su",
  };
  private static final String[] ROOT_MARKERS = new String[] {
    "/sbin/.magisk",
    "/data/adb/magisk",
    "/data/adb/modules",
    "/system/app/Superuser.apk",
    "/system/app/SuperSU",
    "/system/etc/init.d/99SuperSUDaemon",
  };
  private static final String[] EMULATOR_FILES = new String[] {
    "/dev/qemu_pipe",
    "/dev/socket/qemud",
    "/system/lib/libc_malloc_debug_qemu.so",
    "/sys/qemu_trace",
  };
  private static final String[] EMULATOR_FINGERPRINT_MARKERS = new String[] {
    "generic",
    "emulator",
    "vbox",
    "goldfish",
    "ranchu",
    "qemu",
    "android_x86",
  };
  private static final String[] EMULATOR_MODEL_MARKERS = new String[] {
    "sdk",
    "emulator",
    "android sdk built for",
    "droid4x",
    "genymotion",
    "vbox86",
  };
  private static final String[] EMULATOR_HARDWARE_MARKERS = new String[] {
    "goldfish",
    "ranchu",
    "vbox86",
    "qemu",
  };
  private static final String[] EMULATOR_PRODUCT_MARKERS = new String[] {
    "sdk",
    "google_sdk",
    "sdk_x86",
    "sdk_google",
    "vbox86p",
    "emulator",
    "simulator",
  };
  private static final String[] EMULATOR_MANUFACTURER_MARKERS = new String[] {
    "genymotion",
  };
  private static final String[] FRIDA_PROCESS_MARKERS = new String[] {
    "frida-server",
    "frida_server",
    "frida",
    "gum-js-loop",
    "linjector",
  };
  private static final String[] FRIDA_MAP_MARKERS = new String[] {
    "frida",
    "libgadget",
    "gum-js-loop",
    "linjector",
  };
  private static final String[] FRIDA_THREAD_MARKERS = new String[] {
    "gum-js-loop",
    "gmain",
    "frida",
    "pool-frida",
  };
  private static final char[] HEX = "0123456789abcdef".toCharArray();

  private SecuritySignals() {}

  private static boolean containsAny(String value, String[] markers) {
    if (value == null) return false;
    String normalized = value.toLowerCase(Locale.US);
    for (String marker : markers) {
      if (normalized.contains(marker)) return true;
    }
    return false;
  }

  public static Result collect(Context context) {
    List<String> emulatorReasons = new ArrayList<String>();
    List<String> rootReasons = new ArrayList<String>();
    List<String> fridaReasons = new ArrayList<String>();
    boolean emulator = collectEmulator(emulatorReasons);
    boolean rooted = collectRoot(rootReasons);
    boolean frida = collectFrida(fridaReasons);
    return new Result(
      isDebuggable(context),
      Debug.isDebuggerConnected() || Debug.waitingForDebugger(),
      emulator,
      rooted,
      frida,
      signingCertificateSha256(context),
      emulatorReasons.toArray(new String[0]),
      rootReasons.toArray(new String[0]),
      fridaReasons.toArray(new String[0]),
      System.currentTimeMillis()
    );
  }

  private static boolean collectEmulator(List<String> reasons) {
    if (containsAny(Build.FINGERPRINT, EMULATOR_FINGERPRINT_MARKERS)) reasons.add("build-fingerprint");
    if (containsAny(Build.MODEL, EMULATOR_MODEL_MARKERS)) reasons.add("build-model");
    if (containsAny(Build.HARDWARE, EMULATOR_HARDWARE_MARKERS)) reasons.add("build-hardware");
    if (containsAny(Build.PRODUCT, EMULATOR_PRODUCT_MARKERS)) reasons.add("build-product");
    if (containsAny(Build.MANUFACTURER, EMULATOR_MANUFACTURER_MARKERS)) reasons.add("build-manufacturer");
    if ("generic".equalsIgnoreCase(Build.BRAND) && "generic".equalsIgnoreCase(Build.DEVICE)) {
      reasons.add("generic-brand-device");
    }
    for (String path : EMULATOR_FILES) {
      if (exists(path)) {
        reasons.add("qemu-artifact");
        break;
      }
    }
    return !reasons.isEmpty();
  }

  private static boolean collectFrida(List<String> reasons) {
    for (int port : FRIDA_PORTS) {
      if (isLoopbackPortOpen(port)) {
        reasons.add("port-" + port);
        break;
      }
    }
    if (fileMentions(new File("/proc/self/maps"), FRIDA_MAP_MARKERS)) {
      reasons.add("loaded-library");
    }
    if (taskNamesMention()) {
      reasons.add("thread-name");
    }
    String process = processNameMarker();
    if (process != null) reasons.add("process-" + process);
    return !reasons.isEmpty();
  }

  private static boolean collectRoot(List<String> reasons) {
    String tags = Build.TAGS;
    if (tags != null && tags.contains("test-keys")) reasons.add("build-test-keys");
    for (String path : SU_PATHS) {
      if (exists(path)) {
        reasons.add("su-binary");
        break;
      }
    }
    for (String path : ROOT_MARKERS) {
      if (exists(path)) {
        reasons.add("root-manager");
        break;
      }
    }
    String path = null;
    try { path = System.getenv("PATH"); } catch (Throwable ignored) {}
    if (path != null) {
      for (String part : path.split(File.pathSeparator)) {
        if (!part.isEmpty() && exists(part + File.separator + "su")) {
          reasons.add("su-on-path");
          break;
        }
      }
    }
    return !reasons.isEmpty();
  }

  private static boolean exists(String path) {
    try {
      return new File(path).exists();
    } catch (Throwable ignored) {
      return false;
    }
  }

  private static boolean fileMentions(File file, String[] markers) {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(file));
      String line;
      int count = 0;
      while ((line = reader.readLine()) != null && count++ < MAX_MAPS_LINES) {
        String normalized = line.toLowerCase(Locale.US);
        for (String marker : markers) {
          if (normalized.contains(marker)) return true;
        }
      }
    } catch (Throwable ignored) {
      return false;
    } finally {
      closeQuietly(reader);
    }
    return false;
  }

  private static boolean isDebuggable(Context context) {
    try {
      ApplicationInfo info = context.getApplicationInfo();
      return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    } catch (Throwable ignored) {
      return false;
    }
  }

  private static boolean isLoopbackPortOpen(int port) {
    Socket socket = new Socket();
    try {
      socket.connect(new InetSocketAddress("127.0.0.1", port), SOCKET_TIMEOUT_MS);
      return true;
    } catch (Throwable ignored) {
      return false;
    } finally {
      try { socket.close(); } catch (Throwable ignored) {}
    }
  }

  private static boolean isNumeric(String value) {
    if (value == null || value.isEmpty()) return false;
    for (int index = 0; index < value.length(); index++) {
      if (!Character.isDigit(value.charAt(index))) return false;
    }
    return true;
  }

  private static String processNameMarker() {
    try {
      File[] entries = new File("/proc").listFiles();
      if (entries == null) return null;
      int checked = 0;
      for (File entry : entries) {
        if (checked >= MAX_PROCESS_ENTRIES) break;
        if (!isNumeric(entry.getName())) continue;
        checked++;
        String name = readFirstLine(new File(entry, "cmdline"));
        if (name == null) continue;
        String normalized = name.toLowerCase(Locale.US);
        for (String marker : FRIDA_PROCESS_MARKERS) {
          if (normalized.contains(marker)) return marker;
        }
      }
    } catch (Throwable ignored) {
      return null;
    }
    return null;
  }

  private static String readFirstLine(File file) {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(file));
      String line = reader.readLine();
      if (line == null) return null;
      if (line.length() > MAX_LINE_CHARS) line = line.substring(0, MAX_LINE_CHARS);
      line = line.replace('\u0000', ' ').trim();
      return line;
    } catch (Throwable ignored) {
      return null;
    } finally {
      closeQuietly(reader);
    }
  }

  private static Signature[] readSignatures(PackageManager manager, String packageName) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageInfo info = manager.getPackageInfo(
          packageName,
          PackageManager.GET_SIGNING_CERTIFICATES
        );
        SigningInfo signingInfo = info.signingInfo;
        if (signingInfo == null) return null;
        Signature[] signers = signingInfo.getApkContentsSigners();
        if (signers != null && signers.length > 0) return signers;
        return signingInfo.getSigningCertificateHistory();
      }
      @SuppressWarnings("deprecation")
      PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      return info.signatures;
    } catch (Throwable error) {
      Log.w(TAG, "Cannot read package signatures", error);
      return null;
    }
  }

  private static String sha256(byte[] bytes) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(bytes);
      StringBuilder result = new StringBuilder(hash.length * 2);
      for (byte value : hash) {
        int unsigned = value & 0xff;
        result.append(HEX[unsigned >>> 4]);
        result.append(HEX[unsigned & 0x0f]);
      }
      return result.toString();
    } catch (Throwable error) {
      Log.w(TAG, "SHA-256 is unavailable", error);
      return null;
    }
  }

  private static String signingCertificateSha256(Context context) {
    try {
      PackageManager manager = context.getPackageManager();
      String packageName = context.getPackageName();
      Signature[] signatures = readSignatures(manager, packageName);
      if (signatures == null || signatures.length == 0) return null;
      return sha256(signatures[0].toByteArray());
    } catch (Throwable error) {
      Log.w(TAG, "Cannot read signing certificate", error);
      return null;
    }
  }

  private static boolean taskNamesMention() {
    try {
      File[] tasks = new File("/proc/self/task").listFiles();
      if (tasks == null) return false;
      for (File task : tasks) {
        if (!isNumeric(task.getName())) continue;
        String name = readFirstLine(new File(task, "comm"));
        if (containsAny(name, FRIDA_THREAD_MARKERS)) return true;
      }
    } catch (Throwable ignored) {
      return false;
    }
    return false;
  }

  private static void closeQuietly(BufferedReader reader) {
    if (reader == null) return;
    try {
      reader.close();
    } catch (Throwable ignored) {}
  }
}
