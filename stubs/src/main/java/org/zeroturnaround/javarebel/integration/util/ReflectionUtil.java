/*
 * Stand-in for the host SDK: reflective access to members of any visibility, searched up the class
 * hierarchy.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtil {

  public static Object getFieldValue(Object target, String fieldName) {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(target);
      }
      catch (NoSuchFieldException e) {
        // look in the superclass
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalArgumentException("No field " + fieldName + " in " + target.getClass());
  }

  /** Calls the named no-argument method. */
  public static Object invoke(Object target, String methodName) {
    Method method = getDeclaredMethod(target.getClass(), methodName, new Class[0]);
    if (method == null) {
      throw new IllegalArgumentException("No method " + methodName + "() in " + target.getClass());
    }
    try {
      return method.invoke(target);
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The accessible method declared in the class or a superclass, or null. */
  public static Method getDeclaredMethod(Class<?> klass, String name, Class<?>[] paramTypes) {
    for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
      try {
        Method method = c.getDeclaredMethod(name, paramTypes);
        method.setAccessible(true);
        return method;
      }
      catch (NoSuchMethodException e) {
        // look in the superclass
      }
    }
    return null;
  }
}
