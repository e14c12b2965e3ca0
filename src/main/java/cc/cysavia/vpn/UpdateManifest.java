/*
 * Checks a signed update manifest and then the APK file it describes. verify checks an RSA
 * signature over a Base64 payload, using a key taken from an X.509 certificate or given directly.
 * The private constructor then rejects any field outside the expected app, platform, channel and
 * value ranges. The caller then uses newerThan to decide whether to install, and verifyFile to
 * match the downloaded APK against the size and SHA-256 in the signed manifest.
 */
package cc.cysavia.vpn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

final class UpdateManifest {
  static final String BASE = "https://vpn-service.example/updates/android/stable/";
  final int versionCode, minSdk; final String versionName, file, sha256; final long size;
  private UpdateManifest(JSONObject object) throws Exception {
    versionCode = object.getInt("versionCode"); minSdk = object.getInt("minSdk"); versionName = object.getString("versionName");
    file = object.getString("file"); sha256 = object.getString("sha256"); size = object.getLong("size");
    // All fields are read first, so a missing field throws JSONException before these checks run.
    // Version 1.2.3 requires the file name CysaviaVPN-1.2.3.apk.
    if (object.getInt("schema") != 1 || !"cc.cysavia.vpn".equals(object.getString("appId"))
      || !"android".equals(object.getString("platform")) || !"stable".equals(object.getString("channel"))
      || !versionName.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")
      || !file.equals("CysaviaVPN-" + versionName + ".apk")
      || !sha256.matches("[a-f0-9]{64}") || size < 1 || size > 150_000_000L
      || minSdk < 26 || minSdk > 100 || versionCode < 1) throw new SecurityException("Invalid update target");
  }
  static UpdateManifest verify(String json, byte[] certificate) throws Exception {
    PublicKey key = CertificateFactory.getInstance("X.509")
      .generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey();
    return verify(json, key);
  }
  static UpdateManifest verify(String json, PublicKey key) throws Exception {
    // This limits characters, not UTF-8 bytes.
    if (json.length() > 16_384) throw new SecurityException("Manifest too large");
    JSONObject envelope = new JSONObject(json);
    byte[] payload = Base64.getDecoder().decode(envelope.getString("payload"));
    byte[] signature = Base64.getDecoder().decode(envelope.getString("signature"));
    Signature verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(key);
    verifier.update(payload); if (!verifier.verify(signature)) throw new SecurityException("Invalid update signature");
    return new UpdateManifest(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
  }
  /**
   * All three conditions must hold. For example, current 41, versionCode 42, floor 40, minSdk 26
   * and device SDK 30 give true; a floor of 43 gives false.
   */
  boolean newerThan(int current, int deviceSdk, int serverFloor) { return versionCode > current && versionCode >= serverFloor && deviceSdk >= minSdk; }
  void verifyFile(File apk) throws Exception {
    // The size is compared first, so a file of the wrong length is rejected without being hashed.
    if (apk.length() != size) throw new SecurityException("Invalid APK size");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(apk)) {
      byte[] buffer = new byte[32_768]; int read; while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    // Produces lowercase hex so it can match the manifest hash, which the constructor restricts to
    // [a-f0-9].
    StringBuilder hash = new StringBuilder(); for (byte value : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", value & 255));
    if (!sha256.equals(hash.toString())) throw new SecurityException("Invalid APK hash");
  }
}
