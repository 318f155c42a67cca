/*
 * Receives the interceptor factory context; BasicComponentInstanceCBP adds this to component
 * instances.
 */
package org.zeroturnaround.javarebel.jboss7;

@SuppressWarnings("unused")
public interface JrInitialContextHolder {
  void jrSetInitialContext(Object o);
}
