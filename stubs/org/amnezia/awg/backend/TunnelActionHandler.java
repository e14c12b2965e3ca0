// Stand-in for the AmneziaWG tunnel library: runs a config's PreUp/PostUp/PreDown/PostDown hooks.
package org.amnezia.awg.backend;

import java.util.Collection;

public interface TunnelActionHandler {
  void runPreUp(Collection<String> commands);
  void runPostUp(Collection<String> commands);
  void runPreDown(Collection<String> commands);
  void runPostDown(Collection<String> commands);
}
