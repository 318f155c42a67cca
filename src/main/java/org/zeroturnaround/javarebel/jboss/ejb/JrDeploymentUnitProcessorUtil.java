/*
 * Bridge over deployment unit processors: decides whether one should run, invokes its deploy step,
 * and collects a unit's deployment modules.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

import java.util.Set;

public interface JrDeploymentUnitProcessorUtil {

  public Boolean shouldRun(String className, Object processor) throws Exception;
  
  public void invokeDeploy(Object processor, Object deploymentUnitContext) throws Exception;
  
  public Set<Object> getAllDeploymentModules(Object deploymentUnit);

}
