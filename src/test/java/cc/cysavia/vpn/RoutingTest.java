/*
 * Tests RoutingRules: downloading and caching the signed routing list, its header and prefix
 * checks, rewriting AllowedIPs, excluding the site's ingress address, and the main screen's
 * routing switch. Lists come from list() and are broken one field at a time through Change
 * lambdas. Signed copies come from ServiceStandIn.signed, and the download time is read back from
 * the routing preferences under "checked".
 */
package cc.cysavia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import host.ServiceStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
  interface Change { void apply(JSONObject list) throws Exception; }

  final Context context = RuntimeEnvironment.getApplication();
  final SharedPreferences preferences = context.getSharedPreferences("routing", Context.MODE_PRIVATE);

  @Before public void server() throws Exception { Harness.server(); }

  static JSONObject list(long version) throws Exception {
    return new JSONObject().put("schema", 1).put("version", version).put("purpose", "cc.cysavia.routing.ru-direct").put("ipv6", "tunnel")
      .put("source", "example-maintainer/amnezia-vpn-russia-split-tunneling").put("sourceCommit", "0".repeat(40))
      .put("directIPv4", new JSONArray().put("87.250.224.0/19")).put("tunnelIPv4", new JSONArray().put("0.0.0.0/1").put("128.0.0.0/1"));
  }

  @Test public void loadDownloadsVerifiesAndCachesAtMostDailyAndRefusesRollback() throws Exception {
    // Without the flag, load gives version 1 rather than the served 2. With it, version 2 is
    // fetched and "checked" is stamped.
    assertEquals(1, RoutingRules.load(context, false).version);
    assertEquals(2, RoutingRules.load(context, true).version);
    assertTrue(preferences.getLong("checked", 0) > 0);
    // With "checked" one hour (3,600,000 ms) back, the next load keeps version 2 and leaves the
    // stamp as it was, so no new download happens within the day.
    long checked = System.currentTimeMillis() - 3_600_000;
    preferences.edit().putLong("checked", checked).commit();
    assertEquals(2, RoutingRules.load(context, true).version);
    assertEquals(checked, preferences.getLong("checked", 0));
    // The stand-in serves version 2, older than a cached version 3.
    Files.writeString(new File(context.getFilesDir(), "routing-cache.json").toPath(), ServiceStandIn.signed(list(3)).toString());
    // Resetting "checked" to 0 makes a download due. The served version 2 is older than the cached
    // 3, so the cache wins and the refused download leaves the stamp at 0.
    preferences.edit().putLong("checked", 0).commit();
    assertEquals(3, RoutingRules.load(context, true).version);
    assertEquals(0, preferences.getLong("checked", 0));
  }

  @Test public void rulesRejectBadHeadersPrefixesAndCounts() throws Exception {
    new RoutingRules(list(1));
    Object[][] cases = {{"Routing target", (Change) l -> l.put("schema", 2)}, {"Routing target", (Change) l -> l.put("version", 0)},
      {"Routing target", (Change) l -> l.put("purpose", "other")}, {"Routing target", (Change) l -> l.put("ipv6", "direct")},
      {"Routing target", (Change) l -> l.put("source", "other/list")}, {"Routing target", (Change) l -> l.put("sourceCommit", "abc")},
      {"Routing prefix", (Change) l -> l.getJSONArray("tunnelIPv4").put("1.2.3/24")}, {"Routing prefix", (Change) l -> l.getJSONArray("tunnelIPv4").put("1.2.3.0/33")},
      {"Routing prefix", (Change) l -> l.getJSONArray("directIPv4").put("10.0.0.0/7")}, {"Routing prefix", (Change) l -> l.getJSONArray("tunnelIPv4").put("0.0.0.0/1")},
      {"Routing address", (Change) l -> l.getJSONArray("directIPv4").put("010.0.0.0/8")}, {"Routing address", (Change) l -> l.getJSONArray("directIPv4").put("256.0.0.0/8")},
      {"Routing network", (Change) l -> l.getJSONArray("directIPv4").put("10.0.0.1/8")}, {"Routing count", (Change) l -> l.put("directIPv4", new JSONArray())},
      {"Routing count", (Change) l -> { for (int i = 0; i < 2000; i++) l.getJSONArray("directIPv4").put("10." + i / 256 + "." + i % 256 + ".0/24"); }}};
    for (Object[] item : cases) {
      JSONObject changed = list(1);
      ((Change) item[1]).apply(changed);
      assertEquals(changed.toString(), item[0], assertThrows(SecurityException.class, () -> new RoutingRules(changed)).getMessage());
    }
    // A correctly signed version 2 is still refused as a rollback when it is verified against 3.
    assertEquals("Routing rollback", assertThrows(SecurityException.class,
      () -> RoutingRules.verify(ServiceStandIn.signed(list(2)).toString(), Api.connections.publicKey, 3)).getMessage());
  }

  @Test public void applyRewritesEveryAllowedIpsAndIngressIsExcluded() throws Exception {
    // Every AllowedIPs line, whatever its letter case or spacing, becomes the tunnel prefixes with
    // ::/0 added.
    String applied = new RoutingRules(list(1)).apply("[Peer]\nAllowedIPs = 0.0.0.0/0\n[Peer]\n  allowedips=10.0.0.0/8\n");
    assertEquals("[Peer]\nAllowedIPs = 0.0.0.0/1, 128.0.0.0/1, ::/0\n[Peer]\nAllowedIPs = 0.0.0.0/1, 128.0.0.0/1, ::/0\n", applied);
    String excluded = RoutingRules.excludeSiteIngress("AllowedIPs = 10.0.0.0/8, 203.0.113.0/24, ::/0\nEndpoint = a:1");
    assertEquals("AllowedIPs = 10.0.0.0/8, 203.0.113.128/25, 203.0.113.64/26, 203.0.113.32/27, 203.0.113.16/28, 203.0.113.0/29, "
      + "203.0.113.8/30, 203.0.113.12/31, 203.0.113.14/32, ::/0\nEndpoint = a:1", excluded);
  }

  @Test public void switchOnMainScreenTurnsRoutingOff() throws Exception {
    Harness.signIn("alice-session");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Waits for the account to load before clicking the switch, which starts out on.
    Harness.await(() -> ((VpnApp) activity.getApplication()).account != null);
    assertTrue(RoutingRules.enabled(context));
    Harness.click(activity.getWindow().getDecorView(), "Российские сайты напрямую");
    assertFalse(RoutingRules.enabled(context));
  }
}
