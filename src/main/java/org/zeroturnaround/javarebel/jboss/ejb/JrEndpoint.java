/*
 * Exposes the short name of an endpoint through one getter.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

public interface JrEndpoint {

  public String getShortName();
}
