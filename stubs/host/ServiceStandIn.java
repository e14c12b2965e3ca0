// Stand-in for the maker's backend (https://vpn-service.example) and report sink
// (https://reports.example), which cannot be reached here: one small HTTPS server on
// 127.0.0.1:443 serving the data in stubs/service.json. stubs/hosts points both names at this
// machine and stubs/service.p12 holds the one key: TLS, and every signature made at request time.
// The system property stubs.update=signature|hash makes the update manifest wrong on purpose.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServiceStandIn {
  static final Path DIR = Path.of("stubs");
  static final char[] PASSWORD = "stubpass".toCharArray();
  static final long DAY = 86_400_000L;
  private static KeyStore keys;

  /** Starts the server once per JVM; a port already bound means it runs here already. */
  public static synchronized void start() throws Exception {
    if (keys != null) return;
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(DIR.resolve("service.p12").toFile())) { store.load(input, PASSWORD); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
    factory.init(store, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    try {
      HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(tls));
      server.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "service-stand-in"); thread.setDaemon(true); return thread; }));
      server.createContext("/", ServiceStandIn::handle);
      server.start();
    } catch (BindException running) {
      // Started by another class loader of this JVM.
    }
    keys = store;
  }

  static void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
      byte[] body = exchange.getRequestBody().readAllBytes();
      JSONObject data = new JSONObject(Files.readString(DIR.resolve("service.json")));
      Object answer;
      if (host.equals("reports.example")) answer = path.equals("/api/desktop/diagnostics") && method.equals("POST") ? receipt(body) : 404;
      else if (!host.equals("vpn-service.example")) answer = 404;
      else if (path.equals("/routing/russia/latest.json")) answer = routing(data);
      else if (path.equals("/updates/android/stable/latest.json")) answer = manifest(data);
      else if (path.startsWith("/updates/android/stable/")) answer = apkName(data).equals(path.substring(24)) ? Files.readAllBytes(DIR.resolve(apkName(data))) : 404;
      else {
        Object account = account(data, exchange.getRequestHeaders().getFirst("Cookie"));
        if (!(account instanceof JSONObject)) answer = account;
        else if (path.equals("/api/desktop/account") && method.equals("GET")) answer = account;
        else if (path.equals("/api/desktop/connection-bundle") && method.equals("GET")) answer = bundle(data, (JSONObject) account);
        else if (path.matches("/api/devices/[^/]+/connections") && method.equals("GET")) answer = catalog(data, (JSONObject) account, path.split("/")[3]);
        else answer = method.equals("POST") ? profile(data, (JSONObject) account, path) : 404;
      }
      byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer instanceof Integer ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", answer instanceof JSONObject ? "application/json" : "application/octet-stream");
      exchange.sendResponseHeaders(answer instanceof Integer ? (Integer) answer : 200, bytes.length == 0 ? -1 : bytes.length);
      if (bytes.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    } catch (Exception failure) {
      failure.printStackTrace();
    }
  }

  /** The session cookie's account with expiresAt set from now, the session's status, or 401. */
  static Object account(JSONObject data, String cookie) throws Exception {
    String session = null;
    for (String part : String.valueOf(cookie).split(";")) if (part.trim().startsWith("session=")) session = part.trim().substring(8);
    JSONObject entry = session == null ? null : data.getJSONObject("sessions").optJSONObject(session);
    if (entry == null) return 401;
    if (entry.has("status")) return entry.getInt("status");
    JSONObject account = new JSONObject(data.getJSONObject("accounts").getJSONObject(entry.getString("account")).toString());
    JSONArray subscriptions = account.getJSONArray("subscriptions");
    for (int index = 0; index < subscriptions.length(); index++) {
      JSONObject subscription = subscriptions.getJSONObject(index);
      subscription.put("expiresAt", System.currentTimeMillis() + subscription.getLong("expiresInDays") * DAY);
    }
    return account;
  }

  /** The account's resources, each with its profilePath; inline profiles only when asked. */
  static JSONArray resources(JSONObject data, JSONObject account, String only, boolean inline) throws Exception {
    JSONArray result = new JSONArray(), all = data.getJSONArray("resources"), subscriptions = account.getJSONArray("subscriptions");
    for (int index = 0; index < all.length(); index++) {
      JSONObject resource = new JSONObject(all.getJSONObject(index).toString());
      String subscription = resource.getString("subscriptionId");
      boolean owned = false;
      for (int at = 0; at < subscriptions.length(); at++) owned |= subscriptions.getJSONObject(at).getString("id").equals(subscription);
      if (!owned || only != null && !only.equals(subscription)) continue;
      resource.put("profilePath", resource.optString("path", "/api/devices/" + subscription + "/connections/" + resource.getString("id") + "/profile"));
      resource.remove("path");
      if (!inline) resource.remove("profile");
      result.put(resource);
    }
    return result;
  }

  static Object bundle(JSONObject data, JSONObject account) throws Exception {
    long now = System.currentTimeMillis();
    return signed(new JSONObject().put("schema", 1).put("purpose", "cc.cysavia.connections").put("issuedAt", now)
      .put("validUntil", now + 3 * DAY).put("refreshAfter", now + DAY / 2).put("account", account)
      .put("resources", resources(data, account, null, true)));
  }

  static Object catalog(JSONObject data, JSONObject account, String subscription) throws Exception {
    JSONArray subscriptions = account.getJSONArray("subscriptions");
    for (int index = 0; index < subscriptions.length(); index++) {
      JSONObject claims = subscriptions.getJSONObject(index);
      if (!claims.getString("id").equals(subscription) || !claims.optBoolean("catalog", true)) continue;
      long now = System.currentTimeMillis();
      return new JSONObject().put("schema", 1).put("subscriptionId", subscription).put("issuedAt", now)
        .put("expiresAt", now + 5 * 60_000).put("resources", resources(data, account, subscription, false));
    }
    return 404;
  }

  static Object profile(JSONObject data, JSONObject account, String path) throws Exception {
    JSONArray resources = resources(data, account, null, true);
    for (int index = 0; index < resources.length(); index++) {
      JSONObject resource = resources.getJSONObject(index);
      if (resource.getString("profilePath").equals(path)) return resource.getString("profile");
    }
    return 404;
  }

  static Object routing(JSONObject data) throws Exception {
    return signed(new JSONObject(data.getJSONObject("routing").toString()).put("schema", 1)
      .put("purpose", "cc.cysavia.routing.ru-direct").put("ipv6", "tunnel")
      .put("source", "example-maintainer/amnezia-vpn-russia-split-tunneling"));
  }

  static String apkName(JSONObject data) throws Exception {
    return "CysaviaVPN-" + data.getJSONObject("update").getString("versionName") + ".apk";
  }

  static Object manifest(JSONObject data) throws Exception {
    String fault = System.getProperty("stubs.update", "");
    byte[] apk = Files.readAllBytes(DIR.resolve(apkName(data)));
    byte[] hashed = fault.equals("hash") ? "another build".getBytes(StandardCharsets.UTF_8) : apk;
    JSONObject update = data.getJSONObject("update");
    JSONObject signed = signed(new JSONObject().put("schema", 1).put("appId", "cc.cysavia.vpn").put("platform", "android")
      .put("channel", "stable").put("versionCode", update.getInt("versionCode")).put("versionName", update.getString("versionName"))
      .put("file", apkName(data)).put("minSdk", update.getInt("minSdk")).put("size", apk.length)
      .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(hashed))));
    if (fault.equals("signature")) signed.put("signature", signed(new JSONObject()).getString("signature"));
    return signed;
  }

  /** {payload, signature}: SHA256withRSA over the payload's UTF-8 bytes, both base64. */
  public static JSONObject signed(JSONObject payload) throws Exception {
    byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign((PrivateKey) keys.getKey("service", PASSWORD));
    signature.update(bytes);
    return new JSONObject().put("payload", Base64.getEncoder().encodeToString(bytes))
      .put("signature", Base64.getEncoder().encodeToString(signature.sign()));
  }

  static Object receipt(byte[] body) {
    try {
      return new JSONObject().put("received", true).put("id", new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("id"));
    } catch (Exception malformed) {
      return 400;
    }
  }
}
