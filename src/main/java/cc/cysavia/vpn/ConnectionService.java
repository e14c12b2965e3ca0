/*
 * Starts and stops the AmneziaWG tunnel off the main thread, and reports each outcome by setting
 * fields on the app and calling app.changed(). connect marks the app busy, then on the worker goes
 * through candidates() in the order ConnectionCatalog.select returns. For each candidate it gets
 * the profile, rewrites it for routing, parses it, brings the tunnel up and polls handshake()
 * until a peer has handshaken or the timeout passes. The first candidate that succeeds starts
 * monitor, which reposts itself on the main looper while that same connection lasts. disconnect
 * brings the tunnel down on the worker, and the connectedAt it clears ends the monitor chain.
 */
package cc.cysavia.vpn;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.amnezia.awg.backend.Statistics;
import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.config.Config;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brings the AmneziaWG tunnel up and down on the app's single worker thread. Every change ends
 * with app.changed().
 */
final class ConnectionService {
  /** Bounded wait for the first handshake once the tunnel is up. */
  static final long HANDSHAKE_TIMEOUT_MS = 15_000;
  /**
   * Time between monitor ticks; the first tick also comes one interval after connecting.
   */
  static final long MONITOR_INTERVAL_MS = 30_000;

  private ConnectionService() { }

  /**
   * The text is encoded as UTF-8 bytes because Config.parse reads a stream, not a string.
   */
  static Config parseProfile(String profile) throws Exception {
    return Config.parse(new ByteArrayInputStream(profile.getBytes(StandardCharsets.UTF_8)));
  }

  static void connect(VpnApp app) {
    // busy is set on the calling thread before any work starts, so a second call made while a
    // start is still running returns here.
    if (app.busy || app.connected) return;
    AndroidDiagnostics diagnostics = app.diagnostics;
    // Cleared so that a later drop of the tunnel counts as unexpected and is reported as VPN_LOST,
    // as the monitor test checks; disconnect sets it back to true.
    if (diagnostics != null) diagnostics.expectedStop = false;
    app.busy = true;
    app.state = "Подключение…";
    app.error = "";
    app.event(DiagnosticReport.Event.CONNECT_REQUEST);
    // Called before the worker runs so the screen shows the busy state, with the toggle disabled,
    // at once.
    app.changed();
    app.worker.execute(() -> {
      // stage always names the last step begun, and the failure report carries it; it starts at
      // CATALOG, so a failure in candidates() or select is reported there.
      DiagnosticReport.Stage stage = DiagnosticReport.Stage.CATALOG;
      // Holds only the most recent exception, so when several candidates fail, the report shows
      // the last one.
      Exception failure = null;
      try {
        // Candidates are tried in the selected order until one comes up.
        for (ConnectionCatalog.Candidate candidate : ConnectionCatalog.select(candidates(app),
            Set.of("awg"), null, new Random())) {
          try {
            stage = DiagnosticReport.Stage.PROFILE;
            // Bundled candidates carry their profile inline; catalog candidates fetch it from
            // profilePath, with 65_536 as the limit passed to the request.
            String profile = candidate.profile != null ? candidate.profile
              : Api.request(candidate.profilePath, true, 65_536);
            app.event(DiagnosticReport.Event.PROFILE_LOADED);
            stage = DiagnosticReport.Stage.ROUTING;
            // Routing rules are applied only when enabled, but excludeSiteIngress runs on every
            // profile.
            if (RoutingRules.enabled(app)) profile = RoutingRules.load(app, false).apply(profile);
            profile = RoutingRules.excludeSiteIngress(profile);
            // Switched back so that a parse failure is reported under PROFILE rather than ROUTING.
            stage = DiagnosticReport.Stage.PROFILE;
            Config config = parseProfile(profile);
            stage = DiagnosticReport.Stage.ENGINE;
            app.backend().setState(app.tunnel, Tunnel.State.UP, config);
            app.event(DiagnosticReport.Event.TUNNEL_UP);
            stage = DiagnosticReport.Stage.HANDSHAKE;
            long handshake = 0;
            // The poll runs before the deadline check, so handshake() is read at least once; at
            // 250 ms per sleep, a 15 s wait is about 60 polls.
            for (long deadline = System.currentTimeMillis() + HANDSHAKE_TIMEOUT_MS;
                (handshake = handshake(app)) == 0 && System.currentTimeMillis() < deadline; ) {
              Thread.sleep(250);
            }
            if (handshake == 0) {
              // The tunnel is taken down before throwing, so the next candidate starts from a down
              // tunnel.
              app.backend().setState(app.tunnel, Tunnel.State.DOWN, null);
              throw new IOException("No handshake");
            }
            app.event(DiagnosticReport.Event.HANDSHAKE_OK);
            app.lastHandshakeAt = handshake;
            app.connectedAt = System.currentTimeMillis();
            // A subscription without expiresAt yields 0, which monitor treats as no expiry.
            app.expiresAt = candidate.subscription.optLong("expiresAt", 0);
            app.state = "Подключено";
            app.busy = false;
            // The monitor is keyed to this connectedAt, so its ticks stop once a later connect or
            // disconnect changes that value.
            monitor(app, app.connectedAt);
            app.changed();
            // Returning skips the failure report below, which runs only when no candidate came up.
            return;
          } catch (Exception candidateFailure) {
            failure = candidateFailure;
          }
        }
      } catch (Exception catalogFailure) {
        failure = catalogFailure;
      }
      // With an empty candidate list there is no exception, so a generic IOException is reported,
      // with the stage still at CATALOG.
      app.diagnostic(DiagnosticReport.Code.VPN_START_FAILED, stage,
        failure != null ? failure : new IOException("No connection available"));
      app.error = "Не удалось подключиться. Повторите позже.";
      app.state = "Отключено";
      app.busy = false;
      app.changed();
    });
  }

