/*
 * Marks a region of code as optional-dependency handling, tracked by MonitorUtil under one fixed
 * key; callers pair enter with exit and call isActive in between to ask whether that region is
 * open.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class OptionalDependencyContext {

  public static final String OPTIONAL_DEPENDENCY_KEY = "wildfly12.OptionalDependency";

  public static void enter() {
    MonitorUtil.enter(OPTIONAL_DEPENDENCY_KEY);
  }

  public static void exit() {
    MonitorUtil.exit(OPTIONAL_DEPENDENCY_KEY);
  }

  public static boolean isActive() {
    return MonitorUtil.isActive(OPTIONAL_DEPENDENCY_KEY);
  }
}
