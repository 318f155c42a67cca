/*
 * Stand-in for the host SDK: a listener for class events (a class was reloaded).
 */
package org.zeroturnaround.javarebel;

import java.util.Collection;

public interface ClassEventListener {

  /** What a reload changed in a class. */
  enum ChangeType {
    ANNOTATION, ONLY_BODY
  }

  void onClassEvent(int eventType, Class<?> klass) throws Exception;

  default void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) throws Exception {
    onClassEvent(eventType, klass);
  }

  /** Listeners with a higher priority are called first. */
  int priority();
}