  /**
   * The offline bundle's resources when it holds any, else the online catalog of each active
   * subscription of the account.
   */
  static List<ConnectionCatalog.Candidate> candidates(VpnApp app) throws Exception {
    ConnectionBundleStore store = Api.connections;
    // Any error reading the bundle, and an empty bundle, both fall through to the online catalog.
    if (store != null) try {
      List<ConnectionCatalog.Candidate> bundled = store.resources();
      if (!bundled.isEmpty()) return bundled;
    } catch (Exception ignored) {
      // No usable bundle: the catalog below.
    }
    List<ConnectionCatalog.Candidate> result = new ArrayList<>();
    JSONObject account = app.account;
    // With no account the list is empty and connect reports a start failure; an account without
    // subscriptions makes getJSONArray throw.
    JSONArray subscriptions = account == null ? new JSONArray() : account.getJSONArray("subscriptions");
    for (int index = 0; index < subscriptions.length(); index++) {
      JSONObject subscription = subscriptions.getJSONObject(index);
      // Subscriptions whose status is not exactly "active" are skipped.
      if (!"active".equals(subscription.optString("status"))) continue;
      // A failing subscription is reported and skipped, so the others still add their candidates.
      try { result.addAll(ConnectionCatalog.load(subscription)); }
      catch (Exception failure) {
        app.diagnostic(DiagnosticReport.Code.CATALOG_FAILED, DiagnosticReport.Stage.CATALOG, failure);
      }
    }
    // Logged only on the online path; a non-empty bundle returns earlier without this event.
    app.event(DiagnosticReport.Event.CATALOG_READY);
    return result;
  }

  /** The latest handshake of any peer, 0 when there has been none. */
  static long handshake(VpnApp app) {
    Statistics statistics = app.backend().getStatistics(app.tunnel);
    long latest = 0;
    // Takes the maximum over all peers; with no peers the result stays 0.
    for (String peer : statistics.peers()) {
      latest = Math.max(latest, statistics.peer(peer).latestHandshakeEpochMillis());
    }
    return latest;
  }

  /**
   * Runs while the connection made at `since` lasts: keeps lastHandshakeAt fresh and disconnects
   * once the subscription's expiresAt has passed.
   */
  static void monitor(VpnApp app, long since) {
    app.main.postDelayed(new Runnable() {
      @Override public void run() {
        // A tick left over from an earlier connection, or arriving after disconnect, returns
        // without reposting, which ends that chain.
        if (!app.connected || app.connectedAt != since) return;
        if (app.expiresAt > 0 && System.currentTimeMillis() >= app.expiresAt) {
          disconnect(app);
          return;
        }
        // Statistics are read on the worker, not on the main thread.
        app.worker.execute(() -> {
          try {
            long latest = handshake(app);
            // A 0 reading keeps the previous handshake time instead of clearing it.
            if (latest > 0) app.lastHandshakeAt = latest;
          } catch (Exception failure) {
            app.diagnostic(DiagnosticReport.Code.VPN_MONITOR_FAILED, DiagnosticReport.Stage.MONITOR, failure);
          }
          app.changed();
        });
        // Reposts without waiting for the worker task, so ticks stay one interval apart on the
        // main looper.
        app.main.postDelayed(this, MONITOR_INTERVAL_MS);
      }
    }, MONITOR_INTERVAL_MS);
  }

  static void disconnect(VpnApp app) {
    app.event(DiagnosticReport.Event.DISCONNECT_REQUEST);
    AndroidDiagnostics diagnostics = app.diagnostics;
    // Set before the tunnel goes down so that the drop is not reported as VPN_LOST, as
    // connectAndDisconnectFromMainScreen checks.
    if (diagnostics != null) diagnostics.expectedStop = true;
    app.worker.execute(() -> {
      try {
        app.backend().setState(app.tunnel, Tunnel.State.DOWN, null);
        app.event(DiagnosticReport.Event.TUNNEL_DOWN);
        app.state = "Отключено";
        // Clearing connectedAt makes the next monitor tick see a different value and stop.
        app.connectedAt = 0;
        app.expiresAt = 0;
      } catch (Exception failure) {
        app.diagnostic(DiagnosticReport.Code.VPN_STOP_FAILED, DiagnosticReport.Stage.DISCONNECT, failure);
        // On failure, state and connectedAt are left unchanged; only the error text is set.
        app.error = "Не удалось отключить VPN. Повторите.";
      }
      app.changed();
    });
  }
}
