/*
 * Stand-in for the host SDK: keeps the request listeners and runs a request through them.
 */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.host.Delegating;

public class RequestIntegrationFactory {

  private static final RequestIntegration instance = new RequestIntegration();

  public static RequestIntegration getInstance() {
    return instance;
  }

  public static class RequestIntegration {

    private final List<RequestListener> listeners = new CopyOnWriteArrayList<RequestListener>();

    public void addRequestListener(RequestListener listener) {
      listeners.add(listener);
    }

    /** Removes the listener, however it was wrapped when added. */
    public void removeRequestListener(RequestListener listener) {
      Object target = Delegating.unwrap(listener);
      for (RequestListener l : listeners) {
        if (Delegating.unwrap(l) == target) {
          listeners.remove(l);
        }
      }
    }

    /**
     * Runs a request through the listeners, the highest priority first, until one answers it.
     * Returns true when a listener answered it, false when the server should serve it.
     */
    public boolean runRequest(Object context, Object request, Object response) throws Exception {
      List<RequestListener> ordered = new ArrayList<RequestListener>(listeners);
      ordered.sort(Comparator.comparingInt(RequestListener::priority).reversed());
      for (RequestListener listener : ordered) {
        if (listener.rawRequest(context, request, response)) {
          return true;
        }
      }
      return false;
    }
  }
}
