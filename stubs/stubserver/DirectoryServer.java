/*
 * Serves a station list from a loopback HTTPS server, reached through a loopback proxy socket that
 * tunnels every CONNECT to that server, whatever host it names. /json/url/<uuid> adds one to the
 * station's clickcount on every request.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the radio-browser.info station directory (not reachable here). Serves /json/servers,
 * /json/stations/search and /json/url/&lt;uuid&gt; over HTTPS from a station list, and is reached as an
 * HTTPS proxy: a client JVM started with -Dhttps.proxyHost/-Dhttps.proxyPort pointing here sends
 * CONNECT, which is tunnelled to the HTTPS server. Its certificate comes from the default SSL
 * context (-Djavax.net.ssl.keyStore / keyStorePassword; the build makes target/directory-stub.p12).
 * Usage: DirectoryServer &lt;stations.json&gt; &lt;proxy port&gt;
 */
public final class DirectoryServer {

    /** The names this stand-in answers for; the first is the mirror it lists first. */
    static final List<String> HOSTS = List.of("stub1.api.radio-browser.info", "de1.api.radio-browser.info");

    private final List<JSONObject> stations = new ArrayList<>();
    private final HttpsServer https;
    private final ServerSocket proxy;

    public DirectoryServer(JSONArray stations, int proxyPort) throws Exception {
        for (int i = 0; i < stations.length(); i++) this.stations.add(stations.getJSONObject(i));
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/json/servers", ex -> {
            JSONArray servers = new JSONArray();
            HOSTS.forEach(h -> servers.put(new JSONObject().put("name", h)));
            send(ex, 200, servers.toString());
        });
        https.createContext("/json/stations/search", ex -> send(ex, 200, search(query(ex)).toString()));
        https.createContext("/json/url/", ex -> {
            JSONObject station = click(URLDecoder.decode(ex.getRequestURI().getRawPath().substring(10), StandardCharsets.UTF_8));
            if (station == null) send(ex, 404, "{\"ok\":false,\"message\":\"unknown station\"}");
            else send(ex, 200, station.toString());
        });
        https.start();
        proxy = new ServerSocket(proxyPort, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "DirectoryProxy");
        accept.start();
    }

    public int port() { return proxy.getLocalPort(); }

    public void stop() throws IOException {
        proxy.close();
        https.stop(0);
    }

    /**
     * Only hidebroken, order, reverse, offset and limit are applied, and order sorts numerically,
     * since optLong gives 0 for text fields. The radio-browser.info search also filters by name,
     * tag, country, bitrate and more, and sorts by name; this stub ignores those.
     */
    private synchronized JSONArray search(Map<String, String> q) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject s : stations) {
            if ("true".equals(q.get("hidebroken")) && s.optInt("lastcheckok", 1) == 0) continue;
            found.add(s);
        }
        String order = q.get("order");
        if (order != null) {
            Comparator<JSONObject> byOrder = Comparator.comparingLong(s -> s.optLong(order));
            found.sort("true".equals(q.get("reverse")) ? byOrder.reversed() : byOrder);
        }
        int offset = Math.min(Integer.parseInt(q.getOrDefault("offset", "0")), found.size());
        int limit = Integer.parseInt(q.getOrDefault("limit", "100000"));
        return new JSONArray(found.subList(offset, Math.min(found.size(), offset + limit)));
    }

    private synchronized JSONObject click(String uuid) {
        for (JSONObject s : stations) {
            if (s.optString("stationuuid").equals(uuid)) return s.put("clickcount", s.optInt("clickcount") + 1);
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Answers one proxy connection: CONNECT is tunnelled to the HTTPS server, anything else refused. */
    private void tunnel(Socket client) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            if (!readHead(client.getInputStream()).startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = daemon(() -> copy(server, client));
            copy(client, server);
            back.join();
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b, last = 0;
        while ((b = in.read()) != -1) {
            head.write(b);
            last = last << 8 | b;
            if (last == 0x0D0A0D0A) break;
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    public static void main(String[] args) throws Exception {
        DirectoryServer server = new DirectoryServer(new JSONArray(Files.readString(Path.of(args[0]))), Integer.parseInt(args[1]));
        System.out.println("Directory stand-in: proxy on 127.0.0.1:" + server.port() + ", " + server.stations.size() + " stations");
    }
}
