/*
 * Supplies the JrStateCleaner that belongs to the implementing object.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

public interface JrStateCleanerProvider {

  public JrStateCleaner getJrStateCleaner();
}
