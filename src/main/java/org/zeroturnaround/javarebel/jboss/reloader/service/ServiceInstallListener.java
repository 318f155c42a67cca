/*
 * Passes service controllers to a stability monitor only while enabled, and waits for the tracked
 * services to settle. setEnabled clears the monitor each time it is called. await polls the
 * monitor, logs the unstable, problem and failed controllers on each miss, and dumps containers if
 * no attempt succeeds.
 */
package org.zeroturnaround.javarebel.jboss.reloader.service;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JrServiceController;

public class ServiceInstallListener {

    private static final Logger log = LoggerFactory.getLogger("JBoss-Service");

    private final JrStabilityMonitor monitor;
    /**
     * Volatile so other threads see a flag change at once; starts false, so nothing is tracked
     * until setEnabled(true).
     */
    private volatile boolean enabled = false;

    public ServiceInstallListener(JrStabilityMonitor monitor) {
        this.monitor = monitor;
    }

    public void registerServiceController(JrServiceController serviceControllerImpl) {
        if (!enabled) {
            return;
        }

        try {
            // Errors are logged with the controller's identity and swallowed, so registration
            // never throws.
            monitor.addJrController(serviceControllerImpl);
        } catch (Exception e) {
            log.error(MiscUtil.identityToString(serviceControllerImpl), e);
        }
    }

    public void setEnabled(boolean enabled) {
        if (monitor != null) {
            // Runs on both enable and disable, dropping controllers tracked earlier.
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

        int waitDuration = 1;

        // Three one-second attempts; an exception counts as a miss and the loop goes on, so an
        // unstable monitor returns after about three seconds.
        for (int i = 0; i < 3; i++) {
            try {
                boolean isStable = monitor.awaitStability(waitDuration, TimeUnit.SECONDS);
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

        // Reached only when none of the three attempts reported stability.
        ServiceContainersLogger.dumpContainers();
    }
}
