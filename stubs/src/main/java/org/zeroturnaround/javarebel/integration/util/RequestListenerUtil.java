/*
 * Stand-in for the host SDK: request listener wrappers.
 */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.host.Delegating;

public class RequestListenerUtil {

  /** Runs the listener with the context class loader that is current now. */
  public static RequestListener bindContextClassLoader(final RequestListener listener) {
    return new ContextClassLoaderRequestListener(listener, MiscUtil.getContextClassLoader());
  }

  private static final class ContextClassLoaderRequestListener implements RequestListener, Delegating {
    private final RequestListener listener;
    private final ClassLoader bound;

    ContextClassLoaderRequestListener(RequestListener listener, ClassLoader bound) {
      this.listener = listener;
      this.bound = bound;
    }

    public Object getDelegate() {
      return listener;
    }

    public boolean rawRequest(Object context, Object request, Object response) throws Exception {
      Thread thread = Thread.currentThread();
      ClassLoader previous = thread.getContextClassLoader();
      thread.setContextClassLoader(bound);
      try {
        return listener.rawRequest(context, request, response);
      }
      finally {
        thread.setContextClassLoader(previous);
      }
    }

    public int priority() {
      return listener.priority();
    }
  }
}
