/*
 * Checks the SecuritySignals and IntegrityGuard plugins against a faked environment: a signing
 * certificate put on the installed package by signInstalledPackage, and build fields set through
 * ShadowBuild. Both report the signer as the lowercase hex SHA-256 of the certificate bytes, which
 * sha256 computes the same way for the expected values.
 */
package com.weldevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/** Security signals and integrity status. */
public class SecurityTest extends AppTest {
    private static final byte[] CERT = "test certificate".getBytes();

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02x gives two lowercase hex digits per byte, so the 32-byte digest becomes 64
        // characters and a byte 0x0a becomes "0a".
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", item));
        return hex.toString();
    }

    @Test
    public void signalsReportBuildMarkersAndSigningCertificate() throws Exception {
        signInstalledPackage(CERT);
        // An emulator-style fingerprint and test-keys tags must make both the emulator and root
        // signals true, each with its reason listed.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/test-keys");
        ShadowBuild.setTags("test-keys");
        JSONObject signals = data(call("SecuritySignals", "getSignals", "{}"));
        assertTrue(signals.getBoolean("available"));
        assertFalse(signals.getBoolean("debuggable"));
        assertTrue(signals.getBoolean("emulator"));
        assertTrue(signals.getJSONArray("emulatorReasons").toString().contains("build-fingerprint"));
        assertTrue(signals.getBoolean("rooted"));
        assertTrue(signals.getJSONArray("rootReasons").toString().contains("build-test-keys"));
        // Frida reasons are only checked to be an array, as nothing here fakes that condition.
        assertTrue(signals.get("fridaReasons") instanceof JSONArray);
        assertEquals(sha256(CERT), signals.getString("signingCertificateSha256"));
    }

    @Test
    public void integrityComparesSignerWithExpectedDigest() throws Exception {
        // Before any certificate is set, signatureMatches must be JSON null rather than false.
        JSONObject unsigned = data(call("IntegrityGuard", "getStatus", "{}"));
        assertTrue(unsigned.isNull("signatureMatches"));
        signInstalledPackage(CERT);
        JSONObject status = data(call("IntegrityGuard", "getStatus", "{}"));
        assertTrue(status.getBoolean("available"));
        assertEquals("com.weldevex.app", status.getString("packageName"));
        assertEquals(BuildConfig.VERSION_CODE, status.getLong("versionCode"));
        assertEquals(BuildConfig.VERSION_NAME, status.getString("versionName"));
        assertEquals(sha256(CERT), status.getJSONArray("apkSignerSha256").getString(0));
        // The expected digest comes from BuildConfig; the test certificate's digest is asserted
        // not to match it, while expectedConfigured is true.
        assertEquals(BuildConfig.EXPECTED_APK_SIGNER_SHA256, status.getJSONArray("expectedSignerSha256").getString(0));
        assertTrue(status.getBoolean("expectedConfigured"));
        assertFalse(status.getBoolean("signatureMatches"));
        assertTrue(status.has("rootedSignal") && status.has("emulatorSignal") && status.has("fridaSignal"));
    }
}
