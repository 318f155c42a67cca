/*
 * View configuration contract with a single reload operation.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

public interface JrViewConfiguration {

  public void reload();
}
