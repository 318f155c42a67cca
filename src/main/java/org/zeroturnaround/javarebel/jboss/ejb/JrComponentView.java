/*
 * View contract to replace interceptors from a view instance factory and to reload.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

public interface JrComponentView {

  public void updateInterceptors(Object viewInstanceFactory);

  public void reload();
}
