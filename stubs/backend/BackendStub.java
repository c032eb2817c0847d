/*
 * Stand-in for the MIVAREL back end and web site (https://api.service.example), for the tests and
 * the start example; not the real server. A small HTTPS server of our own on 127.0.0.1:443 (the
 * JDK's com.sun.net.httpserver, certificate stubs/backend.p12). The JVM reaches it through
 * -Djdk.net.hosts.file=stubs/hosts and trusts it through -Djavax.net.ssl.trustStore=stubs/backend.p12.
 */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStub {
  /** The session tokens of its two accounts; any other token gets 401. */
  public static final String CUSTOMER = "customer-session-token-0001";
  public static final String COMPANY = "company-session-token-00002";
  private static final Set<String> ACCOUNTS = Set.of(CUSTOMER, COMPANY);
  private static final Path SITE = Paths.get("stubs/site").toAbsolutePath();

  /** A request as it came in. */
  public record Received(String method, String path, Headers headers, String body) {}

  public final List<Received> received = new CopyOnWriteArrayList<>();
  /** Account token → push token registered for it. */
  public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
  /** "kind:id" → reply text. */
  public final Map<String, String> replies = new ConcurrentHashMap<>();
  /** "kind:id" marked read. */
  public final Set<String> read = ConcurrentHashMap.newKeySet();
  public final Set<String> rejectedCalls = ConcurrentHashMap.newKeySet();
  private final HttpsServer server;

  private BackendStub() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream("stubs/backend.p12")) { ks.load(in, "mivarel".toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "mivarel".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
  }

  public static BackendStub start() throws Exception {
    BackendStub stub = new BackendStub();
    stub.server.start();
    return stub;
  }

  public void stop() { server.stop(0); }

  private void handle(HttpExchange ex) throws java.io.IOException {
    try {
      String path = ex.getRequestURI().getPath();
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      received.add(new Received(ex.getRequestMethod(), path, ex.getRequestHeaders(), body));
      if (path.startsWith("/api/")) api(ex, path, body);
      else site(ex, path);
    } catch (Exception e) {
      ex.sendResponseHeaders(500, -1);
    } finally {
      ex.close();
    }
  }

  private void api(HttpExchange ex, String path, String body) throws Exception {
    String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
    String token = auth.startsWith("Bearer ") ? auth.substring(7) : "";
    if (!ACCOUNTS.contains(token)) {
      send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
      return;
    }
    JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
    String answer = "{\"ok\":true}";
    switch (path) {
      case "/api/push/fcm-token" -> pushTokens.put(token, json.getString("token"));
      case "/api/notif-reply" -> replies.put(json.get("kind") + ":" + json.get("id"), json.getString("text"));
      case "/api/mark-read" -> read.add(json.get("kind") + ":" + json.get("id"));
      case "/api/call/reject" -> {
        rejectedCalls.add(json.getString("callId"));
        answer = "{\"rejected\":true}";
      }
      default -> { }
    }
    send(ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * A file of stubs/site/ with an ETag: 304 to a matching If-None-Match, gzip when asked. A request
   * without a session cookie gets a new one; /espace-pro sends a session not signed in to an
   * account (sid = its token) to /.
   */
  private void site(HttpExchange ex, String path) throws Exception {
    String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
    if (!cookie.contains("sid=")) ex.getResponseHeaders().add("Set-Cookie", "sid=" + UUID.randomUUID() + "; Path=/; Secure; HttpOnly");
    if (path.equals("/espace-pro") && ACCOUNTS.stream().noneMatch(token -> cookie.contains("sid=" + token))) {
      ex.getResponseHeaders().set("Location", "/");
      ex.sendResponseHeaders(302, -1);
      return;
    }
    Path file = SITE.resolve(path.equals("/") ? "index.html" : path.substring(1)).normalize();
    if (!file.startsWith(SITE) || !Files.isRegularFile(file)) {
      send(ex, 404, "text/plain", "introuvable".getBytes(StandardCharsets.UTF_8));
      return;
    }
    byte[] data = Files.readAllBytes(file);
    String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data)) + "\"";
    ex.getResponseHeaders().set("ETag", etag);
    if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
      ex.sendResponseHeaders(304, -1);
      return;
    }
    String encodings = ex.getRequestHeaders().getFirst("Accept-Encoding");
    if (encodings != null && encodings.contains("gzip")) {
      ByteArrayOutputStream zipped = new ByteArrayOutputStream();
      try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) { gz.write(data); }
      data = zipped.toByteArray();
      ex.getResponseHeaders().set("Content-Encoding", "gzip");
    }
    String name = file.getFileName().toString();
    send(ex, 200, name.endsWith(".css") ? "text/css; charset=utf-8" : name.endsWith(".png") ? "image/png"
        : "text/html; charset=utf-8", data);
  }

  private static void send(HttpExchange ex, int code, String type, byte[] data) throws java.io.IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, data.length);
    ex.getResponseBody().write(data);
  }
}
