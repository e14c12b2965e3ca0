/*
 * Drives login, manage mode and account refresh under Robolectric against the local HTTPS service,
 * which Harness.server() prepares before each test. Tests pick a session with Harness.signIn, fire
 * the WebView's page-finished callback by hand, and wait on Harness.await or Harness.drain for
 * background work before asserting. The last two tests call Api and AccountAccess directly to pin
 * which HTTP statuses clear the account.
 */
package cc.cysavia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
  @Before public void server() throws Exception { Harness.server(); }

  /**
   * A null account throws NullPointerException and a missing key throws JSONException, so a failed
   * login errors here instead of giving a mismatch.
   */
  static String email(JSONObject account) throws Exception { return account.getJSONObject("user").getString("email"); }

  @Test public void loginFromMainScreenLoadsAccountAndClearsOldBundle() throws Exception {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    VpnApp app = (VpnApp) main.get().getApplication();
    Harness.drain(app);
    Harness.signIn("carol-session");
    // Carol's session starts a bundle preparation, and then all cookies are dropped, so work from
    // a signed-out session is in flight; the assertions below check that only alice's account
    // survives the login.
    Api.connections.prepareInBackground();
    CookieManager.getInstance().removeAllCookies(null);
    Harness.click(main.get().getWindow().getDecorView(), "Войти");
    Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    assertEquals(Api.ORIGIN + "/login", shadowOf(login.web).getLastLoadedUrl());
    Harness.signIn("alice-session");
    // Robolectric's WebView only records loaded URLs, so the test fires page-finished itself; this
    // is what makes the login screen check the session chosen just above.
    shadowOf(login.web).getWebViewClient().onPageFinished(login.web, Api.ORIGIN + "/login");
    Harness.await(login::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    assertEquals("alice@example.org", email(app.account));
    // Handing RESULT_OK back and draining again checks that the main screen's reload after login
    // keeps alice's account and shows her address.
    shadowOf(main.get()).receiveResult(intent, Activity.RESULT_OK, null);
    Harness.drain(app);
    assertEquals("alice@example.org", email(app.account));
    assertTrue(Harness.texts(main.get().getWindow().getDecorView()).contains("alice@example.org"));
  }

  /**
   * Back with no session says the login is unfinished, and with a partner session asks for a user
   * account; in neither case does the screen close.
   */
  @Test public void backWithoutSessionOrWithPartnerSessionExplains() throws Exception {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    Harness.click(login.back, "Вернуться");
    Harness.await(() -> login.feedback.getText().toString().startsWith("Вход ещё не завершён"));
    Harness.signIn("partner-session");
    Harness.click(login.back, "Вернуться");
    Harness.await(() -> login.feedback.getText().toString().equals("Для приложения нужен пользовательский аккаунт."));
    assertFalse(login.isFinishing());
  }

  @Test public void manageModeLoadsSubscriptionNeverChecksAndBackCloses() throws Exception {
    Harness.signIn("alice-session");
    LoginActivity manage = Robolectric.buildActivity(LoginActivity.class,
      new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("manage", true)).setup().get();
    WebView web = manage.web;
    assertEquals(Api.ORIGIN + "/subscription", shadowOf(web).getLastLoadedUrl());
    shadowOf(web).getWebViewClient().onPageFinished(web, Api.ORIGIN + "/subscription");
    // In manage mode a finished page starts no account check, and back closes the screen at once,
    // so the account stays null despite alice's session.
    assertFalse(manage.checking);
    Harness.click(manage.back, "Вернуться");
    assertTrue(manage.isFinishing());
    assertNull(manage.app.account);
  }

  @Test public void refreshClearsOn401And403AndKeepsAccountOnOtherStatuses() throws Exception {
    VpnApp app = (VpnApp) RuntimeEnvironment.getApplication();
    JSONObject kept = new JSONObject().put("user", new JSONObject().put("email", "kept@example.org"));
    String[][] cases = {{"outage-session", "Сайт временно недоступен. Повторите позже."},
      {"partner-session", "Аккаунт недоступен. Войдите пользовательским аккаунтом."}, {"none", ""}};
    // Each case restores the same cached object first. assertSame then shows that the outage
    // session, which answers 503 as the next test shows, keeps that very instance with a retry
    // message, while the partner and none sessions clear it. The session name labels a failing
    // assertion.
    for (String[] item : cases) {
      app.account = kept;
      Harness.signIn(item[0]);
      app.refresh();
      Harness.drain(app);
      assertEquals(item[0], item[1], app.error);
      assertSame(item[0], item[0].equals("outage-session") ? kept : null, app.account);
    }
  }

  @Test public void apiRefusesForeignPathsAndTurnsStatusesIntoHttpError() {
    assertEquals("Invalid API path", assertThrows(IOException.class, () -> Api.request("/routing/russia/latest.json", false, 100)).getMessage());
    Harness.signIn("outage-session");
    // A 503 reply surfaces as HttpError carrying the status, not as a body.
    assertEquals(503, assertThrows(Api.HttpError.class, () -> Api.request("/api/desktop/account", false, 100)).status);
  }

  @Test public void accountAccessRethrowsAuthOfCachedSourceAndFallsBackOtherwise() throws Exception {
    JSONObject fallback = new JSONObject();
    // A 401 or 403 from the cached source is rethrown with its status, while a 500, a null result
    // or a null source gives the fallback instance itself.
    for (int status : new int[] {401, 403}) {
      assertEquals(status, assertThrows(Api.HttpError.class, () -> AccountAccess.account(() -> { throw new Api.HttpError(status); }, () -> fallback)).status);
    }
    assertSame(fallback, AccountAccess.account(() -> { throw new Api.HttpError(500); }, () -> fallback));
    assertSame(fallback, AccountAccess.account(() -> null, () -> fallback));
    assertSame(fallback, AccountAccess.account(null, () -> fallback));
    JSONObject user = new JSONObject().put("email", "a@example.org").put("publicId", "u");
    AccountAccess.validateOnline(new JSONObject().put("user", user).put("subscriptions", new JSONArray()));
    // validateOnline needs a user with both email and publicId plus a subscriptions array; each of
    // the five cases drops or nulls one of these.
    for (JSONObject invalid : new JSONObject[] {new JSONObject().put("subscriptions", new JSONArray()),
        new JSONObject().put("user", JSONObject.NULL).put("subscriptions", new JSONArray()), new JSONObject().put("user", user),
        new JSONObject().put("user", new JSONObject().put("publicId", "u")).put("subscriptions", new JSONArray()),
        new JSONObject().put("user", new JSONObject().put("email", "a@example.org")).put("subscriptions", new JSONArray())}) {
      assertThrows(invalid.toString(), IOException.class, () -> AccountAccess.validateOnline(invalid));
    }
  }
}
