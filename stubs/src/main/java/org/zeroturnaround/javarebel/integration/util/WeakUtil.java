/*
 * Stand-in for the host SDK: weak collections and weakly held listeners.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.host.Delegating;

public class WeakUtil {

  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }

  /** A listener that holds the given one weakly and does nothing once it is collected. */
  public static ClassEventListener weak(ClassEventListener listener) {
    return new WeakClassEventListener(listener);
  }

  public static ClassEventListener weakCEL(ClassEventListener listener) {
    return weak(listener);
  }

  private static final class WeakClassEventListener implements ClassEventListener, Delegating {
    private final WeakReference<ClassEventListener> ref;

    WeakClassEventListener(ClassEventListener listener) {
      this.ref = new WeakReference<ClassEventListener>(listener);
    }

    public Object getDelegate() {
      return ref.get();
    }

    public void onClassEvent(int eventType, Class<?> klass) throws Exception {
      ClassEventListener listener = ref.get();
      if (listener != null) {
        listener.onClassEvent(eventType, klass);
      }
    }

    public void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) throws Exception {
      ClassEventListener listener = ref.get();
      if (listener != null) {
        listener.onClassEvent(eventType, klass, changeTypes);
      }
    }

    public int priority() {
      ClassEventListener listener = ref.get();
      return listener != null ? listener.priority() : 0;
    }
  }
}
