/*
 * Holds the interceptor state kept for one EJB component: post-construct and pre-destroy
 * interceptors, a map of component interceptors, the timer service, and timeout interceptors keyed
 * by timer, plus a dirty flag. The constructor stores the given references as they are.
 */
package org.zeroturnaround.javarebel.jboss.reloader;

import java.util.Map;

public class EjbStateHolder {
  public final Object postConstructInterceptors;
  public final Object preDestroyInterceptors;
  public final Map<Object, Object> componentInterceptors;
  public final Object timerService;
  // javax.ejb.Timer -> timeout Interceptor
  public final Map<Object, Object> timeoutInterceptors;
  /**
   * The only field that can change after construction; every other field is final.
   */
  public boolean dirty;

  public EjbStateHolder(
    Object postConstruct,
    Object preDestroy,
    Map<Object, Object> component,
    Object timerService,
    Map<Object, Object> timeout,
    boolean dirty) {
    this.postConstructInterceptors = postConstruct;
    this.preDestroyInterceptors = preDestroy;
    this.componentInterceptors = component;
    this.timerService = timerService;
    this.timeoutInterceptors = timeout;
    this.dirty = dirty;
  }

}
