package com.weldevex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A streamed GET or HEAD read in Base64 chunks. */
public class StreamHttpPluginTest extends AppTest {
    private final byte[] body = new byte[100_000];
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        new Random(7).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean chunked = exchange.getRequestURI().getPath().equals("/chunked");
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, head ? -1 : chunked ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private JSONObject open(String options) throws Exception {
        return call("StreamHttp", "open", options);
    }

    @Test
    public void readsBodyInChunksUntilDoneAndHeadIsDoneAtOnce() throws Exception {
        JSONObject opened = data(open("{\"url\":\"" + base + "/file\",\"maxBytes\":200000}"));
        assertEquals(200, opened.getInt("status"));
        assertEquals(body.length, opened.getLong("contentLength"));
        assertEquals("video/mp4", opened.getString("contentType"));
        String id = "{\"id\":" + opened.getInt("id") + "}";
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        JSONObject chunk;
        do {
            chunk = data(call("StreamHttp", "read", id));
            received.write(Base64.getDecoder().decode(chunk.getString("data")));
        } while (!chunk.getBoolean("done"));
        assertArrayEquals(body, received.toByteArray());
        assertFalse("closed once done", call("StreamHttp", "read", id).getBoolean("success"));
        assertTrue(call("StreamHttp", "close", id).getBoolean("success"));
        JSONObject head = data(open("{\"url\":\"" + base + "/file\",\"method\":\"HEAD\"}"));
        assertTrue(head.getBoolean("done"));
    }

    @Test
    public void bodiesOverTheCapAndBadUrlsAreRefused() throws Exception {
        JSONObject declared = open("{\"url\":\"" + base + "/file\",\"maxBytes\":65536}");
        assertEquals("too_large", declared.getJSONObject("error").getString("message"));
        JSONObject opened = data(open("{\"url\":\"" + base + "/chunked\",\"maxBytes\":65536}"));
        String id = "{\"id\":" + opened.getInt("id") + ",\"maxBytes\":262144}";
        JSONObject answer;
        do {
            answer = call("StreamHttp", "read", id);
        } while (answer.getBoolean("success"));
        assertEquals("too_large", answer.getJSONObject("error").getString("message"));
        assertFalse(open("{\"url\":\"ftp://127.0.0.1/file\"}").getBoolean("success"));
        assertFalse(open("{\"url\":\"http://127.0.0.1:1/file\"}").getBoolean("success"));
    }
}
