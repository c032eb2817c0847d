/*
 * Serves WebView GET https requests for one host from an app-private disk cache, limited to a
 * fixed set of page paths, asset folders and font files. intercept checks eligibility, builds a
 * key, hashes it to a file name and serves the stored body using its metadata file. When online, a
 * cache hit also queues a background refetch on a two-thread pool, at most once per 60 seconds per
 * key. A miss goes to fetch, which stores the body and a three-line metadata file (mime, charset,
 * ETag) under a lock on the instance. An offline miss returns null, so the WebView handles the
 * request itself.
 */
package online.mivarel.business;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;

/**
 * Cache offline des assets du même hôte (GET https). Les pages (/, /app, /espace-pro, /index.html) sont
 * servies stale-while-revalidate : cache instantané, rafraîchi en arrière-plan quand le réseau est là
 * (cookies attachés pour la session). CSS/JS/images renvoyés tels quels.
 */
final class OfflineCache {
    private final File dir;
    private final String host;
    /**
     * Sent as the User-Agent header of every fetch; setUserAgent ignores null, so this is never
     * null.
     */
    private String userAgent = "";
    /**
     * Any path starting with one of these is cacheable, and its key keeps the query string.
     */
    private static final String[] PREFIXES = {
            "/css/", "/js/", "/vendor/", "/icons/", "/img/", "/lang/", "/operators/", "/manifest-client/", "/landing/"
    };
    // Pages : stale-while-revalidate (servie du cache tout de suite, rafraîchie en tâche de fond).
    private static final String[] PAGES = {"/", "/app", "/espace-pro", "/index.html"};
    private final java.util.concurrent.ExecutorService bg = java.util.concurrent.Executors.newFixedThreadPool(2);
    /**
     * Time in milliseconds when a background refresh was last queued for each key; no shown code
     * removes entries, so it holds one entry per distinct key refreshed.
     */
    private final java.util.Map<String, Long> refreshedAt = new java.util.concurrent.ConcurrentHashMap<>();

    OfflineCache(Context context, String host) {
        this.dir = new File(context.getFilesDir(), "mivarel-offline");
        this.host = host;
        // The mkdirs result is not checked; if the folder is missing, the writes in fetch fail
        // inside its catch and nothing is stored.
        dir.mkdirs();
    }

    void setUserAgent(String ua) {
        if (ua != null) {
            userAgent = ua;
        }
    }

