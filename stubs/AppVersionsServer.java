// Stand-in for the build-distribution service's versions API and build download, for local runs.
// Start it with: java stubs/AppVersionsServer.java PORT TOKEN FOLDER
// Each file in FOLDER/APP_ID is one build; its name less the extension is its version code.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Collectors;

public class AppVersionsServer {

    public static void main(String[] args) throws IOException {
        String token = args[1];
        File folder = new File(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/api/2/apps/", exchange -> {
            // "/api/2/apps/APP_ID/app_versions" splits into "", api, 2, apps, APP_ID, app_versions
            String[] parts = exchange.getRequestURI().getPath().split("/");
            if (!token.equals(exchange.getRequestHeaders().getFirst("X-HockeyAppToken"))) {
                send(exchange, 401, "{\"error\": \"invalid token\"}".getBytes());
                return;
            }
            File app = new File(folder, parts.length == 6 ? parts[4] : "");
            if (parts.length != 6 || !parts[5].equals("app_versions") || !app.isDirectory()) {
                send(exchange, 404, "{\"error\": \"app not found\"}".getBytes());
                return;
            }
            String buildUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/builds/" + parts[4] + "/";
            // This stub never reads the query string, so every entry always carries build_url.
            // Each entry holds only version and build_url. In the HockeyApp API, build_url is
            // included only when include_build_urls=true is passed.
            String versions = Arrays.stream(app.listFiles())
                    .sorted(Comparator.comparingLong((File build) -> Long.parseLong(version(build))).reversed())
                    .map(build -> "{\"version\": \"" + version(build) + "\", \"build_url\": \""
                            + buildUrl + build.getName() + "\"}")
                    .collect(Collectors.joining(", "));
            send(exchange, 200, ("{\"app_versions\": [" + versions + "]}").getBytes());
        });
        server.createContext("/builds/", exchange -> {
            File build = new File(folder, exchange.getRequestURI().getPath().substring("/builds/".length()));
            if (build.isFile()) {
                send(exchange, 200, Files.readAllBytes(build.toPath()));
            } else {
                send(exchange, 404, "no such build".getBytes());
            }
        });
        server.start();
        System.out.println("Serving " + folder + " at http://localhost:" + args[0]);
    }

    static String version(File build) {
        return build.getName().replaceFirst("\\.[^.]*$", "");
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
