package com.weldevex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

public class TorrentProxyTest extends AppTest {
    private TorrentProxy proxy;

    @After
    public void closeProxy() {
        if (proxy != null) proxy.close();
    }

    private Socket greet(byte[] greeting, byte[] expectedChoice) throws Exception {
        Socket client = new Socket(InetAddress.getLoopbackAddress(), proxy.getPort());
        client.setSoTimeout(5000);
        client.getOutputStream().write(greeting);
        assertArrayEquals(expectedChoice, read(client, 2));
        return client;
    }

    private static byte[] read(Socket socket, int count) throws Exception {
        byte[] bytes = new byte[count];
        new DataInputStream(socket.getInputStream()).readFully(bytes);
        return bytes;
    }

    private static void login(Socket client, String user, String pass) throws Exception {
        OutputStream out = client.getOutputStream();
        out.write(new byte[] {1, (byte) user.length()});
        out.write(user.getBytes(StandardCharsets.UTF_8));
        out.write(pass.length());
        out.write(pass.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void vpnProxyRelaysConnectWithItsOwnCredentials() throws Exception {
        addVpn();
        proxy = TorrentProxy.startVpn(activity, new File(activity.getFilesDir(), "torrent-proxy.log"));
        assertTrue(proxy.getUsername().matches("[0-9a-f]{32}"));
        assertTrue(proxy.getPassword().matches("[0-9a-f]{32}"));
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket peer = echo.accept()) {
                    byte[] request = read(peer, 4);
                    peer.getOutputStream().write(("pong" + new String(request, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {}
            });
            server.start();
            try (Socket client = greet(new byte[] {5, 1, 2}, new byte[] {5, 2})) {
                login(client, proxy.getUsername(), proxy.getPassword());
                assertArrayEquals(new byte[] {1, 0}, read(client, 2));
                int port = echo.getLocalPort();
                client.getOutputStream().write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
                byte[] reply = read(client, 10);
                assertEquals(5, reply[0]);
                assertEquals(0, reply[1]);
                client.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
                assertEquals("pongping", new String(read(client, 8), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void proxyRefusesWrongCredentialsClientsWithoutLoginAndConnectsWithoutVpn() throws Exception {
        android.net.Network vpn = addVpn();
        proxy = TorrentProxy.startVpn(activity, null);
        try (Socket client = greet(new byte[] {5, 1, 2}, new byte[] {5, 2})) {
            login(client, proxy.getUsername(), "wrong");
            assertArrayEquals(new byte[] {1, 1}, read(client, 2));
        }
        try (Socket client = greet(new byte[] {5, 1, 0}, new byte[] {5, (byte) 0xFF})) {
            assertEquals(-1, client.getInputStream().read());
        }
        removeVpn(vpn);
        try (Socket client = greet(new byte[] {5, 1, 2}, new byte[] {5, 2})) {
            login(client, proxy.getUsername(), proxy.getPassword());
            assertArrayEquals(new byte[] {1, 0}, read(client, 2));
            client.getOutputStream().write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, 0, 80});
            assertEquals(5, read(client, 10)[1]);
        }
    }
}
