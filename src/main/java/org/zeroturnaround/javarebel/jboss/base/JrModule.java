/*
 * Exposes a ModuleClassLoader plus an untyped deployment-unit getter and setter pair.
 */
package org.zeroturnaround.javarebel.jboss.base;

import org.jboss.modules.ModuleClassLoader;

public interface JrModule {
  ModuleClassLoader getClassLoader();

  void setDeploymentUnit(Object deploymentUnit);

  Object getDeploymentUnit();
}
