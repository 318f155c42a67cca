/*
 * Declares one callback, jrReload, which takes a view Class and returns nothing.
 */
package org.zeroturnaround.javarebel.jboss.base;

public interface JrDefaultViewInstanceFactory {
  void jrReload(Class<?> viewClass);
}
