/*
 * Drives the NativeVideo plugin through the bridge against Robolectric's MediaPlayer shadow, which
 * PlatformPlayer extends with the speed, track and scaling calls Robolectric leaves native. load
 * records each created player, sends the load call, then does the platform's part by handing a
 * Surface to every callback of the SurfaceView the plugin placed first in the content view. Player
 * events arrive as answers to a listener callback, and types reads their kinds in arrival order.
 * The last test fills the MediaCodecList shadow and checks the decoder report.
 */
package com.weldevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Native video behind the WebView, and the decoder report. */
@Config(shadows = NativeVideoPluginTest.PlatformPlayer.class)
public class NativeVideoPluginTest extends AppTest {
    /**
     * Media info or an exception is registered for this exact data source, so the plugin must set
     * the same string on the player.
     */
    private static final String URL = "http://127.0.0.1:8090/stream/a.mkv";

    /** The platform player's part that Robolectric leaves native: speed, tracks and scaling. */
    @Implements(MediaPlayer.class)
    public static class PlatformPlayer extends ShadowMediaPlayer {
        /**
         * Read directly by the test to see the speed the plugin set; starts as a fresh
         * PlaybackParams.
         */
        PlaybackParams params = new PlaybackParams();
        /**
         * Index last passed to selectTrack, or -1 before any; it counts all tracks, the video
         * track included.
         */
        int selectedTrack = -1;
        /**
         * Last mode passed to setVideoScalingMode; zero until the plugin sets one.
         */
        int scalingMode;

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        /** As on the platform, a nonzero speed starts a prepared or paused player. */
        @Implementation
        protected void setPlaybackParams(PlaybackParams value) {
            params = value;
            // With this rule in place, the pause-then-setRate step tests something: the player
            // must still be stopped after the rate changes.
            if (value.getSpeed() != 0 && (getState() == State.PREPARED || getState() == State.PAUSED)) start();
        }

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() {
            // Video at index 0 and audio at 1 and 2, so audio choices map to player track indexes
            // shifted by one.
            MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[3];
            int[] types = {MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO,
                MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO};
            for (int i = 0; i < tracks.length; i++) {
                // Built by reflection through its (int, MediaFormat) constructor, with an empty
                // format for each track.
                tracks[i] = ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, types[i]), ClassParameter.from(MediaFormat.class, new MediaFormat()));
            }
            return tracks;
        }

        @Implementation
        protected void selectTrack(int index) {
            selectedTrack = index;
        }

        @Implementation
        protected void setVideoScalingMode(int mode) {
            scalingMode = mode;
        }
    }

    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Idles the main looper after the answer so that work the plugin posts to the main thread has
     * run before the test inspects the player or view.
     */
    private JSONObject video(String method, String options) throws Exception {
        JSONObject answer = call("NativeVideo", method, options);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /** Loads the url and, as the platform would, creates the video surface. */
    private SurfaceView load(String url) throws Exception {
        // The create listener records each MediaPlayer the plugin makes, so players.get(0) is the
        // one this load created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        assertTrue(video("load", "{\"url\":\"" + url + "\"}").getBoolean("success"));
        // Child 0 of the content view draws first, which puts the plugin's SurfaceView behind the
        // WebView.
        SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Surface surface = new Surface();
        // A proxy holder whose getSurface returns the test Surface; every other method returns
        // null.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        // Robolectric creates no real surface, so the callbacks the plugin registered are invoked
        // by hand, then the looper runs whatever they post.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private List<String> types(String events) throws Exception {
        List<String> types = new ArrayList<>();
        // Each event answer carries its kind under data.type.
        for (JSONObject event : answers(events)) types.add(event.getJSONObject("data").getString("type"));
        return types;
    }

    @Test
    public void loadPlaysBehindWebViewAndControlsWork() throws Exception {
        // MediaInfo(120000, 0) is a 120-second source with no preparation delay, so the loaded
        // event reports duration 120.0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(URL)), new ShadowMediaPlayer.MediaInfo(120000, 0));
        String events = listen("NativeVideo", "nativeVideo");
        SurfaceView view = load(URL);
        JSONObject loaded = data(await(events, 1, 1000));
        assertEquals("loaded", loaded.getString("type"));
        assertEquals(120.0, loaded.getDouble("duration"), 0.001);
        // After 600 ms of simulated time the third event answer is a time update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("time", data(await(events, 3, 1000)).getString("type"));
        MediaPlayer player = players.get(0);
        PlatformPlayer platform = (PlatformPlayer) shadowOf(player);
        assertTrue(player.isPlaying());

        // A time of 12.5 seconds reaches the player as 12500 ms.
        video("seek", "{\"time\":12.5}");
        assertEquals(12500, player.getCurrentPosition());
        assertTrue(types(events).contains("seeked"));
        video("pause", "{}");
        assertFalse(player.isPlaying());
        // A requested rate of 5 ends up as speed 3, and the paused player does not start.
        video("setRate", "{\"rate\":5}");
        assertEquals(3f, platform.params.getSpeed(), 0.001);
        assertFalse(player.isPlaying());
        video("setVolume", "{\"volume\":0.5,\"muted\":false}");
        assertEquals(0.5f, platform.getLeftVolume(), 0.001);
        // Audio index 1 is the second audio track, which is player track 2 behind the video track
        // at 0.
        video("selectAudio", "{\"index\":1}");
        assertEquals(2, platform.selectedTrack);
        video("setFit", "{\"fit\":\"contain\"}");
        assertEquals(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT, platform.scalingMode);
        video("setVisible", "{\"visible\":false}");
        assertEquals(View.GONE, view.getVisibility());
        // Bounds arrive in density-independent units and become pixels by multiplying by the
        // display density and rounding; at density 2, x 10 gives a 20-pixel margin and height 180
        // gives 360 pixels.
        video("setBounds", "{\"x\":10,\"y\":20,\"width\":320,\"height\":180}");
        FrameLayout.LayoutParams bounds = (FrameLayout.LayoutParams) view.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(10 * density), bounds.leftMargin);
        assertEquals(Math.round(180 * density), bounds.height);

        // These calls fire the player's own listeners directly, standing in for the source
        // starting to buffer and then finishing.
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        shadowOf(player).invokeCompletionListener();
        assertTrue(types(events).containsAll(List.of("buffering", "ended")));
        video("release", "{}");
        // After release the view is detached from its parent and the player reaches END, the state
        // MediaPlayer.release leaves.
        assertNull(view.getParent());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void backgroundWhilePreparingKeepsAutoplayFromStarting() throws Exception {
        // A 500 ms preparation delay lets the activity pause before prepare finishes; 600 ms later
        // the player is PREPARED but was never started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(URL)), new ShadowMediaPlayer.MediaInfo(120000, 500));
        load(URL);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(players.get(0)).getState());
    }

    @Test
    public void loadWithoutUrlIsRejectedAndFailingSourceEmitsError() throws Exception {
        // An empty options object must be rejected; the exception then added for URL makes setting
        // the source fail, and the plugin must report it as an error event carrying the
        // exception's message.
        assertFalse(video("load", "{}").getBoolean("success"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse(URL)), new IOException("unreachable"));
        String events = listen("NativeVideo", "nativeVideo");
        load(URL);
        JSONObject error = data(await(events, 1, 1000));
        assertEquals("error", error.getString("type"));
        assertEquals("unreachable", error.getString("message"));
    }

    @Test
    public void codecSupportReportsRegisteredDecoders() throws Exception {
        // An AVC decoder, an encoder-only HEVC entry and an AC-3 decoder: HEVC must report
        // unsupported, and audio/eac3, never registered, reports false.
        ShadowMediaCodecList.addCodec(codec("c2.test.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, false));
        ShadowMediaCodecList.addCodec(codec("c2.test.hevc.encoder", MediaFormat.MIMETYPE_VIDEO_HEVC, true));
        ShadowMediaCodecList.addCodec(codec("c2.test.ac3.decoder", MediaFormat.MIMETYPE_AUDIO_AC3, false));
        JSONObject report = data(call("NativeVideo", "codecSupport", "{}"));
        JSONObject avc = report.getJSONObject(MediaFormat.MIMETYPE_VIDEO_AVC);
        assertTrue(avc.getBoolean("supported"));
        // Video entries are objects with capabilities such as maxWidth, while audio entries are
        // plain booleans.
        assertTrue(avc.getInt("maxWidth") >= 1920);
        assertFalse(report.getJSONObject(MediaFormat.MIMETYPE_VIDEO_HEVC).getBoolean("supported"));
        assertTrue(report.getBoolean(MediaFormat.MIMETYPE_AUDIO_AC3));
        assertFalse(report.getBoolean("audio/eac3"));
    }

    private static MediaCodecInfo codec(String name, String mime, boolean encoder) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
            .newBuilder().setMediaFormat(format).setIsEncoder(encoder);
        // Only video codecs get a profile level and a color format; the AVC High profile at level
        // 4.1 is used for the HEVC entry as well.
        if (mime.startsWith("video/")) {
            MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
            capabilities.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
            .setCapabilities(capabilities.build()).build();
    }
}
