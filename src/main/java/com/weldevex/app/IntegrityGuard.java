/*
 * Gathers an advisory snapshot of the running app's own package: its version, installer,
 * debuggable flag and SHA-256 digests of its signing certificates, plus the three flags reported
 * by SecuritySignals. collect is the only entry point. It reads PackageInfo once, with the signer
 * flag suited to the API level, and hands it to helpers that each pull out one value. It then
 * compares the signer digests with an expected list read from BuildConfig by reflection. Each
 * lookup is wrapped so that a failure leaves default values instead of throwing, and the outcome
 * is returned as one Result of final fields.
 */
package com.weldevex.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;

public final class IntegrityGuard {
  private static final String TAG = "WeldevexIntegrity";
  private static final String BUILD_CONFIG_CLASS = "com.weldevex.app.BuildConfig";
  /**
   * The field is looked up by reflection, so a BuildConfig without this field still compiles and
   * the code falls back to EXPECTED_SIGNER_SHA256.
   */
  private static final String EXPECTED_SIGNER_FIELD = "EXPECTED_APK_SIGNER_SHA256";

  // Empty by default. Used only when the compiled BuildConfig provides no
  // expected signer digests.
  private static final String[] EXPECTED_SIGNER_SHA256 = new String[]{};

  /**
   * The digits are lowercase so produced digests compare equal to expected values, which
   * addFingerprint lowercases.
   */
  private static final String HEX = "0123456789abcdef";

  /**
   * Snapshot passed to IntegrityGuardPlugin. A Boolean field uses null for "not determined", which
   * is distinct from false. Both signer arrays come out of a TreeSet, so they are sorted and hold
   * no duplicates.
   */
  public static final class Result {
    public final boolean available;
    public final String packageName;
    public final long versionCode;
    public final String versionName;
    public final String installerPackage;
    public final boolean debuggable;
    public final String[] apkSignerSha256;
    public final String[] expectedSignerSha256;
    public final boolean expectedConfigured;
    /**
     * Null unless expected digests are configured and at least one APK digest was read.
     */
    public final Boolean signatureMatches;
    public final Boolean rootedSignal;
    public final Boolean emulatorSignal;
    public final Boolean fridaSignal;
    public final long checkedAt;

    public Result(
      boolean available,
      String packageName,
      long versionCode,
      String versionName,
      String installerPackage,
      boolean debuggable,
      String[] apkSignerSha256,
      String[] expectedSignerSha256,
      boolean expectedConfigured,
      Boolean signatureMatches,
      Boolean rootedSignal,
      Boolean emulatorSignal,
      Boolean fridaSignal,
      long checkedAt
    ) {
      this.available = available;
      this.packageName = packageName;
      this.versionCode = versionCode;
      this.versionName = versionName;
      this.installerPackage = installerPackage;
      this.debuggable = debuggable;
      this.apkSignerSha256 = apkSignerSha256;
      this.expectedSignerSha256 = expectedSignerSha256;
      this.expectedConfigured = expectedConfigured;
      this.signatureMatches = signatureMatches;
      this.rootedSignal = rootedSignal;
      this.emulatorSignal = emulatorSignal;
      this.fridaSignal = fridaSignal;
      this.checkedAt = checkedAt;
    }
  }

  private IntegrityGuard() {}

  /**
   * A null context does not throw. It yields available=false, empty digests and null signals, but
   * expected signers are still read, so expectedConfigured can be true even when nothing about the
   * package is known.
   */
  public static Result collect(Context context) {
    boolean available = false;
    String packageName = null;
    long versionCode = 0L;
    String versionName = null;
    String installerPackage = null;
    boolean debuggable = false;
    String[] apkSignerSha256 = new String[0];

    if (context != null) {
      try {
        Context appContext = context.getApplicationContext();
        // Falls back to the given context when no application context is returned.
        if (appContext == null) appContext = context;
        packageName = appContext.getPackageName();
        PackageManager packageManager = appContext.getPackageManager();
        PackageInfo packageInfo = readPackageInfo(packageManager, packageName);
        if (packageInfo != null) {
          available = true;
          versionCode = versionCodeOf(packageInfo);
          versionName = packageInfo.versionName;
          debuggable = isDebuggable(packageManager, packageName, packageInfo);
          apkSignerSha256 = signerDigests(currentSignatures(packageInfo));
          installerPackage = installerPackage(packageManager, packageName);
        }
      } catch (Throwable error) {
        Log.w(TAG, "Cannot read package integrity data", error);
      }
    }

    Boolean rootedSignal = null;
    Boolean emulatorSignal = null;
    Boolean fridaSignal = null;
    if (context != null) {
      try {
        // Runs even when the package lookup failed; if it throws, all three signals stay null.
        SecuritySignals.Result signals = SecuritySignals.collect(context);
        rootedSignal = signals.rooted;
        emulatorSignal = signals.emulator;
        fridaSignal = signals.frida;
      } catch (Throwable error) {
        Log.w(TAG, "Security signals unavailable", error);
      }
    }

    String[] expectedSigners = readExpectedSigners();
    boolean expectedConfigured = expectedSigners.length > 0;
    Boolean signatureMatches = null;
    // Both arrays are sorted and deduplicated, so Arrays.equals tests set equality: signers {b,a}
    // match expected {a,b}, while one extra expected digest gives false. When no APK digest was
    // read the result stays null rather than false.
    if (expectedConfigured && apkSignerSha256.length > 0) {
      signatureMatches = Arrays.equals(apkSignerSha256, expectedSigners);
    }

    return new Result(
      available,
      packageName,
      versionCode,
      versionName,
      installerPackage,
      debuggable,
      apkSignerSha256,
      expectedSigners,
      expectedConfigured,
      signatureMatches,
      rootedSignal,
      emulatorSignal,
      fridaSignal,
      System.currentTimeMillis()
    );
  }

