package windowinsets;

/**
 * Shows, hides and colours the system bars of one window. MainActivity picks the implementation by
 * API level (corecompat).
 */
public abstract class SystemBarsController {
    /** Hidden bars come back only transiently, on a swipe from the edge. */
    public abstract void setImmersiveBehavior();

    /** Hides the bars of the given WindowInsets.Type mask. */
    public abstract void hide(int types);

    /** Dark icons on the status bar when true, light icons when false. */
    public abstract void setLightStatusBars(boolean light);

    /** Dark icons on the navigation bar when true, light icons when false. */
    public abstract void setLightNavigationBars(boolean light);
}
