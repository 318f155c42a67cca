/*
 * Stand-in for the host SDK: per-thread, re-entrant markers of work in progress.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtil {

  private static final ThreadLocal<Map<String, Integer>> active = ThreadLocal.withInitial(HashMap::new);

  public static void enter(String key) {
    active.get().merge(key, 1, Integer::sum);
  }

  public static void exit(String key) {
    Map<String, Integer> map = active.get();
    Integer depth = map.get(key);
    if (depth == null || depth <= 1) {
      map.remove(key);
    }
    else {
      map.put(key, depth - 1);
    }
  }

  /** True while the current thread is inside enter(key) .. exit(key). */
  public static boolean isActive(String key) {
    return active.get().containsKey(key);
  }
}
