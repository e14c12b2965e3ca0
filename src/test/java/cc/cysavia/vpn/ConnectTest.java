package cc.cysavia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.Set;

import host.ServiceStandIn;
import org.amnezia.awg.backend.Tunnel;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
  /**
   * Subscription ids in the form the checks accept: ALICE is the one the alice session's bundle
   * carries, CAROL is used as a second, foreign id.
   */
  static final String ALICE = "d1X3paDl1JPjk6sgY7RYLvlqw58okfUq-O5q0u7obN0", CAROL = "lR8sdG0Sapxngi6SR7c0Ufet81EHvCkvBn02xXl-qhE";
  static final long DAY = 86_400_000L;

  /**
   * Mutates a payload copy in place; it may throw because JSONObject accessors do.
   */
  interface Change { void apply(JSONObject payload) throws Exception; }

  @Before public void server() throws Exception { Harness.server(); }

  /**
   * Clears the stored bundle so each test starts by preparing one for the given session.
   */
  static VpnApp prepared(String session) throws Exception {
    Harness.signIn(session);
    Api.connections.clear();
    Api.connections.prepareInBackground();
    return (VpnApp) RuntimeEnvironment.getApplication();
  }

  /**
   * Waits until busy clears, which happens both on success and on failure.
   */
  static void connect(VpnApp app) throws Exception {
    ConnectionService.connect(app);
    Harness.await(() -> !app.busy);
  }

  /**
   * Moves the main looper's clock by one interval, so one pending monitor tick runs.
   */
  static void monitorTick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConnectionService.MONITOR_INTERVAL_MS)); }

  @Test public void connectAndDisconnectFromMainScreen() throws Exception {
    Harness.signIn("alice-session");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    VpnApp app = (VpnApp) activity.getApplication();
    View root = activity.getWindow().getDecorView();
    Harness.await(() -> app.account != null);
    Harness.click(root, "Подключить");
    // The system's VPN consent dialog answers OK.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    Harness.await(() -> app.connected && !app.busy);
    assertEquals("Подключено", app.state);
    assertTrue(app.lastHandshakeAt > 0);
    // The expiry comes from the bundled resource's subscription, since a non-empty bundle takes
    // precedence over the online catalog.
    assertEquals(Api.connections.resources().get(0).subscription.getLong("expiresAt"), app.expiresAt);
    Harness.click(root, "Отключить");
    Harness.await(() -> !app.connected && "Отключено".equals(app.state));
    // No VPN_LOST, because disconnect marked the stop as expected.
    assertFalse(Harness.captured(app).contains("VPN_LOST"));
  }

  @Test public void hookedProfileIsRefusedForTheNextCandidateAndWithNoneLeftStartFails() throws Exception {
    VpnApp app = prepared("carol-session");
    connect(app);
    assertTrue(app.connected);
    // The peer from carol's profile is present in the engine's statistics.
    assertTrue(app.backend().getStatistics(app.tunnel).peers().contains("8vSlt+yfh2c4Jb7ZJOsFY5qHuqQYPKCO+f03lW9xH3s="));
    ConnectionService.disconnect(app);
    Harness.await(() -> !app.connected);
    // prepared returns the same application, so app now sees dave's bundle; the connect must fail
    // for every candidate.
    prepared("dave-session");
    connect(app);
    assertFalse(app.connected);
    assertEquals("Отключено", app.state);
    assertEquals("Не удалось подключиться. Повторите позже.", app.error);
    // The last candidate failed in the ENGINE stage with a SecurityException, which the history
    // key records.
    assertTrue(Harness.captured(app).contains("VPN_START_FAILED:ENGINE:SECURITY"));
  }

  @Test public void monitorKeepsHandshakeDisconnectsAtExpiryAndEngineDropIsReported() throws Exception {
    VpnApp app = prepared("alice-session");
    connect(app);
    // Set to 1 so that only a monitor tick reading a real handshake can raise it.
    app.lastHandshakeAt = 1;
    monitorTick();
    Harness.await(() -> app.lastHandshakeAt > 1);
    // An expiry in the past makes the next tick call disconnect.
    app.expiresAt = System.currentTimeMillis() - 1;
    monitorTick();
    Harness.await(() -> !app.connected && "Отключено".equals(app.state));
    assertFalse(Harness.captured(app).contains("VPN_LOST"));
    connect(app);
    // After a fresh connect expectedStop is false, so an engine drop is reported under MONITOR.
    app.tunnel.onStateChange(Tunnel.State.DOWN);
    assertTrue(Harness.captured(app).contains("VPN_LOST:MONITOR"));
  }

  @Test public void preparedBundleIsEncryptedAndLoadedByANewStore() throws Exception {
    VpnApp app = prepared("alice-session");
    byte[] stored = Files.readAllBytes(new File(app.getNoBackupFilesDir(), "connections.enc").toPath());
    // Read as ISO_8859_1 so that every byte maps to a character; the email must not appear in the
    // stored bytes.
    assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("alice@example.org"));
    // A fresh store reading the same file must recover the same issuedAt.
    assertEquals(Api.connections.cached.getLong("issuedAt"), new ConnectionBundleStore(app).load().getLong("issuedAt"));
  }

  @Test public void accountClearsOn401AndFallsBackToTheStoredBundleOnOtherFailures() throws Exception {
    VpnApp app = prepared("alice-session");
    ConnectionBundleStore store = Api.connections;
    Harness.signIn("outage-session");
    // The outage session still yields alice's account, from the stored bundle.
    assertEquals("alice@example.org", store.account(true).getJSONObject("user").getString("email"));
    CookieManager.getInstance().removeAllCookies(null);
    // Without the session cookie the service answers 401, which clears the cached bundle and
    // deletes its file.
    assertEquals(401, assertThrows(Api.HttpError.class, () -> store.account(true)).status);
    assertNull(store.cached);
    assertFalse(new File(app.getNoBackupFilesDir(), "connections.enc").exists());
  }

  static JSONObject payload() throws Exception {
    Harness.signIn("alice-session");
    String body = Api.request("/api/desktop/connection-bundle", false, 2_000_000);
    // The bundle body carries its payload as Base64-encoded JSON; this returns the decoded
    // payload.
    return new JSONObject(new String(Base64.getDecoder().decode(new JSONObject(body).getString("payload")), StandardCharsets.UTF_8));
  }

  @Test public void verifyRejectsSizeSignaturePolicyUserSubscriptionsAndResources() throws Exception {
    JSONObject base = payload();
    long now = System.currentTimeMillis(), issued = base.getLong("issuedAt");
    assertEquals("Bundle limit", assertThrows(SecurityException.class,
      () -> ConnectionBundleStore.verify("{\"payload\":\"" + "A".repeat(1_500_001) + "\"}", Api.connections.publicKey, now, 0)).getMessage());
    // The signature of a different payload is attached, so it is valid in form but does not match
    // this payload.
    JSONObject forged = ServiceStandIn.signed(base).put("signature", ServiceStandIn.signed(new JSONObject()).getString("signature"));
    assertEquals("Bundle signature", assertThrows(SecurityException.class,
      () -> ConnectionBundleStore.verify(forged.toString(), Api.connections.publicKey, now, 0)).getMessage());
    assertEquals("Bundle policy", assertThrows(SecurityException.class,
      () -> ConnectionBundleStore.verify(ServiceStandIn.signed(base).toString(), Api.connections.publicKey, now, issued + 1)).getMessage());
    // Each case re-signs a changed copy, so only the changed field can cause the rejection; for
    // example, validUntil eight days after issue, or an issuedAt two minutes ahead.
    Object[][] cases = {
      {"Bundle policy", (Change) p -> p.put("schema", 2)}, {"Bundle policy", (Change) p -> p.put("purpose", "other")},
      {"Bundle policy", (Change) p -> p.put("issuedAt", now + 120_000)}, {"Bundle policy", (Change) p -> p.put("validUntil", now - 1)},
      {"Bundle policy", (Change) p -> p.put("validUntil", issued + 8 * DAY)}, {"Bundle policy", (Change) p -> p.put("refreshAfter", issued - 1)},
      {"Bundle user", (Change) p -> p.getJSONObject("account").getJSONObject("user").put("suspended", true)},
      {"Bundle user", (Change) p -> p.getJSONObject("account").getJSONObject("user").put("publicId", "")},
      {"Subscription", (Change) p -> subscription(p).put("id", "short")}, {"Subscription", (Change) p -> subscription(p).put("status", "expired")},
      {"Subscription", (Change) p -> p.getJSONObject("account").getJSONArray("subscriptions").put(subscription(p))},
      {"Bundle count", (Change) p -> { for (int i = 0; i < 33; i++) p.getJSONObject("account").getJSONArray("subscriptions").put(subscription(p)); }},
      {"Resource", (Change) p -> resource(p).put("subscriptionId", CAROL)}, {"Resource", (Change) p -> resource(p).put("protocol", "ipsec")},
      {"Resource", (Change) p -> resource(p).put("country", "de")}, {"Resource", (Change) p -> resource(p).put("weight", 0)},
      {"Resource", (Change) p -> p.getJSONArray("resources").put(resource(p))},
      {"Invalid PrivateKey", (Change) p -> resource(p).put("profile", "[Interface]\nPrivateKey = x\n")}};
    for (Object[] item : cases) {
      // A fresh copy per case, so changes never accumulate across cases.
      JSONObject changed = new JSONObject(base.toString());
      ((Change) item[1]).apply(changed);
      Exception failure = assertThrows(Exception.class, () -> ConnectionBundleStore.verify(ServiceStandIn.signed(changed).toString(), Api.connections.publicKey, now, 0));
      // The changed payload is the assertion message, so a failure shows which case broke.
      assertEquals(changed.toString(), item[0], failure.getMessage());
    }
  }

  static JSONObject subscription(JSONObject payload) throws Exception { return payload.getJSONObject("account").getJSONArray("subscriptions").getJSONObject(0); }
  static JSONObject resource(JSONObject payload) throws Exception { return payload.getJSONArray("resources").getJSONObject(0); }

  /**
   * A lapsed subscription under CAROL and a resource pointing to it are added to a valid payload.
   */
  @Test public void resourcesCapExpiryAtValidUntilAndSkipLapsedSubscriptions() throws Exception {
    JSONObject payload = payload();
    JSONObject lapsed = new JSONObject(subscription(payload).toString()).put("id", CAROL).put("expiresAt", System.currentTimeMillis() - 1);
    payload.getJSONObject("account").getJSONArray("subscriptions").put(lapsed);
    payload.getJSONArray("resources").put(new JSONObject(resource(payload).toString()).put("subscriptionId", CAROL));
    String body = ServiceStandIn.signed(payload).toString();
    Api.connections.save(body, ConnectionBundleStore.verify(body, Api.connections.publicKey, System.currentTimeMillis(), 0));
    List<ConnectionCatalog.Candidate> candidates = Api.connections.resources();
    // The CAROL resource is dropped, so every candidate returned belongs to ALICE.
    assertEquals(2, candidates.size());
    for (ConnectionCatalog.Candidate candidate : candidates) {
      assertEquals(ALICE, candidate.subscription.getString("id"));
      // Each candidate's expiresAt equals the bundle's validUntil.
      assertEquals(payload.getLong("validUntil"), candidate.subscription.getLong("expiresAt"));
    }
  }

  static JSONObject entry(String id, String country, int priority, int weight) throws Exception {
    // profilePath sits under ALICE's device path, which parse checks against the claims' id.
    return new JSONObject().put("id", id).put("protocol", "awg").put("country", country).put("priority", priority)
      .put("weight", weight).put("profilePath", "/api/devices/" + ALICE + "/connections/" + id + "/profile");
  }

  @Test public void catalogParseRejectsBadCatalogsAndEntries() throws Exception {
    long now = System.currentTimeMillis();
    JSONObject claims = new JSONObject().put("id", ALICE);
    JSONObject catalog = new JSONObject().put("schema", 1).put("subscriptionId", ALICE).put("issuedAt", now)
      .put("expiresAt", now + 60_000).put("resources", new JSONArray().put(entry("de-1", "DE", 10, 100)));
    // The unchanged catalog parses to its single entry, so each later rejection comes from that
    // case's change.
    assertEquals(1, ConnectionCatalog.parse(catalog, claims, now).size());
    // Among the cases: issuedAt 61 s ahead, expiry equal to now or more than five minutes out, 33
    // resources, a duplicate entry, lowercase country, priority 1001 or 1.5, weight 0, and paths
    // with another id, a query or "..".
    Change[] changes = {p -> p.put("schema", 2), p -> p.put("subscriptionId", CAROL), p -> p.put("issuedAt", now + 61_000).put("expiresAt", now + 120_000),
      p -> p.put("expiresAt", now), p -> p.put("expiresAt", now + 5 * 60_000 + 1), p -> { for (int i = 0; i < 32; i++) p.getJSONArray("resources").put(entry("r" + i, "DE", 1, 1)); },
      p -> resource(p).put("id", "a b"), p -> p.getJSONArray("resources").put(resource(p)), p -> resource(p).put("country", "de"),
      p -> resource(p).put("priority", 1001), p -> resource(p).put("weight", 0), p -> resource(p).put("priority", 1.5),
      p -> resource(p).put("profilePath", "/api/devices/" + CAROL + "/profile"), p -> resource(p).put("profilePath", resource(p).getString("profilePath") + "?x"),
      p -> resource(p).put("profilePath", "/api/devices/" + ALICE + "/../admin")};
    for (Change change : changes) {
      JSONObject changed = new JSONObject(catalog.toString());
      change.apply(changed);
      assertThrows(changed.toString(), IOException.class, () -> ConnectionCatalog.parse(changed, claims, now));
    }
  }

  @Test public void catalogFallsBackToTheLegacyProfileOn404AndSelectOrdersCandidates() throws Exception {
    Harness.signIn("carol-session");
    // For carol, the catalog request fails with 404 and load returns a single legacy candidate.
    ConnectionCatalog.Candidate legacy = ConnectionCatalog.load(new JSONObject().put("id", CAROL)).get(0);
    assertEquals("awg-legacy", legacy.id);
    assertTrue(Api.request(legacy.profilePath, true, 65_536).startsWith("[Interface]"));
    List<ConnectionCatalog.Candidate> values = new ArrayList<>();
    JSONObject claims = new JSONObject().put("id", ALICE);
    for (JSONObject entry : new JSONObject[] {entry("light", "DE", 10, 1), entry("heavy", "DE", 10, 1000),
        entry("preferred", "LT", 50, 1), entry("first", "LT", 5, 1).put("protocol", "wg")}) values.add(new ConnectionCatalog.Candidate(entry, claims));
    // nextDouble is fixed at 0.5, so the weighted draw gives the same order on every run.
    Random draw = new Random() { @Override public double nextDouble() { return 0.5; } };
    List<String> order = new ArrayList<>();
    for (ConnectionCatalog.Candidate candidate : ConnectionCatalog.select(values, Set.of("awg"), null, draw, "preferred")) order.add(candidate.id);
    // "first" is left out because its protocol is wg; "preferred" leads because it is named, then
    // "heavy" comes before "light".
    assertEquals(List.of("preferred", "heavy", "light"), order);
    // With LT as the country filter, "preferred" comes first without being named.
    assertEquals("preferred", ConnectionCatalog.select(values, Set.of("awg"), "LT", draw).get(0).id);
  }
}
