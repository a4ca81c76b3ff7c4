/*
 * Exposes SecuritySignals.collect to the web layer as a single getSignals call that always
 * resolves and never rejects. The collected Result is turned into a JSON object whose keys mirror
 * its fields.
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

@CapacitorPlugin(name = "SecuritySignals")
public class SecuritySignalsPlugin extends Plugin {
  private static final String TAG = "WeldevexSecurity";

  /**
   * A null array becomes an empty JSON array, so the three reason lists always arrive as arrays.
   */
  private static JSArray toJsArray(String[] values) {
    JSArray result = new JSArray();
    if (values != null) {
      for (String value : values) result.put(value);
    }
    return result;
  }

  /**
   * A successful collection always reports available as true. A null certificate hash is written
   * as JSON null rather than left out, so the key is always present.
   */
  private static JSObject toJsObject(SecuritySignals.Result value) {
    JSObject result = new JSObject();
    result.put("available", true);
    result.put("advisory", true);
    result.put("debuggable", value.debuggable);
    result.put("debuggerConnected", value.debuggerConnected);
    result.put("emulator", value.emulator);
    result.put("rooted", value.rooted);
    result.put("frida", value.frida);
    result.put(
      "signingCertificateSha256",
      value.signingCertificateSha256 == null ? JSONObject.NULL : value.signingCertificateSha256
    );
    result.put("emulatorReasons", toJsArray(value.emulatorReasons));
    result.put("rootReasons", toJsArray(value.rootReasons));
    result.put("fridaReasons", toJsArray(value.fridaReasons));
    result.put("checkedAt", value.checkedAt);
    return result;
  }

  @PluginMethod
  public void getSignals(PluginCall call) {
    JSObject result;
    try {
      result = toJsObject(SecuritySignals.collect(getContext()));
    } catch (Throwable error) {
      Log.w(TAG, "Security signals unavailable", error);
      result = new JSObject();
      result.put("available", false);
      result.put("advisory", true);
      result.put("checkedAt", System.currentTimeMillis());
    }
    call.resolve(result);
  }
}
