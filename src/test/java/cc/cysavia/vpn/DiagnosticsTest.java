package cc.cysavia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.List;

import javax.net.ssl.SSLException;

import org.amnezia.awg.backend.BackendException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
  /**
   * NOW is fixed once when the class loads, so every time offset in the tests is relative to the
   * same instant.
   */
  static final long MINUTE = 60_000, DAY = 86_400_000L, NOW = System.currentTimeMillis();
  final VpnApp app = (VpnApp) RuntimeEnvironment.getApplication();

  @Before public void server() throws Exception { Harness.server(); }

  /**
   * Varying the status makes reports distinct for deduplication.
   */
  static JSONObject report(int status, long at) throws Exception {
    return DiagnosticReport.envelope(DiagnosticReport.Code.VPN_LOST, DiagnosticReport.Stage.MONITOR, new Api.HttpError(status), new JSONObject(), new JSONArray(), at);
  }

  @Test public void capturedFailureIsDeliveredToTheSinkAndBackoffReset() throws Exception {
    DiagnosticStore store = app.diagnostics.store;
    // A failure a day in the past must not block delivery of the new report.
    store.failed(NOW - DAY);
    app.diagnostic(DiagnosticReport.Code.ROUTING_FAILED, DiagnosticReport.Stage.ROUTING, new IOException("offline"));
    // The history key is code, stage, kind and status; an IOException gives kind IO and status 0.
    assertTrue(Harness.captured(app).contains("ROUTING_FAILED:ROUTING:IO:0"));
    // Success means nothing is pending and the backoff file is gone.
    Harness.await(() -> store.pending(System.currentTimeMillis()).isEmpty() && !new File(store.dir, "delivery.json").exists());
  }

  @Test public void expectedAuthFailuresAreNotStoredButCrashesAre() throws Exception {
    for (DiagnosticReport.Code code : new DiagnosticReport.Code[] {DiagnosticReport.Code.ACCOUNT_FAILED, DiagnosticReport.Code.BUNDLE_FAILED,
        DiagnosticReport.Code.LOGIN_FAILED, DiagnosticReport.Code.VPN_START_FAILED, DiagnosticReport.Code.CATALOG_FAILED}) {
      // 401 and 403 under these codes are expected sign-in outcomes and leave no history.
      for (int status : new int[] {401, 403}) app.diagnostic(code, DiagnosticReport.Stage.ACCOUNT, new Api.HttpError(status));
    }
    assertEquals("", Harness.captured(app));
    // A crash is kept even with a 401 cause, and so is a 403 from the update check.
    app.diagnostics.capture(DiagnosticReport.Code.APP_CRASH, DiagnosticReport.Stage.APP, new Api.HttpError(401), false);
    app.diagnostic(DiagnosticReport.Code.UPDATE_FAILED, DiagnosticReport.Stage.UPDATE_CHECK, new Api.HttpError(403));
    assertTrue(Harness.captured(app).contains("APP_CRASH:APP:HTTP:401"));
    assertTrue(Harness.captured(app).contains("UPDATE_FAILED:UPDATE_CHECK:HTTP:403"));
  }

  @Test public void storeDeduplicatesLimitsBacksOffAndDropsBadFiles() throws Exception {
    DiagnosticStore store = new DiagnosticStore(Files.createTempDirectory("reports").toFile());
    assertTrue(store.enqueue(report(500, NOW), NOW));
    // The same report is refused 14 minutes later but accepted 16 minutes later.
    assertFalse(store.enqueue(report(500, NOW), NOW + 14 * MINUTE));
    assertTrue(store.enqueue(report(500, NOW), NOW + 16 * MINUTE));
    // Eight more distinct reports make ten accepted in one day; the eleventh is refused.
    for (int status = 501; status < 509; status++) assertTrue(store.enqueue(report(status, NOW), NOW + 20 * MINUTE));
    assertFalse("10 a day", store.enqueue(report(600, NOW), NOW + 20 * MINUTE));
    // Two days later a report is still refused, because ten are still pending.
    assertFalse("10 pending", store.enqueue(report(600, NOW + 2 * DAY), NOW + 2 * DAY));
    for (File file : store.pending(NOW)) store.delivered(file);
    // Each failure lengthens the wait: 1, 5, 15, 60 and then 360 minutes, where it stays.
    for (long wait : new long[] {1, 5, 15, 60, 360, 360}) {
      store.failed(NOW);
      assertEquals(wait * MINUTE, store.retryAt() - NOW);
    }
    JSONObject kept = report(500, NOW), misnamed = report(500, NOW);
    // Files are written for a valid report, one 8 days old and one dated 2 minutes ahead.
    for (JSONObject report : new JSONObject[] {kept, report(500, NOW - 8 * DAY), report(500, NOW + 2 * MINUTE)}) {
      Files.writeString(new File(store.dir, report.getString("id") + ".json").toPath(), report.toString());
    }
    // This file's name does not match the id inside it.
    Files.writeString(new File(store.dir, "00000000-0000-0000-0000-000000000000.json").toPath(), misnamed.toString());
    Files.writeString(new File(store.dir, "11111111-0000-0000-0000-000000000000.json").toPath(), "not json");
    // Only the valid report is pending; three files remain in the directory.
    assertEquals(List.of(new File(store.dir, kept.getString("id") + ".json")), store.pending(NOW));
    assertEquals(3, store.dir.listFiles().length);
  }

  @Test public void kindOrderAndFrameLimits() throws Exception {
    Object[][] kinds = {{"HTTP", new Api.HttpError(500)}, {"TIMEOUT", new SocketTimeoutException()}, {"DNS", new UnknownHostException()},
      {"TLS", new SSLException("x")}, {"SECURITY", new SecurityException()}, {"JSON", new JSONException("x")}, {"IO", new IOException()},
      {"VPN_ENGINE", new BackendException("x")}, {"OTHER", new IllegalStateException()},
      {"IO", new RuntimeException(new RuntimeException(new RuntimeException(new IOException())))},
      {"OTHER", new RuntimeException(new RuntimeException(new RuntimeException(new RuntimeException(new IOException()))))}};
    for (Object[] kind : kinds) assertEquals(kind[1].toString(), kind[0], DiagnosticReport.kind((Throwable) kind[1]));
    Throwable error = new Throwable();
    StackTraceElement[] stack = new StackTraceElement[16];
    stack[0] = new StackTraceElement("cc.cysavia.vpn.VpnApp$1", "run", "VpnApp.java", 2_000_000);
    stack[1] = new StackTraceElement("cc.cysavia.vpn.Harness", "run", "Harness.java", 1);
    stack[2] = new StackTraceElement("other.VpnApp", "run", "VpnApp.java", 1);
    stack[3] = new StackTraceElement("cc.cysavia.vpn.VpnApp", "run", "VpnApp.java", -5);
    for (int i = 4; i < 16; i++) stack[i] = new StackTraceElement("cc.cysavia.vpn.Api", "request", "Api.java", i);
    error.setStackTrace(stack);
    JSONArray frames = DiagnosticReport.frames(error);
    assertEquals(12, frames.length());
    assertEquals("{\"owner\":\"VpnApp\",\"line\":1000000}", frames.get(0).toString());
    assertEquals("{\"owner\":\"VpnApp\",\"line\":-1}", frames.get(1).toString());
    assertEquals("{\"owner\":\"Api\",\"line\":13}", frames.get(11).toString());
  }
}
