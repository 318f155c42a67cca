/*
 * Stand-in for the host SDK: a request listener with a fixed priority and a weak handle of itself
 * to register.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.host.Delegating;

public abstract class RequestListenerAdapter implements RequestListener {

  /** This listener, held weakly: register it so that the registration does not keep this alive. */
  public final RequestListener weak;

  private final int priority;

  public RequestListenerAdapter(int priority) {
    this.priority = priority;
    this.weak = new WeakRequestListener(this);
  }

  public boolean rawRequest(Object context, Object request, Object response) throws Exception {
    return false;
  }

  public int priority() {
    return priority;
  }

  private static final class WeakRequestListener implements RequestListener, Delegating {
    private final WeakReference<RequestListener> ref;

    WeakRequestListener(RequestListener listener) {
      this.ref = new WeakReference<RequestListener>(listener);
    }

    public Object getDelegate() {
      return ref.get();
    }

    public boolean rawRequest(Object context, Object request, Object response) throws Exception {
      RequestListener listener = ref.get();
      return listener != null && listener.rawRequest(context, request, response);
    }

    public int priority() {
      RequestListener listener = ref.get();
      return listener != null ? listener.priority() : 0;
    }
  }
}
