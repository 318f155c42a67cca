/*
 * Normalizes methods to a Method array: arrays pass through unchanged, and Lists are copied into a
 * new array.
 */
package org.zeroturnaround.javarebel.jboss7;

import java.lang.reflect.Method;
import java.util.List;

public class Jboss7Util {

  public static Method[] toMethodArray(Method[] methods) {
    return methods;
  }

  public static Method[] toMethodArray(List methods) {
    return (Method[]) methods.toArray(new Method[methods.size()]);
  }
}
