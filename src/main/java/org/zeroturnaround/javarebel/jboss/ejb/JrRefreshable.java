/*
 * Marks objects that can be asked to refresh through jrRefresh.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

public interface JrRefreshable {

  public void jrRefresh();

}
