/*
 * Runs an HTTP GET or HEAD on a small worker pool and lets the web layer pull the response body in
 * Base64 chunks. open connects and stores a Session under a fresh integer id in a shared
 * concurrent map. read looks that session up, takes the next bytes and enforces the byte cap.
 * closeSession removes and releases a session; it is reached from close, read errors, end of body,
 * the size cap and plugin destruction.
 */
package com.weldevex.app;

import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Потоковая выдача тела HTTP-ответа в веб-слой порциями в
 * {@link android.util.Base64}.
 *
 * Порядок вызовов: open → read (цикл) → close.
 */
@CapacitorPlugin(name = "StreamHttp")
public class StreamHttpPlugin extends Plugin {

  private static final String TAG = "StreamHttp";

  /**
   * Максимум байт на один read.
   */
  private static final int MAX_CHUNK = 256 * 1024;

  /**
   * Ids start at 1 and only grow, which is why read treats an id of 0 or below as missing.
   */
  private final AtomicInteger nextId = new AtomicInteger(1);
  private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
  /**
   * Four daemon threads serve every open and read job, and further jobs wait in the pool queue.
   */
  private final ExecutorService workers = Executors.newFixedThreadPool(
    4,
    runnable -> {
      Thread thread = new Thread(runnable, "stream-http");
      thread.setDaemon(true);
      return thread;
    }
  );

  /**
   * Holds one streamed response. total counts the bytes handed out so far and changes only under
   * the session's lock. done is volatile because closeSession sets it without that lock.
   */
  public static final class Session {

    final HttpURLConnection connection;
    final InputStream input;
    final int status;
    final String contentType;
    final long contentLength;
    final long maxBytes;
    long total;
    volatile boolean done;

    public Session(
      HttpURLConnection connection,
      InputStream input,
      int status,
      String contentType,
      long contentLength,
      long maxBytes
    ) {
      this.connection = connection;
      this.input = input;
      this.status = status;
      this.contentType = contentType;
      this.contentLength = contentLength;
      this.maxBytes = maxBytes;
    }
  }

  @PluginMethod
  public void open(PluginCall call) {
    final String url = call.getString("url");
    if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
      call.reject("Некорректный адрес");
      return;
    }

    final String method = "HEAD".equalsIgnoreCase(call.getString("method", "GET"))
      ? "HEAD"
      : "GET";
    // These are floors, not caps: a timeoutMs of 500 becomes 2000, and a maxBytes of 1000 becomes
    // 65536. Any method other than HEAD is sent as GET.
    final int timeoutMs = Math.max(2000, call.getInt("timeoutMs", 18000));
    // getLong would skip a JS number that fits an int, so the value is read as any number.
    final long maxBytes = Math.max(65536, call.getData().optLong("maxBytes", 8L * 1024 * 1024));
    final JSObject headers = call.getObject("headers", new JSObject());

