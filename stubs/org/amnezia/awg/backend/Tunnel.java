// Stand-in for the AmneziaWG tunnel library (native Go engine on a TUN device, served by no
// registry here): the tunnel the app hands to GoBackend.
package org.amnezia.awg.backend;

public interface Tunnel {
  enum State { DOWN, TOGGLE, UP }

  String getName();
  void onStateChange(State newState);
  Boolean isIpv4ResolutionPreferred();
  Boolean isMetered();
}
