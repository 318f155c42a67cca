/*
 * Feeds service controllers reported while enabled into a stability monitor and, on await, waits
 * for the monitor to report stability.
 */
package org.zeroturnaround.javarebel.jboss.reloader.service;

import java.util.concurrent.TimeUnit;

import org.jboss.msc.service.ServiceController;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class Wildfly8ServiceInstallListener {

  private static final Logger log = LoggerFactory.getLogger("JBoss-Service");

  private volatile JrStabilityMonitor monitor;
  
  private volatile boolean enabled = false;


  public Wildfly8ServiceInstallListener(JrStabilityMonitor monitor) {
    this.monitor = monitor;
  }

  public void register(ServiceController<?> serviceControllerImpl) {
    // Without a monitor or while disabled the controller is dropped; a monitor failure is logged,
    // not thrown.
    if (!enabled || monitor == null) return;
    try {
      monitor.addController(serviceControllerImpl);
    } catch (Exception e) {
      log.error(MiscUtil.identityToString(serviceControllerImpl), e);
    }
  }

  /**
   * The monitor is cleared before the flag changes, on both enabling and disabling, so earlier
   * controllers are not awaited.
   */
  public void setEnabled(boolean enabled) {
    if (monitor != null) {
      monitor.clear();
    }
    this.enabled = enabled;
  }

  public void await() {
    if (monitor == null) {
      log.error(new IllegalStateException("await when monitor is null"));
      return;
    }
    log.debug("Waiting services to start", new RuntimeException());
    // Up to three one-second waits are made, so await waits roughly three seconds in the worst
    // case before the containers are dumped; an exception counts as a spent try.
    int tries = 3;
    for (int i = 0; i < tries; i++) {
      try {
        boolean isStable = monitor.awaitStability(1, TimeUnit.SECONDS);
        if (isStable) {
          log.debug("Services are started");
          return;
        }
        log.error("ServiceControllers didn't start, unstable {}: \n{} >\n> {}", monitor.getUnstableServices(), monitor.getProblems(), monitor.getFailed());
        log.info("DUMP_STACK");
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }
    ServiceContainersLogger.dumpContainers();
  }

}
