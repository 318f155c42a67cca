/*
 * Extends JrAttachable with read-only accessors for a parent DeploymentUnit and a name string.
 */
package org.zeroturnaround.javarebel.jboss.base;

import org.jboss.as.server.deployment.DeploymentUnit;
import org.zeroturnaround.javarebel.jboss.ejb.JrAttachable;

public interface JrDeploymentUnit extends JrAttachable {
  DeploymentUnit getParent();

  String getName();
}
