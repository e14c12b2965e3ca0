/*
 * Periodically fetches a signed update manifest, caches the matching APK in a private folder, and
 * hands it to the system installer after checking it again. check runs on the single worker
 * thread. It verifies the manifest against the bundled certificate, records the highest accepted
 * version code in preferences, reuses or downloads the APK, validates its identity, and publishes
 * the manifest in ready. install fetches the manifest again, requires it to match ready, and posts
 * the installer intent to the main thread. The busy and installing flags keep the two flows from
 * overlapping, and every status change is pushed to the app through changed.
 */
package cc.cysavia.vpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/** Android updates with signed metadata and APK identity pinning. */
final class AndroidUpdater {
    /**
     * Six hours in milliseconds: 6*60*60*1000 = 21,600,000, the minimum gap between unforced
     * checks.
     */
    static final long INTERVAL = 6L * 60L * 60L * 1000L;
    final VpnApp app;
    /**
     * A single thread, so check and install jobs queued here run one after another, never in
     * parallel.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    long lastCheck;
    volatile String status = "Обновления проверяются автоматически";
    volatile boolean busy;
    volatile boolean installing;
    /**
     * The verified manifest whose APK passed validateApk. It is null until a check succeeds, and
     * it is cleared when a download starts or no newer version is found.
     */
    volatile UpdateManifest ready;
    AndroidUpdater(VpnApp app) { this.app = app; }
    /**
     * The running package's own version code, used by newerThan and by the up-to-date message.
     */
    int installedCode() throws Exception { return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode; }
    /**
     * Reads the whole bundled certificate into memory. manifest passes it to
     * UpdateManifest.verify, and validateApk compares it byte for byte with the APK signer.
     */
    byte[] trust() throws Exception {
        try (InputStream in = app.getResources().openRawResource(R.raw.update_certificate); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] part = new byte[2048]; int read;
            while ((read = in.read(part)) != -1) out.write(part, 0, read);
            return out.toByteArray();
        }
    }
    /**
     * Creates the updates directory under internal files on first use; after a successful check,
     * every other file in it is deleted except the current APK.
     */
    File folder() throws IOException {
        File dir = new File(app.getFilesDir(), "updates");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create update cache");
        return dir;
    }
    void status(String text) { status = text; app.changed(); }
    /**
     * Because redirects are off, a 3xx response fails like any other non-200 code. The connection
     * is disconnected before HttpError is thrown, and on success the caller must disconnect it.
     */
    HttpsURLConnection connection(String name) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(Api.ORIGIN + "/updates/android/stable/" + name).openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(15_000); c.setReadTimeout(20_000); c.setRequestProperty("Cache-Control", "no-store");
        int code = c.getResponseCode(); if (code != 200) { c.disconnect(); throw new Api.HttpError(code); } return c;
    }
    UpdateManifest manifest() throws Exception {
        HttpsURLConnection c = connection("latest.json");
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] part = new byte[2048]; int read;
            // The size is checked before each write, so the buffer never grows past 16384 bytes.
            while ((read = in.read(part)) != -1) { if (out.size() + read > 16384) throw new IOException("Manifest too large"); out.write(part, 0, read); }
            return UpdateManifest.verify(out.toString(StandardCharsets.UTF_8.name()), trust());
        } finally { c.disconnect(); }
    }
    /**
     * Returns at once while a check or install is running, or when the check is unforced and less
     * than INTERVAL has passed. synchronized makes the test and the setting of busy atomic with
     * install.
     */
    synchronized void check(boolean force) {
        if (busy || installing || !force && System.currentTimeMillis() - lastCheck < INTERVAL) return;
        busy = true; lastCheck = System.currentTimeMillis(); worker.execute(() -> {
            // Stage records which phase failed for the diagnostic report; it switches to download
            // once a newer version is accepted.
            DiagnosticReport.Stage stage = DiagnosticReport.Stage.UPDATE_CHECK;
            // On failure the catch sets lastCheck to now minus INTERVAL plus 900,000 ms, so the
            // next unforced check is allowed after 15 minutes instead of six hours. finally always
            // clears busy.
            try {
                status("Проверяем обновления…"); app.event(DiagnosticReport.Event.UPDATE_CHECK); UpdateManifest found = manifest();
                int highest = app.getSharedPreferences("updates", Context.MODE_PRIVATE).getInt("highestVersionCode", 0);
                if (found.newerThan(installedCode(), Build.VERSION.SDK_INT, highest)) {
                    // Saved before the download, so the stored maximum rises even if the download
                    // later fails.
                    app.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putInt("highestVersionCode", found.versionCode).apply();
                    File apk = new File(folder(), found.file); stage = DiagnosticReport.Stage.UPDATE_DOWNLOAD;
                    // A cached APK that passes validation is reused. Any failure there, including
                    // a missing file, triggers a fresh download and a second validation, whose
                    // failure propagates.
                    try { validateApk(found, apk); } catch (Exception ignored) { download(found, apk); validateApk(found, apk); }
                    ready = found; status("Версия " + found.versionName + " готова к установке"); app.event(DiagnosticReport.Event.UPDATE_DOWNLOADED);
                    // listFiles returns null on an I/O error, and the cleanup is then skipped.
                    File[] files = folder().listFiles(); if (files != null) for (File file : files) if (!file.equals(apk)) file.delete();
                } else { ready = null; status(found.versionCode <= installedCode() ? "Установлена актуальная версия" : "Нет подходящего обновления"); }
            } catch (Exception e) { app.diagnostic(DiagnosticReport.Code.UPDATE_FAILED, stage, e); status(ready == null ? "Не удалось проверить обновления. Повторите позже." : "Обновление скачано. Для установки нужна связь с сервером."); lastCheck = System.currentTimeMillis() - INTERVAL + 900_000L; }
            finally { busy = false; app.changed(); }
        });
    }
    /**
     * Clears ready first so install finds nothing ready while the cache is being rewritten.
     */
    void download(UpdateManifest found, File target) throws Exception {
        ready = null; File part = new File(folder(), "download.part"); HttpsURLConnection c = connection(found.file);
        try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[32_768]; long copied = 0; int percent = -1, read;
            // Stops once more bytes arrive than the manifest size, so a zero size throws before
            // any division. Progress is next = copied*100/size, reported only when its 5% bucket
            // changes: going from 7 to 10 gives 7/5 = 1 and 10/5 = 2, so it reports. The starting
            // value of -1 forces the first report.
            while ((read = in.read(buffer)) != -1) { copied += read; if (copied > found.size) throw new IOException("Oversized APK"); out.write(buffer, 0, read); int next = (int) (copied * 100 / found.size); if (next / 5 != percent / 5 || percent < 0) { percent = next; status("Загружаем обновление: " + percent + "%"); } }
        } catch (Exception e) { part.delete(); throw e; } finally { c.disconnect(); }
        // After a successful move the part file no longer exists, so the delete does nothing;
        // after a failed hash check it removes the bad file.
        try { found.verifyFile(part); Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING); } finally { part.delete(); }
    }

    /**
     * After the hash check, the parsed APK must have this package name, the manifest's exact
     * version code and name, and exactly one signer. That signer must equal the bundled
     * certificate byte for byte and match the installed app's single signer. Any null or mismatch
     * throws SecurityException.
     */
    void validateApk(UpdateManifest found, File apk) throws Exception {
        found.verifyFile(apk);
        PackageManager manager = app.getPackageManager();
        PackageInfo downloaded = manager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = manager.getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
        if (downloaded == null || !app.getPackageName().equals(downloaded.packageName)
                || downloaded.versionCode != found.versionCode || !found.versionName.equals(downloaded.versionName)
                || downloaded.signatures == null || downloaded.signatures.length != 1
                || installed.signatures == null || installed.signatures.length != 1
                || !MessageDigest.isEqual(downloaded.signatures[0].toByteArray(), trust())
                || !downloaded.signatures[0].equals(installed.signatures[0]))
            throw new SecurityException("APK identity mismatch");
    }
    /**
     * Returns silently when busy, already installing, nothing is ready, or installing unknown apps
     * is not permitted. While the VPN is connected or busy, it only sets a status.
     */
    synchronized void install(Activity activity) {
        if (busy || installing) return; if (ready == null) { return; }
        if (app.connected || app.busy) { status("Отключите VPN перед установкой обновления"); return; }
        if (!activity.getPackageManager().canRequestPackageInstalls()) return;
        // Captures ready so a later check cannot change what this run verifies.
        installing = true; UpdateManifest expected = ready;
        worker.execute(() -> {
            try {
                status("Проверяем APK перед установкой…"); app.event(DiagnosticReport.Event.UPDATE_INSTALL); UpdateManifest current = manifest();
                // The fresh manifest must keep the same version code and hash as the downloaded
                // one, and must still be newer, otherwise the install aborts.
                if (current.versionCode != expected.versionCode || !current.sha256.equals(expected.sha256)
                    || !current.newerThan(installedCode(), Build.VERSION.SDK_INT, app.getSharedPreferences("updates", Context.MODE_PRIVATE).getInt("highestVersionCode", 0))) throw new SecurityException("Channel changed");
                File apk = new File(folder(), current.file); validateApk(current, apk);
                // Activity state and VPN state are checked again on the main thread because they
                // can change while the worker ran. Its finally clears installing even on an early
                // return, and the outer catch clears it when the worker fails before posting.
                app.main.post(() -> { try {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (app.connected || app.busy) { status("Отключите VPN перед установкой обновления"); return; }
                    Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(FileProvider.getUriForFile(app, app.getPackageName() + ".updates", apk), "application/vnd.android.package-archive");
                    // Only system, default-category handlers are accepted. The first one is
                    // targeted explicitly and gets read access to the FileProvider URI.
                    List<ResolveInfo> handlers = activity.getPackageManager().queryIntentActivities(install, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.MATCH_SYSTEM_ONLY);
                    if (handlers.isEmpty()) throw new ActivityNotFoundException("System package installer unavailable");
                    ActivityInfo installer = handlers.get(0).activityInfo;
                    install.setClassName(installer.packageName, installer.name).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(install); status("Подтвердите обновление в системном установщике Android");
                } catch (Exception e) { app.diagnostic(DiagnosticReport.Code.UPDATE_INSTALL_FAILED, DiagnosticReport.Stage.UPDATE_INSTALL, e); status("Не удалось открыть установщик Android. Повторите установку."); } finally { installing = false; app.changed(); } });
            } catch (Exception e) { app.diagnostic(DiagnosticReport.Code.UPDATE_INSTALL_FAILED, DiagnosticReport.Stage.UPDATE_INSTALL, e); installing = false; status("Не удалось подтвердить обновление. Проверьте обновления снова."); }
        });
    }
}
