package org.zeroturnaround.javarebel.jboss.base;

/**
 * Receives the interceptor factory context used to construct a component instance.
 */
public interface JrInitialContextHolder {
  /**
   * The argument is typed Object because its concrete class differs between server versions.
   */
  void jrSetInitialContext(Object o);
}
