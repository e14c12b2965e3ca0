/*
 * Loads routing rules from a signed bundled asset, a cached file and a download made at most once
 * per day, and checks each one with the same RSA key before use. Each source must verify and must
 * not be older than the one before it, so the newest valid set wins. Any broken cache or failed
 * download leaves the previous set in use. The chosen rules then rewrite the AllowedIPs line of a
 * tunnel config, and excludeSiteIngress separately cuts one fixed IPv4 host out of the routes in
 * that line.
 */
package cc.cysavia.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoutingRules {
  static final String URL = "https://vpn-service.example/routing/russia/latest.json";
  /**
   * Byte cap used by read for every stream and by verify for the envelope, so an asset, cache file
   * or download above 1,500,000 bytes is rejected before it is parsed.
   */
  static final int MAX = 1_500_000;
  private static final String SITE_INGRESS = "203.0.113.15";
  final long version;
  /**
   * Validated prefix strings in input order; apply uses only tunnel.
   */
  final String[] direct, tunnel;
  RoutingRules(JSONObject object) throws Exception {
    version = object.getLong("version");
    // The version must be at least 1, and the fixed fields must match exactly, so a correctly
    // signed payload meant for another purpose, IPv6 mode or source is still refused.
    if (object.getInt("schema") != 1 || version < 1
      || !object.getString("purpose").equals("cc.cysavia.routing.ru-direct")
      || !object.getString("ipv6").equals("tunnel")
      || !object.getString("source").equals("example-maintainer/amnezia-vpn-russia-split-tunneling")
      || !object.getString("sourceCommit").matches("[a-f0-9]{40}")
    ) throw new SecurityException("Routing target");
    direct = prefixes(object.getJSONArray("directIPv4"), 2000, 8);
    tunnel = prefixes(object.getJSONArray("tunnelIPv4"), 20000, 1);
  }
  /**
   * Checks the count, the dotted-quad/length syntax, duplicates, the prefix range, each octet, and
   * that no host bits are set. The first failure throws SecurityException, so one bad entry
   * rejects the whole rule set.
   */
  static String[] prefixes(JSONArray array, int maximum, int minimumPrefix) throws Exception {
    if (array.length() < 1 || array.length() > maximum) throw new SecurityException("Routing count");
    String[] result = new String[array.length()];
    Set<String> seen = new HashSet<>();
    for (int i = 0; i < result.length; i++) {
      String text = array.getString(i);
      // seen compares the exact text, so the same network written the same way twice is a
      // duplicate.
      if (!text.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}/[0-9]{1,2}") || !seen.add(text)) {
        throw new SecurityException("Routing prefix");
      }
      String[] parts = text.split("/");
      String[] octets = parts[0].split("\\.");
      int prefix = Integer.parseInt(parts[1]);
      if (prefix < minimumPrefix || prefix > 32) throw new SecurityException("Routing prefix");
      long address = 0;
      for (String octet : octets) {
        int value = Integer.parseInt(octet);
        // Octets must be at most 255 and have no leading zeros: "010" parses to 10, which prints
        // as "10", so it is refused.
        if (value > 255 || !octet.equals(Integer.toString(value))) throw new SecurityException("Routing address");
        address = address * 256 + value;
      }
      long host = 1L << 32 - prefix;
      if (address % host != 0) throw new SecurityException("Routing network");
      result[i] = text;
    }
    return result;
  }
  static RoutingRules verify(String json, PublicKey key, long previousVersion) throws Exception {
    // The size is checked on the UTF-8 bytes before any JSON parsing.
    if (json.getBytes(StandardCharsets.UTF_8).length > MAX) throw new SecurityException("Routing size");
    JSONObject envelope = new JSONObject(json);
    byte[] payload = Base64.getDecoder().decode(envelope.getString("payload"));
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initVerify(key);
    signature.update(payload);
    // The signature covers the decoded payload bytes, and only those verified bytes are parsed as
    // rules.
    if (!signature.verify(Base64.getDecoder().decode(envelope.getString("signature")))) {
      throw new SecurityException("Routing signature");
    }
    RoutingRules rules = new RoutingRules(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
    // An equal version passes, so reloading the same rules is allowed, but an older one is not.
    if (rules.version < previousVersion) throw new SecurityException("Routing rollback");
    return rules;
  }
  static String read(InputStream stream) throws IOException {
    // Closes the caller's stream on return or on error. The running total is checked before each
    // write, so the buffer never grows past MAX.
    try (stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = stream.read(buffer)) != -1) {
        if (output.size() + count > MAX) throw new IOException("Routing size");
        output.write(buffer, 0, count);
      }
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }
  static boolean enabled(Context context) {
    // Returns true when the preference has never been set.
    return context.getSharedPreferences("routing", Context.MODE_PRIVATE).getBoolean("ru", true);
  }
  /**
   * Synchronized on the class, so concurrent callers cannot interleave their cache writes. With
   * network false, only the asset and the cache are read.
   */
  static synchronized RoutingRules load(Context context, boolean network) throws Exception {
    String pem = read(context.getAssets().open("routing/public.pem"))
      .replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
    PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
    // Bundled rules are checked with floor 0 and become the fallback. If they fail, the exception
    // escapes and nothing is returned.
    RoutingRules bundled = verify(read(context.getAssets().open("routing/bootstrap.json")), key, 0);
    RoutingRules active = bundled;
    AtomicFile cache = new AtomicFile(new File(context.getFilesDir(), "routing-cache.json"));
    // A missing, corrupt or older cache is ignored silently, and the bundled rules stay active.
    try { active = verify(read(cache.openRead()), key, bundled.version); } catch (Exception ignored) {}
    SharedPreferences preferences = context.getSharedPreferences("routing", Context.MODE_PRIVATE);
    // "checked" is saved only after a successful store, so a failed download is retried on the
    // next call, not after 24 hours.
    if (network && System.currentTimeMillis() - preferences.getLong("checked", 0) >= 86_400_000L) {
      HttpsURLConnection connection = (HttpsURLConnection) new URL(URL).openConnection();
      connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000);
      connection.setReadTimeout(15_000); connection.setRequestProperty("Cache-Control", "no-store");
      // Downloaded rules are only used once they are stored in the cache.
      try {
        if (connection.getResponseCode() != 200) throw new IOException("Routing HTTP");
        String json = read(connection.getInputStream());
        // The new rules must verify and must not be older than the active set before they are
        // written.
        RoutingRules fresh = verify(json, key, active.version);
        FileOutputStream output = cache.startWrite();
        try { output.write(json.getBytes(StandardCharsets.UTF_8)); cache.finishWrite(output); }
        catch (Exception e) { cache.failWrite(output); throw e; }
        active = fresh;
        preferences.edit().putLong("checked", System.currentTimeMillis()).apply();
      } catch (Exception ignored) { } finally { connection.disconnect(); }
    }
    return active;
  }
  String apply(String config) {
    // The validated prefixes contain only digits, dots and slashes, so they are safe in a regex
    // replacement string. Appending ::/0 routes all IPv6 through the tunnel, as the ipv6 field
    // requires.
    return config.replaceAll("(?mi)^[ \\t]*AllowedIPs[ \\t]*=.*$",
      "AllowedIPs = " + String.join(", ", tunnel) + ", ::/0");
  }

  /**
   * Only the first AllowedIPs line is changed. Any trailing # comment and the leading indentation
   * of that line are dropped in the output. If the config has no such line, it is returned
   * unchanged.
   */
  static String excludeSiteIngress(String config) {
    Matcher line = Pattern.compile("(?mi)^[ \\t]*AllowedIPs[ \\t]*=[ \\t]*([^\\r\\n]*)").matcher(config);
    if (!line.find()) return config;
    List<String> routes = new ArrayList<>();
    long ingress = ipv4Number(SITE_INGRESS);
    String[] entries = line.group(1).split("#", 2)[0].split(",");
    for (String entry : entries) {
      String route = entry.trim();
      String[] parts = route.split("/", 2);
      // IPv6 entries are copied unchanged. A bare address with no prefix counts as /32.
      if (parts[0].contains(":")) { routes.add(route); continue; }
      int prefix = parts.length == 2 ? Integer.parseInt(parts[1]) : 32;
      long size = 1L << 32 - prefix;
      // Masking with -size clears the host bits, so a route written with host bits set is still
      // tested against its network.
      long network = ipv4Number(parts[0]) & -size;
      if (ingress < network || ingress >= network + size) { routes.add(route); continue; }
      for (int bits = prefix + 1; bits <= 32; ++bits) {
        long bit = 1L << 32 - bits;
        long target = (ingress & -bit) ^ bit;
        routes.add((target >>> 24) + "." + ((target >>> 16) & 255) + "."
                        + ((target >>> 8) & 255) + "." + (target & 255) + "/" + bits);
      }
    }
    return config.substring(0, line.start()) + "AllowedIPs = "
                    + String.join(", ", routes) + config.substring(line.end());
  }

  private static long ipv4Number(String address) {
    long value = 0;
    // Performs no validation; each octet is shifted into the next 8 bits.
    for (String octet : address.split("\\.")) value = (value << 8) | Integer.parseInt(octet);
    return value;
  }
}
