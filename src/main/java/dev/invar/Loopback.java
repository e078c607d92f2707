package dev.invar;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small HTTP/1.1 listeners on a loopback address. Each request is handed to the listener's
 * handler as an {@link Asked} and waits, its connection open, until {@link #respond} answers it;
 * one request per connection. The handler gets null once the listener has ended.
 */
public final class Loopback {

    /** Listener ids start at 1; 0 is never one. */
    private static final AtomicInteger nextLid = new AtomicInteger(1);
    private static final AtomicLong nextRequest = new AtomicLong(1);
    private static final Map<Integer, Server> servers = new ConcurrentHashMap<>();

    private Loopback() {}

    /** A request that came in: its line, headers (names in lower case) and body. */
    public static final class Asked {
        public final long request;
        public final String method;
        /** The target as sent, query included. */
        public final String path;
        public final List<String[]> headers;
        public final byte[] body;

        Asked(long request, String method, String path, List<String[]> headers, byte[] body) {
            this.request = request;
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        /** The first value of the header with that lower-case name, "" when there is none. */
        public String header(String name) {
            for (String[] h : headers) if (h[0].equals(name)) return h[1];
            return "";
        }

        /** The request without its body, as the core reads it. */
        public String json() {
            JSONArray hs = new JSONArray();
            for (String[] h : headers) hs.put(new JSONArray().put(h[0]).put(h[1]));
            try {
                return new JSONObject().put("request", request).put("method", method)
                        .put("path", path).put("headers", hs).toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** One listener: its socket, its handler and the connections waiting for an answer. */
    private static final class Server {
        final int lid;
        final ServerSocket socket;
        final Consumer<Asked> handler;
        final Map<Long, Socket> open = new ConcurrentHashMap<>();

        Server(int lid, ServerSocket socket, Consumer<Asked> handler) {
            this.lid = lid;
            this.socket = socket;
            this.handler = handler;
        }
    }

    /** Listens on host:port (port 0 for any free one); gives the listener's id. */
    public static int open(String host, int port, Consumer<Asked> handler) throws IOException {
        ServerSocket socket = new ServerSocket();
        try {
            socket.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        Server server = new Server(nextLid.getAndIncrement(), socket, handler);
        servers.put(server.lid, server);
        Thread t = new Thread(() -> accepting(socket, server), "mbui-loopback-" + server.lid);
        t.setDaemon(true);
        t.start();
        return server.lid;
    }

    /** The port the listener listens on, 0 for an unknown id. */
    public static int port(int lid) {
        Server server = servers.get(lid);
        return server != null ? server.socket.getLocalPort() : 0;
    }

    /** Ends the listener: no more requests, and those not yet answered are dropped. */
    public static void close(int lid) {
        Server server = servers.remove(lid);
        if (server == null) return;
        try {
            server.socket.close();
        } catch (IOException ignored) {
        }
        for (Socket s : server.open.values()) quietly(s);
        server.open.clear();
    }

    /** Answers the request and closes its connection; an unknown request is ignored. */
    public static void respond(int lid, long request, int status, List<String[]> headers, byte[] body) {
        Server server = servers.get(lid);
        Socket s = server == null ? null : server.open.remove(request);
        if (s == null) return;
        if (body == null) body = new byte[0];
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ')
                .append(reason(status)).append("\r\n");
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase("content-length") || h[0].equalsIgnoreCase("connection")) continue;
            head.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        try (OutputStream out = s.getOutputStream()) {
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            Host.log("loopback: no answer sent: " + e);
        } finally {
            quietly(s);
        }
    }

    /** The accept loop of one listener; tells the handler null when it ends. */
    private static void accepting(ServerSocket socket, Server server) {
        try {
            while (true) {
                Socket s = socket.accept();
                Thread t = new Thread(() -> exchange(server, s), "mbui-loopback-exchange");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException ended) {
            // close() closed the socket.
        } finally {
            close(server.lid);
            server.handler.accept(null);
        }
    }

    /** Reads one request from the connection and hands it to the handler. */
    private static void exchange(Server server, Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = line(in);
            String[] parts = line == null ? new String[0] : line.split(" ");
            if (parts.length < 3) {
                quietly(s);
                return;
            }
            List<String[]> headers = new ArrayList<>();
            long length = 0;
            for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon <= 0) continue;
                String name = h.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = h.substring(colon + 1).trim();
                headers.add(new String[] { name, value });
                if (name.equals("content-length")) length = Long.parseLong(value);
            }
            byte[] body = in.readNBytes((int) length);
            long request = nextRequest.getAndIncrement();
            server.open.put(request, s);
            // A listener closed meanwhile has dropped its connections; this one goes too.
            if (!servers.containsKey(server.lid)) {
                server.open.remove(request);
                quietly(s);
                return;
            }
            server.handler.accept(new Asked(request, parts[0], parts[1], headers, body));
        } catch (IOException | RuntimeException e) {
            Host.log("loopback: bad request: " + e);
            quietly(s);
        }
    }

    /** One header line without its CRLF, null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1.name());
            b.write(c);
        }
        String s = b.toString(StandardCharsets.ISO_8859_1.name());
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 204: return "No Content";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            default: return "Status";
        }
    }

    private static void quietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
