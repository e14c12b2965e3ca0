// Stand-in for the AmneziaWG tunnel library's GoBackend. The real engine is native Go code driving
// a TUN device, which this host has not: this one keeps the tunnel's state, runs the config's hooks
// through the TunnelActionHandler as the engine does, reports each change to the tunnel, and has
// every peer report a handshake at the moment the tunnel came up.
package org.amnezia.awg.backend;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.amnezia.awg.config.Config;

public final class GoBackend {
  private final TunnelActionHandler handler;
  private Tunnel current;
  private Config config;
  private long upAt;

  public GoBackend(Context context, TunnelActionHandler handler) { this.handler = handler; }

  public synchronized Tunnel.State getState(Tunnel tunnel) {
    return tunnel == current ? Tunnel.State.UP : Tunnel.State.DOWN;
  }

  public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config next)
      throws Exception {
    if (state == Tunnel.State.TOGGLE) state = getState(tunnel) == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
    if (state == getState(tunnel)) return state;
    if (state == Tunnel.State.UP) {
      if (next == null) throw new BackendException("No config");
      if (current != null) setState(current, Tunnel.State.DOWN, null);
      handler.runPreUp(next.getPreUp());
      current = tunnel; config = next; upAt = System.currentTimeMillis();
      try { handler.runPostUp(next.getPostUp()); }
      catch (RuntimeException failure) { current = null; config = null; upAt = 0; throw failure; }
    } else {
      Config stopping = config;
      handler.runPreDown(stopping.getPreDown());
      current = null; config = null; upAt = 0;
      handler.runPostDown(stopping.getPostDown());
    }
    tunnel.onStateChange(state);
    return state;
  }

  public synchronized Statistics getStatistics(Tunnel tunnel) {
    Map<String, Statistics.PeerStats> peers = new HashMap<>();
    if (tunnel == current) for (String key : config.getPeers()) peers.put(key, new Statistics.PeerStats(upAt));
    return new Statistics(peers);
  }
}
