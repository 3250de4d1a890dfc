/*
 * Stands in for Facebook's Graph API (https://graph.facebook.com) and its content servers: a loopback
 * HTTP server that answers GET /<version>/me/photos/uploaded and /me/videos/uploaded (with an access
 * token) with the files of <folder>/photos and <folder>/videos, {"data":[{"id":<file name>,"source":<URL>}]}
 * in pages of the asked limit (25 by default) capped at maxLimit, each but the last with a paging.next link
 * to the next one; a token the user no longer holds (expired or revoked) gets the Graph API's error 190.
 * It serves each file at its source URL, and answers the SDK's other calls with {}. The real
 * SDK reaches it through LoopbackRoutes (*facebook.com); the sources point straight at it, so OkHttp
 * fetches them. The signed-in user is whoever holds an access token that has not expired.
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class FacebookServer {
    private static HttpServer server;
    private static volatile File folder;
    /** Runs before a file is served, with its path under the folder (a test may act there). */
    public static volatile Consumer<String> onServe;
    /** The most items a page holds: the Graph API caps a larger limit to it. */
    public static volatile int maxLimit = 100;
    /** Access tokens that have expired or been revoked by the user. */
    public static final Set<String> expiredTokens = ConcurrentHashMap.newKeySet();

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
            } else if (expiredTokens.contains(param(query, "access_token", ""))) {
                status = 400;
                body = "{\"error\":{\"message\":\"Error validating access token: Session has expired\",\"type\":\"OAuthException\",\"code\":190,\"error_subcode\":463}}".getBytes();
            } else {
                body = list(path.contains("/photos/") ? "photos" : "videos", path, query).getBytes();
            }
        } else {
            body = "{}".getBytes();
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static String param(String query, String name, String otherwise) {
        for (String pair : query.split("&")) if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        return otherwise;
    }

    private static String list(String kind, String path, String query) {
        StringBuilder data = new StringBuilder();
        String paging = "";
        File[] files = new File(folder, kind).listFiles();
        if (files != null) {
            Arrays.sort(files);
            int after = Integer.parseInt(param(query, "after", "0"));
            int limit = Math.min(Integer.parseInt(param(query, "limit", "25")), maxLimit);
            if (after + limit < files.length) {
                StringBuilder rest = new StringBuilder();
                for (String pair : query.split("&")) if (!pair.startsWith("limit=") && !pair.startsWith("after=")) rest.append(pair).append('&');
                paging = ",\"paging\":{\"next\":" + JSONObject.quote("https://graph.facebook.com" + path + "?" + rest
                    + "limit=" + limit + "&after=" + (after + limit)) + "}";
            }
            for (File f : Arrays.copyOfRange(files, Math.min(after, files.length), Math.min(after + limit, files.length))) {
                data.append(data.length() == 0 ? "" : ",").append("{\"id\":").append(JSONObject.quote(f.getName()))
                    .append(",\"source\":").append(JSONObject.quote(base() + "/media/" + kind + "/" + f.getName())).append('}');
            }
        }
        return "{\"data\":[" + data + "]" + paging + "}";
    }
}
