/*
 * Lets a JAX-WS deployment accept extra endpoints described by a list of EndpointSpec entries.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

import java.util.List;

import org.zeroturnaround.javarebel.jboss.reloader.EndpointSpec;

public interface JrJaxwsDeployment {

  public void jrAddEndpoints(List<EndpointSpec> endpointSpecs);

}
