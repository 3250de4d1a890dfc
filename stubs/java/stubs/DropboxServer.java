// Stands in for Dropbox's servers (API v2: api.dropboxapi.com, content.dropboxapi.com and the
// temporary links on dl.dropboxusercontent.com) over a folder on this machine, served on a loopback
// port and reached by the real Dropbox SDK through LoopbackRoutes. Routes the app calls:
// files/list_folder (+ /continue, pages of PAGE entries), files/get_temporary_link,
// files/create_folder_v2, files/delete_v2, files/move_v2, files/copy_v2, files/upload,
// files/download, and GET of the links. Any non-empty bearer token is accepted; paths match
// case-insensitively as on Dropbox; uploads always overwrite.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Each request runs through handle, which maps the request path to a file under root with resolve,
 * describes files with meta, and turns a thrown Conflict into a 409 reply through error.
 */
public final class DropboxServer {
    public static final int PAGE = 2;
    private static HttpServer server;
    private static volatile File root;

    private DropboxServer() {
    }

    /** Serves folder as the Dropbox of every account from now on; starts the server once. */
    public static synchronized void serve(File folder) throws IOException {
        root = folder;
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", DropboxServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "dropbox-stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        LoopbackRoutes.route("dropboxapi.com", server.getAddress().getPort());
        LoopbackRoutes.route("dropboxusercontent.com", server.getAddress().getPort());
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestURI().getPath();
            if (route.startsWith("/t/")) {
                File f = resolve(URLDecoder.decode(route.substring(2), StandardCharsets.UTF_8));
                if (f.isFile()) send(ex, 200, Files.readAllBytes(f.toPath()), "application/octet-stream");
                else send(ex, 404, new byte[0], "text/plain");
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || auth.trim().equals("Bearer")) {
                error(ex, 401, "invalid_access_token", null, null);
                return;
            }
            String header = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
            byte[] body = ex.getRequestBody().readAllBytes();
            JsonObject arg = JsonParser.parseString(header != null ? header
                    : new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject out = new JsonObject();
            switch (route) {
                case "/2/files/list_folder":
                    // The recursive and limit arguments are ignored here, unlike Dropbox, which
                    // honours them, so every page holds at most PAGE entries.
                    out = page(str(arg, "path"), 0);
                    break;
                case "/2/files/list_folder/continue": {
                    String cursor = str(arg, "cursor");
                    int colon = cursor.indexOf(':');
                    // The cursor here is the next offset, a colon and the path, such as
                    // "2:/photos", parsed back as such, while Dropbox's cursors are opaque.
                    out = page(cursor.substring(colon + 1), Integer.parseInt(cursor.substring(0, colon)));
                    break;
                }
                case "/2/files/get_temporary_link": {
                    File f = existing(str(arg, "path"));
                    out.add("metadata", meta(f));
                    // The link never expires here, whereas Dropbox's temporary links expire after
                    // a few hours.
                    out.addProperty("link", "https://dl.dropboxusercontent.com/t"
                            + URLEncoder.encode(lower(f), StandardCharsets.UTF_8).replace("%2F", "/"));
                    break;
                }
                case "/2/files/create_folder_v2": {
                    File f = resolve(str(arg, "path"));
                    if (f.exists()) throw new Conflict("path", "conflict", f.isDirectory() ? "folder" : "file");
                    if (!f.mkdirs()) throw new IOException("mkdirs " + f);
                    out.add("metadata", meta(f));
                    break;
                }
                case "/2/files/delete_v2": {
                    // A missing path is reported under the tag path here, whereas Dropbox's
                    // delete_v2 names it path_lookup.
                    File f = existing(str(arg, "path"));
                    out.add("metadata", meta(f));
                    delete(f);
                    break;
                }
                case "/2/files/move_v2":
                case "/2/files/copy_v2": {
                    // A missing source is reported under the tag path here, whereas Dropbox's
                    // move_v2 and copy_v2 name it from_lookup.
                    File from = existing(str(arg, "from_path"));
                    File to = resolve(str(arg, "to_path"));
                    if (to.exists() && !to.equals(from)) throw new Conflict("to", "conflict", to.isDirectory() ? "folder" : "file");
                    to.getParentFile().mkdirs();
                    if (route.endsWith("move_v2")) Files.move(from.toPath(), to.toPath());
                    else copy(from, to);
                    out.add("metadata", meta(to));
                    break;
                }
                case "/2/files/upload": {
                    File f = resolve(str(arg, "path"));
                    f.getParentFile().mkdirs();
                    Files.write(f.toPath(), body);
                    out = meta(f);
                    break;
                }
                case "/2/files/download": {
                    File f = existing(str(arg, "path"));
                    if (!f.isFile()) throw new Conflict("path", "not_file");
                    ex.getResponseHeaders().add("Dropbox-API-Result", meta(f).toString());
                    send(ex, 200, Files.readAllBytes(f.toPath()), "application/octet-stream");
                    return;
                }
                default:
                    send(ex, 400, ("Unknown route " + route).getBytes(StandardCharsets.UTF_8), "text/plain");
                    return;
            }
            send(ex, 200, out.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (Conflict c) {
            error(ex, 409, c.tag, c.reason, c.kind);
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        } finally {
            ex.close();   // after the error reply (a try-with-resources would close before the catch)
        }
    }

    private static JsonObject page(String path, int from) throws Conflict {
        File folder = existing(path);
        File[] all = folder.listFiles();
        Arrays.sort(all, Comparator.comparing(File::getName));
        JsonObject out = new JsonObject();
        JsonArray entries = new JsonArray();
        for (int i = from; i < Math.min(all.length, from + PAGE); i++) entries.add(meta(all[i]));
        out.add("entries", entries);
        out.addProperty("cursor", (from + PAGE) + ":" + path);
        out.addProperty("has_more", from + PAGE < all.length);
        return out;
    }

    /** The file a Dropbox path names: each step matches a child's name ignoring case. */
    private static File resolve(String path) {
        File f = root;
        for (String step : path.split("/")) {
            if (step.isEmpty()) continue;
            File next = new File(f, step);
            File[] children = f.listFiles((dir, name) -> name.equalsIgnoreCase(step));
            f = children != null && children.length > 0 ? children[0] : next;
        }
        return f;
    }

    private static File existing(String path) throws Conflict {
        File f = resolve(path);
        if (!f.exists()) throw new Conflict("path", "not_found");
        return f;
    }

    private static String display(File f) {
        String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return rel.isEmpty() ? "" : "/" + rel;
    }

    private static String lower(File f) {
        return display(f).toLowerCase(Locale.ROOT);
    }

    private static JsonObject meta(File f) {
        JsonObject m = new JsonObject();
        m.addProperty(".tag", f.isDirectory() ? "folder" : "file");
        m.addProperty("name", f.getName());
        // The id comes from the lowercased path, so a moved or renamed entry gets a new id here,
        // while Dropbox keeps an entry's id across moves.
        m.addProperty("id", "id:" + Integer.toHexString(lower(f).hashCode()));
        m.addProperty("path_lower", lower(f));
        m.addProperty("path_display", display(f));
        if (f.isFile()) {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = utc.format(new Date(f.lastModified()));
            // Both times are the file's modification time here, whereas Dropbox keeps the
            // client_modified given at upload.
            m.addProperty("client_modified", time);
            m.addProperty("server_modified", time);
            m.addProperty("rev", String.format("%012x", f.lastModified()));
            m.addProperty("size", f.length());
        }
        return m;
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) copy(child, new File(to, child.getName()));
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File child : children) delete(child);
        f.delete();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    /** A write conflict names what is in the way (kind "file" or "folder"), as Dropbox's does. */
    private static void error(HttpExchange ex, int status, String tag, String reason, String kind) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty(".tag", tag);
        if (reason != null) {
            JsonObject inner = new JsonObject();
            inner.addProperty(".tag", reason);
            if (kind != null) {
                JsonObject what = new JsonObject();
                what.addProperty(".tag", kind);
                inner.add(reason, what);
            }
            error.add(tag, inner);
        }
        JsonObject out = new JsonObject();
        out.addProperty("error_summary", tag + "/" + (reason == null ? "" : reason + "/") + (kind == null ? "" : kind + "/"));
        out.add("error", error);
        send(ex, status, out.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange ex, int status, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static final class Conflict extends Exception {
        final String tag;
        final String reason;
        final String kind;

        Conflict(String tag, String reason) {
            this(tag, reason, null);
        }

        Conflict(String tag, String reason, String kind) {
            super(tag + "/" + reason);
            this.tag = tag;
            this.reason = reason;
            this.kind = kind;
        }
    }
}
