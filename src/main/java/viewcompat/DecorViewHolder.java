package viewcompat;

import android.view.View;

/** Holds a window's decor view for the system bar controllers. */
public final class DecorViewHolder {
    public final View decorView;

    public DecorViewHolder(View decorView) {
        this.decorView = decorView;
    }
}
