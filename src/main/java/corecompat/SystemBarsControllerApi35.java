package corecompat;

import android.view.Window;

import viewcompat.DecorViewHolder;

/** The controller that MainActivity picks from API 35; it acts like the API 30 one. */
public class SystemBarsControllerApi35 extends SystemBarsControllerApi26 {
    public SystemBarsControllerApi35(Window window, DecorViewHolder holder, int mode) {
        super(window, holder, mode);
    }
}
