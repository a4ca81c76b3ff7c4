package corecompat;

import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.weldevex.app.WindowInsetsHelper;

import viewcompat.DecorViewHolder;
import windowinsets.SystemBarsController;

/**
 * Mode 1 (API 30 and up) acts through the window's WindowInsetsController; mode 0 through the
 * decor view's system-UI visibility flags, which have no light navigation bar before API 26.
 */
@SuppressWarnings("deprecation")
public class SystemBarsControllerImpl extends SystemBarsController {
    protected final Window window;
    protected final DecorViewHolder holder;
    protected final int mode;

    public SystemBarsControllerImpl(Window window, DecorViewHolder holder, int mode) {
        this.window = window;
        this.holder = holder;
        this.mode = mode;
    }

    @Override
    public void setImmersiveBehavior() {
        if (mode == 1) {
            WindowInsetsHelper.setTransientSwipeBehavior(window.getInsetsController());
        } else {
            setFlag(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, true);
        }
    }

    @Override
    public void hide(int types) {
        if (mode == 1) {
            window.getInsetsController().hide(types);
            return;
        }
        if ((types & WindowInsets.Type.statusBars()) != 0) {
            setFlag(View.SYSTEM_UI_FLAG_FULLSCREEN, true);
        }
        if ((types & WindowInsets.Type.navigationBars()) != 0) {
            setFlag(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, true);
        }
    }

    @Override
    public void setLightStatusBars(boolean light) {
        if (mode == 1) {
            WindowInsetsController controller = window.getInsetsController();
            if (light) WindowInsetsHelper.setLightStatusBars(controller);
            else WindowInsetsHelper.clearLightStatusBars(controller);
        } else {
            setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
        }
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        if (mode == 1) {
            WindowInsetsController controller = window.getInsetsController();
            if (light) WindowInsetsHelper.setLightNavigationBars(controller);
            else WindowInsetsHelper.clearLightNavigationBars(controller);
        }
    }

    protected void setFlag(int flag, boolean on) {
        View view = holder.decorView;
        int flags = view.getSystemUiVisibility();
        view.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }
}
