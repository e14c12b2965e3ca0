// Stand-in for the AmneziaWG tunnel library: a failure of the engine itself.
package org.amnezia.awg.backend;

public final class BackendException extends Exception {
  public BackendException(String message) { super(message); }
}