  @SuppressWarnings("deprecation")
  private static Signature[] currentSignatures(PackageInfo packageInfo) {
    // From API 28 the current signers come from SigningInfo; earlier versions use the legacy
    // signatures array. A missing value becomes an empty array, never null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      SigningInfo signingInfo = packageInfo.signingInfo;
      if (signingInfo == null) return new Signature[]{};
      Signature[] signatures = signingInfo.getApkContentsSigners();
      return signatures == null ? new Signature[]{} : signatures;
    }
    Signature[] signatures = packageInfo.signatures;
    return signatures == null ? new Signature[]{} : signatures;
  }

  @SuppressWarnings("deprecation")
  private static String installerPackage(PackageManager packageManager, String packageName) {
    try {
      // getInstallSourceInfo exists from API 30; older versions use the deprecated lookup. Any
      // exception, such as an unknown package, yields null, the same value as when no installer is
      // recorded.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        InstallSourceInfo source = packageManager.getInstallSourceInfo(packageName);
        return source == null ? null : source.getInstallingPackageName();
      }
      return packageManager.getInstallerPackageName(packageName);
    } catch (Throwable ignored) {
      return null;
    }
  }

  private static boolean isDebuggable(
    PackageManager packageManager,
    String packageName,
    PackageInfo packageInfo
  ) {
    ApplicationInfo info = packageInfo.applicationInfo;
    // When PackageInfo carries no applicationInfo, a second lookup is made; if that lookup fails,
    // the app is reported as not debuggable.
    if (info == null) {
      try {
        info = packageManager.getApplicationInfo(packageName, 0);
      } catch (Throwable ignored) {
        return false;
      }
    }
    return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  /**
   * BuildConfig may supply a String[] or one comma-separated String, and a missing class or field
   * is ignored. The built-in constant is used only when BuildConfig yields no valid entry. The
   * result is sorted and deduplicated.
   */
  private static String[] readExpectedSigners() {
    TreeSet<String> values = new TreeSet<String>();
    try {
      java.lang.reflect.Field field = Class.forName(BUILD_CONFIG_CLASS)
        .getField(EXPECTED_SIGNER_FIELD);
      addFingerprints(values, field.get(null));
    } catch (Throwable ignored) {}
    if (values.isEmpty()) {
      for (String value : EXPECTED_SIGNER_SHA256) addFingerprint(values, value);
    }
    return values.toArray(new String[0]);
  }

  private static void addFingerprints(TreeSet<String> values, Object raw) {
    if (raw instanceof String[]) {
      for (String value : (String[]) raw) addFingerprint(values, value);
    } else if (raw instanceof String) {
      for (String value : ((String) raw).split(","))
        addFingerprint(values, value);
    }
  }

  /**
   * Trims, lowercases and strips colons, then keeps the value only if it is exactly 64 hex digits.
   * For example, "AB:CD:..." with 32 byte pairs is 95 characters and becomes 64 lowercase digits.
   * A 63-digit value, or one containing 'g', is dropped silently.
   */
  private static void addFingerprint(TreeSet<String> values, String raw) {
    if (raw == null) return;
    String value = raw.trim().toLowerCase(Locale.US).replace(":", "");
    if (value.length() != 64) return;
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if (!((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f'))) return;
    }
    values.add(value);
  }

  private static PackageInfo readPackageInfo(
    PackageManager packageManager,
    String packageName
  ) throws PackageManager.NameNotFoundException {
    // The flag must match what currentSignatures reads: GET_SIGNING_CERTIFICATES fills signingInfo
    // from API 28, and GET_SIGNATURES fills signatures before that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return packageManager.getPackageInfo(
        packageName,
        PackageManager.GET_SIGNING_CERTIFICATES
      );
    }
    return packageManager.getPackageInfo(
      packageName,
      PackageManager.GET_SIGNATURES
    );
  }

  private static long versionCodeOf(PackageInfo packageInfo) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return packageInfo.getLongVersionCode();
    }
    // Before API 28 only the int version code exists; it widens to long unchanged.
    @SuppressWarnings("deprecation")
    int versionCode = packageInfo.versionCode;
    return versionCode;
  }

  /**
   * Writes two hex characters per byte, high nibble first. Byte 0xA7 is 167 unsigned: 167>>>4 = 10
   * gives 'a' and 167&0x0f = 7 gives '7'. Returns null when SHA-256 cannot be obtained.
   */
  private static String sha256(byte[] value) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] raw = digest.digest(value);
      StringBuilder out = new StringBuilder(raw.length * 2);
      for (byte item : raw) {
        int unsigned = item & 0xff;
        out.append(HEX.charAt(unsigned >>> 4));
        out.append(HEX.charAt(unsigned & 0x0f));
      }
      return out.toString();
    } catch (Throwable error) {
      Log.w(TAG, "SHA-256 is unavailable", error);
      return null;
    }
  }

  /**
   * Hashes each certificate's encoded bytes and skips null entries and failed digests. Identical
   * certificates collapse into one entry, and the output is sorted.
   */
  private static String[] signerDigests(Signature[] signatures) {
    if (signatures == null || signatures.length == 0) return new String[0];
    TreeSet<String> digests = new TreeSet<String>();
    for (Signature signature : signatures) {
      if (signature == null) continue;
      String digest = sha256(signature.toByteArray());
      if (digest != null) digests.add(digest);
    }
    return digests.toArray(new String[0]);
  }
}
