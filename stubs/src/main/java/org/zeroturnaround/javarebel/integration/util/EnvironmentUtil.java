/*
 * Stand-in for the host SDK: facts about the running platform.
 */
package org.zeroturnaround.javarebel.integration.util;

public class EnvironmentUtil {

  public static boolean isWindows() {
    return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
  }
}
