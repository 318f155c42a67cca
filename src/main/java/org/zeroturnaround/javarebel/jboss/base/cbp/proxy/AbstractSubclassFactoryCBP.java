/*
 * Gives the superclass a no-op jrReinitialize and the class an override that clears
 * overriddenMethods and interfaces before chaining to super, so a rebuilt subclass starts from
 * empty collections.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp.proxy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractSubclassFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    CtClass superClass = ctClass.getSuperclass();

    // This stub lets super.jrReinitialize() in the override compile.
    superClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", superClass));

    ctClass.addMethod(CtNewMethod.make("public void jrReinitialize() {" + "  overriddenMethods.clear();  interfaces.clear();  super.jrReinitialize();}", ctClass));
  }
}
