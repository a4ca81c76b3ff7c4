/*
 * Plays video natively behind a transparent Capacitor WebView and reports playback to JavaScript
 * through "nativeVideo" events. load clears the window backgrounds, puts a SurfaceView at the
 * bottom of the content layout at the stored bounds, and builds a MediaPlayer only once that
 * surface exists. Every load and release bumps a generation counter that surface and player
 * callbacks capture, so callbacks from an earlier load or after release do nothing. Pause intent,
 * volume, rate, fit, audio track and start offset live in fields and are applied when preparation
 * completes. A 250 ms ticker on the main looper emits time events while playing.
 */
package com.weldevex.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import compat.SeekCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeVideo")
public class NativeVideoPlugin extends Plugin {
  /**
   * Bound to the main looper, so the ticker runs on the UI thread, the same thread as the player
   * calls made through runOnUiThread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private SurfaceView videoView;
  private FrameLayout root;
  private MediaPlayer player;
  private Surface surface;
  private String url;
  private Map<String, String> headers = new HashMap<>();
  private float startAt = 0;
  /**
   * Whether playback should begin once the player is prepared; load derives it from "paused", and
   * play, pause and handleOnPause overwrite it.
   */
  private boolean pendingPlay = true;
  private boolean visible = true;
  /**
   * True only between onPrepared of the current player and the next releasePlayerOnly; most player
   * calls are skipped while it is false.
   */
  private boolean prepared = false;
  /**
   * Starts true, so nothing counts as loaded until load's UI task clears it.
   */
  private boolean released = true;
  /**
   * Incremented by load and by releaseInternal; callbacks compare their captured value with it and
   * bail out on mismatch.
   */
  private volatile int generation = 0;
  private boolean playbackPaused = true;
  private float volume = 1;
  private boolean muted = false;
  private String fit = "cover";
  private int audioIndex = 0;
  /**
   * Zero means no format is saved; releaseInternal restores the window format only when this is
   * nonzero.
   */
  private int originalWindowFormat = 0;
  /**
   * Last percentage reported by the buffering listener, 0 to 100, used to derive buffered seconds.
   */
  private int lastBufferPercent = 0;
  private float rate = 1;
  private int boundsX = 0;
  private int boundsY = 0;
  /**
   * Bounds are device pixels; the 1x1 default keeps the view minimal until setBounds is called.
   */
  private int boundsWidth = 1;
  private int boundsHeight = 1;

  private final Runnable ticker = new Runnable() {
    @Override
    public void run() {
      // Returning here skips the repost, which is how the loop stops once the player is gone or
      // unprepared.
      if (player == null || !prepared || released) return;
      try {
        int duration = player.getDuration();
        // A non-positive duration is reported as 0, and buffered becomes 0 too; e.g. 120000 ms
        // with lastBufferPercent 25 gives duration 120.0 and buffered 30.0.
        double durationSeconds = duration > 0 ? duration / 1000.0 : 0;
        JSObject event = new JSObject();
        event.put("type", "time");
        event.put("position", player.getCurrentPosition() / 1000.0);
        event.put("duration", durationSeconds);
        event.put("paused", playbackPaused);
        event.put("buffered", durationSeconds > 0 ? durationSeconds * lastBufferPercent / 100.0 : 0);
        notifyListeners("nativeVideo", event);
      } catch (IllegalStateException ignored) {}
      // Reposted even after an IllegalStateException, so the loop keeps running until
      // removeCallbacks or the guard above stops it.
      handler.postDelayed(this, 250);
    }
  };

  @Override
  public void handleOnPause() {
    // Only a transition from playing sends an event; that event carries paused but no position or
    // duration. Clearing pendingPlay keeps a player still preparing from starting in the background.
    boolean shouldNotify = !playbackPaused;
    playbackPaused = true;
    pendingPlay = false;
    handler.removeCallbacks(ticker);
    Activity activity = getActivity();
    // The player itself is paused on the UI thread; the flag and ticker are updated immediately on
    // the calling thread.
    if (activity != null) activity.runOnUiThread(this::pausePlayer);
    if (shouldNotify) {
      JSObject event = new JSObject();
      event.put("type", "time");
      event.put("paused", true);
      notifyListeners("nativeVideo", event);
    }
    super.handleOnPause();
  }

