/*
 * Stand-in for the host SDK: a CDI bean manager that can scan its deployment again.
 */
package org.zeroturnaround.javarebel.weld;

public interface JrWeldBeanManager {

  void jrRescan();
}
