/*
 * Declares one call that switches a reloading flag on whatever implements it.
 */
package org.zeroturnaround.javarebel.jboss7;

public interface JrOrderedItemContainer {
  void jrSetReloading(boolean reloading);
}
