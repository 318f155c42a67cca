/*
 * View service contract that can reload itself and expose its view, the component class, the view
 * instance factory and its reloader.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

import java.lang.reflect.Method;
import java.util.Map;

import org.zeroturnaround.javarebel.jboss.reloader.ViewServiceReloader;

public interface JrViewService {
  public void reload();
  /**
   * Keyed by view method; the value type of the interceptor factories is left open.
   */
  public Map<Method, ? extends Object> getViewInterceptorFactories();
  public JrComponentView jrGetView();
  public ViewServiceReloader getViewServiceReloader();
  public Class<?> jrGetComponentClass();
  public Object jrGetViewInstanceFactory();
}
