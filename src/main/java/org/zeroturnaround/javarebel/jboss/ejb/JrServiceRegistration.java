/*
 * Declares what an instrumented service registration exposes: shutting down a previous controller,
 * its reload flag, tracking of old controllers, and debug text.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

import java.util.Collection;

public interface JrServiceRegistration {
  void jrShutdown();

  void jrShutdownPreviousDependent(Collection<?> allRegistries);

  Object jrGetPreviousInstance();

  boolean isReloaded();

  Collection<?> jrOldInstances();

  void jrRemoveOldInstances(Collection<?> list);

  Object jrGetInstance();

  String jrDebugRegistration();
}
