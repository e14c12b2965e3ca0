// Stand-in for the AmneziaWG tunnel library's config parser: wg-quick/AmneziaWG text with one
// [Interface] holding a PrivateKey and [Peer] sections each holding a PublicKey (keys are base64 of
// 32 bytes), "Key = Value" lines, '#' comments, and the PreUp/PostUp/PreDown/PostDown hooks.
// Other keys (Address, DNS, Jc, H1, Endpoint, AllowedIPs, ...) are accepted as they are.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public final class Config {
  private final List<String> preUp = new ArrayList<>(), postUp = new ArrayList<>(),
    preDown = new ArrayList<>(), postDown = new ArrayList<>(), peers = new ArrayList<>();

  private Config() { }

  public List<String> getPreUp() { return preUp; }
  public List<String> getPostUp() { return postUp; }
  public List<String> getPreDown() { return preDown; }
  public List<String> getPostDown() { return postDown; }
  /** The peers' public keys. */
  public List<String> getPeers() { return peers; }

  /**
   * Every failure, whether a bad section, a bad key or a read error, comes out of this stub as
   * IOException, whereas the library reports a bad config with its own BadConfigException; peers
   * are also kept only as public-key strings, not as the library's Peer objects.
   */
  public static Config parse(InputStream stream) throws IOException {
    Config config = new Config();
    Map<String, List<String>> hooks = Map.of("preup", config.preUp, "postup", config.postUp,
      "predown", config.preDown, "postdown", config.postDown);
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
    String section = null, privateKey = null, publicKey = null;
    int interfaces = 0;
    for (String line; (line = reader.readLine()) != null; ) {
      line = line.split("#", 2)[0].trim();
      if (line.isEmpty()) continue;
      if (line.startsWith("[")) {
        if ("Peer".equalsIgnoreCase(section)) config.peers.add(key(publicKey, "PublicKey"));
        section = line.substring(1, line.length() - (line.endsWith("]") ? 1 : 0));
        if (!line.endsWith("]") || !section.equalsIgnoreCase("Interface") && !section.equalsIgnoreCase("Peer")) throw new IOException("Unknown section " + line);
        if (section.equalsIgnoreCase("Interface")) interfaces++;
        publicKey = null;
        continue;
      }
      int equals = line.indexOf('=');
      if (section == null || equals < 1) throw new IOException("Malformed line: " + line);
      String name = line.substring(0, equals).trim().toLowerCase(), value = line.substring(equals + 1).trim();
      if (section.equalsIgnoreCase("Interface")) {
        if (name.equals("privatekey")) privateKey = value;
        else if (hooks.containsKey(name)) hooks.get(name).add(value);
      } else if (name.equals("publickey")) publicKey = value;
    }
    if ("Peer".equalsIgnoreCase(section)) config.peers.add(key(publicKey, "PublicKey"));
    if (interfaces != 1) throw new IOException("Exactly one [Interface] required");
    key(privateKey, "PrivateKey");
    return config;
  }

  private static String key(String value, String name) throws IOException {
    try {
      if (value != null && Base64.getDecoder().decode(value).length == 32) return value;
    } catch (IllegalArgumentException ignored) { }
    throw new IOException("Invalid " + name);
  }
}
