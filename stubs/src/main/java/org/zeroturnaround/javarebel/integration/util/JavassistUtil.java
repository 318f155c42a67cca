/*
 * Stand-in for the host SDK: Javassist lookups that answer null or false where Javassist throws.
 */
package org.zeroturnaround.javarebel.integration.util;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;

public class JavassistUtil {

  public static boolean hasClass(ClassPool cp, String className) {
    return cp.getOrNull(className) != null;
  }

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    return getDeclaredField(ctClass, name) != null;
  }

  public static boolean hasDeclaredField(ClassPool cp, String className, String name) {
    CtClass ctClass = cp.getOrNull(className);
    return ctClass != null && hasDeclaredField(ctClass, name);
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    return getDeclaredMethod(ctClass, name) != null;
  }

  public static boolean hasDeclaredMethod(ClassPool cp, String className, String name) {
    CtClass ctClass = cp.getOrNull(className);
    return ctClass != null && hasDeclaredMethod(ctClass, name);
  }

  public static CtField getDeclaredField(CtClass ctClass, String name) {
    for (CtField field : ctClass.getDeclaredFields()) {
      if (field.getName().equals(name)) {
        return field;
      }
    }
    return null;
  }

  /** The first declared method of that name, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    for (CtMethod method : ctClass.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        return method;
      }
    }
    return null;
  }

  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, String[] paramTypeNames) {
    for (CtMethod method : ctClass.getDeclaredMethods()) {
      if (method.getName().equals(name) && hasParameters(method, paramTypeNames)) {
        return method;
      }
    }
    return null;
  }

  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, Class<?>[] paramTypes) {
    String[] names = new String[paramTypes.length];
    for (int i = 0; i < paramTypes.length; i++) {
      names[i] = paramTypes[i].getName();
    }
    return getDeclaredMethod(ctClass, name, names);
  }

  /** The declared method whose descriptor starts with the given prefix, e.g. "(Ljava/lang/String;)". */
  public static CtMethod getDeclaredMethodByDescriptor(CtClass ctClass, String name, String descriptorPrefix) throws NotFoundException {
    for (CtMethod method : ctClass.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getSignature().startsWith(descriptorPrefix)) {
        return method;
      }
    }
    throw new NotFoundException(name + descriptorPrefix + " in " + ctClass.getName());
  }

  public static CtConstructor getDeclaredConstructor(CtClass ctClass, String[] paramTypeNames) {
    for (CtConstructor ctor : ctClass.getDeclaredConstructors()) {
      if (hasParameters(ctor, paramTypeNames)) {
        return ctor;
      }
    }
    return null;
  }

  /** Compares parameter types by name from the descriptor, so no parameter class need be present. */
  private static boolean hasParameters(CtBehavior behavior, String[] paramTypeNames) {
    String descriptor = behavior.getSignature();
    String params = descriptor.substring(1, descriptor.indexOf(')'));
    StringBuilder expected = new StringBuilder();
    for (String name : paramTypeNames) {
      expected.append(javassist.bytecode.Descriptor.of(name));
    }
    return params.equals(expected.toString());
  }

  public static void removeFinalModifer(CtClass ctClass, String fieldName) throws NotFoundException {
    CtField field = ctClass.getDeclaredField(fieldName);
    field.setModifiers(field.getModifiers() & ~Modifier.FINAL);
  }

  /**
   * Adds a local variable that holds the parameter at the given index (1 for the first), so source
   * inserted into the method can name the parameter.
   */
  public static void addLocalForParameter(CtMethod method, int paramIndex, String localName) throws CannotCompileException, NotFoundException {
    method.addLocalVariable(localName, method.getParameterTypes()[paramIndex - 1]);
    method.insertBefore(localName + " = $" + paramIndex + ";");
  }

  /** Imports every package that the class refers to. */
  public static void importUsedPackage(ClassPool cp, CtClass ctClass) {
    for (Object name : ctClass.getRefClasses()) {
      importPackageOf(cp, (String) name);
    }
  }

  /** Imports the packages of the behaviour's parameter and return types. */
  public static void importSignatureUsedPackage(ClassPool cp, CtBehavior behavior) throws NotFoundException {
    for (CtClass type : behavior.getParameterTypes()) {
      importPackageOf(cp, type.getName());
    }
    if (behavior instanceof CtMethod) {
      importPackageOf(cp, ((CtMethod) behavior).getReturnType().getName());
    }
  }

  private static void importPackageOf(ClassPool cp, String className) {
    int dot = className.lastIndexOf('.');
    if (dot > 0) {
      cp.importPackage(className.substring(0, dot).replace("[]", ""));
    }
  }
}
