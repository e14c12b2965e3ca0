package cc.cysavia.vpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.ServiceStandIn;

/** Shared by the tests and the start command: the stand-in server, the page's cookie, waiting. */
final class Harness {
  private Harness() { }

  static void server() throws Exception {
    ServiceStandIn.start();
    System.clearProperty("stubs.update");
    CookieManager.getInstance().removeAllCookies(null);
  }

  /** What the service's login page does once the user signs in. */
  static void signIn(String session) { CookieManager.getInstance().setCookie(Api.ORIGIN, "session=" + session); }

  /** Runs the main looper while the app's worker threads finish. */
  static void await(BooleanSupplier done) throws Exception {
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
    }
    fail("timed out");
  }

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
