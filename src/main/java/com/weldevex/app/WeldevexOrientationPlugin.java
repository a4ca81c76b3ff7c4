/*
 * Sets the activity's requested orientation on request from JS. enable locks to landscape when
 * DeviceProfileBridge.isTelevision reports TV mode, and otherwise follows the sensor. disable
 * hands control back to the user's rotation setting. Both post the change to the UI thread.
 */
package com.weldevex.app;

import android.content.pm.ActivityInfo;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Управляет ориентацией экрана из JS: на телевизоре/андроид-боксе (TV-режим)
 * лочит на landscape, на телефоне/планшете — включает автоповорот по сенсору.
 * Решение о TV-режиме — через {@link DeviceProfileBridge#isTelevision}.
 */
@CapacitorPlugin(name = "WeldevexOrientation")
public class WeldevexOrientationPlugin extends Plugin {

    @PluginMethod
    public void enable(PluginCall call) {
        // Without an attached activity there is nothing to rotate, so the call still resolves
        // successfully instead of rejecting.
        if (getActivity() == null) {
            call.resolve();
            return;
        }
        DeviceProfileBridge profile = new DeviceProfileBridge(getContext());
        final int orientation = profile.isTelevision()
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        getActivity().runOnUiThread(() -> getActivity().setRequestedOrientation(orientation));
        // Resolves before the posted orientation change has run, so JS sees success while the
        // change is still queued.
        call.resolve();
    }

    @PluginMethod
    public void disable(PluginCall call) {
        if (getActivity() == null) {
            call.resolve();
            return;
        }
        getActivity().runOnUiThread(this::applyDisabledOrientation);
        call.resolve();
    }

    private void applyDisabledOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
