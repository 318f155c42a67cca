package org.zeroturnaround.javarebel.jboss;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.util.Collections;

import org.jboss.modules.DependencySpec;
import org.jboss.modules.Module;
import org.jboss.modules.ModuleFinder;
import org.jboss.modules.ModuleLoader;
import org.jboss.modules.ModuleSpec;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.base.JrModule;

/**
 * Shared helpers of the web, JAX-WS, JAX-RS, Weld and server-fix tests: real JBoss Modules modules
 * and reflective access to the server classes' private members.
 */
final class WebFixture {

  /** A real module that loads the test classes through the system loader, tied to the unit. */
  static Module module(String name, JrDeploymentUnit unit) throws Exception {
    Module module = new ModuleLoader(new ModuleFinder() {
      public ModuleSpec findModule(String n, ModuleLoader loader) {
        return ModuleSpec.build(n).addDependency(DependencySpec.createClassLoaderDependencySpec(
            ClassLoader.getSystemClassLoader(), Collections.singleton("org/zeroturnaround/javarebel/jboss"))).create();
      }
    }).loadModule(name);
    ((JrModule) (Object) module).setDeploymentUnit(unit);
    return module;
  }

  static Object construct(Class<?> klass, Object... args) throws Exception {
    Constructor<?> constructor = klass.getDeclaredConstructors()[0];
    constructor.setAccessible(true);
    return constructor.newInstance(args);
  }

  static Object call(Object target, String name, Object... args) throws Exception {
    for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getParameterCount() == args.length) {
          method.setAccessible(true);
          return method.invoke(target instanceof Class ? null : target, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  static Field field(Class<?> klass, String name) throws NoSuchFieldException {
    for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (field.getName().equals(name)) {
          field.setAccessible(true);
          return field;
        }
      }
    }
    throw new NoSuchFieldException(name);
  }

  static void set(Object target, String name, Object value) throws Exception {
    field(target.getClass(), name).set(target, value);
  }
}
