/*
 * Stands in for Facebook's Graph API (https://graph.facebook.com) and its content servers: a loopback
 * HTTP server that answers GET /<version>/me/photos/uploaded and /me/videos/uploaded (with an access
 * token) with the files of <folder>/photos and <folder>/videos, {"data":[{"id":<file name>,"source":<URL>}]}
 * in one page, serves each file at its source URL, and answers the SDK's other calls with {}. The real
 * SDK reaches it through LoopbackRoutes (*facebook.com); the sources point straight at it, so OkHttp
 * fetches them. The signed-in user is whoever holds an access token.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class FacebookServer {
    private static HttpServer server;
    private static volatile File folder;
    /** Runs before a file is served, with its path under the folder (a test may act there). */
    public static volatile Consumer<String> onServe;

    private FacebookServer() {}

    /** Serves the given folder from now on; the first call starts the server and routes facebook.com to it. */
    public static synchronized void serve(File dir) throws IOException {
        folder = dir;
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", FacebookServer::handle);
        server.start();
        LoopbackRoutes.route("facebook.com", server.getAddress().getPort());
    }

    private static String base() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = String.valueOf(ex.getRequestURI().getQuery());
        byte[] body;
        int status = 200;
        if (path.startsWith("/media/")) {
            if (onServe != null) onServe.accept(path.substring(7));
            File file = new File(folder, path.substring(7));
            if (file.isFile()) body = Files.readAllBytes(file.toPath());
            else { status = 404; body = new byte[0]; }
        } else if (path.matches("/v[0-9.]+/+me/(photos|videos)/uploaded")) {
            if (!query.contains("access_token=")) {
                status = 400;
                body = "{\"error\":{\"message\":\"An active access token must be used\",\"type\":\"OAuthException\",\"code\":2500}}".getBytes();
            } else {
                body = list(path.contains("/photos/") ? "photos" : "videos").getBytes();
            }
        } else {
            body = "{}".getBytes();
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static String list(String kind) {
        StringBuilder data = new StringBuilder();
        File[] files = new File(folder, kind).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                data.append(data.length() == 0 ? "" : ",").append("{\"id\":").append(JSONObject.quote(f.getName()))
                    .append(",\"source\":").append(JSONObject.quote(base() + "/media/" + kind + "/" + f.getName())).append('}');
            }
        }
        return "{\"data\":[" + data + "]}";
    }
}
