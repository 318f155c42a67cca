/*
 * Lets an existing proxy information object rebuild itself when its proxy class is reloaded. The
 * computation found in a nested ClassValue subclass is copied onto the outer class as jrCreateNew,
 * taking the proxy class as an extra argument, and instance fields lose final so they can be
 * overwritten. Each leaf constructor then registers the object as a reload listener for its first
 * constructor argument. onClassEvent builds a fresh instance from the reloaded class and copies
 * its flags, interceptors and maps into this one.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EJBProxyInformationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Only the first nested class extending ClassValue is used. onClassEvent below calls
    // jrCreateNew, so such a class must exist.
    for (CtClass aClass : ctClass.getDeclaredClasses()) {
      if (aClass.getSuperclass().getSimpleName().equals("ClassValue")) {
        CtMethod jrCreateNew = CtNewMethod.copy(aClass.getDeclaredMethod("doCompute"), "jrCreateNew", ctClass, null);
        CtClass classClass = cp.get(Class.class.getName());
        jrCreateNew.addParameter(classClass);
        jrCreateNew.addLocalVariable("_proxy", classClass);
        // Inside a call replacement, $2 means the call's second argument, not the method's, so the
        // new parameter is saved in a local first.
        jrCreateNew.insertBefore("_proxy = $2;");
        jrCreateNew.instrument(CBPs.replaceMethodCall("getProxyClass", "$_ = _proxy;"));
        ctClass.addMethod(jrCreateNew);
        ctClass.addMethod(CtNewMethod.copy(aClass.getDeclaredMethod("getInterceptorsFromAnnotation"), ctClass, null));
        ctClass.addMethod(CtNewMethod.copy(aClass.getDeclaredMethod("getMethodType"), ctClass, null));
        break;
      }
    }
    // onClassEvent assigns these fields outside a constructor, which final would forbid; static
    // fields are left alone.
    for (CtField ctField : ctClass.getDeclaredFields()) {
      if (!Modifier.isStatic(ctField.getModifiers())) {
        JavassistUtil.removeFinalModifer(ctClass, ctField.getName());
      }
    }

    // klass.getInterfaces()[0] is taken as the view type, so a reloaded class with no interfaces
    // makes the handler throw; the jr accessors hand over the new instance's maps.
    CBPs.process(cp, ctClass)
      .importPackage("org.zeroturnaround.javarebel")
      .importPackage("org.zeroturnaround.javarebel.integration.util")
      .addInterface(ClassEventListener.class)
      .insertAfterLeafCtors("ReloaderFactory.getInstance().addClassReloadListener($1, ClassEventListenerUtil.bindContextClassLoader(this));")
      .addLoggerField("jrLogger", "JBoss7-EJB")
      .addMethod("public java.util.IdentityHashMap jrMethodInfoMap() { "
        + " return methodInfoMap;"
        + "}")
      .addMethod("public java.util.HashMap jrFallbackMap() { "
        + " return fallbackMap;"
        + "}")
      .addMethod("public java.util.HashMap jrMethodLocatorMap() { "
        + " return methodLocatorMap;"
        + "}")
      .addMethod("public int priority() { "
        + " return ClassEventListener.PRIORITY_DEFAULT;"
        + "}")
      .addMethod("public void onClassEvent(int eventType, Class klass) { "
        + " jrLogger.trace(\"Regenerating EJBProxyInformation for viewType: '{}', with proxy class: '{}'\", klass.getInterfaces()[0], klass);"
        + " org.jboss.ejb.client.EJBProxyInformation newInfo = jrCreateNew(klass.getInterfaces()[0], klass);"
        + " jrLogger.trace(\"Regenerated EJBProxyInformation methodInfoMap: '{}'\", newInfo.jrMethodInfoMap());"
        + " this.classCompressionHint = newInfo.getClassCompressionHint();"
        + " this.classIdempotent = newInfo.isClassIdempotent();"
        + " this.classAsync = newInfo.isClassAsync();"
        + " this.classInterceptors = newInfo.getClassInterceptors();"
        + " this.methodInfoMap = newInfo.jrMethodInfoMap();"
        + " this.fallbackMap = newInfo.jrFallbackMap();"
        + " this.methodLocatorMap = newInfo.jrMethodLocatorMap();"
        + "}");
  }

}
