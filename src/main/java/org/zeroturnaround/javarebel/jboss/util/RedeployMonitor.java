/*
 * Static enter, exit and isActive calls all delegate to MonitorUtil with one shared key built from
 * this class's identity string, so every caller uses the same monitor.
 */
package org.zeroturnaround.javarebel.jboss.util;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class RedeployMonitor {

  private static final String KEY = MiscUtil.identityToString(RedeployMonitor.class);

  public static void enter() {
    MonitorUtil.enter(KEY);
  }

  public static void exit() {
    MonitorUtil.exit(KEY);
  }

  public static boolean isActive() {
    return MonitorUtil.isActive(KEY);
  }

}
