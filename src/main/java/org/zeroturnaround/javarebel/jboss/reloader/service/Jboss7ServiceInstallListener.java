/*
 * Collects service controllers reported while enabled and, on await, waits for each one in turn
 * through ServiceAwait, timing the wait with a stop watch. setEnabled empties the queue whenever
 * it is called, so only controllers registered since the last toggle are waited for.
 */
package org.zeroturnaround.javarebel.jboss.reloader.service;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jboss.msc.service.ServiceController;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

public class Jboss7ServiceInstallListener {

  private static final Logger log = LoggerFactory.getLogger("JBoss-Service");
  
  private final BlockingQueue<ServiceController<?>> services = new LinkedBlockingQueue<ServiceController<?>>();

  /**
   * Volatile so a flag change is visible to threads calling register.
   */
  private volatile boolean enabled = false;
  private ServiceAwait serviceAwait;


  public Jboss7ServiceInstallListener(ServiceAwait serviceAwait) {
    this.serviceAwait = serviceAwait;
  }

  public void register(ServiceController<?> serviceControllerImpl) {
    if (log.isTraceEnabled()) {
      log.trace("adding service {} to wait list; listenerEnabled = {}, {}", serviceControllerImpl, enabled);
    }
    if (!enabled) {
      return;
    }
    services.add(serviceControllerImpl);
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    services.clear();
  }

  public void await() {
    StopWatch sw = log.createStopWatch("Jboss7ServiceInstallListener#await");
    try {
      doAwait();
    } finally {
      sw.stop();
    }
  }
  
  private void doAwait() {
    if (serviceAwait == null || !enabled) return;
    
    boolean isDebug = log.isDebugEnabled();
    if (isDebug) {
      log.debug("waiting all {} services to start", services.size());
    }
    // Controllers registered during the wait are also picked up, since the loop polls until the
    // queue is empty; the logged count is only the size at start.
    while (!services.isEmpty()) {
      Object serviceController = services.poll();
      try {
        serviceAwait.jrWaitFor(serviceController);
      } catch (Exception e) {
        log.error(e.getMessage());
      }
    }
    if (isDebug) {
      log.debug("Services are started");
    }
  }
}
