/*
 * Lets patched reflection code ask an index for a class's declared methods.
 */
package org.zeroturnaround.javarebel.jboss7;

import java.lang.reflect.Method;

public interface JrDeploymentReflectionIndex {
  Method[] jrGetDeclaredMethods(Class clazz);
}
