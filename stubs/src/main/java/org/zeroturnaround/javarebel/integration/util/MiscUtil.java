/*
 * Stand-in for the host SDK: small helpers.
 */
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {

  /** The object as Object.toString would show it, e.g. "a.b.C@1f2e3d". */
  public static String identityToString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  public static boolean objectEquals(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  public static ClassLoader getContextClassLoader() {
    return Thread.currentThread().getContextClassLoader();
  }

  public static ClassLoader getSystemClassLoader() {
    return ClassLoader.getSystemClassLoader();
  }
}
