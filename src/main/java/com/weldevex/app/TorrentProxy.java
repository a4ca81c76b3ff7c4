package com.weldevex.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Semaphore;

// Локальный SOCKS5-прокси с авторизацией по логину и паролю. Слушает loopback и направляет
// соединения либо только в VPN-сеть (vpnOnly), либо в лучшую прямую сеть с запасным путём.
final class TorrentProxy {
    private static final int BUFFER_SIZE = 16 * 1024;

    private static final int CONNECT_TIMEOUT_MS = 8000;

    private static final int HANDSHAKE_TIMEOUT_MS = 20_000;

    private static final int IDLE_TIMEOUT_MS = 5 * 60 * 1000;

    private static final int MAX_CLIENTS = 96;

    private static final long MAX_LOG_BYTES = 256 * 1024;

    private static final int LOG_LIMIT = 80;

    private static final String TAG = "TorrentProxy";

    private final Context context;

    private final ServerSocket server;

    private final ConnectivityManager connectivity;

    private final File logFile;

    private final boolean vpnOnly;

    private final String username;

    private final String password;

    private final Set<Socket> sockets = new HashSet<>();

    private final Object socketsLock = new Object();

    private final Semaphore permits = new Semaphore(MAX_CLIENTS);

    private volatile boolean closed;

    private int logged;

    private Network cachedNetwork;

    private long cachedAt;

    private TorrentProxy(Context context,
                         File logFile,
                         ServerSocket server,
                         boolean vpnOnly,
                         String username,
                         String password) {
        this.context = context;
        this.logFile = logFile;
        this.server = server;
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.vpnOnly = vpnOnly;
        this.username = username;
        this.password = password;
    }

    private void acceptLoop() {
        newThread("torrent-socks-accept", this::acceptClients).start();
    }

    private void serveClientSafely(Socket client) {
        try {
            serveClient(client);
        } finally {
            permits.release();
        }
    }

