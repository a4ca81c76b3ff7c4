package com.weldevex.app;

import org.junit.Test;

/**
 * The start command (README): brings MainActivity up under Robolectric, the Android host here, and
 * prints what started. Surefire's default run leaves it out.
 */
public class StartApp extends AppTest {
    @Test
    public void start() {
        System.out.println("MainActivity " + controller.get().getLifecycle().getCurrentState()
            + ", WebView loaded " + org.robolectric.Shadows.shadowOf(webView()).getLastLoadedUrl()
            + ", WebView " + webView().getClass().getSimpleName());
        for (String name : PLUGINS) {
            System.out.println("plugin " + name + ": "
                + activity.getBridge().getPlugin(name).getInstance().getClass().getSimpleName());
        }
    }
}
