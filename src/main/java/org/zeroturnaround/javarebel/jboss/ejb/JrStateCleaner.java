/*
 * One-method cleanup contract, run by calling clean().
 */
package org.zeroturnaround.javarebel.jboss.ejb;

public interface JrStateCleaner {

  public void clean();

}
