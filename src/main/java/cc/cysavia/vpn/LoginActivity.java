/*
 * Shows the service's login page, or its subscription page when the intent has the manage extra,
 * in a WebView that keeps navigation on one host. In login mode, check asks Api.onlineAccount on
 * the worker thread whether a session exists. It runs after every page load, every 2500 ms while
 * the activity is resumed, and when the back button is pressed. On success it stores the account
 * on the app, clears Api.connections and finishes with RESULT_OK. The checking and closing flags
 * change only on the main thread, which prevents overlapping checks.
 */
package cc.cysavia.vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONObject;

public final class LoginActivity extends Activity {
    VpnApp app; Button back; TextView feedback; WebView web;
    boolean checking, returnRequested, closing;
    /**
     * Reposts itself, so it keeps running until onPause or onDestroy removes it.
     */
    final Runnable poll = new Runnable() { public void run() { check(); app.main.postDelayed(this, 2500); } };

    /**
     * Only https on Api.ORIGIN's host (vpn-service.example) with the default port and no user info
     * stays inside the WebView.
     */
    static boolean trusted(Uri uri) {
        return "https".equals(uri.getScheme()) && "vpn-service.example".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); app = (VpnApp) getApplication();
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(MainActivity.BG);
        root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom()); return insets; });
        back = new Button(this); back.setText("← Вернуться в Близкие VPN");
        // In manage mode the button only closes the screen. Otherwise it runs a check and sets
        // returnRequested so that a failure is shown to the user.
        back.setOnClickListener(view -> { if (getIntent().getBooleanExtra("manage", false)) finish(); else { returnRequested = true; feedback.setText("Проверяем вход…"); CookieManager.getInstance().flush(); check(); } }); root.addView(back);
        feedback = new TextView(this); feedback.setTextColor(MainActivity.MUTED); feedback.setTextSize(12); feedback.setPadding(16, 8, 16, 8); feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(feedback);
        web = new WebView(this); root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)); setContentView(root);

        // File and content URLs are off, mixed content is refused and third-party cookies are
        // rejected, while JavaScript and DOM storage stay on.
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true); web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false); web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.getSettings().setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Links that pass trusted load in place. Other main-frame https links the user
                // tapped open in an external app, and everything else is blocked by returning
                // true.
                if (trusted(request.getUrl())) return false;
                if (request.isForMainFrame() && request.hasGesture() && "https".equals(request.getUrl().getScheme())) {
                    // If no app can handle the link, the exception is swallowed and the link is
                    // simply not opened.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); } catch (Exception ignored) { }
                }
                return true;
            }
            @Override public void onPageFinished(WebView view, String url) { CookieManager.getInstance().flush(); check(); }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures are reported; subresource errors are ignored.
                if (request.isForMainFrame()) app.diagnostic(DiagnosticReport.Code.LOGIN_FAILED, DiagnosticReport.Stage.LOGIN, new IOException());
            }
        });
        // Every permission request from a page is denied, and downloads are dropped.
        web.setWebChromeClient(new WebChromeClient() { @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); } });
        web.setDownloadListener((url, agent, disposition, mime, length) -> { });
        web.loadUrl(Api.ORIGIN + (getIntent().getBooleanExtra("manage", false) ? "/subscription" : "/login"));
    }

    void check() {
        // Returns at once in manage mode, while a check is already running, or after the activity
        // is destroyed.
        if (checking || closing || getIntent().getBooleanExtra("manage", false)) return; checking = true;
        app.worker.execute(() -> {
            // If clearing Api.connections fails, the failure is reported and the field is set to
            // null rather than failing the login.
            try { JSONObject loaded = Api.onlineAccount(); if (Api.connections != null) try { Api.connections.clear(); } catch (Exception e) { app.diagnostic(DiagnosticReport.Code.BUNDLE_FAILED, DiagnosticReport.Stage.BUNDLE, e); Api.connections = null; }
                // Success is applied on the main thread unless the activity is closing. Every
                // failure is reported, but text appears only after a button press: one message for
                // HTTP 401, one for 403 and a generic one otherwise. Polling failures stay silent
                // on screen.
                app.main.post(() -> { if (!closing) { app.account = loaded; app.error = ""; setResult(RESULT_OK); finish(); } });
            } catch (Exception exception) { app.diagnostic(DiagnosticReport.Code.LOGIN_FAILED, DiagnosticReport.Stage.LOGIN, exception); app.main.post(() -> { if (!closing && returnRequested) { feedback.setText(exception instanceof Api.HttpError && ((Api.HttpError) exception).status == 401 ? "Вход ещё не завершён. Войдите на этой странице и повторите." : exception instanceof Api.HttpError && ((Api.HttpError) exception).status == 403 ? "Для приложения нужен пользовательский аккаунт." : "Не удалось проверить вход. Проверьте интернет и повторите."); returnRequested = false; } }); }
            finally { app.main.post(() -> checking = false); }
        });
    }

    @Override protected void onResume() { super.onResume(); app.main.post(poll); }
    @Override protected void onPause() { app.main.removeCallbacks(poll); CookieManager.getInstance().flush(); super.onPause(); }
    /**
     * Setting closing turns results already posted into no-ops once the WebView is destroyed.
     */
    @Override protected void onDestroy() { closing = true; app.main.removeCallbacks(poll); web.destroy(); super.onDestroy(); }
}
