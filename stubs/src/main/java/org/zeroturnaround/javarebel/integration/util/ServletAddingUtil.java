/*
 * Stand-in for the host SDK: tells the host that a servlet was added to a running application, so
 * that it maps requests anew.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.concurrent.atomic.AtomicInteger;

public class ServletAddingUtil {

  private static final AtomicInteger added = new AtomicInteger();

  public static void servletAdded() {
    added.incrementAndGet();
  }

  /** How many servlets were added so far. */
  public static int getServletsAdded() {
    return added.get();
  }
}
