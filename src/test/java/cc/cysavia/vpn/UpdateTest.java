/*
 * Tests updates against the local service: checking and installing from the main screen, the
 * statuses for a bad signature, a wrong hash and no newer version, and UpdateManifest's field
 * rules. Harness.device adds the device parts Robolectric lacks, and check() forces one update
 * check. The stubs.update property makes the service sign or hash the manifest wrongly.
 */
package cc.cysavia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import host.ServiceStandIn;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  interface Change { void apply(JSONObject manifest) throws Exception; }

  final VpnApp app = (VpnApp) RuntimeEnvironment.getApplication();
  /**
   * Lets a test change the installed versionCode that the update check compares against.
   */
  final ShadowPackageManager packages = shadowOf(app.getPackageManager());

  @Before public void device() throws Exception {
    Harness.server();
    Harness.device(app);
  }

  /**
   * Waits out any check already running, such as the one at app start, so the status asserted
   * belongs to the forced check.
   */
  void check() throws Exception {
    Harness.await(() -> !app.updates.busy);
    app.updates.check(true);
    Harness.await(() -> !app.updates.busy);
  }

  @Test public void checkAndInstallFromMainScreen() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View root = activity.getWindow().getDecorView();
    Harness.await(() -> !app.updates.busy);
    Harness.click(root, "Проверить обновления");
    Harness.await(() -> !app.updates.busy && app.updates.ready != null);
    assertEquals("Версия 0.1.16 готова к установке", app.updates.status);
    // While connected, the install is refused with a status; it starts only after disconnecting.
    app.connected = true;
    Harness.click(root, "Установить обновление");
    assertEquals("Отключите VPN перед установкой обновления", app.updates.status);
    app.connected = false;
    Harness.click(root, "Установить обновление");
    Harness.await(() -> !app.updates.installing);
    // The installer receives the APK as a content URI of the app's own authority, with read
    // permission granted.
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals("cc.cysavia.vpn.updates", install.getData().getAuthority());
    assertEquals("content", install.getData().getScheme());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals("com.android.packageinstaller", install.getComponent().getPackageName());
  }

  @Test public void badSignatureWrongHashAndNoNewerVersionEndInTheirStatus() throws Exception {
    System.setProperty("stubs.update", "signature");
    // Both faults give the same user-facing status, but the captured diagnostics tell them apart:
    // the bad signature fails at the check, and the wrong hash fails at the download. The property
    // is cleared before the last check because system properties outlive a test.
    check();
    assertEquals("Не удалось проверить обновления. Повторите позже.", app.updates.status);
    System.setProperty("stubs.update", "hash");
    check();
    assertEquals("Не удалось проверить обновления. Повторите позже.", app.updates.status);
    assertTrue(Harness.captured(app).contains("UPDATE_FAILED:UPDATE_CHECK:SECURITY"));
    assertTrue(Harness.captured(app).contains("UPDATE_FAILED:UPDATE_DOWNLOAD:SECURITY"));
    System.clearProperty("stubs.update");
    // With the installed versionCode set to 17, the served manifest is not newer.
    packages.getInternalMutablePackageInfo(app.getPackageName()).versionCode = 17;
    check();
    assertEquals("Установлена актуальная версия", app.updates.status);
  }

  @Test public void manifestFieldRules() throws Exception {
    JSONObject valid = new JSONObject().put("schema", 1).put("appId", "cc.cysavia.vpn").put("platform", "android").put("channel", "stable")
      .put("versionCode", 17).put("versionName", "0.1.16").put("file", "CysaviaVPN-0.1.16.apk").put("minSdk", 26).put("size", 10).put("sha256", "a".repeat(64));
    UpdateManifest manifest = UpdateManifest.verify(ServiceStandIn.signed(valid).toString(), app.updates.trust());
    // Against versionCode 17 and minSdk 26, a first argument of 17 gives false and a second of 25
    // gives false. A third argument of 18 gives false, while 17 gives true.
    assertTrue(manifest.newerThan(16, 35, 17));
    assertFalse(manifest.newerThan(17, 35, 0));
    assertFalse(manifest.newerThan(16, 35, 18));
    assertFalse(manifest.newerThan(16, 25, 0));
    Change[] changes = {m -> m.put("schema", 2), m -> m.put("appId", "other"), m -> m.put("platform", "ios"), m -> m.put("channel", "beta"),
      m -> m.put("versionName", "1.2").put("file", "CysaviaVPN-1.2.apk"), m -> m.put("file", "other.apk"), m -> m.put("sha256", "A".repeat(64)),
      m -> m.put("size", 0), m -> m.put("size", 150_000_001), m -> m.put("minSdk", 25), m -> m.put("minSdk", 101), m -> m.put("versionCode", 0)};
    for (Change change : changes) {
      // A fresh copy for each case keeps valid intact for later cases and for the size check.
      JSONObject changed = new JSONObject(valid.toString());
      change.apply(changed);
      assertEquals(changed.toString(), "Invalid update target", assertThrows(SecurityException.class,
        () -> UpdateManifest.verify(ServiceStandIn.signed(changed).toString(), app.updates.trust())).getMessage());
    }
    // Padding of 16,384 characters fails on size, with its own message rather than the field-rule
    // one.
    assertEquals("Manifest too large", assertThrows(SecurityException.class,
      () -> UpdateManifest.verify(ServiceStandIn.signed(valid.put("pad", "x".repeat(16_384))).toString(), app.updates.trust())).getMessage());
  }
}
