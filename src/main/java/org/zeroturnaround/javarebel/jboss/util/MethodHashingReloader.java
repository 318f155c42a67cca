/*
 * Looks up a static one-argument method on a supplied class once, registers itself as a reload
 * listener, and on every class event passes the event's class to that method by reflection.
 */
package org.zeroturnaround.javarebel.jboss.util;

import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class MethodHashingReloader implements ClassEventListener {

  public static final String REMOVE_HASHES_METHOD_NAME = "jrRemoveHashesForClass";

  private final Method removeHashes;

  public MethodHashingReloader(Class methodHashesClass) throws NoSuchMethodException {
    // Throws NoSuchMethodException before registering if the class declares no such method taking
    // a Class.
    removeHashes = methodHashesClass.getDeclaredMethod(REMOVE_HASHES_METHOD_NAME, new Class[] { Class.class });
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));
  }

  public void onClassEvent(int eventType, Class klass) throws Exception {
    // Static method, so no receiver is passed
    removeHashes.invoke(null, new Object[] { klass });
  }

  public int priority() {
    return 1000000;
  }
}
