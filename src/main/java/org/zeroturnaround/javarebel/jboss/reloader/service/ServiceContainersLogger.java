/*
 * Keeps registered service container objects in a synchronized set and, on the first
 * dumpContainers call only, logs each container's service graph and service listing, read by
 * reflection from its containerMXBean field; later calls do nothing.
 */
package org.zeroturnaround.javarebel.jboss.reloader.service;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ServiceContainersLogger {

  private static final Logger log = LoggerFactory.getLogger("JBoss-Service");

  private static final Set<Object> serviceContainers =
      Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  private static volatile boolean dumpFirst = true;

  public static void registerServiceContainer(Object serviceContainer) {
    serviceContainers.add(serviceContainer);
  }


  public static void dumpContainers() {
    // The flag is cleared before dumping, so a dump that fails is not retried.
    if (!dumpFirst) { return; }
    dumpFirst = false;
    doDump();
  }

  private static void doDump() {
    try {
      log.info("Dump containers for trace: " + serviceContainers.size());
      // A synchronized set's iterator is not itself synchronized, so the loop must hold the set's
      // own lock.
      synchronized (serviceContainers) {
        for (Iterator<Object> i = serviceContainers.iterator(); i.hasNext();) {
          Object container = i.next();
          Object mxBean = ReflectionUtil.getFieldValue(container, "containerMXBean");
          log.info((String)ReflectionUtil.invoke(mxBean, "dumpServicesToGraphDescription"));
          log.info((String)ReflectionUtil.invoke(mxBean, "dumpServicesToString"));
        }
      }
      log.info("Dump containers for trace done");
    } catch (Throwable e) {
      // Any failure is logged as a warning rather than thrown, and the remaining containers are
      // then not dumped.
      log.warn(e.getMessage(), e);
    }
  }

}
