/*
 * Read access to a bean description's timer data: whether a timer service is required, the timer
 * service itself, the timeout method and the schedule methods.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public interface JrEJBComponentDescription {

  public boolean isTimerServiceRequired();

  public Object getJrTimerService();

  public Method getTimeoutMethod();

  public Map<Method, List<?>> getScheduleMethods();
}
