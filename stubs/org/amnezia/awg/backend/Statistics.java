// Stand-in for the AmneziaWG tunnel library: per-peer statistics of the running tunnel.
package org.amnezia.awg.backend;

import java.util.Map;
import java.util.Set;

public final class Statistics {
  public record PeerStats(long latestHandshakeEpochMillis) { }

  private final Map<String, PeerStats> peers;

  Statistics(Map<String, PeerStats> peers) { this.peers = Map.copyOf(peers); }

  /** Public keys of the peers, base64. */
  public Set<String> peers() { return peers.keySet(); }

  public PeerStats peer(String publicKey) { return peers.get(publicKey); }
}
