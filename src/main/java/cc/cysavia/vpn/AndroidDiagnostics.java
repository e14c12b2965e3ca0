/*
 * Collects crash and error reports with recent lifecycle breadcrumbs and device and network
 * context, queues them in a DiagnosticStore, and posts them over HTTPS from one background thread.
 * The constructor records APP_START, installs a default uncaught-exception handler and schedules
 * periodic flushes. capture builds an envelope and stores it, and when immediate it also queues a
 * flush on the sender thread. flush sends pending files in order and stops at the first retryable
 * failure, which it reports to the store so that retryAt can hold off later passes. The breadcrumb
 * deque is guarded by the instance lock, and recorded is a synchronized weak map.
 */
package cc.cysavia.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class AndroidDiagnostics{
final VpnApp app;
final DiagnosticStore store;
/**
 * Breadcrumb buffer capped at 16 entries by event, oldest dropped first; it is only touched under
 * synchronized(this).
 */
final ArrayDeque<JSONObject>events=new ArrayDeque<>();
final ScheduledExecutorService sender=Executors.newSingleThreadScheduledExecutor(runnable->new Thread(runnable,"diagnostic-delivery"));
/**
 * Throwables already queued, weakly keyed so they can still be collected; stops the same exception
 * from being stored twice when it is captured more than once.
 */
final Map<Throwable,Boolean>recorded=Collections.synchronizedMap(new WeakHashMap<>());
volatile boolean expectedStop;
AndroidDiagnostics(VpnApp app)throws Exception{
 this.app=app;
 // The no-backup directory keeps queued reports out of device backups.
 store=new DiagnosticStore(new File(app.getNoBackupFilesDir(),"diagnostics"));
 event(DiagnosticReport.Event.APP_START);
 Thread.UncaughtExceptionHandler previous=Thread.getDefaultUncaughtExceptionHandler();
 // A crash is captured with immediate=false, so no flush is queued from the dying thread and the
 // stored envelope waits for a later flush. The earlier handler is saved first so it still runs;
 // without one, the process is killed explicitly.
 Thread.setDefaultUncaughtExceptionHandler((thread,error)->{capture(DiagnosticReport.Code.APP_CRASH,DiagnosticReport.Stage.APP,error,false);if(previous!=null)previous.uncaughtException(thread,error);else{android.os.Process.killProcess(android.os.Process.myPid());System.exit(10);}});
 // First flush comes 10 s after construction, then 60 s after each run ends, because the delay is
 // fixed rather than the rate.
 sender.scheduleWithFixedDelay(this::flush,10,60,TimeUnit.SECONDS);
}
// Keeps only the most recent lifecycle events; failures here are ignored.
synchronized void event(DiagnosticReport.Event event){try{if(events.size()>=16)events.removeFirst();events.addLast(new JSONObject().put("at",System.currentTimeMillis()).put("code",event.name()));}catch(Exception ignored){}}
void capture(DiagnosticReport.Code code,DiagnosticReport.Stage stage,Throwable error){capture(code,stage,error,true);}
/**
 * Expected errors are dropped unless the code is APP_CRASH. Breadcrumbs are copied under the lock
 * so event can't change the deque mid-copy. An error is marked recorded only when enqueue returns
 * true, so a refused enqueue lets it be tried again. Every Throwable is swallowed so reporting
 * never throws into the caller.
 */
void capture(DiagnosticReport.Code code,DiagnosticReport.Stage stage,Throwable error,boolean immediate){try{if(code!=DiagnosticReport.Code.APP_CRASH&&DiagnosticReport.expected(code,error))return;if(error!=null&&recorded.containsKey(error))return;JSONArray breadcrumbs;synchronized(this){breadcrumbs=new JSONArray(events.toArray());}JSONObject envelope=DiagnosticReport.envelope(code,stage,error,context(),breadcrumbs,System.currentTimeMillis());if(store.enqueue(envelope,System.currentTimeMillis())){if(error!=null)recorded.put(error,Boolean.TRUE);if(immediate)sender.execute(this::flush);}}catch(Throwable ignored){}}
/**
 * Network type is the first matching transport in the order VPN, Wi-Fi, cellular, Ethernet, and a
 * null active network is reported as offline. Handshake age is -1 with no handshake, else clamped
 * to 0..604800 s, e.g. 90000 ms ago gives 90. Uptime is capped at 2592000 s.
 */
JSONObject context()throws Exception{String network="unknown";boolean validated=false;try{ConnectivityManager manager=app.getSystemService(ConnectivityManager.class);Network active=manager.getActiveNetwork();NetworkCapabilities capabilities=manager.getNetworkCapabilities(active);if(active==null)network="offline";else if(capabilities!=null){if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))network="vpn";else if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))network="wifi";else if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))network="cellular";else if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))network="ethernet";else network="other";validated=capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);}}catch(Exception ignored){}String rawAbi=Build.SUPPORTED_ABIS.length==0?"unknown":Build.SUPPORTED_ABIS[0];String abi=Set.of("arm64-v8a","armeabi-v7a","x86","x86_64").contains(rawAbi)?rawAbi:"unknown";return new JSONObject().put("appVersion","0.1.15").put("versionCode",16).put("sdk",Build.VERSION.SDK_INT).put("abi",abi).put("network",network).put("validated",validated).put("connected",app.connected).put("connecting",app.busy).put("routingEnabled",RoutingRules.enabled(app)).put("handshakeAgeSeconds",app.lastHandshakeAt==0?-1:Math.min(604800,Math.max(0,(System.currentTimeMillis()-app.lastHandshakeAt)/1000))).put("uptimeSeconds",Math.min(2592000,SystemClock.elapsedRealtime()/1000));}
/**
 * Results 1 and -1 both delete the file, because a permanently rejected report can never succeed.
 * A 0 records a failure and ends the pass so the remaining files wait for retryAt. An unexpected
 * exception, such as an unparsable file, also counts as a failure.
 */
void flush(){try{long now=System.currentTimeMillis();if(store.retryAt()>now)return;for(File pending:store.pending(now)){JSONObject envelope=new JSONObject(DiagnosticStore.read(pending));int result=upload(envelope);if(result==1||result==-1)store.delivered(pending);else{store.failed(now);break;}}}catch(Throwable ignored){try{store.failed(System.currentTimeMillis());}catch(Throwable alsoIgnored){}}}
// Returns 1 when the server confirmed receipt, -1 when it rejected the report for good, 0 to retry later.
int upload(JSONObject envelope)throws Exception{HttpsURLConnection connection=(HttpsURLConnection)new URL("https://reports.example/api/desktop/diagnostics").openConnection();connection.setConnectTimeout(10000);connection.setReadTimeout(10000);connection.setInstanceFollowRedirects(false);connection.setRequestMethod("POST");connection.setDoOutput(true);connection.setRequestProperty("Content-Type","application/json");connection.setRequestProperty("Cache-Control","no-store");byte[] body=envelope.toString().getBytes(StandardCharsets.UTF_8);connection.setFixedLengthStreamingMode(body.length);try{try(OutputStream output=connection.getOutputStream()){output.write(body);}int status=connection.getResponseCode();if(status==200){try(InputStream input=connection.getInputStream()){JSONObject receipt=new JSONObject(ConnectionBundleStore.read(input,1024));return receipt.optBoolean("received")&&envelope.getString("id").equals(receipt.optString("id"))?1:0;}}if(status==400||status==413||status==415)return-1;return 0;}finally{connection.disconnect();}}
}
