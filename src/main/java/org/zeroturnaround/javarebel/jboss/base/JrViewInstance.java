/*
 * Declares a single no-argument jrReload callback that returns nothing.
 */
package org.zeroturnaround.javarebel.jboss.base;

public interface JrViewInstance {
  void jrReload();
}
