/*
 * Stand-in for the host SDK: a listener that sees each HTTP request before the server serves it.
 */
package org.zeroturnaround.javarebel;

public interface RequestListener {

  /** Returns true when the listener has answered the request itself. */
  boolean rawRequest(Object context, Object request, Object response) throws Exception;

  /** Listeners with a higher priority are called first. */
  int priority();
}
