// Stand-in for two outside web services that KothWars talks to and that are not reachable here:
// Modrinth's version API (HTTPS, GET /v2/project/<id>/version, read by zenvefen.kw2.update.UpdateChecker)
// and the receiver of EventSender's alerts (plain HTTP, POST of a JSON body). Not either service.
package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Command line:
 * <pre>
 * java -cp stubs/target/stub-server.jar stubserver.WebStandIn VERSIONS_FILE KEYSTORE PASSWORD [HTTPS_PORT [HTTP_PORT]]
 * </pre>
 * HTTPS_PORT defaults to 443, HTTP_PORT to 8787. Each POST body received on HTTP_PORT is printed as one line.
 * In-process (tests): {@link #start}, {@link #received}, {@link #stop}; a null keystore starts the HTTP part only,
 * port 0 picks a free port ({@link #httpsPort}, {@link #httpPort}).
 */
public class WebStandIn {

    private final Path versionsFile;
    private final List<String> received = new ArrayList<>();
    private HttpsServer https;
    private HttpServer http;

    private WebStandIn(Path versionsFile) {
        this.versionsFile = versionsFile;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: WebStandIn VERSIONS_FILE KEYSTORE PASSWORD [HTTPS_PORT [HTTP_PORT]]");
            System.exit(2);
        }
        int httpsPort = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        int httpPort = args.length > 4 ? Integer.parseInt(args[4]) : 8787;
        WebStandIn s = start(Path.of(args[0]), Path.of(args[1]), args[2].toCharArray(), httpsPort, httpPort);
        System.err.println("WebStandIn: versions API on https port " + s.httpsPort()
            + ", alerts receiver on http port " + s.httpPort());
    }

    public static WebStandIn start(Path versionsFile, Path keystore, char[] password, int httpsPort, int httpPort)
            throws Exception {
        WebStandIn s = new WebStandIn(versionsFile);
        if (keystore != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore.toFile())) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            s.https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
            s.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.https.createContext("/v2/project/", s::versions);
            s.https.start();
        }
        s.http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        s.http.createContext("/", s::receive);
        s.http.start();
        return s;
    }

    private void versions(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("GET") && ex.getRequestURI().getPath().matches("/v2/project/[^/]+/version")) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // Every project id gets the same file and query parameters such as loaders or
            // game_versions are ignored, unlike Modrinth, which answers per project, applies those
            // filters and gives 404 for an unknown project.
            reply(ex, 200, Files.readAllBytes(versionsFile));
        } else {
            reply(ex, 404, new byte[0]);
        }
    }

    private void receive(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            reply(ex, 405, new byte[0]);
            return;
        }
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("\r?\n", " ");
        }
        synchronized (received) {
            received.add(body);
        }
        System.out.println(body);
        System.out.flush();
        reply(ex, 200, new byte[0]);
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The POST bodies received so far, oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public int httpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (https != null) {
            https.stop(0);
        }
        http.stop(0);
    }
}