    workers.execute(() -> {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);

        if (headers != null) {
          for (java.util.Iterator<String> iterator = headers.keys();
            iterator.hasNext();) {
            String name = iterator.next();
            Object value = headers.opt(name);
            if (name == null || value == null) {
              continue;
            }
            // Host, Connection and Content-Length are dropped in any letter case; every other
            // header is sent with its value converted to a string.
            String lower = name.toLowerCase(Locale.US);
            if ("host".equals(lower)
              || "connection".equals(lower)
              || "content-length".equals(lower)) {
              continue;
            }
            connection.setRequestProperty(name, String.valueOf(value));
          }
        }

        int status = connection.getResponseCode();
        // A length of -1 means the size is unknown and never triggers this check; such bodies are
        // capped only by the running total in read.
        long declaredLength = connection.getContentLengthLong();
        if (declaredLength > maxBytes) {
          connection.disconnect();
          call.reject("too_large");
          return;
        }

        String contentType = connection.getContentType();
        // Statuses of 400 and above stream the error body instead. When no stream is available,
        // the session starts as done.
        InputStream stream =
          status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        boolean done = "HEAD".equals(method) || stream == null;

        Session session = new Session(
          connection,
          stream,
          status,
          contentType != null ? contentType : "",
          declaredLength,
          maxBytes
        );
        // A session that is done is still stored and its id returned, but read rejects it; only
        // close removes it from the map.
        session.done = done;
        if (done && stream != null) {
          try {
            stream.close();
          } catch (Exception ignored) {}
        }

        int id = nextId.getAndIncrement();
        sessions.put(id, session);

        JSObject result = new JSObject();
        result.put("id", id);
        result.put("status", status);
        result.put("contentType", session.contentType);
        result.put("contentLength", declaredLength);
        result.put("done", done);
        call.resolve(result);
      } catch (Exception error) {
        if (connection != null) {
          connection.disconnect();
        }
        Log.w(TAG, "open failed: " + error.getMessage());
        call.reject(error.getClass().getSimpleName() + ": " + error.getMessage());
      }
    });
  }

  @PluginMethod
  public void read(PluginCall call) {
    final Integer sessionId = call.getInt("id");
    if (sessionId == null || sessionId <= 0) {
      call.reject("Нет id запроса");
      return;
    }
    // Clamped to the range 1 to MAX_CHUNK, so 0 becomes 1 and 1000000 becomes 262144.
    final int want = Math.max(1, Math.min(MAX_CHUNK, call.getInt("maxBytes", 65536)));

    workers.execute(() -> {
      Session session = sessions.get(sessionId);
      if (session == null) {
        call.reject("Запрос уже закрыт");
        return;
      }
      try {
        byte[] bytes;
        boolean done;
        // The lock stops two reads on the same id, running on different workers, from interleaving
        // bytes or racing on total.
        synchronized (session) {
          if (session.done) {
            call.reject("Запрос уже закрыт");
            return;
          }
          ByteArrayOutputStream chunk = new ByteArrayOutputStream(want);
          int capacity = Math.min(want, 16384);
          byte[] buffer = new byte[capacity];
          // The loop exits after the first read that returns data. A chunk therefore holds at most
          // min(want, 16384) bytes; for example, a want of 65536 yields at most 16384 bytes.
          while (chunk.size() < want) {
            int request = Math.min(capacity, want - chunk.size());
            int read = session.input.read(buffer, 0, request);
            if (read < 0) {
              break;
            }
            if (read == 0) {
              break;
            }
            chunk.write(buffer, 0, read);
            if (chunk.size() > 0) {
              break;
            }
          }
          bytes = chunk.toByteArray();
          // An empty chunk comes from end of stream or a zero-length read. It closes the session
          // and reports done with empty data.
          done = bytes.length == 0;
          session.total += bytes.length;
          // Example: with maxBytes 65536, a total of 60000 plus a 16384-byte chunk reaches 76384.
          // The session is closed and the call is rejected with too_large, and those bytes are
          // never sent.
          if (session.total > session.maxBytes) {
            session.done = true;
            closeSession(sessionId);
            call.reject("too_large");
            return;
          }
          if (done) {
            session.done = true;
            closeSession(sessionId);
          }
        }
        JSObject result = new JSObject();
        result.put(
          "data",
          bytes.length == 0 ? "" : Base64.encodeToString(bytes, Base64.NO_WRAP)
        );
        result.put("done", done);
        call.resolve(result);
      } catch (Exception error) {
        // Any stream failure closes the session, so a later read on this id is rejected as already
        // closed.
        closeSession(sessionId);
        call.reject(error.getClass().getSimpleName() + ": " + error.getMessage());
      }
    });
  }

  @PluginMethod
  public void close(PluginCall call) {
    final Integer sessionId = call.getInt("id");
    if (sessionId != null) {
      closeSession(sessionId);
    }
    call.resolve();
  }

  @Override
  public void handleOnDestroy() {
    // All sessions are released first. shutdownNow then interrupts running workers and drops
    // queued jobs.
    for (Integer sessionId : sessions.keySet()) {
      closeSession(sessionId);
    }
    workers.shutdownNow();
    super.handleOnDestroy();
  }

  /**
   * The session is removed from the map before it is closed, so only one caller releases it.
   * Repeated close calls, or a close racing with read, return without effect.
   */
  private void closeSession(int sessionId) {
    Session session = sessions.remove(sessionId);
    if (session == null) {
      return;
    }
    session.done = true;
    try {
      if (session.input != null) {
        session.input.close();
      }
    } catch (Exception ignored) {}
    try {
      session.connection.disconnect();
    } catch (Exception ignored) {}
  }
}
