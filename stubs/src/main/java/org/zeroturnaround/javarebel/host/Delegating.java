/*
 * Stand-in for the host: a listener wrapper. The host treats a listener and its wrappers as the
 * same listener, so a listener added in one wrapper is removed through another.
 */
package org.zeroturnaround.javarebel.host;

public interface Delegating {

  /** The wrapped listener; null when it was weakly held and has been collected. */
  Object getDelegate();

  /** The innermost listener behind any wrappers. */
  static Object unwrap(Object listener) {
    while (listener instanceof Delegating) {
      listener = ((Delegating) listener).getDelegate();
    }
    return listener;
  }
}
