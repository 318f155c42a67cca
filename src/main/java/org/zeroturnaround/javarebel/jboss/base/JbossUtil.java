/*
 * Copies a list of reflective Methods into an array of exactly the list's size; an empty list
 * yields an empty array.
 */
package org.zeroturnaround.javarebel.jboss.base;

import java.lang.reflect.Method;
import java.util.List;

public class JbossUtil {
  public static java.lang.reflect.Method[] toMethodArray(List<Method> methods) {
    return methods.toArray(new Method[methods.size()]);
  }
}
