/*
 * Process-wide holder for VPN state shared with the rest of the app, with change notices sent to a
 * single listener on the main thread. The tunnel callback updates connected and state and reports
 * unexpected drops unless busy is set. onCreate sets up diagnostics, the updater and the
 * connection store. It then starts two self-rescheduling main-thread loops: bundle preparation,
 * and update plus routing checks. Account refreshes and routing loads share the single worker
 * thread, while bundle preparation runs on its own thread and is guarded by a flag.
 */
package cc.cysavia.vpn;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.backend.TunnelActionHandler;
import org.json.JSONObject;

public final class VpnApp extends Application {
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ExecutorService preparationWorker = Executors.newSingleThreadExecutor();
  /**
   * True while a preparation task is queued or running, so extra prepareConnection calls are
   * dropped instead of queued.
   */
  private final AtomicBoolean preparing = new AtomicBoolean();
  final Handler main = new Handler(Looper.getMainLooper());
  GoBackend backend;
  volatile String state = "Отключено", error = "";
  volatile JSONObject account;
  /**
   * While busy is true, a tunnel going down is neither reported as lost nor shown as disconnected.
   */
  volatile boolean connected, busy;
  volatile long lastHandshakeAt, expiresAt, connectedAt;
  Runnable listener;
  AndroidUpdater updates;
  AndroidDiagnostics diagnostics;
  volatile String deviceId;
  final Tunnel tunnel = new Tunnel() {
    @Override public String getName() { return "CysaviaVPN"; }
    @Override public Boolean isIpv4ResolutionPreferred() { return true; }
    @Override public void onStateChange(State value) {
      // Any state other than UP counts as disconnected.
      connected = value == State.UP;
      if (!connected && !busy && diagnostics != null && !diagnostics.expectedStop) {
        diagnostic(DiagnosticReport.Code.VPN_LOST, DiagnosticReport.Stage.MONITOR, null);
      }
      if (!connected && !busy) state = "Отключено";
      changed();
    }
    @Override public Boolean isMetered() { return false; }
  };

  void diagnostic(DiagnosticReport.Code code, DiagnosticReport.Stage stage, Throwable failure) {
    // Reads the field once, so the null check and the call use the same instance.
    AndroidDiagnostics current = diagnostics;
    if (current != null) current.capture(code, stage, failure);
  }

  void event(DiagnosticReport.Event event) {
    AndroidDiagnostics current = diagnostics;
    if (current != null) current.event(event);
  }

  @Override public void onCreate() {
    super.onCreate();
    // If diagnostics fail to start, the field stays null, and diagnostic and event quietly do
    // nothing.
    try { Api.diagnostics = diagnostics = new AndroidDiagnostics(this); } catch (Exception ignored) {}
    updates = new AndroidUpdater(this);
    // On failure Api.connections stays unset, which makes prepareConnection return at once and
    // sends accountForConnect to Api.account.
    try { Api.connections = new ConnectionBundleStore(this); }
    catch (Exception failure) {
      diagnostic(DiagnosticReport.Code.BUNDLE_FAILED, DiagnosticReport.Stage.BUNDLE, failure);
    }
    // Prepares the connection bundle every 15 minutes plus up to one minute of jitter.
    main.post(new Runnable() {
      @Override public void run() {
        prepareConnection();
        main.postDelayed(this, 15 * 60_000L + new Random().nextInt(60_000));
      }
    });
    main.post(new Runnable() {
      @Override public void run() {
        updates.check(false);
        // load limits network fetches to once per 24 hours by itself, so most of these runs only
        // re-read the asset and the cache.
        if (RoutingRules.enabled(VpnApp.this)) worker.execute(() -> {
          try { RoutingRules.load(VpnApp.this, true); }
          catch (Exception failure) {
            diagnostic(DiagnosticReport.Code.ROUTING_FAILED, DiagnosticReport.Stage.ROUTING, failure);
          }
        });
        // Reposts itself even when routing is turned off, so a later change to the setting is
        // picked up on the next run.
        main.postDelayed(this, AndroidUpdater.INTERVAL);
      }
    });
  }

  void prepareConnection() {
    ConnectionBundleStore store = Api.connections;
    // Only the caller that switches the flag from false to true starts a task.
    if (store == null || !preparing.compareAndSet(false, true)) return;
    preparationWorker.execute(() -> {
      try { store.prepareInBackground(); }
      // Account statuses 401, 403 and 404 are not reported.
      catch (Api.HttpError failure) {
        if (failure.status != 401 && failure.status != 403 && failure.status != 404) {
          diagnostic(DiagnosticReport.Code.BUNDLE_FAILED, DiagnosticReport.Stage.BUNDLE, failure);
        }
      } catch (Exception failure) {
        diagnostic(DiagnosticReport.Code.BUNDLE_FAILED, DiagnosticReport.Stage.BUNDLE, failure);
      } finally {
        // The flag is cleared even after a failure, so later calls can run again.
        preparing.set(false);
      }
    });
  }

  GoBackend backend() {
    // Created on the first call and reused afterwards.
    if (backend == null) backend = new GoBackend(this, new TunnelActionHandler() {
      private void reject(Collection<String> commands) {
        // Any non-empty hook command list makes the backend call fail, so configs with up or down
        // scripts cannot run them.
        if (!commands.isEmpty()) throw new SecurityException("Hooks forbidden");
      }
      @Override public void runPreUp(Collection<String> commands) { reject(commands); }
      @Override public void runPostUp(Collection<String> commands) { reject(commands); }
      @Override public void runPreDown(Collection<String> commands) { reject(commands); }
      @Override public void runPostDown(Collection<String> commands) { reject(commands); }
    });
    return backend;
  }

  void changed() { main.post(() -> { Runnable current = listener; if (current != null) current.run(); }); }
  JSONObject accountForConnect() throws Exception {
    ConnectionBundleStore store = Api.connections;
    // Any failure reading the cached account falls back to fetching it from the network.
    if (store != null) try { return store.cachedAccount(); } catch (Exception ignored) {}
    return Api.account();
  }

  void refresh() {
    prepareConnection();
    worker.execute(() -> {
      try { account = accountForConnect(); error = ""; }
      catch (Api.HttpError failure) {
        // 401 clears the account and shows no message; 403 also clears it but asks the user to
        // sign in with a user account. Other HTTP codes keep the account and show a
        // site-unavailable message. Unlike preparation, this path reports 401 and 403 to
        // diagnostics.
        if (failure.status == 401 || failure.status == 403) account = null;
        error = failure.status == 401 ? "" : failure.status == 403
          ? "Аккаунт недоступен. Войдите пользовательским аккаунтом." : "Сайт временно недоступен. Повторите позже.";
        diagnostic(DiagnosticReport.Code.ACCOUNT_FAILED, DiagnosticReport.Stage.ACCOUNT, failure);
      } catch (Exception failure) {
        error = "Нет связи с сайтом. Повторите позже.";
        diagnostic(DiagnosticReport.Code.ACCOUNT_FAILED, DiagnosticReport.Stage.ACCOUNT, failure);
      }
      // Called whether the request succeeded or failed, so the listener always sees the new
      // account or error.
      changed();
    });
  }
}
