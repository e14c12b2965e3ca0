/*
 * Builds the launcher screen in code from the app's current state, rebuilding every view on each
 * render. The app calls render through its listener when something changes; onDestroy removes the
 * listener only if it is still this activity's. Connecting goes through the system VPN consent:
 * connect() either skips the dialog when consent exists or starts it, and both paths end in
 * onActivityResult, which hands off to ConnectionService.connect. A completed login and every
 * resume ask the app to refresh the account.
 */
package cc.cysavia.vpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The launcher screen: connection state, account, connect/disconnect, subscription, routing and
 * updates. Re-renders whenever the app reports a change.
 */
public final class MainActivity extends Activity {
    /**
     * ARGB colours for the background and for secondary text.
     */
    static final int BG = 0xff0e1a14, MUTED = 0xff9db8a8;
    /**
     * Request codes telling onActivityResult whether a login or the VPN consent finished.
     */
    static final int LOGIN = 1, VPN = 2;
    VpnApp app; LinearLayout root;
    /**
     * Kept as one instance so onDestroy can compare by identity with app.listener.
     */
    final Runnable render = this::render;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); app = (VpnApp) getApplication();
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(BG); scroll.addView(root);
        // The system bar insets become top and bottom padding, so content is not drawn under the
        // bars.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom()); return insets; });
        // The listener is registered before the first render, so later changes re-render this
        // screen.
        setContentView(scroll); app.listener = render; render();
    }

    void render() {
        // Every view is dropped and rebuilt from app state; widgets keep nothing between renders.
        root.removeAllViews(); JSONObject account = app.account;
        // The artwork size is given in dp and converted with density; at density 2 that is 520 by
        // 428 px.
        float dp = getResources().getDisplayMetrics().density; LinearLayout.LayoutParams art = new LinearLayout.LayoutParams((int) (260 * dp), (int) (214 * dp)); art.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(new PcConnectionView(this, app.connected, app.busy), art);
        text(app.state, Color.WHITE, 22); if (!app.error.isEmpty()) text(app.error, 0xffffb4a8, 14);
        if (account == null) button("Войти", () -> startActivityForResult(new Intent(this, LoginActivity.class), LOGIN));
        else {
            JSONObject user = account.optJSONObject("user"); text(user == null ? "" : user.optString("email"), MUTED, 14);
            // Disabled while busy; connecting goes through connect() below for consent,
            // disconnecting does not.
            Button toggle = button(app.connected ? "Отключить" : "Подключить", () -> { if (app.connected) ConnectionService.disconnect(app); else connect(); }); toggle.setEnabled(!app.busy);
            button("Управление подпиской", () -> startActivity(new Intent(this, LoginActivity.class).putExtra("manage", true)));
            Switch routing = new Switch(this); routing.setText("Российские сайты напрямую"); routing.setTextColor(Color.WHITE); routing.setPadding(16, 8, 16, 8); routing.setChecked(RoutingRules.enabled(this));
            // Toggling only stores the choice; it neither re-renders nor changes a running tunnel.
            routing.setOnCheckedChangeListener((view, checked) -> getSharedPreferences("routing", MODE_PRIVATE).edit().putBoolean("ru", checked).apply()); root.addView(routing);
        }
        text(app.updates.status, MUTED, 12); button("Проверить обновления", () -> app.updates.check(true));
        // Installing unknown apps needs the user's permission first.
        if (app.updates.ready != null) button("Установить обновление", () -> { if (getPackageManager().canRequestPackageInstalls()) app.updates.install(this); else startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); });
    }

    /**
     * Both helpers append to root, so the order of calls in render is the order on screen.
     */
    TextView text(String value, int color, int size) { TextView view = new TextView(this); view.setText(value); view.setTextColor(color); view.setTextSize(size); view.setPadding(16, 8, 16, 8); root.addView(view); return view; }
    Button button(String label, Runnable action) { Button view = new Button(this); view.setText(label); view.setOnClickListener(clicked -> action.run()); root.addView(view); return view; }

    /** VpnService.prepare returns null once the user has allowed this app's VPN. */
    void connect() { Intent consent = VpnService.prepare(this); if (consent == null) onActivityResult(VPN, RESULT_OK, null); else startActivityForResult(consent, VPN); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled login leaves the account unchanged.
        if (request == LOGIN && result == RESULT_OK) app.refresh();
        if (request == VPN && result == RESULT_OK) ConnectionService.connect(app);
    }
    /**
     * Refreshing on every resume picks up changes made in other screens, such as subscription
     * management.
     */
    @Override protected void onResume() { super.onResume(); app.refresh(); }
    /**
     * A newer activity may already have replaced the listener; it is cleared only while it still
     * points at this render.
     */
    @Override protected void onDestroy() { if (app.listener == render) app.listener = null; super.onDestroy(); }
}
