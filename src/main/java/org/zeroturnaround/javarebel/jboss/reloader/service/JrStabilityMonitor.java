package org.zeroturnaround.javarebel.jboss.reloader.service;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.jboss.ejb.JrServiceController;

public interface JrStabilityMonitor {

    /**
     * @param controller The JrController to add.
     */
    void addJrController(JrServiceController controller) throws Exception;

    /**
     * Returns true once every added controller is stable; the wait is bounded by timeout in the
     * given unit.
     */
    boolean awaitStability(long timeout, TimeUnit unit) throws Exception;

    /**
     * Removed all services as it prepares for new reload
     */
    void clear();

    Set<JrServiceController> getProblems();

    Set<JrServiceController> getFailed();

    int getUnstableServices();
}
