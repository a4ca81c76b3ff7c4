package com.weldevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/** Jobs 17 and 18: security signals and integrity status. */
public class SecurityTest extends AppTest {
    private static final byte[] CERT = "test certificate".getBytes();

    private void signInstalledPackage() {
        PackageInfo installed = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature(CERT)});
        installed.signingInfo = signing;
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", item));
        return hex.toString();
    }

    @Test
    public void signalsReportBuildMarkersAndSigningCertificate() throws Exception {
        signInstalledPackage();
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/test-keys");
        ShadowBuild.setTags("test-keys");
        JSONObject signals = call("SecuritySignals", "getSignals", "{}").getJSONObject("data");
        assertTrue(signals.getBoolean("available"));
        assertFalse(signals.getBoolean("debuggable"));
        assertTrue(signals.getBoolean("emulator"));
        assertTrue(signals.getJSONArray("emulatorReasons").toString().contains("build-fingerprint"));
        assertTrue(signals.getBoolean("rooted"));
        assertTrue(signals.getJSONArray("rootReasons").toString().contains("build-test-keys"));
        assertTrue(signals.get("fridaReasons") instanceof JSONArray);
        assertEquals(sha256(CERT), signals.getString("signingCertificateSha256"));
    }

    @Test
    public void integrityComparesSignerWithExpectedDigest() throws Exception {
        JSONObject unsigned = call("IntegrityGuard", "getStatus", "{}").getJSONObject("data");
        assertTrue(unsigned.isNull("signatureMatches"));
        signInstalledPackage();
        JSONObject status = call("IntegrityGuard", "getStatus", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("available"));
        assertEquals("com.weldevex.app", status.getString("packageName"));
        assertEquals(BuildConfig.VERSION_CODE, status.getLong("versionCode"));
        assertEquals(BuildConfig.VERSION_NAME, status.getString("versionName"));
        assertEquals(sha256(CERT), status.getJSONArray("apkSignerSha256").getString(0));
        assertEquals(BuildConfig.EXPECTED_APK_SIGNER_SHA256, status.getJSONArray("expectedSignerSha256").getString(0));
        assertTrue(status.getBoolean("expectedConfigured"));
        assertFalse(status.getBoolean("signatureMatches"));
        assertTrue(status.has("rootedSignal") && status.has("emulatorSignal") && status.has("fridaSignal"));
    }
}
