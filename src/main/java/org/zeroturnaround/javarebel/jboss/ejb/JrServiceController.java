/*
 * Declares what an instrumented service controller exposes: its deployment unit, dependencies,
 * service registration, a dependency-start check and debug text.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitService;

public interface JrServiceController {
  Object getDeploymentUnit();

  boolean jrShouldStartDependency(Object dep);

  Object jrGetDependencies();

  JrServiceRegistration jrGetServiceRegistration();

  String jrDebug();

  String jrDebugSimple();

  JrDeploymentUnitService getJrDeploymentUnitService();
}
