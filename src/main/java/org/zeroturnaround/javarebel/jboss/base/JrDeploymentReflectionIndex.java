/*
 * Declares jrGetDeclaredMethods, which maps a Class to an array of reflective Methods.
 */
package org.zeroturnaround.javarebel.jboss.base;

import java.lang.reflect.Method;

public interface JrDeploymentReflectionIndex {
  Method[] jrGetDeclaredMethods(Class<?> type);
}
