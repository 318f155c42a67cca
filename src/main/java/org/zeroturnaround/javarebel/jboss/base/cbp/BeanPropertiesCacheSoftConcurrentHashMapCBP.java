/*
 * Makes a bean-properties cache ignore puts for classes whose class loader has been passed to
 * clear. clear records its first argument in a weak identity map. Every declared method whose name
 * starts with "put" first takes the class loader of its first argument and returns null if that
 * loader has been recorded. A class without a declared clear is left unchanged.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class BeanPropertiesCacheSoftConcurrentHashMapCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap");

    if(JavassistUtil.hasDeclaredMethod(ctClass, "clear")) {
      disableForClearedClassLoaders(ctClass);
    }
  }

  private void disableForClearedClassLoaders(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addField(CtField.make(
        "private final Map clearedClassLoaders = new WeakIdentityHashMap();",
        ctClass));
    // Code runs after clear, so the cache is emptied first and then the loader is recorded; the
    // map value is unused, and only key presence matters.
    ctClass.getDeclaredMethod("clear").insertAfter(
        "synchronized (clearedClassLoaders) {" +
        "  clearedClassLoaders.put($1, null);" +
      "}");

    for (CtMethod ctMethod : ctClass.getDeclaredMethods()) {
      if (!ctMethod.getName().startsWith("put")) {
        continue;
      }
      // The first argument is assumed to be a Class; for example, after clear(L), a put for a
      // class loaded by L returns null before its original body runs, so nothing is cached for L
      // again.
      ctMethod.insertBefore(
          "Object loader = ((Class) $1).getClassLoader();" +
          "synchronized (clearedClassLoaders) {" +
          "  if (clearedClassLoaders.containsKey(loader)) {" +
          "    return null;" +
          "  }" +
        "}");
    }
  }

}