  @Override
  public void handleOnDestroy() {
    releaseInternal();
    super.handleOnDestroy();
  }

  private void pausePlayer() {
    // An unprepared player is left alone; this also clears screen-on so the display may sleep.
    if (player == null || !prepared) return;
    try {
      if (player.isPlaying()) player.pause();
      player.setScreenOnWhilePlaying(false);
    } catch (IllegalStateException ignored) {}
  }

  @PluginMethod
  public void load(PluginCall call) {
    String nextUrl = call.getString("url");
    if (nextUrl == null || nextUrl.isEmpty()) {
      call.reject("\u0420\u045f\u0421\u0453\u0421\u0403\u0421\u201a\u0420\u0455\u0420\u2116 \u0420\u00b0\u0420\u0491\u0421\u0402\u0420\u00b5\u0421\u0403 \u0420\u0406\u0420\u0451\u0420\u0491\u0420\u00b5\u0420\u0455");
      return;
    }
    JSONObject nextHeaders = call.getObject("headers");
    // Headers are replaced on every load; null values are dropped and all others become strings
    // via String.valueOf.
    headers = new HashMap<>();
    if (nextHeaders != null) {
      Iterator<String> names = nextHeaders.keys();
      while (names.hasNext()) {
        String name = names.next();
        Object requestValue = nextHeaders.opt(name);
        if (requestValue != null) headers.put(name, String.valueOf(requestValue));
      }
    }
    startAt = call.getFloat("startAt", 0f);
    // Playback is wanted unless "paused" is explicitly true.
    pendingPlay = !Boolean.TRUE.equals(call.getBoolean("paused", false));
    // Negative indexes clamp to 0; 0 keeps the default track, since runPrepared selects a track
    // only for values above 0.
    audioIndex = Math.max(0, call.getInt("audioIndex", 0));
    // Any value other than "contain" becomes cover; when absent the current fit is kept.
    fit = "contain".equals(call.getString("fit", fit)) ? "contain" : "cover";
    url = nextUrl;
    BridgeActivity activity = (BridgeActivity) getActivity();
    if (activity == null) {
      call.reject("\u0420\u045c\u0420\u00b5\u0421\u201a \u0420\u00b0\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0405\u0420\u0455\u0421\u0403\u0421\u201a\u0420\u0451");
      return;
    }
    // releaseInternal runs first, dropping the old view and player and bumping generation; then
    // released is cleared and gen captures the new generation for every callback below.
    activity.runOnUiThread(() -> {
      releaseInternal();
      released = false;
      int gen = ++generation;
      playbackPaused = !pendingPlay;
      root = activity.findViewById(android.R.id.content);
      // On this path released stays false and the generation has advanced, but no view exists, so
      // later calls find videoView and player null.
      if (root == null) {
        call.reject("\u0420\u045c\u0420\u00b5\u0421\u201a \u0420\u0454\u0420\u0455\u0421\u0402\u0420\u0405\u0420\u00b5\u0420\u0406\u0420\u0455\u0420\u0456\u0420\u0455 \u0420\u0454\u0420\u0455\u0420\u0405\u0421\u201a\u0420\u00b5\u0420\u2116\u0420\u0405\u0420\u00b5\u0421\u0402\u0420\u00b0");
        return;
      }
      if (activity.getBridge() != null && activity.getBridge().getWebView() != null) {
        activity.getBridge().getWebView().setBackgroundColor(Color.TRANSPARENT);
      }
      // Make the window and its views transparent so the video surface behind the WebView shows through.
      originalWindowFormat = activity.getWindow().getAttributes().format;
      // The current format is saved before switching to translucent so releaseInternal can put it
      // back.
      activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
      activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      activity.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
      root.setBackgroundColor(Color.TRANSPARENT);
      clearBackgrounds(activity.getWindow().getDecorView());
      videoView = new SurfaceView(activity);
      // Neither flag puts the surface above the window, so the WebView draws over the video and
      // its transparent areas reveal it.
      videoView.setZOrderMediaOverlay(false);
      videoView.setZOrderOnTop(false);
      // Applies the last setVisible value, even one made before this load.
      videoView.setVisibility(visible ? View.VISIBLE : View.GONE);
      videoView.getHolder().setFormat(PixelFormat.OPAQUE);
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
          boundsWidth,
          boundsHeight,
          Gravity.TOP | Gravity.LEFT
      );
      layoutParams.leftMargin = boundsX;
      layoutParams.topMargin = boundsY;
      // Index 0 places the video below the WebView and every other child of the content view.
      root.addView(videoView, 0, layoutParams);
      videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
          // A surface event from a view of an earlier load is ignored.
          if (released || gen != generation) return;
          surface = holder.getSurface();
          if (player != null) {
            // If the existing player rejects the new surface, a fresh player is built for it
            // instead.
            try { player.setSurface(surface); } catch (IllegalStateException ignored) { createPlayer(gen); }
          } else {
            // The player is first created here because createPlayer returns early while surface is
            // null.
            createPlayer(gen);
          }
        }
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
          if (released || gen != generation) return;
          surface = holder.getSurface();
        }
        // The player is kept and only detached; when the surface returns, surfaceCreated
        // reattaches it.
        public void surfaceDestroyed(SurfaceHolder holder) {
          if (released || gen != generation) return;
          if (player != null) {
            try { player.setSurface(null); } catch (IllegalStateException ignored) {}
          }
          surface = null;
        }
      });
      // Apply the stored bounds again once the view is attached
      root.post(this::applyStoredBounds);
      // Resolves before preparation; JavaScript learns of readiness from the later "loaded" event.
      call.resolve();
    });
  }

  @PluginMethod
  public void play(PluginCall call) {
    // The flags are set even without a prepared player, so runPrepared will start playback when
    // preparation finishes.
    pendingPlay = true;
    playbackPaused = false;
    Activity activity = getActivity();
    if (activity != null) activity.runOnUiThread(() -> {
      if (player != null && prepared) {
        try {
          player.start();
          player.setScreenOnWhilePlaying(true);
          // Removing before posting ensures only one ticker loop runs.
          handler.removeCallbacks(ticker);
          handler.post(ticker);
        }
        catch (IllegalStateException ignored) {}
      }
      call.resolve();
    });
    else call.resolve();
  }

  @PluginMethod
  public void pause(PluginCall call) {
    pendingPlay = false;
    playbackPaused = true;
    // The ticker stops at once, before the UI task pauses the player.
    handler.removeCallbacks(ticker);
    Activity activity = getActivity();
    if (activity != null) activity.runOnUiThread(() -> {
      pausePlayer();
      call.resolve();
    });
    else call.resolve();
  }

  @PluginMethod
  public void seek(PluginCall call) {
    // Seconds from JavaScript; negatives clamp to 0 and the millisecond value truncates, e.g.
    // 12.3456 becomes 12345 ms. Before preparation the seek is dropped, not stored.
    double time = call.getDouble("time", 0.0);
    Activity activity = getActivity();
    if (activity != null) activity.runOnUiThread(() -> {
      if (player != null && prepared) {
        try {
          // Time events stop during the seek; runSeeked restarts them if playing.
          handler.removeCallbacks(ticker);
          seekToPosition(player, (int) (Math.max(0, time) * 1000));
        }
        catch (IllegalStateException ignored) {}
      }
      call.resolve();
    });
    else call.resolve();
  }

  @PluginMethod
  public void setRate(PluginCall call) {
    // Clamped to 0.25..3, so 5 becomes 3; stored for runPrepared, which applies it when it differs
    // from 1.
    rate = Math.max(0.25f, Math.min(3f, call.getFloat("rate", 1f)));
    Activity activity = getActivity();
    if (activity != null) activity.runOnUiThread(() -> {
      applyRate();
      call.resolve();
    });
    else call.resolve();
  }

  @PluginMethod
  public void setVolume(PluginCall call) {
    // Volume clamps to 0..1; muted sends 0 to both channels but keeps volume for unmuting.
    volume = Math.max(0f, Math.min(1f, call.getFloat("volume", 1f)));
    muted = Boolean.TRUE.equals(call.getBoolean("muted", false));
    Activity activity = getActivity();
    if (activity != null) activity.runOnUiThread(() -> {
      if (player != null) {
        try { player.setVolume(muted ? 0f : volume, muted ? 0f : volume); } catch (IllegalStateException ignored) {}
      }
      call.resolve();
    });
    else call.resolve();
  }

  @PluginMethod
  public void selectAudio(PluginCall call) {
    // Counts audio tracks only, not positions in the full track list.
    int index = Math.max(0, call.getInt("index", 0));
    Activity activity = getActivity();
    if (activity != null) activity.runOnUiThread(() -> {
      // A null player makes selectAudioTrack return; this index is not stored, so a later load
      // uses its own audioIndex.
      selectAudioTrack(player, index);
      call.resolve();
    });
    else call.resolve();
  }

  @PluginMethod
  public void setFit(PluginCall call) {
    // Here a missing value means cover, unlike load, which keeps the current fit.
    fit = "contain".equals(call.getString("fit", "cover")) ? "contain" : "cover";
    Activity activity = getActivity();
    if (activity != null) activity.runOnUiThread(() -> {
      if (player != null && prepared) {
        // contain scales to fit; cover scales to fit with cropping.
        try { player.setVideoScalingMode("contain".equals(fit) ? MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT : MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING); } catch (IllegalStateException ignored) {}
      }
      call.resolve();
    });
    else call.resolve();
  }

  @PluginMethod
  public void setVisible(PluginCall call) {
    // Only an explicit false hides the view; missing or true shows it.
    visible = !Boolean.FALSE.equals(call.getBoolean("visible", true));
    Activity activity = getActivity();
    if (activity != null) activity.runOnUiThread(() -> {
      if (videoView != null) videoView.setVisibility(visible ? View.VISIBLE : View.GONE);
      call.resolve();
    });
    else call.resolve();
  }

  @PluginMethod
  public void setBounds(PluginCall call) {
    // Values are rounded to whole CSS pixels first, then scaled and rounded again; e.g. x 10.4 at
    // density 2.75 gives 10, then 27.5, then 28.
    int x = Math.round(call.getFloat("x", 0f));
    int y = Math.round(call.getFloat("y", 0f));
    int width = Math.round(call.getFloat("width", 1f));
    int height = Math.round(call.getFloat("height", 1f));
    // Convert CSS pixels to device pixels
    float scale = getContext().getResources().getDisplayMetrics().density;
    final int px = Math.round(x * scale);
    final int py = Math.round(y * scale);
    // Width and height never fall below 1 device pixel, so 0 becomes 1.
    final int pw = Math.max(1, Math.round(width * scale));
    final int ph = Math.max(1, Math.round(height * scale));
    // Stored before the UI hop so a later load builds its view with these bounds.
    boundsX = px;
    boundsY = py;
    boundsWidth = pw;
    boundsHeight = ph;
    Activity activity = getActivity();
    if (activity == null) { call.resolve(); return; }
    activity.runOnUiThread(() -> {
      applyBounds(px, py, pw, ph);
      call.resolve();
    });
  }

  @PluginMethod
  public void release(PluginCall call) {
    Activity activity = getActivity();
    if (activity != null) activity.runOnUiThread(() -> {
      releaseInternal();
      call.resolve();
    });
    else {
      // Without an activity the teardown runs on the calling thread.
      releaseInternal();
      call.resolve();
    }
  }

  @PluginMethod
  public void codecSupport(PluginCall call) {
    JSObject out = new JSObject();
    // Video types report support plus the largest width and height across all decoders that handle
    // them.
    String[] videoTypes = new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC, MediaFormat.MIMETYPE_VIDEO_AV1, MediaFormat.MIMETYPE_VIDEO_VP9};
    String[] audioTypes = new String[] {MediaFormat.MIMETYPE_AUDIO_AC3, "audio/eac3", "audio/vnd.dts", "audio/true-hd"};
    MediaCodecList codecList;
    try {
      // Any failure building the codec list rejects the whole call.
      codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
    } catch (Throwable e) {
      call.reject("MediaCodecList недоступен: " + e.getMessage());
      return;
    }
    for (String type : videoTypes) {
      boolean supported = false;
      int maxWidth = 0;
      int maxHeight = 0;
      for (MediaCodecInfo codec : codecList.getCodecInfos()) {
        // Encoders are skipped; only decoding support is reported.
        if (codec == null || codec.isEncoder()) continue;
        for (String codecType : codec.getSupportedTypes()) {
          if (!type.equalsIgnoreCase(codecType)) continue;
          MediaCodecInfo.VideoCapabilities capabilities;
          try {
            capabilities = codec.getCapabilitiesForType(codecType).getVideoCapabilities();
          } catch (Throwable ignored) {
            // A codec whose capabilities cannot be read is not counted for this type.
            continue;
          }
          if (capabilities == null) continue;
          try {
            // Maxima are taken independently across decoders, so width and height may come from
            // different codecs; if reading them fails the type still counts as supported.
            maxWidth = Math.max(maxWidth, capabilities.getSupportedWidths().getUpper());
            maxHeight = Math.max(maxHeight, capabilities.getSupportedHeights().getUpper());
          } catch (Throwable ignored) {}
          supported = true;
        }
      }
      JSObject item = new JSObject();
      item.put("supported", supported);
      item.put("maxWidth", maxWidth);
      item.put("maxHeight", maxHeight);
      out.put(type, item);
    }
    for (String type : audioTypes) {
      boolean supported = false;
      for (MediaCodecInfo codec : codecList.getCodecInfos()) {
        if (codec == null || codec.isEncoder()) continue;
        for (String codecType : codec.getSupportedTypes()) {
          if (!type.equalsIgnoreCase(codecType)) continue;
          supported = true;
        }
      }
      // Audio entries are a plain boolean keyed by MIME type, unlike the objects used for video.
      out.put(type, supported);
    }
    call.resolve(out);
  }

  private void createPlayer(int gen) {
    // Needs a surface, a url, a live plugin and the current generation; otherwise nothing is
    // created.
    if (surface == null || url == null || released || gen != generation) return;
    releasePlayerOnly();
    MediaPlayer next = new MediaPlayer();
    // Assigned before setup so listener checks against player accept callbacks from this instance.
    player = next;
    try {
      if (headers.isEmpty()) next.setDataSource(getContext(), Uri.parse(url));
      else next.setDataSource(getContext(), Uri.parse(url), headers);
      next.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
      next.setWakeMode(getContext(), PowerManager.SCREEN_DIM_WAKE_LOCK);
      next.setSurface(surface);
      // Keeps the screen on only when playback is wanted.
      next.setScreenOnWhilePlaying(!playbackPaused);
      next.setVideoScalingMode("contain".equals(fit) ? MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT : MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
      next.setOnPreparedListener(mp -> runPrepared(gen, mp));
      next.setOnCompletionListener(mp -> runCompletion(gen, mp));
      next.setOnErrorListener((mp, what, extra) -> {
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        if (released || gen != generation || mp != player) return true;
        playbackPaused = true;
        JSObject event = new JSObject();
        event.put("type", "error");
        event.put("code", what);
        event.put("message", "MediaPlayer error " + what + "/" + extra);
        notifyListeners("nativeVideo", event);
        handler.removeCallbacks(ticker);
        return true;
      });
      next.setOnInfoListener((mp, what, extra) -> {
        if (released || gen != generation || mp != player) return false;
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
          JSObject event = new JSObject();
          event.put("type", "buffering");
          event.put("buffering", what == MediaPlayer.MEDIA_INFO_BUFFERING_START);
          notifyListeners("nativeVideo", event);
        }
        return false;
      });
      next.setOnSeekCompleteListener(mp -> runSeeked(gen, mp));
      next.setOnBufferingUpdateListener((mp, percent) -> runBufferUpdate(mp, percent));
      // Preparation finishes on the listener path through runPrepared; until then prepared stays
      // false.
      next.prepareAsync();
    } catch (Exception error) {
      JSObject event = new JSObject();
      event.put("type", "error");
      event.put("code", -1);
      event.put("message", error.getMessage() == null ? "\u0420\u045c\u0420\u00b5 \u0421\u0453\u0420\u0491\u0420\u00b0\u0420\u00bb\u0420\u0455\u0421\u0403\u0421\u040a \u0420\u0455\u0421\u201a\u0420\u0454\u0421\u0402\u0421\u2039\u0421\u201a\u0421\u040a \u0420\u0406\u0420\u0451\u0420\u0491\u0420\u00b5\u0420\u0455" : error.getMessage());
      notifyListeners("nativeVideo", event);
      releasePlayerOnly();
    }
  }

  private void applyBounds(int x, int y, int width, int height) {
    // Without a view nothing changes; callers have already stored the bounds for later.
    if (videoView == null) return;
    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
    layoutParams.leftMargin = x;
    layoutParams.topMargin = y;
    layoutParams.width = Math.max(1, width);
    layoutParams.height = Math.max(1, height);
    videoView.setLayoutParams(layoutParams);
  }

  private void applyStoredBounds() {
    applyBounds(boundsX, boundsY, boundsWidth, boundsHeight);
  }

  private void applyRate() {
    // PlaybackParams changes need a prepared player; any failure is ignored. A nonzero speed starts
    // the player, so a paused one is paused again.
    if (player == null || !prepared) return;
    try {
      PlaybackParams params = player.getPlaybackParams();
      params.setSpeed(rate);
      player.setPlaybackParams(params);
      if (playbackPaused) player.pause();
    } catch (Exception ignored) {}
  }

  /**
   * Settings are applied in order: volume and fit, the loaded event, rate, audio track, start
   * seek, then start.
   */
  private void runPrepared(int gen, MediaPlayer mp) {
    if (released || gen != generation || mp != player) return;
    prepared = true;
    playbackPaused = !pendingPlay;
    mp.setVolume(muted ? 0f : volume, muted ? 0f : volume);
    mp.setVideoScalingMode("contain".equals(fit) ? MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT : MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
    int width = mp.getVideoWidth();
    int height = mp.getVideoHeight();
    JSObject loaded = new JSObject();
    loaded.put("type", "loaded");
    loaded.put("duration", mp.getDuration() / 1000.0);
    loaded.put("width", width);
    loaded.put("height", height);
    notifyListeners("nativeVideo", loaded);
    if (rate != 1) applyRate();
    if (audioIndex > 0) selectAudioTrack(mp, audioIndex);
    // startAt is seconds, so 90.5 becomes a seek to 90500 ms.
    if (startAt > 0) seekToPosition(mp, (int) (startAt * 1000));
    if (pendingPlay) {
      mp.start();
      handler.removeCallbacks(ticker);
      handler.post(ticker);
    }
  }

  private void runCompletion(int gen, MediaPlayer mp) {
    if (released || gen != generation || mp != player) return;
    // A final time event reports position and buffered equal to duration, so the UI shows the end
    // before "ended" arrives.
    playbackPaused = true;
    lastBufferPercent = 100;
    JSObject time = new JSObject();
    time.put("type", "time");
    time.put("position", mp.getDuration() / 1000.0);
    time.put("duration", mp.getDuration() / 1000.0);
    time.put("paused", true);
    time.put("buffered", mp.getDuration() / 1000.0);
    notifyListeners("nativeVideo", time);
    JSObject event = new JSObject();
    event.put("type", "ended");
    notifyListeners("nativeVideo", event);
    handler.removeCallbacks(ticker);
  }

  private void runSeeked(int gen, MediaPlayer mp) {
    if (released || gen != generation || mp != player) return;
    JSObject seeked = new JSObject();
    seeked.put("type", "seeked");
    seeked.put("position", mp.getCurrentPosition() / 1000.0);
    notifyListeners("nativeVideo", seeked);
    handler.removeCallbacks(ticker);
    // The ticker resumes only when playback is wanted; a seek while paused emits just the seeked
    // event.
    if (!playbackPaused) handler.post(ticker);
  }

  private void runBufferUpdate(MediaPlayer mp, int percent) {
    lastBufferPercent = percent;
  }

  private static void seekToPosition(MediaPlayer mp, int positionMs) {
    // Negative positions clamp to 0; from API 26 the seek goes through SeekCompat, earlier through
    // seekTo.
    int safePosition = Math.max(0, positionMs);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      SeekCompat.seekTo(mp, safePosition);
    } else {
      mp.seekTo(safePosition);
    }
  }

  /**
   * Index counts audio tracks only; e.g. tracks video, audio, text, audio with index 1 select
   * track 3. Out-of-range indexes select nothing.
   */
  private static void selectAudioTrack(MediaPlayer mp, int index) {
    if (mp == null) return;
    try {
      MediaPlayer.TrackInfo[] tracks = mp.getTrackInfo();
      if (tracks == null) return;
      int audioCounter = 0;
      for (int trackIndex = 0; trackIndex < tracks.length; trackIndex++) {
        MediaPlayer.TrackInfo track = tracks[trackIndex];
        if (track == null || track.getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) continue;
        if (audioCounter == index) {
          mp.selectTrack(trackIndex);
          return;
        }
        audioCounter++;
      }
    } catch (Exception ignored) {}
  }

  private void releaseInternal() {
    // Set before teardown so callbacks firing during release see released and return.
    released = true;
    generation++;
    releasePlayerOnly();
    // The view is removed before the references are cleared, since removal needs both.
    if (videoView != null && root != null) root.removeView(videoView);
    videoView = null;
    root = null;
    surface = null;
    // Restore original window format and background
    BridgeActivity activity = (BridgeActivity) getActivity();
    if (activity != null) {
      // The saved format is restored once and then cleared.
      if (originalWindowFormat != 0) {
        activity.getWindow().setFormat(originalWindowFormat);
        originalWindowFormat = 0;
      }
      // Window, decor and WebView all get this fixed color, not their earlier backgrounds.
      activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#080B11")));
      activity.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#080B11"));
      // Restore the background of the decor view's direct children, except the WebView
      if (activity.getWindow().getDecorView() instanceof ViewGroup) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decorView.getChildCount(); i++) {
          View child = decorView.getChildAt(i);
          if (child != null && !(child instanceof WebView)) {
            child.setBackgroundColor(Color.parseColor("#080B11"));
          }
        }
      }
      if (activity.getBridge() != null && activity.getBridge().getWebView() != null) {
        activity.getBridge().getWebView().setBackgroundColor(Color.parseColor("#080B11"));
      }
    }
  }

  // Recursively clear background colors, skipping the video view.
  // A WebView is made transparent but its children are not visited.
  private void clearBackgrounds(View view) {
    // The video view keeps its own background; a null view ends recursion.
    if (view == null || view == videoView) return;
    view.setBackgroundColor(Color.TRANSPARENT);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View child = group.getChildAt(i);
        if (child instanceof WebView) {
          child.setBackgroundColor(Color.TRANSPARENT);
        } else {
          clearBackgrounds(child);
        }
      }
    }
  }

  private void releasePlayerOnly() {
    // The ticker stops first so it cannot query a player being released.
    handler.removeCallbacks(ticker);
    prepared = false;
    lastBufferPercent = 0;
    MediaPlayer current = player;
    // player is cleared before reset and release, so late callbacks from this instance fail the mp
    // != player checks.
    player = null;
    if (current == null) return;
    // reset and release are guarded separately so a failing reset still lets release run.
    try { current.reset(); } catch (Exception ignored) {}
    try { current.release(); } catch (Exception ignored) {}
  }

}
