/*
 * Stand-in for the host SDK: a generator of classes that the host can rebuild after a class they
 * depend on has changed.
 */
package org.zeroturnaround.javarebel.util;

public interface RefreshableBytecodeFactory {

  /** Resets the generator's state before a rebuild. */
  void jrReinitialize();

  /** Whether the generated class should be defined as a rebuildable class. */
  boolean jrReloadable();

  /** The classes whose changes make the generated class stale. */
  Class[] jrFindDependentClasses();

  /** Generates the class again and returns its bytes. */
  byte[] jrGetNewBytes(String className);
}
