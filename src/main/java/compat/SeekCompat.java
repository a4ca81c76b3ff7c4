package compat;

import android.media.MediaPlayer;

/** API 26 seeking. */
public final class SeekCompat {
    private SeekCompat() {}

    /** Seeks to the exact position in milliseconds, not to the nearest sync frame. */
    public static void seekTo(MediaPlayer player, int positionMs) {
        player.seekTo(positionMs, MediaPlayer.SEEK_CLOSEST);
    }
}
