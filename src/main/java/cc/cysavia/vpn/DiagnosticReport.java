/*
 * Classifies failures and packages them into diagnostic report JSON. kind and httpStatus reduce a
 * throwable to a category and a status code. expected marks auth rejections for the listed codes,
 * along with cancellations. frames keeps a short list of this package's stack positions, and
 * envelope combines all of these with caller context and events under a random id.
 */
package cc.cysavia.vpn;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;

import org.amnezia.awg.backend.BackendException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DiagnosticReport {
  enum Code {
    APP_CRASH, ACCOUNT_FAILED, BUNDLE_FAILED, CATALOG_FAILED, ROUTING_FAILED,
    VPN_START_FAILED, VPN_STOP_FAILED, VPN_LOST, VPN_MONITOR_FAILED, UPDATE_FAILED,
    UPDATE_INSTALL_FAILED, LOGIN_FAILED
  }
  enum Stage {
    APP, ACCOUNT, BUNDLE, CATALOG, ROUTING, PROFILE, ENGINE, HANDSHAKE,
    DISCONNECT, MONITOR, UPDATE_CHECK, UPDATE_DOWNLOAD, UPDATE_INSTALL, LOGIN
  }
  enum Event {
    APP_START, CONNECT_REQUEST, CATALOG_READY, PROFILE_LOADED, TUNNEL_UP,
    HANDSHAKE_OK, DISCONNECT_REQUEST, TUNNEL_DOWN, UPDATE_CHECK, UPDATE_DOWNLOADED,
    UPDATE_INSTALL
  }

  /**
   * Allowlist of the top-level class names that frames will record.
   */
  static final Set<String> CLASSES = Set.of("VpnApp", "Api", "ConnectionService",
    "ConnectionBundleStore", "ConnectionCatalog", "RoutingRules", "AndroidUpdater",
    "UpdateManifest", "MainActivity", "LoginActivity");

  static String kind(Throwable error) {
    // Walks at most four levels of causes, and at each level the first matching test wins, so a
    // SocketTimeoutException, though an IOException, reports TIMEOUT rather than IO.
    for (int depth = 0; error != null && depth < 4; depth++, error = error.getCause()) {
      if (error instanceof Api.HttpError) return "HTTP";
      if (error instanceof SocketTimeoutException) return "TIMEOUT";
      if (error instanceof UnknownHostException) return "DNS";
      if (error instanceof SSLException) return "TLS";
      if (error instanceof SecurityException || error instanceof GeneralSecurityException)
        return "SECURITY";
      if (error instanceof JSONException) return "JSON";
      if (error instanceof IOException) return "IO";
      if (error instanceof BackendException) return "VPN_ENGINE";
    }
    return "OTHER";
  }

  static int httpStatus(Throwable error) {
    return error instanceof Api.HttpError ? ((Api.HttpError) error).status : 0;
  }

  /**
   * True for 401 or 403 on the account, bundle, login, start and catalog codes, or for any
   * cancellation or interrupt.
   */
  static boolean expected(Code code, Throwable error) {
    int status = httpStatus(error);
    return (Set.of(Code.ACCOUNT_FAILED, Code.BUNDLE_FAILED, Code.LOGIN_FAILED,
      Code.VPN_START_FAILED, Code.CATALOG_FAILED).contains(code)
      && (status == 401 || status == 403))
      || error instanceof CancellationException
      || error instanceof InterruptedException;
  }

  static JSONArray frames(Throwable error) throws Exception {
    JSONArray result = new JSONArray();
    Set<String> seen = new HashSet<>();
    for (int depth = 0; error != null && depth < 4; depth++, error = error.getCause()) {
      for (StackTraceElement frame : error.getStackTrace()) {
        String className = frame.getClassName();
        if (!className.startsWith("cc.cysavia.vpn.")) continue;
        // Nested class names fold into their outer class, so ConnectionCatalog$Candidate becomes
        // ConnectionCatalog; line numbers are clamped to -1 through 1000000.
        String owner = className.substring("cc.cysavia.vpn.".length()).split("\\$")[0];
        int line = Math.max(-1, Math.min(1_000_000, frame.getLineNumber()));
        // Each owner and line pair is kept once, and output stops at 12 frames.
        if (CLASSES.contains(owner) && seen.add(owner + ":" + line)) {
          result.put(new JSONObject().put("owner", owner).put("line", line));
        }
        if (result.length() == 12) return result;
      }
    }
    return result;
  }

  /**
   * Wraps the classified error, context and events in a schema 2 report with a fresh random UUID
   * and the given creation time.
   */
  static JSONObject envelope(Code code, Stage stage, Throwable error, JSONObject context,
      JSONArray events, long now) throws Exception {
    JSONObject value = new JSONObject().put("code", code.name()).put("stage", stage.name())
      .put("kind", kind(error)).put("httpStatus", httpStatus(error)).put("frames", frames(error));
    return new JSONObject().put("id", UUID.randomUUID().toString()).put("createdAt", now)
      .put("report", new JSONObject().put("schema", 2).put("platform", "android")
        .put("context", context).put("error", value).put("events", events));
  }
}