    /**
     * Checks run in order: method, scheme and host, excluded prefixes, the socket.io and
     * service-worker pair, exact pages, asset prefixes, then font extensions. Prefixes are plain
     * text matches, so any path beginning with /api or /uploads is excluded.
     */
    private boolean eligible(WebResourceRequest request) {
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return false;
        }
        Uri uri = request.getUrl();
        if (uri == null || !"https".equals(uri.getScheme()) || !host.equals(uri.getHost())) {
            return false;
        }
        // A missing path is treated as the root page.
        String path = uri.getPath() == null ? "/" : uri.getPath();
        if (path.startsWith("/api") || path.startsWith("/uploads") || (path.startsWith("/socket.io")
                && !path.equals("/socket.io/socket.io.js"))) {
            return false;
        }
        // Of these two paths only the socket.io client is cached; the service worker always
        // returns false and loads from the network.
        if (path.equals("/socket.io/socket.io.js") || path.equals("/service-worker.js")) {
            return !path.equals("/service-worker.js");
        }
        for (String page : PAGES) {
            if (path.equals(page)) {
                return true;
            }
        }
        for (String prefix : PREFIXES) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        // Fonts are cacheable in any folder of the host.
        return path.endsWith(".woff2") || path.endsWith(".woff") || path.endsWith(".ttf");
    }

    /**
     * The key is hashed to a 40-character hex name with two digits per digest byte, e.g. byte 0x0a
     * becomes "0a". If SHA-1 or UTF-8 is unavailable, the decimal hashCode is used instead.
     */
    private File fileFor(String key) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
            byte[] sum = md.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : sum) {
                sb.append(String.format("%02x", b));
            }
            return new File(dir, sb.toString());
        } catch (Exception e) {
            return new File(dir, String.valueOf(key.hashCode()));
        }
    }

    /**
     * A non-empty server type wins over the extension. Unknown extensions, including page paths
     * such as "/app", fall back to text/html. Example: ("/js/a.js", null) gives
     * application/javascript, and ("/js/a.js", "text/plain") gives text/plain.
     */
    private static String mimeOf(String path, String fallback) {
        if (fallback != null && !fallback.isEmpty()) {
            return fallback;
        }
        if (path.endsWith(".css")) {
            return "text/css";
        }
        if (path.endsWith(".js")) {
            return "application/javascript";
        }
        if (path.endsWith(".json")) {
            return "application/json";
        }
        if (path.endsWith(".png")) {
            return "image/png";
        }
        if (path.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (path.endsWith(".woff2")) {
            return "font/woff2";
        }
        if (path.endsWith(".woff")) {
            return "font/woff";
        }
        if (path.endsWith(".ttf")) {
            return "font/ttf";
        }
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (path.endsWith(".webp")) {
            return "image/webp";
        }
        return "text/html";
    }

    WebResourceResponse intercept(final WebResourceRequest request, boolean online) {
        // Null tells the WebView to load the request normally.
        if (!eligible(request)) {
            return null;
        }
        final Uri uri = request.getUrl();
        final String path = uri.getPath() == null ? "/" : uri.getPath();
        // Clé de cache : chemin seul pour les pages, chemin + query string pour les assets.
        final String key = isPage(path) ? path
                : path + (uri.getQuery() != null ? "?" + uri.getQuery() : "");
        final File file = fileFor(key);
        // The metadata sits beside the body under the same hashed name plus ".m".
        final File metaFile = new File(file.getPath() + ".m");
        // Captured now because the background runnable uses them after this call has returned.
        final java.util.Map<String, String> headers = request.getRequestHeaders();

        if (file.exists()) {
            WebResourceResponse cached = serve(file, metaFile, path);
            // If the file exists but cannot be read, the request falls through to the network.
            if (cached != null) {
                if (online) {
                    // Stale-while-revalidate, throttlé à 60 s/clé.
                    Long last = refreshedAt.get(key);
                    long now = System.currentTimeMillis();
                    // Example: a refresh at t=0 blocks refreshes until t>60 s, so a hit at 30 s is
                    // served with no refresh and a hit at 61 s queues one. The timestamp is stored
                    // before the task runs, so a failed refresh also waits 60 s.
                    if (last == null || now - last > 60000L) {
                        refreshedAt.put(key, now);
                        bg.execute(new Runnable() {
                            public void run() {
                                fetch(uri, path, file, metaFile, headers, true);
                            }
                        });
                    }
                }
                return cached;
            }
        }

        if (!online) {
            return null;
        }
        // Pas de cache utilisable : aller au réseau (sans If-None-Match).
        WebResourceResponse networkResponse = fetch(uri, path, file, metaFile, headers, false);
        // If fetch fails, the disk copy is tried again; it may now exist because a concurrent
        // refresh wrote it, or because the first read failed.
        return networkResponse != null ? networkResponse : serve(file, metaFile, path);
    }

    /**
     * Returns the third metadata line; a missing file, a missing line, an empty line or a read
     * error all give null.
     */
    private static String etagOf(File metaFile) {
        try {
            if (!metaFile.exists()) {
                return null;
            }
            java.io.FileInputStream in = new java.io.FileInputStream(metaFile);
            byte[] buf = new byte[(int) metaFile.length()];
            in.read(buf);
            in.close();
            String[] parts = new String(buf, "UTF-8").split("\n");
            return (parts.length > 2 && !parts[2].isEmpty()) ? parts[2] : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Réseau : envoie If-None-Match en rafraîchissement, lit gzip, stocke réponse + mime + charset + etag. */
    private WebResourceResponse fetch(Uri uri, String path, File file, File metaFile,
                                      java.util.Map<String, String> headers, boolean background) {
        // Returns null on any non-200 code, including 304, so a revalidated refresh leaves the
        // stored copy untouched.
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection) new java.net.URL(uri.toString()).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(20000);
            // A redirect is not followed, so its target is never stored under this key: the
            // non-200 code leaves the request to the WebView, which follows it itself.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestProperty("Accept-Encoding", "gzip");
            // Only Accept and Accept-Language are copied from the WebView request.
            if (headers != null) {
                for (java.util.Map.Entry<String, String> h : headers.entrySet()) {
                    String name = h.getKey();
                    if (name != null && (name.equalsIgnoreCase("Accept")
                            || name.equalsIgnoreCase("Accept-Language"))) {
                        conn.setRequestProperty(name, h.getValue());
                    }
                }
            }
            // Only a background refresh of an existing file sends the ETag; a foreground fetch
            // needs a full body to store.
            String etag = background && file.exists() ? etagOf(metaFile) : null;
            if (etag != null) {
                conn.setRequestProperty("If-None-Match", etag);
            }
            String cookies = android.webkit.CookieManager.getInstance().getCookie(uri.toString());
            if (cookies != null) {
                conn.setRequestProperty("Cookie", cookies);
            }
            // The server's cookie changes go to the WebView's CookieManager, as the WebView does
            // not see this connection's Set-Cookie headers.
            for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
                if (conn.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                    android.webkit.CookieManager.getInstance().setCookie(uri.toString(), conn.getHeaderField(i));
                }
            }
            if (conn.getResponseCode() != 200) {
                return null;
            }
            String ct = conn.getContentType();
            // Example: "text/html; charset=utf-8" gives mime "text/html", and the text after
            // "charset=" gives "utf-8"; without a charset parameter, UTF-8 is kept.
            String entityMime = ct == null ? null : ct.split(";")[0].trim();
            String charset = "UTF-8";
            if (ct != null && ct.toLowerCase().contains("charset=")) {
                charset = ct.substring(ct.toLowerCase().indexOf("charset=") + 8).trim();
            }
            String newEtag = conn.getHeaderField("ETag");
            java.io.InputStream raw = conn.getInputStream();
            // gzip was requested explicitly, so decoding is done here, and the cache stores
            // decompressed bytes that serve returns as they are.
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                raw = new java.util.zip.GZIPInputStream(raw);
            }
            java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int read;
            // The loop ends when read returns -1 at end of stream.
            while ((read = raw.read(chunk)) > 0) {
                buffer.write(chunk, 0, read);
            }
            raw.close();
            byte[] data = buffer.toByteArray();
            // The lock serializes all cache writes on this instance, so a foreground fetch and a
            // background refresh cannot interleave their body and metadata writes. The body goes
            // to a temp file and is renamed into place. Write errors are ignored, and the bytes
            // are still returned from memory.
            synchronized (this) {
                try {
                    File temp = new File(file.getPath() + ".tmp");
                    java.io.FileOutputStream out = new java.io.FileOutputStream(temp);
                    out.write(data);
                    out.close();
                    temp.renameTo(file);
                    java.io.FileOutputStream meta = new java.io.FileOutputStream(metaFile);
                    // The metadata format is mime, charset and ETag on separate lines; serve and
                    // etagOf read it by line position.
                    meta.write((mimeOf(path, entityMime) + "\n" + charset + "\n"
                            + (newEtag == null ? "" : newEtag)).getBytes("UTF-8"));
                    meta.close();
                } catch (Exception ignored) {
                }
            }
            return response(mimeOf(path, entityMime), charset, data);
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Exact match only; since page keys drop the query, "/?a=1" and "/" share one cache entry.
     */
    private static boolean isPage(String path) {
        for (String page : PAGES) {
            if (path.equals(page)) {
                return true;
            }
        }
        return false;
    }

    private WebResourceResponse serve(File file, File metaFile, String path) {
        if (!file.exists()) {
            return null;
        }
        try {
            // The extension-based type and UTF-8 are defaults, replaced by the first and second
            // metadata lines when present and non-empty.
            String mime = mimeOf(path, null);
            String charset = "UTF-8";
            if (metaFile.exists()) {
                java.io.FileInputStream metaIn = new java.io.FileInputStream(metaFile);
                byte[] buf = new byte[(int) metaFile.length()];
                metaIn.read(buf);
                metaIn.close();
                String[] parts = new String(buf, "UTF-8").split("\n");
                if (parts.length > 0 && !parts[0].isEmpty()) {
                    mime = parts[0];
                }
                if (parts.length > 1 && !parts[1].isEmpty()) {
                    charset = parts[1];
                }
            }
            java.io.FileInputStream in = new java.io.FileInputStream(file);
            int size = (int) file.length();
            byte[] data = new byte[size];
            int offset = 0;
            // read may return fewer bytes than asked, so the loop keeps going until the whole file
            // is read or no more data comes.
            while (offset < size) {
                int read = in.read(data, offset, size - offset);
                if (read <= 0) {
                    break;
                }
                offset += read;
            }
            in.close();
            return response(mime, charset, data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Every response, cached or fresh, is marked no-cache with a wildcard CORS origin and status
     * 200.
     */
    private static WebResourceResponse response(String mime, String charset, byte[] data) {
        // Corps brut (gzip déjà décompressé).
        WebResourceResponse wr = new WebResourceResponse(mime, charset, new java.io.ByteArrayInputStream(data));
        java.util.Map<String, String> hdr = new java.util.HashMap<>();
        hdr.put("Cache-Control", "no-cache");
        hdr.put("Access-Control-Allow-Origin", "*");
        wr.setResponseHeaders(hdr);
        try {
            wr.setStatusCodeAndReasonPhrase(200, "OK");
        } catch (Exception e) {
            // Statut par défaut conservé en cas d'échec.
        }
        return wr;
    }
}
