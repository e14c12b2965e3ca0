/*
 * Sends requests to one fixed HTTPS origin under /api/ with the WebView's cookies attached, and
 * returns the body as UTF-8 text up to a caller-given byte limit. account combines the cached
 * source from connections with onlineAccount through AccountAccess. diagnostic forwards failures
 * to the diagnostics sink when one is set; both static fields stay null until assigned.
 */
package cc.cysavia.vpn;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** HTTP to the service origin using WebView's cookies. */
final class Api {
    static final String ORIGIN = "https://vpn-service.example";
    static ConnectionBundleStore connections;
    static AndroidDiagnostics diagnostics;

    static void diagnostic(DiagnosticReport.Code code, DiagnosticReport.Stage stage, Throwable e) {
        // Read once into a local, so the null test and the call see the same instance.
        AndroidDiagnostics local = diagnostics;
        if (local != null) local.capture(code, stage, e);
    }

    /**
     * Keeps the status code so callers can branch on it; AndroidUpdater's connection throws it as
     * well.
     */
    static final class HttpError extends IOException {
        final int status;
        HttpError(int status) { super("HTTP " + status); this.status = status; }
    }

    /** Redirects are not followed; any non-200 response throws HttpError. */
    static String request(String path, boolean post, int maxBytes) throws Exception {
        // Any path outside /api/ is refused before a connection is opened.
        if (!path.startsWith("/api/")) throw new IOException("Invalid API path");
        HttpsURLConnection c = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(15_000);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", "application/json, text/plain");
        c.setRequestProperty("Cache-Control", "no-store");
        // getCookie gives null when no cookie is stored, and the header is then omitted.
        String cookie = CookieManager.getInstance().getCookie(ORIGIN);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        // POST only adds the Origin header; no request body is written.
        if (post) { c.setRequestMethod("POST"); c.setRequestProperty("Origin", ORIGIN); }
        try {
            int status = c.getResponseCode();
            if (status != 200) throw new HttpError(status);
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before writing, so with a 2,000,000 limit the buffer never holds
                    // more than 2,000,000 bytes.
                    if (out.size() + read > maxBytes) throw new IOException("Response too large");
                    out.write(buffer, 0, read);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally { c.disconnect(); }
    }

    /**
     * With connections unset, AccountAccess gets a null cached source; otherwise it gets a lambda
     * calling account(false).
     */
    static JSONObject account() throws Exception {
        return AccountAccess.account(
            connections == null ? null : () -> connections.account(false),
            Api::onlineAccount);
    }

    /**
     * Malformed JSON throws from the JSONObject constructor before validateOnline runs.
     */
    static JSONObject onlineAccount() throws Exception {
        return AccountAccess.validateOnline(
            new JSONObject(request("/api/desktop/account", false, 2_000_000)));
    }
}
