/*
 * Rewrites a method-hashing class so that hashing first reloads the class being hashed, and adds a
 * static way to drop cached hashes for one class. The injected static field builds a
 * MethodHashingReloader bound to this class when the class initializes. The removal method's body
 * depends on which cache fields the class declares.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.util.MethodHashingReloader;

/**
 * Reloads classes before their method hashes are calculated and allows removing cached hashes.
 */
public class MethodHashingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String removeHashesMethodBody;

    // A single hashMap field means one cache; otherwise the class is taken to keep separate
    // constructor, method and by-name caches, and all three must be cleared.
    if (JavassistUtil.hasDeclaredField(ctClass, "hashMap")) {
      removeHashesMethodBody = "hashMap.remove(clazz);";
    } else {
      removeHashesMethodBody = "constructorHashesByClass.remove(clazz);methodHashesByClass.remove(clazz);methodHashesByName.remove(clazz);";
    }

    // The injected call uses $1.getDeclaringClass(), so the first parameter of calculateHash must
    // have that method; a stale class is reloaded before its hash is computed and cached.
    CBPs.process(cp, ctClass)
      .importPackage("org.zeroturnaround.javarebel")
      .addField("private static final Object jrReloader = new "
          + MethodHashingReloader.class.getName() + "(" + ctClass.getName()
          + ".class);")
      .addMethod("public static void jrRemoveHashesForClass(Class clazz) {  "
          + removeHashesMethodBody + "}")
      .insertBefore("calculateHash",
          "ReloaderFactory.getInstance().checkAndReload($1.getDeclaringClass());");

  }

}
