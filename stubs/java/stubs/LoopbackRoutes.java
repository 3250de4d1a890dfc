// Stands in for the host's network (name look-up and TLS) towards outside servers that can't be had:
// an https request to a routed host (or any of its subdomains) goes, unchanged in path and query, as
// plain http to a server on this machine's loopback port. Other https hosts keep the JDK's own
// handler. Installed once per JVM as java.net.URL's stream handler factory; the routes live in system
// properties ("standin.route.<host>" = port) so every class loader sees the same table.
package stubs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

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
            return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection(Proxy.NO_PROXY);
        }
    }
}
