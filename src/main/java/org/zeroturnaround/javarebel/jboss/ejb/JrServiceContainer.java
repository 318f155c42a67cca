/*
 * Looks up a service registration by a service name of any type.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

public interface JrServiceContainer {

  public JrServiceRegistration jrGetRegistration(Object serviceName);

}
