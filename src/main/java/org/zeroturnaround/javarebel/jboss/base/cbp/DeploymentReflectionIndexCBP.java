/*
 * Turns a deployment reflection index into a class reload listener and a cleanable cache. Each
 * constructor that calls super registers the instance, wrapped by WeakUtil.weakCEL, with the
 * reloader. Each class event, or jrClean, drops entries from the class's existing classes
 * collection so they are built again. It also adds jrGetDeclaredMethods, which hands out one
 * shared Method instance per method, and, only where ClassIndex exists, a static factory
 * getJrClassIndex. The caching policy keys on ClassIndex because that is the one optional part.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.generic.Cleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentReflectionIndex;

public class DeploymentReflectionIndexCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // imports
    cp.importPackage("java.util");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.as.server.deployment.reflect");

    // interfaces
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(JrDeploymentReflectionIndex.class.getName()));
    ctClass.addInterface(cp.get(Cleaner.class.getName()));

    // constructor
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor c = constructors[i];
      // Constructors that delegate to this(...) are skipped, so each instance registers once, from
      // the constructor that reaches super.
      if (c.callsSuper()) {
        // insertAfter runs the registration after the constructor body, so the instance is fully
        // set up before any event can reach it.
        c.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));");
      }
    }

    // jr methods
    ctClass.addMethod(CtNewMethod.make("public void jrClean() {" + "  classes.clear();" + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public int priority() {" + "  return 1000;" + "}", ctClass));
    // Every event type removes the class, whatever eventType is, so the next lookup rebuilds that
    // class's entry.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" + "  classes.remove(clazz);" + "}", ctClass)
    );

    // knownMethods maps each Method to the first equal Method seen. Method.equals compares
    // declaring class, name, parameter types and return type, so equal lookups share one instance.
    ctClass.addField(CtField.make("private final Map knownMethods = Collections.synchronizedMap(new HashMap());", ctClass));

    // The result matches getDeclaredMethods in length and order, with each element swapped for the
    // first equal instance seen. For example, two calls for the same class return arrays whose
    // elements are identical objects. A method whose signature changed after a reload is not equal
    // to the old one, so it is added as new.
    ctClass.addMethod(CtNewMethod.make("public Method[] jrGetDeclaredMethods(Class clazz) {" 
            + "  Method[] declaredMethods = clazz.getDeclaredMethods();"
            + "  Method[] result = new Method[declaredMethods.length];"
            + "  for (int i = 0; i < declaredMethods.length; i++) {"
            + "    result[i] = (Method) knownMethods.get(declaredMethods[i]);"
            + "    if (result[i] == null) {"
            + "      knownMethods.put(declaredMethods[i], declaredMethods[i]);"
            + "      result[i] = declaredMethods[i];"
            + "    }"
            + "  }"
            + "  return result;"
            + "}",
            ctClass));
    
    try {
      // cp.get only checks that ClassIndex exists; when it is missing, NotFoundException skips
      // adding getJrClassIndex.
      cp.get("org.jboss.as.server.deployment.reflect.ClassIndex");
      ctClass.addMethod(CtNewMethod.make("public static ClassIndex getJrClassIndex(Class clazz) {"
              + "  return new ClassIndex(clazz, DeploymentReflectionIndex.create());"
              + "}", ctClass));
    } catch (NotFoundException e) {
      // ClassIndex is not available
    }
  }
  
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Keying the cache on ClassIndex keeps the bytecode with and without getJrClassIndex apart.
    return CachingPolicy.keyOnClasses(cp, "org.jboss.as.server.deployment.reflect.ClassIndex");
  }
}
