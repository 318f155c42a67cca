/*
 * Answers requests whose response is a RebelHttpServletResponse with a 404 while at least one
 * caller has enabled it. The first enable registers the one shared listener, and every enable
 * raises a use count. disable only lowers the count and leaves the listener registered, so
 * requests pass through again once the count is back to zero. Both calls are synchronized on the
 * class.
 */
package org.zeroturnaround.javarebel.jboss.base;

import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;

public class StartupRequestListener extends RequestListenerAdapter {
  private static final RequestListener instance = new StartupRequestListener();
  private static boolean registered;
  private static int useCount = 0;

  public StartupRequestListener() {
    super(Integer.MAX_VALUE);
  }

  public static synchronized void enable() {
    if (!registered) {
      RequestIntegrationFactory.getInstance().addRequestListener(instance);
      registered = true;
    }

    useCount++;
  }

  public static synchronized void disable() {
    useCount--;
  }

  public boolean rawRequest(Object context, Object request, Object response) throws Exception {
    // Example: after enable twice and disable once, useCount is 1, so the request gets a 404 and
    // true is returned. After a second disable, useCount is 0 and false is returned.
    if (useCount > 0 && response instanceof RebelHttpServletResponse) {
      RebelHttpServletResponse rhsr = (RebelHttpServletResponse)response;
      rhsr.sendError(404);
      return true;
    }
    return false;
  }
}
