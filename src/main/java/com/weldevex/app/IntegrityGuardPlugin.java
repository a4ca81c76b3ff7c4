/*
 * Exposes IntegrityGuard to the web layer as the Capacitor plugin IntegrityGuard, with one method,
 * getStatus. getStatus turns the collected Result into a JS object with a fixed set of keys. Null
 * Java values are written as JSON null rather than left out. If collection or conversion throws, a
 * placeholder with the same keys is returned instead, so the caller always gets a resolved object
 * of one shape.
 */
package com.weldevex.app;

import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "IntegrityGuard")
public class IntegrityGuardPlugin extends Plugin {
    private static final String TAG = "WeldevexIntegrity";

    /**
     * A null array becomes an empty JS array, so the signer keys always hold arrays.
     */
    private static JSArray toJsArray(String[] values) {
        JSArray array = new JSArray();
        if (values != null) {
            for (String value : values) array.put(value);
        }
        return array;
    }

    private static JSObject toJsObject(IntegrityGuard.Result status) {
        JSObject result = new JSObject();
        result.put("available", status.available);
        // The advisory key is a constant true in both result shapes.
        result.put("advisory", true);
        // JSONObject.NULL keeps the key present with a JSON null; a plain Java null would not give
        // that.
        result.put("packageName", status.packageName == null ? JSONObject.NULL : status.packageName);
        result.put("versionCode", status.versionCode);
        result.put("versionName", status.versionName == null ? JSONObject.NULL : status.versionName);
        result.put(
            "installerPackage",
            status.installerPackage == null ? JSONObject.NULL : status.installerPackage
        );
        result.put("debuggable", status.debuggable);
        result.put("apkSignerSha256", toJsArray(status.apkSignerSha256));
        result.put("expectedSignerSha256", toJsArray(status.expectedSignerSha256));
        result.put("expectedConfigured", status.expectedConfigured);
        result.put(
            "signatureMatches",
            status.signatureMatches == null ? JSONObject.NULL : status.signatureMatches
        );
        result.put(
            "rootedSignal",
            status.rootedSignal == null ? JSONObject.NULL : status.rootedSignal
        );
        result.put(
            "emulatorSignal",
            status.emulatorSignal == null ? JSONObject.NULL : status.emulatorSignal
        );
        result.put(
            "fridaSignal",
            status.fridaSignal == null ? JSONObject.NULL : status.fridaSignal
        );
        result.put("checkedAt", status.checkedAt);
        return result;
    }

    /**
     * Must list the same keys as toJsObject so the page can read fields without knowing which path
     * produced them. Only checkedAt varies, and it records the time of the failure.
     */
    private static JSObject unavailable() {
        JSObject result = new JSObject();
        result.put("available", false);
        result.put("advisory", true);
        result.put("packageName", JSONObject.NULL);
        result.put("versionCode", 0L);
        result.put("versionName", JSONObject.NULL);
        result.put("installerPackage", JSONObject.NULL);
        result.put("debuggable", false);
        result.put("apkSignerSha256", new JSArray());
        result.put("expectedSignerSha256", new JSArray());
        result.put("expectedConfigured", false);
        result.put("signatureMatches", JSONObject.NULL);
        result.put("rootedSignal", JSONObject.NULL);
        result.put("emulatorSignal", JSONObject.NULL);
        result.put("fridaSignal", JSONObject.NULL);
        result.put("checkedAt", System.currentTimeMillis());
        return result;
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject result;
        try {
            result = toJsObject(IntegrityGuard.collect(getContext()));
        } catch (Throwable error) {
            Log.w(TAG, "Integrity status unavailable", error);
            result = unavailable();
        }
        call.resolve(result);
    }
}
