package cc.cysavia.vpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.parsing.result.ParseTypeImpl;
import android.os.Looper;
import android.util.apk.ApkSignatureVerifier;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.ServiceStandIn;
import org.robolectric.shadows.ShadowPackageManager;

/** Shared by the tests and the start command: the stand-in server, the page's cookie, waiting. */
final class Harness {
  private Harness() { }

  static void server() throws Exception {
    ServiceStandIn.start();
    System.clearProperty("stubs.update");
    CookieManager.getInstance().removeAllCookies(null);
  }

  /** The device's part, which Robolectric lacks: signatures, the archive's identity, the system installer. */
  static void device(VpnApp app) throws Exception {
    ShadowPackageManager packages = shadowOf(app.getPackageManager());
    packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature(app.updates.trust())};
    PackageInfo archive = new PackageInfo();
    archive.packageName = app.getPackageName();
    archive.versionCode = 17;
    archive.versionName = "0.1.16";
    archive.signatures = ApkSignatureVerifier.unsafeGetCertsWithoutVerification(ParseTypeImpl.forDefaultParsing(),
      "stubs/CysaviaVPN-0.1.16.apk", 1).getResult().getSignatures();
    packages.setPackageArchiveInfo(new File(app.getFilesDir(), "updates/CysaviaVPN-0.1.16.apk").getAbsolutePath(), archive);
    PackageInfo system = new PackageInfo();
    system.packageName = "com.android.packageinstaller";
    system.applicationInfo = new ApplicationInfo();
    system.applicationInfo.packageName = system.packageName;
    system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    packages.installPackage(system);
    ComponentName installer = new ComponentName(system.packageName, system.packageName + ".InstallStart");
    packages.addActivityIfNotPresent(installer);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("application/vnd.android.package-archive");
    packages.addIntentFilterForActivity(installer, filter);
    packages.setCanRequestPackageInstalls(true);
  }

  /** What the service's login page does once the user signs in. */
  static void signIn(String session) { CookieManager.getInstance().setCookie(Api.ORIGIN, "session=" + session); }

  /**
   * Runs the main looper while the app's worker threads finish; its clock moves with the wait, so
   * delayed posts such as LoginActivity's poll come due as they would on a device.
   */
  static void await(BooleanSupplier done) throws Exception {
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (done.getAsBoolean()) return;
    }
    fail("timed out");
  }

  /** Waits for what is queued on the app's worker, then runs what it posted to the main looper. */
  static void drain(VpnApp app) throws Exception { app.worker.submit(() -> { }).get(); await(() -> true); }

  /** The diagnostics store's history keys (code:stage:kind:status) of what was captured. */
  static String captured(VpnApp app) throws Exception {
    File policy = new File(app.getNoBackupFilesDir(), "diagnostics/policy.json");
    return policy.exists() ? DiagnosticStore.read(policy) : "";
  }

  static List<String> texts(View view) {
    List<String> result = new ArrayList<>();
    if (view instanceof TextView) result.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) result.addAll(texts(((ViewGroup) view).getChildAt(i)));
    return result;
  }

  static void click(View root, String label) {
    List<View> found = new ArrayList<>();
    root.findViewsWithText((ArrayList<View>) found, label, View.FIND_VIEWS_WITH_TEXT);
    if (found.isEmpty()) fail("no " + label + " in " + texts(root));
    found.get(0).performClick();
  }
}
