/*
 * Checks that the app starts to a disconnected main screen whose login button opens LoginActivity
 * for a result. Also checks that ConnectionService.parseProfile accepts a profile with extra AWG
 * lines and rejects broken profiles with IOException.
 */
package cc.cysavia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  static final String KEY = "VovjPFrlJDe+lq91WY4Ve588mmy9E06vQwTAvpxWPSM=";
  /**
   * A minimal profile with one Interface and one Peer section; the same key is reused in both
   * places.
   */
  static final String PROFILE = "[Interface]\nPrivateKey = " + KEY + "\nAddress = 10.8.0.2/32\n\n[Peer]\nPublicKey = " + KEY
    + "\nAllowedIPs = 0.0.0.0/0, ::/0\n";

  @Before public void server() throws Exception { Harness.server(); }

  @Test public void appStartShowsMainScreenAndLoginButtonOpensLogin() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    VpnApp app = (VpnApp) activity.getApplication();
    assertNotNull(app.updates);
    assertNotNull(app.diagnostics);
    assertNotNull(Api.connections);
    View root = activity.getWindow().getDecorView();
    assertTrue(Harness.texts(root).contains("Отключено"));
    Harness.click(root, "Войти");
    assertEquals(LoginActivity.class.getName(),
      shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
  }

  @Test public void parseProfileAcceptsAwgProfileAndRejectsMalformedOnes() throws Exception {
    // The Jc and PostUp lines are accepted, and the single PostUp line is kept.
    assertEquals(1, ConnectionService.parseProfile(PROFILE.replace("Address", "Jc = 4\nPostUp = echo\nAddress")).getPostUp().size());
    // Each case breaks one thing. They are empty text, a key with no section, an unknown or
    // unclosed section name, a shorter private key, a peer without PublicKey, a second Interface,
    // and an Address with no value.
    for (String malformed : new String[] {
        "", "PrivateKey = " + KEY + "\n", PROFILE.replace("[Peer]", "[Tunnel]"), PROFILE.replace("[Peer]", "[Peer"),
        PROFILE.replace("PrivateKey = " + KEY, "PrivateKey = c2hvcnQ="), PROFILE.replace("PublicKey = " + KEY, "Endpoint = a:1"),
        PROFILE + "[Interface]\nPrivateKey = " + KEY + "\n", PROFILE.replace("Address = 10.8.0.2/32", "Address")}) {
      assertThrows(malformed, IOException.class, () -> ConnectionService.parseProfile(malformed));
    }
  }
}
