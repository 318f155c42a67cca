/*
 * Declares jrGetValue, which returns an untyped Object.
 */
package org.zeroturnaround.javarebel.jboss.base;

public interface JrDeploymentUnitService {
  Object jrGetValue();
}
