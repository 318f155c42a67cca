/*
 * Adds a no-op jrReinitialize to the superclass and an override to this class. The override clears
 * methodIdentifiers, resets identifierCount to zero, clears cachedMethods when that field exists,
 * and creates a fresh public static <clinit> method in this.classFile. It then chains to super,
 * and because it touches classFile it needs a class file to be set first.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp.proxy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractProxyFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.classfilewriter");

    CtClass superClass = ctClass.getSuperclass();

    // This stub lets super.jrReinitialize() in the override compile.
    superClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", superClass));

    // The field lookup decides whether the generated source clears cachedMethods. A class without
    // that field gets no such call, so the source still compiles.
    boolean hasCachedMethods = false;
    try {
      ctClass.getDeclaredField("cachedMethods");
      hasCachedMethods = true;
    }
    catch (NotFoundException e) {
      // Ignore
    }

    ctClass.addMethod(CtNewMethod.make("public void jrReinitialize() {" +
        "  this.methodIdentifiers.clear();" +
        "  this.identifierCount = 0;" +
        "  this.staticConstructor = this.classFile.addMethod(AccessFlag.of(new int[] { AccessFlag.PUBLIC, AccessFlag.STATIC }), \"<clinit>\", \"V\", new String[0]);" + (hasCachedMethods ? "cachedMethods.clear();" : "") +
        "  super.jrReinitialize();" +
        "}", ctClass));
  }
}
