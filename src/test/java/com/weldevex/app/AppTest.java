package com.weldevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric and calls its plugins as the web layer does: a message to
 * Capacitor's androidBridge, the result read back from the scripts that the bridge evaluates.
 * Robolectric has no WebView provider, so this does the host's part: a WebView package and a
 * service worker controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.ScriptLog.class, AppTest.NoServiceWorkers.class, AppTest.NetworkResolver.class,
    AppTest.PlatformSigningInfo.class})
public abstract class AppTest {
    /** The names under which MainActivity registers its plugins. */
    protected static final String[] PLUGINS = {"TorrServer", "StreamHttp", "Playback", "NativeVideo",
        "UpdateInstaller", "WeldevexOrientation", "SecuritySignals", "IntegrityGuard"};

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private int nextCallback;

    /** Records every script the WebView is asked to evaluate. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** The platform resolves names on a network with a libcore call that the JDK lacks. */
    @Implements(Network.class)
    public static class NetworkResolver extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }

    /** SigningInfo as the platform has it: the signers it was made with, also from a parsed APK. */
    @Implements(SigningInfo.class)
    public static class PlatformSigningInfo {}

    /** Gives the installed package one signing certificate. */
    protected void signInstalledPackage(byte[] certificate) {
        PackageInfo installed = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        installed.signingInfo = new SigningInfo(2, List.of(new Signature(certificate)), null, null);
    }

    /** Brings up a VPN network, as the device's VPN app would. */
    protected Network addVpn() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network vpn = ShadowNetwork.newInstance(77);
        shadowOf(manager).addNetwork(vpn, manager.getActiveNetworkInfo());
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).setNetworkCapabilities(vpn, capabilities);
        return vpn;
    }

    protected void removeVpn(Network vpn) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).removeNetwork(vpn);
    }

    @Before
    public void startApp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ScriptLog.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Sends a plugin call through the bridge and returns its callback id. */
    protected String send(String plugin, String method, String options) throws Exception {
        String callbackId = "cb" + (++nextCallback);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", plugin)
            .put("methodName", method)
            .put("options", new JSONObject(options));
        MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Every answer so far to the callback: results, rejections and events. */
    protected List<JSONObject> answers(String callbackId) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> found = new ArrayList<>();
        String prefix = "window.Capacitor.fromNative(";
        for (String script : ScriptLog.scripts) {
            if (!script.startsWith(prefix)) continue;
            JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            if (callbackId.equals(answer.optString("callbackId"))) found.add(answer);
        }
        return found;
    }

    /** Waits for the count-th answer to the callback. */
    protected JSONObject await(String callbackId, int count, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<JSONObject> found = answers(callbackId);
            if (found.size() >= count) return found.get(count - 1);
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer to " + callbackId);
            Thread.sleep(20);
        }
    }

    /** Listens to a plugin's event; each event is an answer to the returned callback id. */
    protected String listen(String plugin, String event) throws Exception {
        return send(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** The data of a successful answer; a rejection fails the test with its message. */
    protected static JSONObject data(JSONObject answer) throws Exception {
        if (!answer.getBoolean("success")) throw new AssertionError(answer.getJSONObject("error").optString("message"));
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    /** The service is in the foreground with an ongoing notification on the channel that opens MainActivity. */
    protected static void assertOngoingNotification(Service service, String channel) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(channel, notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Calls a plugin method and returns its answer: success with data, or the error. */
    protected JSONObject call(String plugin, String method, String options) throws Exception {
        return await(send(plugin, method, options), 1, 10000);
    }
}
