package corecompat;

import android.view.View;
import android.view.Window;

import viewcompat.DecorViewHolder;

/** From API 26 the flags path also has a light navigation bar. */
public class SystemBarsControllerApi26 extends SystemBarsControllerImpl {
    public SystemBarsControllerApi26(Window window, DecorViewHolder holder, int mode) {
        super(window, holder, mode);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setLightNavigationBars(boolean light) {
        if (mode == 1) super.setLightNavigationBars(light);
        else setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }
}
