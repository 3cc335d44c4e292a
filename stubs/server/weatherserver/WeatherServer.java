// Replacement for the app's weather servers (rtime.weatherradar.example, static.weatherradar.example,
// static.welbevio.tv), which can't be had here: HTTPS on 127.0.0.1:443 with a self-signed
// certificate for those names (stubs/server.p12), answering the paths that the app calls from a
// data folder given at its start. The subscription server's login and session check always refuse.
// Run alone: java stubs/server/weatherserver/WeatherServer.java <data folder>
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves each request from the data folder given at construction: the "/radar/",
 * "/datapoint/data/" and "/newsapp/" contexts send the file at the request path, or a 404 with no
 * body, and HttpServer picks the longest matching context, so the named scripts under "/radar/"
 * override that file lookup. The postcode, forecast and alert answers reread their text tables on
 * every call, so a test can write those tables at any time, and a missing table or key gives an
 * empty 200 answer. Requests are answered only between start() and stop(), which ends the worker
 * threads at once.
 */
public class WeatherServer {
    static final String REFUSED = "{\"type\":\"login\",\"status\":\"error\",\"message\":\"No valid subscription for this account\",\"cc\":\"\",\"expiry\":\"\",\"check\":\"\"}";

    private final HttpsServer server;
    private final File data;

    public WeatherServer(File data, File keyStore) throws Exception {
        this.data = data;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        for (String prefix : new String[] {"/radar/", "/datapoint/data/", "/newsapp/"}) {
            server.createContext(prefix, ex -> file(ex, new File(data, ex.getRequestURI().getPath())));
        }
        server.createContext("/radar/pcz.pl", ex -> answer(ex, postcode(query(ex).get("pc"))));
        server.createContext("/fs/forecastserver.pbx", ex -> answer(ex, lookup("forecast.txt", query(ex).get("location"))));
        server.createContext("/nmmlayer.pbx", ex -> file(ex, new File(data, "nmmlayer/" + new File(query(ex).get("file")).getName() + ".png")));
        server.createContext("/radar/andreg.pl", this::register);
        server.createContext("/radar/radarappalerts.pbx", ex -> answer(ex, alert(body(ex))));
        HttpHandler refuse = ex -> answer(ex, REFUSED);
        server.createContext("/radar/login.pl", refuse);
        server.createContext("/radar/checklogin.pl", refuse);
    }

    public WeatherServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        File keyStore = args.length > 1 ? new File(args[1]) : new File("stubs/server.p12");
        new WeatherServer(new File(args[0]), keyStore).start();
        System.out.println("weather server answering from " + args[0]);
    }

    /** The app separates parameters with ';', in queries and in bodies, and encodes none. */
    static Map<String, String> params(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null) return params;
        for (String part : text.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) params.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return params;
    }

    static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private List<String> lines(String name) throws IOException {
        File f = new File(data, name);
        return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
    }

    /** postcodes.txt: postcode,latitude,longitude a line; spaces and case are ignored. */
    private String postcode(String pc) throws IOException {
        if (pc == null) return "";
        String wanted = pc.replace(" ", "").toUpperCase();
        for (String line : lines("postcodes.txt")) {
            String[] f = line.split(",");
            if (f.length == 3 && f[0].replace(" ", "").toUpperCase().equals(wanted)) return f[1].trim() + "," + f[2].trim();
        }
        return "";
    }

    /** A table file of "key value" lines: the value for the key, "" when there is none. */
    private String lookup(String table, String key) throws IOException {
        for (String line : lines(table)) {
            int sp = line.indexOf(' ');
            if (sp > 0 && line.substring(0, sp).equals(key)) return line.substring(sp + 1);
        }
        return "";
    }

    /** alerts.txt: latitude,longitude,code a line; the body is "ll=lat,lon". */
    private String alert(String body) throws IOException {
        String[] ll = body.replaceFirst("^ll=", "").split(",");
        if (ll.length != 2) return "";
        try {
            double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
            for (String line : lines("alerts.txt")) {
                String[] f = line.split(",");
                if (f.length == 3 && Math.abs(Double.parseDouble(f[0]) - lat) < 1e-6 && Math.abs(Double.parseDouble(f[1]) - lon) < 1e-6) return f[2].trim();
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return "";
    }

    /** d=1 adds the token (c=) to tokens.txt, d=2 removes it. */
    private synchronized void register(HttpExchange ex) throws IOException {
        Map<String, String> p = params(body(ex));
        String token = p.get("c");
        List<String> tokens = lines("tokens.txt");
        if (token != null && !token.isEmpty()) {
            if ("1".equals(p.get("d")) && !tokens.contains(token)) tokens.add(token);
            if ("2".equals(p.get("d"))) tokens.remove(token);
            Files.write(new File(data, "tokens.txt").toPath(), tokens, StandardCharsets.UTF_8);
        }
        answer(ex, "ok");
    }

    static void file(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, new byte[0], "text/plain");
            return;
        }
        // Images go as plain bytes: a JVM's URL.getContent() turns image types into AWT objects.
        send(ex, 200, Files.readAllBytes(f.toPath()), f.getName().endsWith(".png") ? "application/octet-stream" : "text/plain; charset=utf-8");
    }

    static void answer(HttpExchange ex, String text) throws IOException {
        send(ex, 200, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    static void send(HttpExchange ex, int status, byte[] bytes, String type) throws IOException {
        System.out.println("weather server: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + ", " + bytes.length + " bytes");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
