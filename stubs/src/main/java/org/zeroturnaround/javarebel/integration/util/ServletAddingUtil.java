/*
 * Stand-in for the host SDK: tells the host that a servlet was added to a running application. The
 * stand-in host keeps no request mapping of its own, so it has nothing to redo.
 */
package org.zeroturnaround.javarebel.integration.util;

public class ServletAddingUtil {

  public static void servletAdded() {
  }
}