    private void acceptClients() {
        int failures = 0;
        while (!closed) {
            try {
                Socket client = server.accept();
                if (!permits.tryAcquire()) {
                    failures = 0;
                    logLimited("busy: dropping client");
                    closeQuietly(client);
                    continue;
                }
                failures = 0;
                track(client);
                newThread("torrent-socks-client", () -> serveClientSafely(client)).start();
            } catch (IOException error) {
                if (closed) {
                    return;
                }
                failures++;
                logLimited("accept failed: " + error.getMessage());
                long backoff = Math.min(5000L, 100L << Math.min(failures, 5));
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    private void serveClient(Socket client) {
        Socket remote = null;
        try {
            client.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            client.setTcpNoDelay(true);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            byte[] greet = readN(in, 2);
            if (greet == null || (greet[0] & 0xFF) != 0x05) {
                return;
            }
            byte[] methods = readN(in, greet[1] & 0xFF);
            if (methods == null) {
                return;
            }
            boolean userPass = false;
            for (byte m : methods) {
                if ((m & 0xFF) == 0x02) {
                    userPass = true;
                    break;
                }
            }
            if (!userPass) {
                out.write(new byte[]{(byte) 0x05, (byte) 0xFF});
                out.flush();
                logLimited("client rejected: no user/pass method");
                return;
            }
            out.write(new byte[]{(byte) 0x05, (byte) 0x02});
            out.flush();
            byte[] authHeader = readN(in, 2);
            if (authHeader == null || (authHeader[0] & 0xFF) != 0x01) {
                return;
            }
            byte[] user = readN(in, authHeader[1] & 0xFF);
            byte[] plenBytes = readN(in, 1);
            if (user == null || plenBytes == null) {
                return;
            }
            byte[] pass = readN(in, plenBytes[0] & 0xFF);
            if (pass == null) {
                return;
            }
            boolean userOk = MessageDigest.isEqual(user, username.getBytes(StandardCharsets.UTF_8));
            boolean passOk = MessageDigest.isEqual(pass, password.getBytes(StandardCharsets.UTF_8));
            if (!userOk || !passOk) {
                out.write(new byte[]{(byte) 0x01, (byte) 0x01});
                out.flush();
                logLimited("auth failed");
                return;
            }
            out.write(new byte[]{(byte) 0x01, (byte) 0x00});
            out.flush();
            byte[] head = readN(in, 4);
            if (head == null || (head[0] & 0xFF) != 0x05) {
                return;
            }
            if ((head[1] & 0xFF) != 0x01) {
                reply(out, 0x07);
                return;
            }
            String host;
            int port;
            switch (head[3] & 0xFF) {
                case 0x01: {
                    byte[] ip = readN(in, 4);
                    byte[] portRaw = readN(in, 2);
                    if (ip == null || portRaw == null) {
                        return;
                    }
                    host = (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "."
                            + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
                    port = ((portRaw[0] & 0xFF) << 8) | (portRaw[1] & 0xFF);
                    break;
                }
                case 0x03: {
                    byte[] lenBytes = readN(in, 1);
                    if (lenBytes == null) {
                        return;
                    }
                    byte[] nameBytes = readN(in, lenBytes[0] & 0xFF);
                    byte[] portRaw = readN(in, 2);
                    if (nameBytes == null || portRaw == null) {
                        return;
                    }
                    host = new String(nameBytes, StandardCharsets.UTF_8);
                    port = ((portRaw[0] & 0xFF) << 8) | (portRaw[1] & 0xFF);
                    break;
                }
                case 0x04: {
                    byte[] ip6 = readN(in, 16);
                    byte[] portRaw = readN(in, 2);
                    if (ip6 == null || portRaw == null) {
                        return;
                    }
                    host = InetAddress.getByAddress(ip6).getHostAddress();
                    port = ((portRaw[0] & 0xFF) << 8) | (portRaw[1] & 0xFF);
                    break;
                }
                default:
                    reply(out, 0x08);
                    return;
            }
            remote = open(host, port);
            if (remote == null) {
                reply(out, 0x05);
                return;
            }
            track(remote);
            reply(out, 0x00);
            client.setSoTimeout(IDLE_TIMEOUT_MS);
            remote.setSoTimeout(IDLE_TIMEOUT_MS);
            Socket upstream = remote;
            Thread downloads = newThread("torrent-socks-down", () -> pump(upstream, client));
            downloads.start();
            pump(client, remote);
            try {
                downloads.join(IDLE_TIMEOUT_MS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        } catch (IOException | RuntimeException error) {
            logLimited("connection failed: " + error.getMessage());
        } finally {
            closeSocket(client);
            if (remote != null) {
                closeSocket(remote);
            }
        }
    }

    private void pump(Socket source, Socket target) {
        try {
            InputStream in = source.getInputStream();
            OutputStream out = target.getOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException error) {
            closeSocket(source);
            closeSocket(target);
            return;
        }
        try {
            target.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private Socket open(String host, int port) {
        if (vpnOnly) {
            Network vpn = findVpnNetwork(context);
            if (vpn == null) {
                logLimited("conn " + host + ":" + port + " blocked: vpn lost");
                return null;
            }
            Socket vpnSocket = connect(vpn, host, port);
            if (vpnSocket != null) {
                logLimited("conn " + host + ":" + port);
                return vpnSocket;
            }
            logLimited("conn " + host + ":" + port + " vpn-only failed");
            return vpnSocket;
        }
        Network direct = pickNetwork();
        if (direct != null) {
            Socket directSocket = connect(direct, host, port);
            if (directSocket != null) {
                logLimited("conn " + host + ":" + port + " direct");
                return directSocket;
            }
            logLimited("conn " + host + ":" + port + " direct failed, via-vpn");
        }
        Socket socket = connect(null, host, port);
        if (socket != null) {
            logLimited("conn " + host + ":" + port);
        }
        return socket;
    }

    private Socket connect(Network network, String host, int port) {
        InetAddress[] addresses;
        try {
            addresses = network != null ? network.getAllByName(host) : InetAddress.getAllByName(host);
        } catch (Exception error) {
            return null;
        }
        for (InetAddress address : addresses) {
            Socket socket = new Socket();
            try {
                if (network != null) {
                    network.bindSocket(socket);
                }
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
                return socket;
            } catch (Exception error) {
                closeQuietly(socket);
            }
        }
        return null;
    }

    private Network pickNetwork() {
        long now = System.currentTimeMillis();
        Network cached = cachedNetwork;
        if (cached != null && now - cachedAt < 5000) {
            return cached;
        }
        Network best = null;
        int bestScore = 0;
        try {
            for (Network network : connectivity.getAllNetworks()) {
                NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
                if (caps == null
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    continue;
                }
                int score = 10;
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    score = 40;
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    score = 35;
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    score = 25;
                }
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    score += 5;
                }
                if (score > bestScore) {
                    best = network;
                    bestScore = score;
                }
            }
        } catch (Exception error) {
            logLimited("network lookup failed: " + error.getMessage());
        }
        cachedNetwork = best;
        cachedAt = now;
        return best;
    }

    private static String randomToken() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.US, "%02x", value & 0xFF));
        }
        return builder.toString();
    }

    private static byte[] readN(InputStream in, int length) {
        if (length < 0) {
            return null;
        }
        byte[] data = new byte[length];
        int done = 0;
        while (done < length) {
            int read;
            try {
                read = in.read(data, done, length - done);
            } catch (IOException error) {
                return null;
            }
            if (read < 0) {
                return null;
            }
            done += read;
        }
        return data;
    }

    private static void closeQuietly(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void closeSocket(Socket socket) {
        closeQuietly(socket);
        synchronized (socketsLock) {
            sockets.remove(socket);
        }
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[]{(byte) 0x05, (byte) code, (byte) 0x00, (byte) 0x01, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    public static TorrentProxy start(Context context, File logFile) throws IOException {
        return start(context, logFile, false);
    }

    public static TorrentProxy startVpn(Context context, File logFile) throws IOException {
        if (findVpnNetwork(context) == null) {
            throw new IOException("VPN не найден");
        }
        return start(context, logFile, true);
    }

    private static TorrentProxy start(Context context, File logFile, boolean vpnOnly) throws IOException {
        File parent = logFile != null ? logFile.getParentFile() : null;
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create log dir: " + parent.getAbsolutePath());
        }
        ServerSocket server = new ServerSocket(0, 64, InetAddress.getByName(""));
        TorrentProxy proxy = new TorrentProxy(
                context.getApplicationContext(), logFile, server, vpnOnly, randomToken(), randomToken());
        proxy.acceptLoop();
        proxy.log("ready on 127.0.0.1:" + proxy.getPort());
        return proxy;
    }

    public static boolean vpnAvailable(Context context) {
        return findVpnNetwork(context) != null;
    }

    private static Network findVpnNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return network;
            }
        }
        return null;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public boolean isClosed() {
        return closed || server.isClosed();
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (socketsLock) {
            for (Socket socket : sockets) {
                closeQuietly(socket);
            }
            sockets.clear();
        }
        log("stopped");
    }

    private void track(Socket socket) {
        synchronized (socketsLock) {
            sockets.add(socket);
        }
    }

    private static Thread newThread(String name, Runnable task) {
        Thread thread = new Thread(null, task, name, 256 * 1024);
        thread.setDaemon(true);
        return thread;
    }

    private synchronized void logLimited(String message) {
        if (logged >= LOG_LIMIT) {
            return;
        }
        logged++;
        log(message);
    }

    private synchronized void log(String message) {
        Log.i(TAG, message);
        File file = logFile;
        if (file == null) {
            return;
        }
        try {
            if (file.length() > MAX_LOG_BYTES) {
                File old = new File(file.getParentFile(), file.getName() + ".1");
                old.delete();
                file.renameTo(old);
            }
            try (FileOutputStream stream = new FileOutputStream(file, true)) {
                String time = new SimpleDateFormat("", Locale.US).format(new Date());
                stream.write((time + " " + message + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
        }
    }
}
