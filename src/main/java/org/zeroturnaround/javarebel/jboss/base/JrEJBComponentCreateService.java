/*
 * Declares one no-argument reload method with no result.
 */
package org.zeroturnaround.javarebel.jboss.base;

public interface JrEJBComponentCreateService {
  void reload();
}
