/*
 * Stands in for Facebook's Graph API (https://graph.facebook.com) and its content servers: a loopback
 * HTTP server that answers GET /<version>/me/photos/uploaded and /me/videos/uploaded (with an access
 * token) with the files of <folder>/photos and <folder>/videos, {"data":[{"id":<file name>,"source":<URL>}]}
 * in one page, serves each file at its source URL, and answers the SDK's other calls with {}. The real
 * SDK reaches it through the JVM's https handler, which sends *facebook.com here with a connection that
 * behaves as Android's (other hosts go on to the JDK's); the sources point straight at it, so OkHttp
 * fetches them. The signed-in user is whoever holds an access token.
 */
package com.ixratra.photofast.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class FacebookStandIn {
    private static HttpServer server;
    private static volatile File folder;
    /** Runs before a file is served, with its path under the folder (a test may act there). */
    public static volatile Consumer<String> onServe;

    private FacebookStandIn() {}

    /** Serves the given folder from now on; the first call starts the server and installs the handler. */
    public static synchronized void serve(File dir) throws IOException {
        folder = dir;
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", FacebookStandIn::handle);
        server.start();
        URL jdkHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (u.getHost().endsWith("facebook.com")) return new AndroidLikeConnection(u, new URL(base() + u.getFile()));
                return new URL(jdkHttps, u.toExternalForm()).openConnection();
            }
        });
    }

    /**
     * The SDK puts every connection in chunked mode, which Android's connection applies only to a
     * body that is written; the JDK's would try to write one for a GET and fail.
     */
    private static final class AndroidLikeConnection extends HttpURLConnection {
        private final URL target;
        private HttpURLConnection real;

        AndroidLikeConnection(URL asked, URL target) {
            super(asked);
            this.target = target;
        }

        @Override
        public void connect() throws IOException {
            if (real != null) return;
            HttpURLConnection c = (HttpURLConnection) target.openConnection();
            c.setRequestMethod(method);
            c.setDoOutput(doOutput);
            c.setConnectTimeout(getConnectTimeout());
            c.setReadTimeout(getReadTimeout());
            if (doOutput && chunkLength != -1) c.setChunkedStreamingMode(chunkLength);
            getRequestProperties().forEach((k, vs) -> vs.forEach(v -> c.addRequestProperty(k, v)));
            real = c;
            connected = true;
        }

        @Override public OutputStream getOutputStream() throws IOException { connect(); return real.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { connect(); return real.getInputStream(); }
        @Override public InputStream getErrorStream() { return real == null ? null : real.getErrorStream(); }
        @Override public String getHeaderField(int n) { return real == null ? null : real.getHeaderField(n); }
        @Override public String getHeaderField(String name) { return real == null ? null : real.getHeaderField(name); }
        @Override public String getHeaderFieldKey(int n) { return real == null ? null : real.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return real == null ? Map.of() : real.getHeaderFields(); }
        @Override public void disconnect() { if (real != null) real.disconnect(); }
        @Override public boolean usingProxy() { return false; }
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
