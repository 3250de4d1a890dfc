// Stands in for the host's network (name look-up and TLS) towards outside servers that can't be had:
// an https request to a routed host (or any of its subdomains) goes, unchanged in path and query, as
// plain http to a server on this machine's loopback port, over a connection that, like Android's,
// applies a chunked or fixed-length mode only to a request that writes a body (the Facebook SDK sets
// chunked mode on every request; the JDK's connection would then try to write one for a GET). Other
// https hosts keep the JDK's own handler. Installed once per JVM as java.net.URL's stream handler factory; the routes live in system
// properties ("standin.route.<host>" = port) so every class loader sees the same table.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

public final class LoopbackRoutes {
    private static final String PREFIX = "standin.route.";

    private LoopbackRoutes() {
    }

    /** Sends https requests for host and its subdomains to 127.0.0.1:port. */
    public static synchronized void route(String host, int port) {
        System.setProperty(PREFIX + host, String.valueOf(port));
        if (System.getProperty(PREFIX + "installed") != null) {
            return;
        }
        URL jdkHttps;
        try {
            jdkHttps = new URL("https://localhost/");   // keeps the JDK's https handler
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler(jdkHttps) : null);
        System.setProperty(PREFIX + "installed", "true");
    }

    private static String portFor(String host) {
        for (String h = host; h.contains("."); h = h.substring(h.indexOf('.') + 1)) {
            String port = System.getProperty(PREFIX + h);
            if (port != null) {
                return port;
            }
        }
        return null;
    }

    private static final class Handler extends URLStreamHandler {
        private final URL jdkHttps;

        Handler(URL jdkHttps) {
            this.jdkHttps = jdkHttps;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, Proxy.NO_PROXY);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            String port = portFor(u.getHost());
            if (port == null) {
                return new URL(jdkHttps, u.toExternalForm()).openConnection(proxy);
            }
            return new AndroidLikeConnection(u, new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()));
        }
    }

    private static final class AndroidLikeConnection extends HttpURLConnection {
        private final URL target;
        private HttpURLConnection real;

        AndroidLikeConnection(URL asked, URL target) {
            super(asked);
            this.target = target;
        }

        @Override
        public void connect() throws IOException {
            if (real != null) {
                return;
            }
            HttpURLConnection c = (HttpURLConnection) target.openConnection(Proxy.NO_PROXY);
            c.setRequestMethod(method);
            c.setDoOutput(doOutput);
            c.setUseCaches(useCaches);
            c.setInstanceFollowRedirects(instanceFollowRedirects);
            c.setConnectTimeout(getConnectTimeout());
            c.setReadTimeout(getReadTimeout());
            if (doOutput && fixedContentLengthLong != -1) {
                c.setFixedLengthStreamingMode(fixedContentLengthLong);
            } else if (doOutput && fixedContentLength != -1) {
                c.setFixedLengthStreamingMode(fixedContentLength);
            } else if (doOutput && chunkLength != -1) {
                c.setChunkedStreamingMode(chunkLength);
            }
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
}
