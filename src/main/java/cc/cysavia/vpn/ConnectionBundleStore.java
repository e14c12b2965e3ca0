/*
 * Keeps a signed connection bundle, fetched from the API, in an encrypted file and hands out its
 * account and resource data. Each fetched body must pass verify before save encrypts it with an
 * AES-GCM key held in AndroidKeyStore. verify checks an RSA signature made with the bundled public
 * key and a set of limits. load decrypts and re-verifies the file once, then re-verifies the
 * in-memory envelope on each later call. The revision counter is bumped by save and clear, so
 * prepareInBackground can drop a fetched body if the store changed while it was off the lock.
 */
package cc.cysavia.vpn;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConnectionBundleStore {
  static final String ALIAS = "cc.cysavia.connections.v1";
  private static final int HEADER_VERSION = 1;
  /**
   * Byte limits for the whole response body, the decoded signed payload, the encrypted cache file
   * and each resource profile string.
   */
  private static final int MAX_BUNDLE_BYTES = 1_500_000;
  private static final int MAX_PAYLOAD_BYTES = 1_000_000;
  private static final int MAX_CACHE_BYTES = 2_000_000;
  private static final int MAX_PROFILE_BYTES = 64 * 1024;
  private static final int MAX_SUBSCRIPTIONS = 32;
  private static final int MAX_RESOURCES = 128;
  /**
   * Allowed drift of a timestamp ahead of the device clock, the grace after validUntil within
   * which refreshAfter may still fall, and the longest allowed bundle lifetime.
   */
  private static final long MAX_CLOCK_SKEW_MS = 60_000;
  private static final long REFRESH_SKEW_MS = 15 * 60 * 1000;
  private static final long MAX_BUNDLE_VALIDITY_MS = 7L * 24 * 60 * 60 * 1000;
  final Context context;
  final AtomicFile file;
  final PublicKey publicKey;
  /**
   * revision counts saves and clears; cached and envelope hold the last verified payload and its
   * raw body, and observedAt holds the wall time when that record was written.
   */
  long revision;
  JSONObject cached;
  String envelope;
  long observedAt;

  /**
   * Reads the PEM public key from the app assets (at most 8192 bytes), strips the header, footer
   * and whitespace, and decodes the base64 DER into an RSA key; any failure stops construction.
   * The cache lives in the no-backup directory.
   */
  ConnectionBundleStore(Context context) throws Exception {
    this.context = context;
    file = new AtomicFile(new File(context.getNoBackupFilesDir(), "connections.enc"));
    String pem;
    try (InputStream input = context.getAssets().open("catalog/public.pem")) {
      pem = read(input, 8192);
    }
    byte[] der = Base64.getDecoder().decode(pem.replace("-----BEGIN PUBLIC KEY-----", "")
      .replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", ""));
    publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
  }

  /**
   * Collects the stream as UTF-8 and throws once the total would pass max, so a read of exactly
   * max bytes succeeds and one byte more fails.
   */
  static String read(InputStream input, int max) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int length; (length = input.read(buffer)) != -1; ) {
      if (output.size() + length > max) throw new IOException("Bundle limit");
      output.write(buffer, 0, length);
    }
    return output.toString(StandardCharsets.UTF_8.name());
  }

  /**
   * Returns the AES key under ALIAS, first generating a 256-bit GCM key with no padding if the
   * keystore has none; clear deletes this key, so the next save creates a new one.
   */
  SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey(ALIAS, null);
  }

  /**
   * Checks a fetched or stored body and returns the parsed payload, throwing SecurityException on
   * any broken rule; committedIssuedAt is the lowest issuedAt accepted, and 0 accepts any.
   */
  static JSONObject verify(String body, PublicKey publicKey, long now, long committedIssuedAt)
      throws Exception {
    if (body.getBytes(StandardCharsets.UTF_8).length > MAX_BUNDLE_BYTES) {
      throw new SecurityException("Bundle limit");
    }
    JSONObject envelope = new JSONObject(body);
    // The signature covers the decoded payload bytes, so those bytes are verified before any JSON
    // inside them is parsed.
    byte[] payload = Base64.getDecoder().decode(envelope.getString("payload"));
    if (payload.length > MAX_PAYLOAD_BYTES) throw new SecurityException("Payload limit");
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initVerify(publicKey);
    signature.update(payload);
    if (!signature.verify(Base64.getDecoder().decode(envelope.getString("signature")))) {
      throw new SecurityException("Bundle signature");
    }
    JSONObject object = new JSONObject(new String(payload, StandardCharsets.UTF_8));
    long issuedAt = object.getLong("issuedAt");
    long validUntil = object.getLong("validUntil");
    long refreshAfter = object.getLong("refreshAfter");
    // Time rules, with issuedAt T: validUntil must be later than both now and T but no later than
    // T plus 7 days, and refreshAfter must lie between T and validUntil plus 15 minutes.
    if (object.getInt("schema") != 1
        || !"cc.cysavia.connections".equals(object.getString("purpose"))
        || issuedAt < committedIssuedAt
        || issuedAt > now + MAX_CLOCK_SKEW_MS
        || validUntil <= now || validUntil <= issuedAt
        || validUntil - issuedAt > MAX_BUNDLE_VALIDITY_MS
        || refreshAfter < issuedAt || refreshAfter > validUntil + REFRESH_SKEW_MS) {
      throw new SecurityException("Bundle policy");
    }
    JSONObject account = object.getJSONObject("account");
    JSONObject user = account.getJSONObject("user");
    if (user.getBoolean("suspended") || user.getString("publicId").isEmpty()) {
      throw new SecurityException("Bundle user");
    }
    // The results of this call and of the getLong on expiresAt below are unused; they only make a
    // missing field throw and reject the bundle.
    user.getString("email");
    JSONArray subscriptions = account.getJSONArray("subscriptions");
    JSONArray resources = object.getJSONArray("resources");
    if (subscriptions.length() > MAX_SUBSCRIPTIONS || resources.length() > MAX_RESOURCES) {
      throw new SecurityException("Bundle count");
    }
    Set<String> active = new HashSet<>();
    Set<String> ids = new HashSet<>();
    for (int index = 0; index < subscriptions.length(); index++) {
      JSONObject subscription = subscriptions.getJSONObject(index);
      String id = subscription.getString("id");
      // Each subscription id must be exactly 43 characters of letters, digits, underscore or dash,
      // must appear once, and must have status active.
      if (!id.matches("[A-Za-z0-9_-]{43}") || !active.add(id)
          || !"active".equals(subscription.getString("status"))) throw new SecurityException("Subscription");
      subscription.getLong("expiresAt");
    }
    for (int index = 0; index < resources.length(); index++) {
      JSONObject resource = resources.getJSONObject(index);
      // A resource must belong to one of those subscriptions and have an id unique within that
      // subscription. Its protocol must be in the fixed set, country two capital letters, priority
      // 0 to 1000, weight 1 to 10000, and profile at most 64 KiB.
      String subscriptionId = resource.getString("subscriptionId");
      if (!active.contains(subscriptionId) || !resource.getString("id").matches("[A-Za-z0-9_-]{1,64}")
          || !ids.add(subscriptionId + ":" + resource.getString("id"))
          || !Set.of("awg", "wg", "wg-obfuscator", "vless-xhttp")
            .contains(resource.getString("protocol"))
          || !resource.getString("country").matches("[A-Z]{2}")
          || resource.getInt("priority") < 0 || resource.getInt("priority") > 1000
          || resource.getInt("weight") < 1 || resource.getInt("weight") > 10_000
          || resource.getString("profile").getBytes(StandardCharsets.UTF_8).length
            > MAX_PROFILE_BYTES) throw new SecurityException("Resource");
      // AWG profiles are also passed to ConnectionService.parseProfile, so any exception it raises
      // rejects the whole bundle.
      if ("awg".equals(resource.getString("protocol"))) {
        ConnectionService.parseProfile(resource.getString("profile"));
      }
    }
    return object;
  }

  /**
   * Returns the verified bundle and throws when the file is missing, undecryptable, expired or out
   * of policy; callers in this class invoke it while holding the store's monitor.
   */
  JSONObject load() throws Exception {
    long now = System.currentTimeMillis();
    // A last write time more than a minute ahead of now means the clock moved back, so the bundle
    // is refused.
    if (observedAt > now + MAX_CLOCK_SKEW_MS) throw new SecurityException("Clock rollback");
    // After the first load, the memory copy is re-verified on every call, so validUntil is checked
    // against the current clock.
    if (cached != null) return verify(envelope, publicKey, now, 0);
    byte[] stored;
    try (FileInputStream input = file.openRead();
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int length; (length = input.read(buffer)) != -1; ) {
        if (output.size() + length > MAX_CACHE_BYTES) throw new IOException("Cache limit");
        output.write(buffer, 0, length);
      }
      stored = output.toByteArray();
    }
    // The layout is one version byte, a 12-byte nonce, then ciphertext ending in a 16-byte GCM
    // tag, so 29 bytes is the shortest possible file.
    if (stored.length < 29 || stored[0] != HEADER_VERSION) throw new SecurityException("Cache format");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
      Arrays.copyOfRange(stored, 1, 13)));
    // The alias is bound as associated data, matching save; any other value makes doFinal fail.
    cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
    JSONObject record = new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(stored, 13,
      stored.length)), StandardCharsets.UTF_8));
    long recordedAt = record.getLong("observedAt");
    if (recordedAt > now + MAX_CLOCK_SKEW_MS) throw new SecurityException("Clock rollback");
    String body = record.getString("envelope");
    JSONObject object = verify(body, publicKey, now, 0);
    // Memory state is set only after decryption and verification have both passed.
    envelope = body;
    cached = object;
    observedAt = recordedAt;
    return object;
  }

  /**
   * Encrypts the body together with its write time, replaces the file atomically, then updates the
   * memory copy and revision; the caller must already have verified body into object.
   */
  void save(String body, JSONObject object) throws Exception {
    long now = System.currentTimeMillis();
    JSONObject record = new JSONObject().put("envelope", body).put("observedAt", now);
    byte[] plaintext = record.toString().getBytes(StandardCharsets.UTF_8);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied, so the keystore picks a fresh nonce, which is read back with getIV.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
    byte[] encrypted = cipher.doFinal(plaintext);
    byte[] nonce = cipher.getIV();
    // load reads exactly 12 nonce bytes after the version byte, so any other length is refused
    // before anything is written.
    if (nonce.length != 12) throw new SecurityException("Nonce");
    FileOutputStream output = file.startWrite();
    try {
      output.write(HEADER_VERSION);
      output.write(nonce);
      output.write(encrypted);
      file.finishWrite(output);
    } catch (Exception error) {
      file.failWrite(output);
      throw error;
    }
    // Memory is updated only after the file write has finished.
    envelope = body;
    cached = object;
    observedAt = now;
    revision++;
  }

  /**
   * Forgets the bundle in memory and on disk and deletes its keystore key; bumping revision makes
   * an in-flight prepareInBackground discard its result.
   */
  synchronized void clear() throws Exception {
    revision++;
    cached = null;
    envelope = null;
    observedAt = 0;
    file.delete();
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
  }

  /**
   * Returns the stored bundle's account with offlineUntil added, without any network call.
   */
  synchronized JSONObject cachedAccount() throws Exception {
    return withExpiry(load());
  }

  /**
   * Fetches a new bundle when none is usable or refreshAfter has passed, doing the request outside
   * the lock; the revision captured before the request shows whether a save or clear happened in
   * the meantime.
   */
  void prepareInBackground() throws Exception {
    final long started;
    synchronized (this) {
      try {
        // Any load failure, including a missing file, falls through to a fetch.
        if (System.currentTimeMillis() < load().getLong("refreshAfter")) return;
      } catch (Exception ignored) {
        // Fetch a fresh bundle below.
      }
      started = revision;
    }
    String body;
    try {
      body = Api.request("/api/desktop/connection-bundle", false, MAX_BUNDLE_BYTES);
    } catch (Api.HttpError error) {
      synchronized (this) {
        // An unauthorized answer wipes the store, but only when nothing has changed it since the
        // request began.
        if (started == revision && (error.status == 401 || error.status == 403)) clear();
      }
      throw error;
    }
    JSONObject verified = verify(body, publicKey, System.currentTimeMillis(), 0);
    synchronized (this) {
      // Saves only if the store is unchanged and the new bundle is not older; for example, with a
      // cached issuedAt of 1000, a new bundle issued at 900 is dropped.
      if (started == revision && (cached == null
          || verified.getLong("issuedAt") >= cached.getLong("issuedAt"))) save(body, verified);
    }
  }

  /**
   * Copies the account through a string round trip so callers can't alter the cached payload, and
   * adds offlineUntil taken from validUntil.
   */
  private JSONObject withExpiry(JSONObject object) throws JSONException {
    return new JSONObject(object.getJSONObject("account").toString()).put("offlineUntil",
      object.getLong("validUntil"));
  }

  /**
   * Returns the account, fetching when asked, when nothing is stored or when refreshAfter has
   * passed; a failed fetch falls back to the stored bundle if there is one.
   */
  synchronized JSONObject account(boolean refresh) throws Exception {
    JSONObject object = null;
    try {
      object = load();
    } catch (Exception ignored) {
      // Refresh below or expose the original failure.
    }
    if (refresh || object == null
        || System.currentTimeMillis() >= object.getLong("refreshAfter")) {
      try {
        String body = Api.request("/api/desktop/connection-bundle", false, MAX_BUNDLE_BYTES);
        // Passing the stored issuedAt as the floor makes verify reject a bundle older than the one
        // already held.
        JSONObject verified = verify(body, publicKey, System.currentTimeMillis(),
          object == null ? 0 : object.getLong("issuedAt"));
        save(body, verified);
        object = verified;
      } catch (Api.HttpError error) {
        // 401 or 403 clears everything and rethrows; 404 with nothing stored returns null; other
        // failures are reported, and with a stored bundle that bundle is loaded again.
        if (error.status == 401 || error.status == 403) {
          clear();
          throw error;
        }
        if (error.status == 404 && object == null) return null;
        Api.diagnostic(DiagnosticReport.Code.BUNDLE_FAILED, DiagnosticReport.Stage.BUNDLE, error);
        if (object == null) throw error;
        object = load();
      } catch (Exception error) {
        Api.diagnostic(DiagnosticReport.Code.BUNDLE_FAILED, DiagnosticReport.Stage.BUNDLE, error);
        if (object == null) throw error;
        object = load();
      }
    }
    return withExpiry(object);
  }

  /**
   * Builds candidates from the stored bundle, ordered by subscription and then by resource order.
   */
  synchronized List<ConnectionCatalog.Candidate> resources() throws Exception {
    JSONObject bundle = load();
    List<ConnectionCatalog.Candidate> result = new ArrayList<>();
    JSONArray subscriptions = bundle.getJSONObject("account").getJSONArray("subscriptions");
    JSONArray resources = bundle.getJSONArray("resources");
    for (int subscriptionIndex = 0; subscriptionIndex < subscriptions.length();
        subscriptionIndex++) {
      JSONObject subscription = new JSONObject(subscriptions.getJSONObject(subscriptionIndex).toString());
      // Each subscription is copied and its expiry clamped to the bundle's validUntil, so
      // expiresAt 5000 with validUntil 3000 gives 3000; subscriptions already expired are skipped.
      subscription.put("expiresAt", Math.min(subscription.getLong("expiresAt"),
        bundle.getLong("validUntil")));
      if (subscription.getLong("expiresAt") <= System.currentTimeMillis()) continue;
      for (int index = 0; index < resources.length(); index++) {
        JSONObject resource = resources.getJSONObject(index);
        if (subscription.getString("id").equals(resource.getString("subscriptionId"))) {
          result.add(new ConnectionCatalog.Candidate(resource, subscription));
        }
      }
    }
    return result;
  }
}
