/*
 * Declares two no-argument calls, jrEnterReloading and jrExitReloading, with no results.
 */
package org.zeroturnaround.javarebel.jboss.base;

public interface JrOrderedItemContainer {
  void jrEnterReloading();

  void jrExitReloading();
}
