/*
 * Stand-in for the host SDK: the configuration object being built on the current thread, so that
 * resources opened while it builds can be tied to it. Scopes nest.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import java.util.ArrayDeque;
import java.util.Deque;

public class MonitoredResourceManager {

  private static final ThreadLocal<Deque<Object>> confs = ThreadLocal.withInitial(ArrayDeque::new);

  public static void beginConf(Object conf) {
    confs.get().push(conf);
  }

  public static void endConf() {
    confs.get().poll();
  }

  /** The innermost configuration being built, or null. */
  public static Object getConf() {
    return confs.get().peek();
  }
}
