/*
 * Stand-in for the host SDK: a class event listener with a fixed priority and a weak handle of
 * itself to register.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public abstract class ClassEventListenerAdapter implements ClassEventListener {

  /** This listener, held weakly: register it so that the registration does not keep this alive. */
  public final ClassEventListener weak = WeakUtil.weak(this);

  private final int priority;

  public ClassEventListenerAdapter() {
    this(0);
  }

  public ClassEventListenerAdapter(int priority) {
    this.priority = priority;
  }

  public void onClassEvent(int eventType, Class<?> klass) throws Exception {
  }

  public int priority() {
    return priority;
  }
}
