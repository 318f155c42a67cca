/*
 * Single reinject operation for redoing injection into servlets.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

public interface JrServletReinjector {

  public void reinject();

}
